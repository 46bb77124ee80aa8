package com.syvirex.dmp.utils.network;

/**
 * The star ratings (whole stars) sent with a topic feedback.
 */
public class DMPFeedbackRatings {
    /**
     * Each field is a count of whole stars; an unset field sends 0.
     */
    public int content;
    public int timeliness;
    public int presentation;
}
