package com.zalnolin.fmslib.net.feedback;

/**
 * Base class of the details that go with a kind of feedback; each kind adds its own fields.
 */
public class FMSFeedbackDetails {
}
