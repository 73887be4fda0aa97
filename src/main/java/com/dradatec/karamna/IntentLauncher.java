package com.dradatec.karamna;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts what a link of a web page opens: another app, or a screen of this app.
 */
final class IntentLauncher {
    /** The page of an Html screen to show, a file of its asset folder prefixed by "/". */
    static final String EXTRA_NAVIGATION_PAGE = "com.dradatec.karamna.NAVIGATION_PAGE";

    private IntentLauncher() {
    }

    /** Opens the address in the app that views it (a browser); throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** sms: and smsto: links write a message; other links are viewed. */
    static Intent createIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen that an internal link names (scheme://Html49684/page.html opens Html49684
     * at page.html); false when there is no such screen.
     */
    static boolean openUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
