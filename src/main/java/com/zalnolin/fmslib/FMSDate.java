/*
 * Converts between Date and the RFC 1123 and ISO 8601 text forms, and gives fixed far-past and
 * far-future dates. The parsers that take a default swallow any exception and return that default
 * instead. The deprecated names forward to the ISO 8601 methods. Each call builds its own
 * SimpleDateFormat with Locale.US.
 */
package com.zalnolin.fmslib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class FMSDate
{
    public static Date dateFromRFC1123String(String s) throws ParseException
    {
        // Day and month names are English whatever the device's locale, as RFC 1123 defines them.
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US).parse(s);
    }

    public static Date dateFromRFC1123String(String s, Date defaultValue)
    {
        try
        {
            return dateFromRFC1123String(s);
        }
        catch (Exception ex) { }
        return defaultValue;
    }

    public static Date dateFromISO8601StringWithMilliseconds(String s) throws ParseException
    {
        // replaceAll treats "Z" as a regex that matches every capital Z, so a trailing UTC marker
        // becomes +0000, the numeric offset that the Z pattern letter parses.
        s = s.replaceAll("Z", "+0000");
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(s);
    }

    public static Date dateFromISO8601String(String s) throws ParseException
    {
        s = s.replaceAll("Z", "+0000");
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s);
    }

    public static Date dateFromISO8601String(String s, Date defaultValue)
    {
        // Tries the form without fractional seconds first, then the form with them. If both fail,
        // including when s is null, defaultValue is returned.
        try
        {
            return dateFromISO8601String(s);
        }
        catch (Exception ex) { }

        try
        {
            return dateFromISO8601StringWithMilliseconds(s);
        }
        catch (Exception ex) { }

        return defaultValue;
    }

    @Deprecated
    public static Date dateFromString(String s) throws ParseException
    {
        return dateFromISO8601String(s);
    }

    @Deprecated
    public static Date dateFromString(String s, Date defaultValue)
    {
        return dateFromISO8601String(s, defaultValue);
    }

    public static Date distantPast()
    {
        Calendar c = new GregorianCalendar();
        // Only the year, month and day are set, so the time of day stays at the moment the
        // calendar was created.
        c.set(-1899, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    public static Date distantFuture()
    {
        Calendar c = new GregorianCalendar();
        c.set(2100, Calendar.JANUARY, 1);
        return c.getTime();
    }

    @Deprecated
    public static String stringFromDate(Date date)
    {
        return iso8601StringFromDate(date);
    }

    public static String iso8601StringFromDate(Date date)
    {
        // The trailing Z is quoted, so it is written as literal text and not derived from the
        // formatter's zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Z"));
        return formatter.format(date);
    }

    public static String rfc1123StringFromDate(Date date)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Z"));
        return formatter.format(date);
    }
}
