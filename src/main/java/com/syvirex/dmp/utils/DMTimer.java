package com.syvirex.dmp.utils;

/**
 * A stopwatch with a time budget, in seconds.
 */
public class DMTimer {
    private final double duration;
    private long startTime;

    /**
     * @param duration the budget in seconds; the timer starts with start().
     */
    public DMTimer(double duration) {
        this.duration = duration;
        this.startTime = System.nanoTime();
    }

    /**
     * @return a timer with that budget in seconds, already started.
     */
    public static DMTimer createWithDuration(int duration) {
        DMTimer timer = new DMTimer(duration);
        timer.start();
        return timer;
    }

    public void start() {
        // nanoTime is monotonic, so changes to the wall clock do not move the timer.
        startTime = System.nanoTime();
    }

    /**
     * @return the seconds since the timer started.
     */
    public double timeSinceStart() {
        // For example, 1,500,000,000 ns elapsed gives 1.5 seconds.
        return (System.nanoTime() - startTime) / 1e9;
    }

    public boolean isExpired() {
        // Expired at exactly the budget; a budget of 0 is expired at once.
        return timeSinceStart() >= duration;
    }
}
