/*
 * Runs one set of checks for each of three page screens. Each run builds the screen's activity and
 * takes its WebView, plus the WebViewClient that Robolectric's shadow recorded. It then calls that
 * client's callbacks, and the download listener's, directly as the WebView would. Results are read
 * back from the shadows: the last URL loaded, the next intent the activity started, and the latest
 * toast or dialog. Tests that need intent resolution to fail call noAppsBut before the callback it
 * must affect.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of the web pages Html37043, Html49684 and Html49685, each run on every page through
 * the screen's own WebView clients, with the links of the screen's own asset page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlPagesTest {
    /**
     * The name pattern puts the screen name into each test's display name, so a failure shows
     * which page broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is the simple class name of a screen activity; the same name prefixes its
        // string resources and names its asset folder.
        return Arrays.asList(new Object[][] {{"Html37043"}, {"Html49684"}, {"Html49685"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private WebView webView;
    /**
     * Read from the shadow rather than the WebView, since the shadow keeps whatever client the
     * activity set.
     */
    private WebViewClient client;

    public HtmlPagesTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // An empty intent has no component, so open builds this run's own screen; the view and
        // client lookups below need that activity already set up.
        activity = open(new Intent());
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /** Opens the screen that the intent names, or this test's screen. */
    private Activity open(Intent intent) throws Exception {
        // A component already set on the intent, as on one the screen itself started, wins;
        // otherwise the name is built from the screen, so Html49684 gives
        // com.dradatec.karamna.Html49684.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "com.dradatec.karamna." + screen;
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // setClassName changes the intent in place and returns it, so the built activity receives
        // the very intent passed in, extras included; setup drives it through create, start and
        // resume.
        return Robolectric.buildActivity(type, intent.setClassName(app, name)).setup().get();
    }

    private String string(String name) {
        // getIdentifier returns 0 for a missing name and getString then throws, so a resource the
        // screen lacks fails the test instead of yielding null.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** The first link of the screen's start page whose address begins so. */
    private String link(String start) throws Exception {
        try (InputStream in = app.getAssets().open(screen + "/index.html")) {
            // Pattern.quote makes the prefix's dots and colons literal, and the group runs up to
            // the closing quote: for href="geo:0,0" and start geo: the result is geo:0,0. Only the
            // first match counts.
            Matcher m = Pattern.compile("href=\"(" + Pattern.quote(start) + "[^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(start, m.find());
            return m.group(1);
        }
    }

    /** No app is installed but a browser, when asked for, that views http addresses of no type. */
    private void noAppsBut(boolean browser) {
        // With checking on, starting an activity that nothing resolves throws
        // ActivityNotFoundException instead of being recorded, which is what sends the screens
        // into their fallback paths.
        shadowOf(app).checkActivities(true);
        if (browser) {
            ComponentName component = new ComponentName("browser", "browser.Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            // Implicit startActivity calls count as carrying the default category, so a filter
            // without it would never match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("http");
            // The activity has to be known to the package manager before a filter can be attached
            // to it.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void pageLoadsInTheWebView() throws Exception {
        String page = string(screen + "_webview_content");
        // Both the resource value and the loaded URL are checked, so a screen that loads some
        // other page fails even when its resource is right.
        assertEquals("file:///android_asset/" + screen + "/index.html", page);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertEquals(string(screen + "_activity_title"), activity.getTitle().toString());
    }

    @Test
    public void webLinkOpensInThePage() throws Exception {
        // False tells the WebView to load the link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, link("http://127.0.0.1:18089/" + screen)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void telMailtoGeoMarketAndSmsLinksStartTheMatchingApp() throws Exception {
        // Each pair is a link prefix and the action its intent must carry: tel: dials, sms: uses
        // SENDTO, and the rest use VIEW.
        String[][] expected = {
                {"tel:", Intent.ACTION_DIAL}, {"mailto:", Intent.ACTION_VIEW}, {"geo:", Intent.ACTION_VIEW},
                {"market:", Intent.ACTION_VIEW}, {"sms:", Intent.ACTION_SENDTO}};
        for (String[] kind : expected) {
            String url = link(kind[0]);
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            // getNextStartedActivity removes the intent it returns, so each round reads only the
            // one its own link started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, kind[1], started.getAction());
            // The data must be the link exactly as the page gives it, not a rebuilt form.
            assertEquals(url, started.getDataString());
        }
    }

    @Test
    public void linkThatNoAppTakesShowsTheScreensMessage() throws Exception {
        noAppsBut(false);
        // The link still counts as handled although nothing opens it; the screen shows its map
        // message as a toast instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, link("geo:")));
        assertEquals(app.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void internalLinkOpensTheNamedScreenAtItsPage() throws Exception {
        // The host of an internal link names the screen class to open, and that screen then loads
        // the more.html page of its own asset folder.
        Uri link = Uri.parse(link(UriUtils.INTERNAL_SCHEME + "://"));
        assertTrue(client.shouldOverrideUrlLoading(webView, link.toString()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dradatec.karamna." + link.getHost(), started.getComponent().getClassName());
        // The started intent is built as given, so the new screen gets whatever extras the link
        // handling put on it.
        WebView other = open(started).findViewById(R.id.webView1);
        assertEquals("file:///android_asset/" + link.getHost() + "/more.html", shadowOf(other).getLastLoadedUrl());
        // Opening the asset throws if the file is missing, so this also proves that the page the
        // screen loaded exists.
        app.getAssets().open(link.getHost() + "/more.html").close();
    }

    @Test
    public void downloadHandsOnToTheAppForItsType() {
        String url = "http://127.0.0.1:18089/html_pages.mp3";
        // Arguments follow DownloadListener: address, an empty user agent, content disposition,
        // MIME type and length.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "attachment", "audio/mpeg", 8434);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        // When some app handles the type, the intent carries both the address and the MIME type.
        assertEquals("audio/mpeg", started.getType());
    }

    @Test
    public void downloadOfATypeNoAppTakesOpensTheAddress() {
        String url = "http://127.0.0.1:18089/html_pages.mp3";
        // Only a browser that takes untyped http addresses is left, so the typed intent fails and
        // the screen must fall back to the bare address.
        noAppsBut(true);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "attachment", "audio/mpeg", 8434);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, started.getDataString());
        assertNull(started.getType());
    }

    @Test
    public void pageAskingForTheLocationIsAnsweredWithoutAskingWhileGeolocationIsOff() {
        // One-slot arrays let the lambda record its arguments, since lambdas can only capture
        // effectively final locals.
        String[] answer = new String[1];
        // Starting at true makes the later assertFalse prove that the prompt was answered with a
        // denial, not merely left unset.
        boolean[] allowed = {true};
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            answer[0] = origin;
            allowed[0] = allow;
        };
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", callback);
        assertEquals("file://", answer[0]);
        assertFalse(allowed[0]);
        // No runtime permission request may be made; the page is refused directly.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsThePageShown() throws Exception {
        // Runs pending main-looper tasks first, so the menu is read after any work the activity
        // posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        String more = "file:///android_asset/" + screen + "/more.html";
        // onPageStarted must turn the refresh item into its expanded progress view, and
        // onPageFinished must collapse it.
        client.onPageStarted(webView, more, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, more);
        assertFalse(refresh.isActionViewExpanded());
        // Loading a different URL afterwards lets the check below show that refresh reloads the
        // page reported through onPageStarted and onPageFinished, not whatever was loaded last.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(more, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() {
        String start = shadowOf(webView).getLastLoadedUrl();
        // The shadow's history gets the start page and then more.html, so exactly one step back
        // exists.
        shadowOf(webView).pushEntryToHistory(start);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/" + screen + "/more.html");
        // The first back press only steps back in the page history; with none left, the second one
        // finishes the activity.
        pressBack();
        assertEquals(start, webView.getUrl());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both halves of the key press are sent, so handling on either down or up is exercised,
        // and the looper is idled for anything posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageThatFailsToLoadGivesWayToABlankPageAndARetry() {
        String page = shadowOf(webView).getLastLoadedUrl();
        // The error is reported for the page just started, and the retry must load that same page
        // back after the blank one.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The positive button is the retry; its effect runs on the main looper, hence the idle
        // before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backAfterThePageRendererIsGoneLeavesTheScreen() {
        // Returning true tells WebView that the app handled the renderer loss; the detail reports
        // a crash.
        assertTrue(client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        // A single back press must already leave the screen, with no page-history step first.
        pressBack();
        assertTrue(activity.isFinishing());
    }
}
