/*
 * Static helpers used across the library: hex digests of strings and streams, joining strings,
 * reading streams into a string or byte array, and formatting byte counts. It also has network and
 * mobile-data checks, image tinting and corner rounding, and web color parsing. The hash and
 * stream helpers catch their exceptions and return an empty string or null rather than throwing.
 * The connectivity checks reach the system ConnectivityManager through the FMSApplication
 * singleton, and isOnline combines them with the stored mobile-data preference, so that preference
 * decides whether a mobile connection counts.
 */
package com.zalnolin.fmslib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.zalnolin.fmslib.net.webservice.FMSWebservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FMSUtils {

    /**
     * Encodes the string with the platform default charset and digests it in one update, then
     * writes each digest byte as two lowercase hex digits; masking with 0xFF prints negative bytes
     * as 80..ff instead of sign-extended values. An unknown algorithm name yields an empty string.
     */
    private static String hash(String s, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) hexString.append(String.format("%02x",(b & 0xFF)));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Pushes the whole stream through a DigestInputStream and formats the digest the same way as
     * the string overload; the stream is left at its end, and any failure, including a read error,
     * yields an empty string.
     */
    private static String hash(@NonNull InputStream inputStream, @NonNull String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            DigestInputStream digestInputStream = new DigestInputStream(inputStream, digest);
            byte[] buf = new byte[1024];
            // read the whole stream so every byte passes through the digest
            while (digestInputStream.read(buf, 0, 1024) != -1);
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) hexString.append(String.format("%02x",(b & 0xFF)));
            return hexString.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns 40 lowercase hex characters, two per byte of the 20-byte SHA-1 digest, or an empty
     * string if hashing fails.
     */
    public static String fmsSHA1Sum(@NonNull String s) {
        return hash(s, "SHA-1");
    }

    public static String fmsSHA1Sum(@NonNull InputStream inputStream) {
        return hash(inputStream, "SHA-1");
    }

    /**
     * Returns 32 lowercase hex characters for the 16-byte MD5 digest, or an empty string on
     * failure.
     */
    public static String fmsMD5Sum(@NonNull String s) {
        return hash(s, "MD5");
    }

    public static String fmsMD5Sum(@NonNull InputStream inputStream) {
        return hash(inputStream, "MD5");
    }

    /**
     * Appends the separator after every element but the last, so {"a","b","c"} with "," gives
     * "a,b,c". A one-element array gives that element alone, an empty array gives an empty string,
     * and null elements are appended as "null".
     */
    public static String join(@NonNull String[] strings, @NonNull String separatorChar) {
        StringBuilder stringBuilder = new StringBuilder();
        int iMax = strings.length-1;
        if (iMax >= 0) {
            for (int i = 0; i < iMax; i++) {
                stringBuilder.append(strings[i]);
                stringBuilder.append(separatorChar);
            }
            stringBuilder.append(strings[iMax]);
        }
        return stringBuilder.toString();
    }

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks. The result is assigned only after the whole
     * stream has been read, so any exception returns an empty string, never partial text.
     */
    public static String stringFromInputStream(@NonNull InputStream inputStream) {
        String result = "";
        try {
            Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            int read;
            while ((read = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, read);
            }
            result = writer.toString();
        }
        catch (Exception e) {
            // empty
        }
        return result;
    }

    /**
     * Copies the stream into a byte array in 1024-byte chunks until read returns -1. On any
     * exception the result is null, so callers must check for null rather than for an empty array.
     */
    public static byte[] byteArrayFromInputStream(@NonNull InputStream inputStream) {
        byte[] result;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            result = bos.toByteArray();
        }
        catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Forwards unchanged to FMSWebservice.FMSWebserviceProtocol(); the hostname method below does
     * the same for the hostname.
     */
    @NonNull @Deprecated public static String fountainheadWebserviceProtocol() {
        return FMSWebservice.FMSWebserviceProtocol();
    }

    @NonNull @Deprecated public static String fountainheadWebserviceHostname() {
        return FMSWebservice.FMSWebserviceHostname();
    }

    @NonNull
    public static String humanReadableByteCount(long bytes, boolean si) {
        // The unit is 1000 with SI prefixes (k, M, ...) or 1024 with binary ones (Ki, Mi, ...).
        // exp is the floor of the logarithm in that base and picks the prefix: 1200 with si true
        // gives exp 1 and "1 kB", and 1536 with si false gives 1.5, printed as "2 KiB".
        int unit = si ? 1000 : 1024;
        // Values below one unit, negatives included, print as plain bytes, so 999 gives "999 B".
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.0f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static boolean isMobileDataConnected() {
        ConnectivityManager cm = (ConnectivityManager)FMSApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A null NetworkInfo counts as disconnected, and a network that is still connecting counts
        // as connected.
        if (networkInfo == null) return false;
        return networkInfo.isConnectedOrConnecting();
    }

    /**
     * The same check as isMobileDataConnected, but for the Wi-Fi network type.
     */
    public static boolean isWiFiConnected() {
        ConnectivityManager cm = (ConnectivityManager)FMSApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null) return false;
        return networkInfo.isConnectedOrConnecting();
    }

    /**
     * The preference stores the opposite of the setting, a disable flag, so isMobileDataEnabled
     * and setMobileDataEnabled both negate it.
     */
    private static final String kDisableMobileDataPreference = "fmsDisableMobileData";
    public static boolean isMobileDataEnabled() {
        return !FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kDisableMobileDataPreference);
    }

    public static void setMobileDataEnabled(boolean enabled) {
        FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kDisableMobileDataPreference, !enabled);
    }

    public static boolean isOnline() {
        boolean wifiConnected = FMSUtils.isWiFiConnected();

        // Wi-Fi wins outright. Without Wi-Fi and with mobile data disabled by preference, the
        // result is false and the mobile network is not checked; only when the preference allows
        // it does a mobile connection make the device count as online.
        if (wifiConnected || !FMSUtils.isMobileDataEnabled()) return wifiConnected;

        return FMSUtils.isMobileDataConnected();
    }

    public static void setImageWithStandardTint(ImageView view, @DrawableRes int resId) {
        view.setImageResource(resId);
        // The tint is one color from the fmsTintColor resource, applied to every state, and it
        // replaces any tint list the view already had.
        view.setImageTintList(ColorStateList.valueOf(FMSApplication.getInstance().getResources().getColor(R.color.fmsTintColor)));
    }

    public static void setImageWithStandardTint(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
        view.setImageTintList(ColorStateList.valueOf(FMSApplication.getInstance().getResources().getColor(R.color.fmsTintColor)));
    }

    /**
     * Parses a web color string. A web color is a hexadecimal
     * representation of a color value, with an optional leading '#',
     * in one of the forms RGB, RGBA, RRGGBB or RRGGBBAA. Short forms
     * have each digit repeated.
     *
     * @param webcolor the hexadecimal color string
     * @return the parsed value; values with 6 digits (after expansion)
     * get 0xFF prepended as the top byte. Returns 0 for input that is not
     * in a supported format.
     */
    public static int webColor(String webcolor) {
        // check to see if we have a color in the format of #RGB, #RRGGBB, #RGBA, or #RRGGBBAA
        if (!webcolor.matches("^#?[0-9a-fA-F]{3,8}$")) {
            // this is not in a web color format
            return 0;
        }

        // remove the leading # if it's present
        if (webcolor.toLowerCase().charAt(0) == '#') {
            webcolor = webcolor.substring(1).toLowerCase();
        }
        else {
            webcolor = webcolor.toLowerCase();
        }

        int len = webcolor.length();
        // After the '#' is removed, the regex leaves 3 to 8 digits; lengths 5 and 7 fit none of
        // the forms and are rejected here.
        if (len == 5 || len == 7) {
            // error, there's no 5 value or 7 value web colors defined.
            return 0;
        }

        // if we use the short format, repeat the value
        String cc = webcolor;
        // Doubling each digit turns RGB into RRGGBB and RGBA into RRGGBBAA, so "f80" becomes
        // "ff8800".
        if (len <= 4) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<len; ++i) {
                char c = webcolor.charAt(i);
                sb.append(c).append(c);
            }
            cc = sb.toString();
            len = len * 2;
        }

        // Starting at 0xFF and shifting in four bits per digit puts FF above six digits, so
        // "ff8800" gives the opaque 0xFFFF8800. With eight digits the FF lands above bit 31 and
        // the int cast drops it, so "11223344" gives 0x11223344, keeping the digits in their
        // written order.
        long color = 0xFF;
        for (int i=0; i< len; ++i) {
            char c = cc.charAt(i);
            // Digits map to 0-9 and, after lowercasing, a-f map to 10-15; the regex has already
            // ruled out any other character.
            if (c <= '9') {
                c -= '0';
            }
            else {
                c -= 'a';
                c += 10;
            }
            color <<= 4;
            color |= c;
        }

        return (int)color;
    }

    /**
     * Removes the sharp corners from a bitmap image, using a fixed
     * corner radius of 12 pixels.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // The result is a new ARGB_8888 bitmap of the same size; the source bitmap is only read.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        // The canvas is first cleared to transparent, and then an opaque rounded rectangle with
        // 12-pixel corner radii is drawn; only its alpha matters for the next step.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN draws the source bitmap only where the destination already has alpha, so pixels
        // outside the rounded rectangle stay transparent and the corners come out cut away.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static int colorWithHalfAlpha(int color) {
        // The arithmetic shift halves the alpha byte, the 0x7f000000 mask drops the sign bit the
        // shift brings in, and the low 24 RGB bits are kept. For example, 0xFF336699 becomes
        // 0x7F336699, and alpha 0x80 becomes 0x40.
        return  (((color >> 1) & 0x7f000000) | (0x00ffffff & color));
    }
}
