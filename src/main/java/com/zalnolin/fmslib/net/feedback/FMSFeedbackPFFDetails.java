package com.zalnolin.fmslib.net.feedback;

/**
 * Details of feedback given from the feedback prompt ("pff"): the user's answer to whether they
 * like the application.
 */
public class FMSFeedbackPFFDetails extends FMSFeedbackDetails {
    /**
     * Sent under the key "likeTheApp", since Gson keeps field names as they are.
     */
    public String likeTheApp;
}
