package com.zalnolin.fmslib.xml.plist.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Text read from a stream, appended to a starting string.
 */
public class Stringer {
    private final StringBuilder builder;

    private Stringer(String base) {
        // base must not be null, as StringBuilder(String) throws on null.
        builder = new StringBuilder(base);
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static Stringer convert(InputStream inputStream, String base) throws IOException {
        Stringer stringer = new Stringer(base);
        // The reader, and with it the stream, is closed even when reading fails.
        try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int read;
            // read returns -1 only at the end. Otherwise only the chars read, at most 4096, are
            // appended.
            while ((read = reader.read(buffer)) != -1) {
                stringer.builder.append(buffer, 0, read);
            }
        }
        return stringer;
    }

    /**
     * The builder itself, not a copy, so changes to it show in later calls.
     */
    public StringBuilder getBuilder() {
        return builder;
    }
}
