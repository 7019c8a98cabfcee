package com.mivorio.dev137436.app223581;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Rewrites links from a web page into the form an intent can carry to another app.
 */
public final class UriConverter {

    /**
     * Mode for links whose data goes to the app unchanged (tel:, sms:, market:): a '#' is part of
     * the data, as in the dial code "tel:*123#", so it is sent escaped as %23.
     */
    static final int MODE_DATA = 5432;
    /**
     * Mode for links that carry free text (mailto:, geo:): spaces and other characters a URI may
     * not hold are percent-encoded, so "geo:0,0?q=Main St" becomes "geo:0,0?q=Main%20St".
     */
    static final int MODE_TEXT = 5418;
    /**
     * Mode for a YouTube app link: vnd.youtube:ID becomes https://www.youtube.com/watch?v=ID,
     * which the YouTube app and any browser open.
     */
    static final int MODE_YOUTUBE = 5383;

    /** The characters, besides letters, digits and "_-!.~'()*", that MODE_TEXT leaves as they are. */
    private static final String URI_CHARACTERS = ":/?#[]@$&+,;=%";

    private UriConverter() {
    }

    /**
     * The link converted for mode, one of MODE_DATA, MODE_TEXT and MODE_YOUTUBE; throws
     * IllegalArgumentException for any other mode.
     */
    public static Uri convert(Uri uri, int mode) {
        switch (mode) {
            case MODE_DATA:
                return Uri.parse(uri.toString().replace("#", "%23"));
            case MODE_TEXT:
                return Uri.parse(Uri.encode(uri.toString(), URI_CHARACTERS));
            case MODE_YOUTUBE:
                String id = uri.getSchemeSpecificPart();
                if (id.startsWith("//")) {
                    id = id.substring(2);
                }
                int end = id.indexOf('?');
                if (end >= 0) {
                    id = id.substring(0, end);
                }
                return new Uri.Builder().scheme("https").authority("www.youtube.com")
                        .path("watch").appendQueryParameter("v", id).build();
            default:
                throw new IllegalArgumentException("Unknown conversion mode " + mode);
        }
    }

    /**
     * The link to view outside the app: for an intent: link, the address that intent views (or
     * its browser_fallback_url when it views none); any other link with its scheme in lower case.
     * Throws IllegalArgumentException for an intent: link that cannot be read.
     */
    public static Uri toExternalUri(Uri uri) {
        if (!"intent".equalsIgnoreCase(uri.getScheme())) {
            return uri.normalizeScheme();
        }
        Intent intent;
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        if (intent.getData() != null) {
            return intent.getData();
        }
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback == null) {
            throw new IllegalArgumentException("Intent link views nothing: " + uri);
        }
        return Uri.parse(fallback);
    }
}
