package com.syvirex.dmp.utils.network;

import java.io.IOException;

/**
 * The server could not be reached.
 */
public class NoConnectionException extends IOException {
    /**
     * Being an IOException, it is also taken by any catch of IOException.
     */
    public NoConnectionException(String message) {
        super(message);
    }
}
