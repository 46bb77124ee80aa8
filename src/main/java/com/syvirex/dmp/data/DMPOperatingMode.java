package com.syvirex.dmp.data;

/**
 * The storage options the content can be installed with, kept as plain ints in the preferences
 * CurrentOperatingMode and NewOperatingMode.
 */
public final class DMPOperatingMode {
    public static final int UNKNOWN = 0;
    /** Lite database, no images. */
    public static final int MINIMAL = 1;
    /** Full database, no images. */
    public static final int PARTIAL = 2;
    /** Full database and images. */
    public static final int COMPLETE = 3;

    private DMPOperatingMode() {
    }

    /**
     * @return the mode stored as the given ordinal, or UNKNOWN for a value outside the known
     * modes.
     */
    public static int operatingModeWithOrdinal(int ordinal) {
        // A stored value outside 0 to 3 reads as UNKNOWN; for example, 7 gives 0.
        if (ordinal < UNKNOWN || ordinal > COMPLETE) {
            return UNKNOWN;
        }
        return ordinal;
    }

    public static String modeToString(int mode) {
        // Normalized first, so any out-of-range value prints "unknown".
        switch (operatingModeWithOrdinal(mode)) {
            case MINIMAL:
                return "minimal";
            case PARTIAL:
                return "partial";
            case COMPLETE:
                return "complete";
            default:
                return "unknown";
        }
    }
}
