package com.syvirex.dmp.utils.network;

/**
 * A download does not fit in the free space of the device.
 */
public class InsufficientStorageException extends Exception {
    /** The space, in bytes, the download needs. */
    public final long needFreeSpace;

    public InsufficientStorageException(long needFreeSpace) {
        // For example, 5242880 gives "Not enough free space: 5242880 bytes needed".
        super("Not enough free space: " + needFreeSpace + " bytes needed");
        this.needFreeSpace = needFreeSpace;
    }
}
