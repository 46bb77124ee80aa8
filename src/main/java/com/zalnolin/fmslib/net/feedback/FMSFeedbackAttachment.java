package com.zalnolin.fmslib.net.feedback;

import java.io.File;

/**
 * A file sent along with feedback, with its kind (e.g. "log", "screenshot").
 */
public class FMSFeedbackAttachment {
    /**
     * Also the name of the form part the file is sent in.
     */
    public final String kind;
    public final File file;

    public FMSFeedbackAttachment(String kind, File file) {
        this.kind = kind;
        this.file = file;
    }
}
