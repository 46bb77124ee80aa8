package com.zalnolin.fmslib.net.feedback;

/**
 * One piece of user feedback, sent as JSON: what kind it is (e.g. "front", "topic", "pff"), the
 * sender's email, the text, details of the kind and any ratings.
 */
public class FMSFeedback {
    public String kind;
    public String email;
    public String text;
    public FMSFeedbackDetails details;
    /**
     * Any object; Gson writes it from the class it has at runtime.
     */
    public Object ratings;
}
