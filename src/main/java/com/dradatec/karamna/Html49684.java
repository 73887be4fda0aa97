/*
 * Shows a web page in a WebView, choosing a bundled asset page named by an Intent extra, a saved
 * WebView state or a default URL from resources. A nested WebViewClient routes each link through
 * handleUrl. Special schemes and URIs that UriUtils calls internal go to other apps as Intents,
 * and ordinary pages load in place. Along the way it records lastUrl and currentUrl for refresh
 * and retry. A nested WebChromeClient answers geolocation prompts and parks the callback in two
 * shared fields until onRequestPermissionsResult with request code 1 settles it. Lifecycle methods
 * pause and resume the WebView and cookie syncing, and record whether dialogs may be shown.
 */
package com.dradatec.karamna;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity of the HTML archive that shows a page from the application's assets.
 * The page is chosen by the Intent extra com.dradatec.karamna.NAVIGATION_PAGE, the name of
 * a file in the assets directory of the application, prefixed by a / character.
 */
public class Html49684 extends AndromoActivity {

    /**
     * A value of -1 means not yet looked up; onCreate then fills it from ResourceHelper, keyed by
     * this class's name.
     */
    int sourceId = -1;
    private int lastMenuState = -1;
    /**
     * Assigned in onCreate and set to null on destroy or when the render process is gone, so later
     * uses such as onKeyDown, onPause and refresh check for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so page callbacks that arrive earlier skip the menu
     * update, and onCreateOptionsMenu replays pageLoading instead.
     */
    MenuItem refreshItem;
    // When set, links are handed to external apps instead of being loaded in the WebView
    private boolean externalLinkMode = false;
    /**
     * True from onPageStarted until onPageFinished, and read when the menu is created after
     * loading began.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies each
     * prompt without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate together; the on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Tracks whether we are currently resumed or paused. Dialogs are only shown while resumed.
     */
    private boolean isResumed;
    /**
     * This variable is linked to pendingGeoOrigin, and both should be either null or non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * Origin handed back to pendingGeoCallback once the permission answer or the rationale
     * dialog's choice arrives.
     */
    private String pendingGeoOrigin = null;
    /**
     * Contains the current URL displayed in the WebView. This can be used to refresh the page.
     */
    private String currentUrl;
    /**
     * Both location permissions are requested together under request code 1, and the prompt is
     * granted only if every entry comes back granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    // Decides whether interstitial ads are shown
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * Configures the WebView before anything loads, so clients and settings apply to the first
     * page, then picks what to show: a non-empty NAVIGATION_PAGE extra wins, otherwise saved state
     * is restored, otherwise the default URL resource is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up only when no value was set beforehand.
        if (sourceId == -1) {
            sourceId = ResourceHelper.getSourceId(this, getClass().getName());
        }

        setActivityTitle(R.string.Html49684_activity_title);

        // CookieSyncManager.getInstance() in onResume, onPause and onPageFinished needs this
        // instance to exist first.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        // Attached before any loadUrl below, so the first page's start, finish and errors already
        // update currentUrl and the refresh item.
        webView.setWebViewClient(new NavigationWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content and third-party-cookie controls exist only from Lollipop; compatibility
        // mode lets an HTTPS page load some HTTP content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed off as a VIEW Intent carrying the reported MIME type; if no app
        // accepts that, IntentLauncher.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starting from an empty string lets a missing Intent fall into the same branch as a
        // missing extra.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.dradatec.karamna.NAVIGATION_PAGE");
        }
        // With no asset page requested, saved state takes priority, so a recreated activity keeps
        // its history instead of reloading the default page.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html49684_webview_content));
            }
        } else {
            String navigationUrl = "file:///android_asset/Html49684" + navigationPage;
            webView.loadUrl(navigationUrl);
        }

        // loadContentAd repeats this same banner call for the same layout.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html49684_activity_title);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "HTML Archive";
    }

    @Override
    protected final boolean isDrawerEnabled() {

        return false;
    }

    @Override
    public final void loadContentAd() {

        super.loadContentAd();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Delegates to the static policy object, which every instance of this activity shares, using
     * the key "none".
     */
    @Override
    protected final boolean isAdAllowed() {

        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {

        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Back walks the WebView history first; only when there is none, or the WebView is gone, does
     * the key fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The WebView is paused by reflection and cookie syncing stops; isResumed is cleared, so
     * connection-error dialogs are suppressed until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    /**
     * Stores the WebView history in the Bundle that onCreate later passes to restoreState when no
     * asset page is requested.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Inflate menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Save the item as we need to dynamically change its state later
        refreshItem = menu.findItem(R.id.refresh);

        // If the page is currently loading show the refresh button
        if (pageLoading) {
            showRefreshButton();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view is what marks loading in the action bar, and
     * onPageFinished collapses it again; before the menu exists this does nothing.
     */
    protected final void showRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // Menu item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.refresh:
                if (webView != null) {
                    // Reloading by address matters after an error: the page then shows
                    // about:blank, but currentUrl still holds the failed address, so Refresh
                    // brings that page back rather than the blank one.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends every navigation through handleUrl and keeps lastUrl, the latest target, so a later
     * about:blank can re-run or reload it; it also drives the loading state and connection-error
     * handling.
     */
    final class NavigationWebViewClient extends WebViewClient {

        /**
         * Reassigned on most paths through handleUrl and the two intent helpers, and set to the
         * given value when shouldOverrideUrlLoading gets a null or empty url.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the page being shown, so errors reported for other
         * resources of that page are ignored.
         */
        private void showConnectionErrorDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // The current page failed to load: show a blank page and offer a retry.
                view.loadUrl("about:blank");
                // Do not display a prompt if we are not in a state where one can be shown without crashing the app
                if (isResumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html49684.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Reads currentUrl at click time, which the blank page did not
                                // overwrite.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns true when the URI is consumed here and false to let the WebView load it. Branch
         * order matters: internal URIs, then fixed schemes, then external-link mode, then the
         * about:blank retry. So tel:123 goes to the dialer even in external-link mode, while sms
         * links are taken here only when that mode is off.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // A failed open only shows a toast; the URI is still recorded and consumed, so the
            // WebView never loads it.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentLauncher.openUri(Html49684.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL fills in the number without placing the call, and a missing dialer
                // produces the given toast.
                startIntentForUrl(Intent.ACTION_DIAL, SchemeIntents.prepare(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinkMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUrl(SchemeIntents.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentForUrl(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) { // Launch youtube if the user clicks a link to YouTube
                startIntentForUrl(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinkMode) {
                Uri intentUri = null;
                String fullUrl = null;
                try {
                    if (UriUtils.isLoadableInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    // Create intent to open url
                    intentUri = SchemeIntents.toExternalUri(uri);
                    fullUrl = intentUri.toString();

                    try {
                        IntentLauncher.openUrl(view.getContext(), fullUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = fullUrl;
                    return true;
                } catch (Exception e) {
                    String message;
                    if (UriUtils.isLoadableInWebView(uri)) {
                        message = getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.toDisplayString(uri)));
                    } else if (intentUri != null) {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = fullUrl;
                        return true;
                    } else {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri origUri = Uri.parse(lastUrl);
                String origScheme;
                boolean retry = false;
                if (origUri != null
                        && ((origScheme = origUri.getScheme()) != null
                        && ("andromo".equals(origScheme) || "tel".equals(origScheme) || "mailto".equals(origScheme) || "geo".equals(origScheme)
                        || "market".equals(origScheme) || "vnd.youtube".equals(origScheme) || "sms".equals(origScheme) || "smsto".equals(origScheme)))) {
                    retry = true;
                }
                if (retry) {
                    // origUri has one of the listed schemes, so it cannot be about:blank and the
                    // recursion ends in an earlier branch.
                    handleUrl(view, origUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Everything else is remembered and loaded by the WebView itself.
                lastUrl = uriString;
                return false;
            }
        }

        /**
         * Records the URI before trying, so an about:blank after a failed attempt retries it;
         * handleUrl ignores the boolean and consumes the link either way.
         */
        private boolean launchIntentForUrl(final Uri uri, final String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with a fixed action; a message id of 0 would suppress the toast.
         */
        private boolean startIntentForUrl(final String action, final Uri uri, final int noActivityMessageRef) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noActivityMessageRef != 0) {
                    Toast.makeText(getApplicationContext(), noActivityMessageRef, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Decides whether the link is handled here or loaded by the WebView.
         * An empty url is consumed without loading anything.
         *
         * @param view    the WebView that called this method
         * @param url     the link that is to be loaded
         * @return true if the link was handled here, false to let the WebView load it
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share handleUrl, so routing is the same on every API level.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returning true reports the render crash as handled, so the app process is not killed;
         * the destroyed WebView is set to null so the checks elsewhere skip it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            pageLoading = false;

            // Restore the refresh menu item to normal
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Once the blank error page shows, the whole back history is dropped, so Back falls
            // through to the activity instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Don't do this if it is about blank
            if (!url.equals("about:blank")) {
                // We may want to refresh this page later if it didn't load
                currentUrl = url;
            }

            // Set Flag
            pageLoading = true;

            // Update the action bar to reflect the page loading
            showRefreshButton();
        }

        /**
         * Both error overloads funnel into showConnectionErrorDialog, which filters by currentUrl.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            error.getErrorCode();

            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        /**
         * Returning the default leaves every resource for the WebView to fetch itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Answers geolocation prompts: denies when disabled, grants at once when both location
     * permissions are held, and otherwise stores the callback and requests the permissions, after
     * a rationale dialog when the system asks for one.
     */
    final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html49684.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html49684.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // The last argument, retain, is false, so the answer is not remembered and the
                    // next prompt from that origin asks again.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request, because the rationale buttons and
                    // onRequestPermissionsResult both answer through these fields.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49684.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html49684.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html49684.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the page's request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html49684.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // no explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html49684.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        /**
         * For example, an estimate of 5,000,000 bytes yields a quota of 10,000,000.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // grant twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Invoke specific WebView method.
     *
     * @param methodName method name
     */
    private void invokeWebViewMethod(String methodName) {
        // Finds a public no-argument method by name and calls it on the WebView; lookup or call
        // failures are swallowed, so the WebView then stays as it was.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Only request code 1 with a stored callback is handled here. The prompt is granted only when
     * the result array is non-empty and every entry is granted, so fine granted but coarse denied
     * gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (pendingGeoCallback == null || pendingGeoOrigin == null) {
                    // No pending geolocation request
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }

                // If request is cancelled, the result arrays are empty.
                boolean allowed = false;
                if (grantResults.length > 0) {
                    allowed = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                            break;
                        }
                    }
                }
                pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                // Both fields are cleared, so a later result with code 1 and nothing pending goes
                // to the base class.
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
