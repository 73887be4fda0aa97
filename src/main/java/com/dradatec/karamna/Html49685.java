/*
 * Hosts a single WebView screen that shows bundled or remote HTML, configures the view, and sends
 * each clicked link either into the view or out to other apps through intents. The lifecycle
 * methods drive the view: onCreate configures it and picks what to load, pause and resume are
 * forwarded to it along with cookie syncing, and the saved Bundle carries its state across
 * recreation. The inner WebViewClient shares currentUrl, pageLoading and resumed with the activity
 * to drive the refresh item, the refresh action and the retry dialog. The inner WebChromeClient
 * bridges page geolocation requests to Android runtime permissions, parking the callback in two
 * fields until onRequestPermissionsResult answers it.
 */
package com.dradatec.karamna;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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

public class Html49685 extends AndromoActivity {
	private static String[] permissionList = new String[] {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION};

	private final class HtmlChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocationEnabled is false the page is refused at once; otherwise the answer
			// depends on both location permissions being granted.
			if (geolocationEnabled) {

				// Check if application has permission to read location.
				if (ContextCompat.checkSelfPermission(Html49685.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html49685.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {

					// It is allowed already. Allow the web view to geolocation.
					callback.invoke(origin, true, false);
				} else {
					// Privileges are not given. Ask user for the permission.
					pendingGeoCallback = callback;
					// The callback and origin are kept because the answer arrives later, either in
					// onRequestPermissionsResult for request code 1 or in the dialog listeners
					// below.
					pendingGeoOrigin = origin;
					// Both rationale checks are false on a first request or after the user chose
					// not to be asked again, so the system dialog is shown directly; either being
					// true means an earlier denial, and the app explains itself first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							Html49685.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(
									Html49685.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

						// Explanation is not necessary. Simply request the permissions.
						ActivityCompat.requestPermissions(Html49685.this, permissionList, 1);
					} else {

						// The permission is rejected before. Explain the user why we need
						// location permission.
						String message = getString(R.string.location_permission_request);
						// OK re-asks through the system dialog, whose answer lands in
						// onRequestPermissionsResult; Cancel answers the page with a denial
						// straight away.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:

										// Ask for the permissions again.
										ActivityCompat.requestPermissions(Html49685.this, permissionList, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Give predefined answer for rejection.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog with back or an outside tap also reports a denial,
						// so the page is not left without an answer on this path.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html49685.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				}
			} else {

				// Reject the web page from using geolocation.
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the database estimated; for example an estimate of 5 MB gives
			// a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	/**
	 * Static, so one policy object is shared by every instance of this activity; isAdAllowed
	 * queries it with the tag "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

	WebView webView;
	MenuItem refreshMenuItem;
	/**
	 * Last non-blank URL whose load started; read by refresh and the Retry button, and matched
	 * against failing URLs in showConnectionError.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;

	/**
	 * Resolved from the class name in onCreate; -1 marks it as not yet looked up.
	 */
	int sourceId = -1;

	private int savedIndex = -1;

	private boolean externalLinksHandled = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Hold one geolocation request between the prompt and the permission result;
	 * onRequestPermissionsResult answers the request and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Calls a public no-argument WebView method by name through reflection, such as "onPause" or
	 * "onResume". A missing method or one that throws is ignored, and nothing happens once the
	 * view has been destroyed and nulled.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException nsme) {
				;
			} catch (IllegalAccessException iae) {
				;
			} catch (InvocationTargetException ite) {
				;
			}
		}
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getAnalyticsCategory() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html49685_activity_title);
	}

	@Override
	protected final boolean isAdAllowed() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void initContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		// The banner goes into the layout's contentAdLayout container after the base class has
		// loaded its content ad.
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again. Does nothing until the options menu exists.
	 */
	protected final void updateRefreshMenuItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The id is resolved only once, while the field still holds -1.
		if (sourceId == -1) {
			sourceId = ResourceHelper.getSourceId(this, getClass().getName());
		}

		setActivityTitle(R.string.Html49685_activity_title);

		// Must run before any CookieSyncManager.getInstance() call in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lets an HTTPS page load some HTTP subresources; third-party cookies are also
			// accepted for this view.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all the zoom-related settings; the on-screen zoom buttons stay hidden,
		// while pinch zoom follows zoomEnabled.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to another app: first a view intent carrying the URL and its MIME
		// type, and if no activity accepts it, IntentLauncher.openUrl gets the plain URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
			                            String contentDisposition, String mimetype,
			                            long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (android.content.ActivityNotFoundException anfe) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// Content is chosen in priority order: a page named in the intent extra, then the restored
		// WebView state, then the default URL from resources.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.dradatec.karamna.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String navigationUrl = "file:///android_asset/Html49685" + navigationPage;
			webView.loadUrl(navigationUrl);
		}
		else if (savedInstanceState != null) {
			// restore the state
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html49685_webview_content));
		}

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after a load has begun, so the refresh item is expanded here if
		// pageLoading is already set.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshMenuItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Nulling the field makes the null checks in the key, menu, reflection and save paths skip
		// the destroyed view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's own history first; only when there is nothing to go back to
		// does the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				// After an error the view shows about:blank, so a plain reload would reload the
				// blank page. currentUrl holds the last non-blank URL that started.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					// With no URL started yet, the view reloads whatever it holds.
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwards the pause to the WebView and stops cookie syncing, which onResume reverses.
		// Clearing resumed suppresses the error dialog while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the one used by the chrome client's requests; any other code, or a result with
		// no pending request, goes to the base class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = true;
			// Every entry must be granted, so [GRANTED, DENIED] gives false. An empty array, which
			// the system delivers when the request is interrupted, also counts as a denial.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}

			// Report user's decision to the web engine.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			// Clearing the pair means a later result with code 1 falls through to the base class
			// instead of answering the same page again.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the state of the WebView control
		if (webView != null) {
			// Pairs with restoreState in onCreate, which is used only when no navigation page was
			// passed.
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

	final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or launched by handleUrl; replayed when the view is asked to load
		 * about:blank. Starts empty.
		 */
		String lastUrl = "";

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only an error for the URL whose load last started shows the dialog, so failures of
			// other URLs are ignored. Loading about:blank covers the error page, and onPageStarted
			// leaves currentUrl unchanged for it, so Retry still has the failed URL.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog needs a foreground, non-finishing activity; otherwise the blank page
				// still loads but no dialog appears.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html49685.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URI as lastUrl before trying, so a later about:blank replays it. Any
		 * exception from building or starting the intent becomes a toast when errorId is non-zero,
		 * and the method returns false; handleUrl ignores the result and still reports the link as
		 * handled.
		 */
		private boolean launchIntent(String action, Uri uri, int errorId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Follows the same pattern as launchIntent, but the intent comes from
		 * IntentLauncher.createIntent for the given scheme, and any failure shows the generic
		 * no-app toast.
		 */
		private boolean launchUriIntent(Uri uri, String schemeName) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, schemeName);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the link was dealt with here and the WebView must not load it, false
		 * to let the view load it. The checks run in a fixed order: internal URIs, each special
		 * scheme, the external-link branch, then the default. sms and smsto are launched here only
		 * when externalLinksHandled is false; otherwise they reach the external branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isInternalUri(uri)) {
				if (!IntentLauncher.openUri(Html49685.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				launchIntent(Intent.ACTION_DIAL, SchemeIntents.prepare(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinksHandled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = SchemeIntents.prepare(uri, 5432);
				launchUriIntent(uri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinksHandled) {
				// if external browser is enabled, try to open the link
				// using ACTION_VIEW intent (with "url" converted to "uri")
				Uri newUri = null;
				String newUrl = null;
				try {
					if (UriUtils.isLoadableInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					newUri = SchemeIntents.toExternalUri(uri);
					newUrl = newUri.toString();
					try {
						IntentLauncher.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrl;
					return true;
				} catch (Exception e) {
					// report the failure below
				}
				// Reached only when a call above threw something other than the
				// ActivityNotFoundException caught around openUrl; the toast names the converted
				// URI if conversion succeeded, otherwise the original one.
				if (UriUtils.isLoadableInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			} else {
				// The webkit asset URL is loaded without being recorded in lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// a blank page is requested: handle the last URL again,
					// passing blocked schemes back through this method
					uri = Uri.parse(lastUrl);
					if (uri != null) {
						scheme = uri.getScheme();
					}
					// Schemes in this list go back through handleUrl so they launch their intent
					// again instead of loading in the view; a market link recorded in lastUrl, for
					// example, reopens the market intent. Any other URL, including the initial
					// empty lastUrl, is loaded into the view.
					boolean schemeBlocked = "andromo".equals(scheme) || "tel".equals(scheme)
							 || "mailto".equals(scheme) || "geo".equals(scheme)
							 || "market".equals(scheme) || "vnd.youtube".equals(scheme)
							 || "sms".equals(scheme) || "smsto".equals(scheme);
					if (schemeBlocked) {
						handleUrl(view, uri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// Every other URL is recorded and then loaded normally by the view.
					lastUrl = url;
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Flushes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
			// The blank page is the error placeholder; clearing history here empties the
			// back/forward list, so onKeyDown no longer steps back to earlier pages from it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is kept out of currentUrl, so refresh and Retry reload the page that
			// failed rather than the placeholder.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshMenuItem();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both overloads funnel into showConnectionError, whose currentUrl check drops
			// failures for other URLs, such as subresource errors reported by the request-based
			// overload.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: nothing loads, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the renderer crash was handled, so the app process
			// keeps running; the destroyed view is nulled for the same null checks used after
			// onDestroy.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
}
