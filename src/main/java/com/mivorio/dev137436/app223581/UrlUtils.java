package com.mivorio.dev137436.app223581;

import android.net.Uri;

/**
 * Classifies the links a web page opens and turns them into text for messages.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * True for a link to a screen of this app (scheme mivorio).
     */
    public static boolean isInternalLink(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True for an http or https link, which the WebView loads itself.
     */
    public static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The same link with its scheme in lower case ("TEL:123" becomes "tel:123"), the form that
     * intent filters match.
     */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }

    /**
     * The link with its percent-escapes decoded, for showing to the user.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A web address as a user reads it: without "http://" or "https://" and without a trailing
     * slash, so "https://example.com/" becomes "example.com".
     */
    public static String formatDisplayUrl(String url) {
        String display = url;
        int schemeEnd = display.indexOf("://");
        if (schemeEnd >= 0) {
            String scheme = display.substring(0, schemeEnd);
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                display = display.substring(schemeEnd + 3);
            }
        }
        if (display.endsWith("/")) {
            display = display.substring(0, display.length() - 1);
        }
        return display;
    }
}
