/*
 * Holds one download progress snapshot, bytes loaded out of a total and optionally a part number
 * out of a part count, and turns it into percentages and readable sizes.
 */
package com.syvirex.dmp.updates.events;

import com.zalnolin.fmslib.FMSUtils;

public class DownloadProgressEvent {
    private final long loaded;
    private final long total;
    private final Integer currentPart;
    private final Integer totalParts;

    public DownloadProgressEvent(long loaded, long total) {
        this.loaded = loaded;
        this.total = total;
        this.currentPart = null;
        this.totalParts = null;
    }

    public DownloadProgressEvent(long loaded, long total, Integer currentPart, Integer totalParts) {
        this.loaded = loaded;
        this.total = total;
        this.currentPart = currentPart;
        this.totalParts = totalParts;
    }

    public long getLoaded() {
        return loaded;
    }

    public String getLoadedBytes() {
        return FMSUtils.humanReadableByteCount(this.loaded, true);
    }

    public long getTotal() {
        return total;
    }

    public String getTotalBytes() {
        return FMSUtils.humanReadableByteCount(this.total, true);
    }

    /**
     * Percentage of the total, in double arithmetic; with a zero total the division yields NaN or
     * Infinity rather than throwing.
     */
    public double getProgress() {
        return ((double) (loaded * 100) / total);
    }

    /**
     * Each part is an equal share and parts before currentPart count as done. Example: part 2 of 4
     * at half loaded gives 25 + 0.25 × 50 = 37.5.
     */
    public double getPartialProgress() {
        if (isItProgressWithParts()) {
            double partPercentage = (1d / totalParts);
            double previousPartPercentage = (partPercentage * 100) * (currentPart - 1);
            double currentPartProgress = partPercentage * (((double) loaded / total) * 100);
            return previousPartPercentage + currentPartProgress;
        } else {
            return getProgress();
        }
    }

    public Integer getCurrentPart() {
        return currentPart;
    }

    public Integer getTotalParts() {
        return totalParts;
    }

    /**
     * Both part fields must be set; the two-argument constructor leaves them null.
     */
    public boolean isItProgressWithParts() {
        return currentPart != null && totalParts != null;
    }
}
