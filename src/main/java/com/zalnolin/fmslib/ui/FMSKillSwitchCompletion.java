package com.zalnolin.fmslib.ui;

/**
 * Receives the outcome of an FMSKillSwitchClient query: the response, or one of the client's
 * error codes. Either way the identifier is the one given to the query.
 */
public interface FMSKillSwitchCompletion {
    void result(Object identifier, FMSKillSwitchResponse response);

    void error(Object identifier, @FMSKillSwitchClient.Errors int error);
}
