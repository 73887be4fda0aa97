package com.dradatec.karamna;

import android.net.Uri;

/**
 * Reads the links that the web pages hand to the app: which open a screen of the app, which the
 * WebView loads itself, and how a link is shown in a message.
 */
final class UriUtils {
    /** The scheme of links that open a screen of the app: scheme://Screen/page.html. */
    static final String INTERNAL_SCHEME = "andromo";

    private UriUtils() {
    }

    static boolean isInternalUri(Uri uri) {
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    /** Web and local pages, which the WebView loads itself. */
    static boolean isLoadableInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    /** The link as a reader sees it, with escaped characters decoded. */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its http:// or https:// and its closing slash. */
    static String shortenUrl(String url) {
        String s = url.replaceFirst("^(?i)https?://", "");
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** A tel: link as the dialer takes it: tel://555 0100 becomes tel:555 0100. */
    static Uri toDialUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        if (number != null && number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.parse("tel:" + number);
    }
}
