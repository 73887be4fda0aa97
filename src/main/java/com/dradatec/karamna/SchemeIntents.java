package com.dradatec.karamna;

import android.net.Uri;

/**
 * Prepares a link of a web page for the app that opens it outside the WebView.
 */
final class SchemeIntents {
    private SchemeIntents() {
    }

    /**
     * The link to hand to the app of its scheme. The screens pass a number with each kind of link
     * (5432 tel, sms and market, 5418 mailto and geo, 5383 vnd.youtube) that tells nothing more
     * about the link, so the link goes on as the page gave it.
     */
    static Uri prepare(Uri uri, int code) {
        return uri;
    }

    /** A link to open in another app: its scheme in lower case, as Android matches schemes. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
