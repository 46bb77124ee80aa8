package com.zalnolin.fmslib.ui;

/**
 * Runs when a button of a kill switch alert has done its work.
 */
public interface FMSKillSwitchAlertCompletion {
    void completion();
}
