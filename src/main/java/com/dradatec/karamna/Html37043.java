/*
 * Hosts a full-screen WebView that shows bundled or remote HTML, with a chrome client for storage
 * quota and location prompts and a page client that sends non-web links to other apps. onCreate
 * sets up the view and picks the first page: a navigation-page extra under the asset folder, then
 * saved state, then a URL from string resources. The page client and the activity share
 * currentUrl, loading, refreshItem and resumed. Page start and finish toggle the refresh action
 * view, and load errors open a retry dialog that reloads currentUrl. Location prompts park their
 * callback in geoCallback and geoOrigin until the permission result for request code 1 arrives.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html37043 extends AndromoActivity {
	/**
	 * Last non-blank URL whose load started. Retry and the refresh menu item reload it, and
	 * showRetryDialog only reacts to errors whose URL equals it.
	 */
	private String currentUrl;
	
	@Override
	protected final boolean isDrawerEnabled () { return false; }
	
	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getAnalyticsCategory() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html37043_activity_title);
	}
	
    /**
     * Static, so one policy object is shared by all instances of this activity; isAdAllowed
     * queries it with the key "none".
     */
    private static AdPolicy adGate = new AdPolicy();
    
    @Override
    protected final boolean isAdAllowed () {
    	return adGate.isAllowed(this, "none");
    }

    @Override
	protected final void initContentView () {
		this.setContentView(R.layout.webview_main);
	}
    
    @Override
	public final void loadContentAd() {
		super.loadContentAd();
	}
	
    /**
     * Starts at -1 and is filled in onCreate from ResourceHelper using this class's name.
     */
    int sourceId = -1;
    
	/**
	 * Expanding the refresh item's action view marks a load in progress. The item is null until
	 * onCreateOptionsMenu runs, which is why that method calls this again when loading is already
	 * true.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // -1 marks the id as not yet read, so it is read once.
	    if (sourceId == -1) sourceId = ResourceHelper.getSourceId(this, getClass().getName());
	    
	    setActivityTitle(R.string.Html37043_activity_title);
	    

        // Creates the cookie sync singleton before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
	    
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled is initialised to false and not changed in this class, so this is
        // skipped and the prompt handler denies every origin.
        if (this.geolocationEnabled) this.webView.getSettings().setGeolocationEnabled(true);
	        this.webView.setWebViewClient(new PageClient());
		
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's private data folder, built from its package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content mode and third-party cookie acceptance exist only from API 21, so both
        // calls are gated on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        
        if (Build.VERSION.SDK_INT > 7) this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        // Every zoom setting follows zoomEnabled (true as initialised). The on-screen zoom buttons
        // stay hidden, so zooming is by gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        
        // Hands a download to another app as ACTION_VIEW with the server's MIME type. If no app
        // matches that type, IntentLauncher.openUrl gets just the URL.
        this.webView.setDownloadListener(new DownloadListener () {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW); 
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html37043.this.startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
			
		});
        
	    String navigationPage = "";
	    
	    Intent intent = getIntent();
	    
	    if (intent != null) {
			navigationPage = intent.getStringExtra("com.dradatec.karamna.NAVIGATION_PAGE");
	    }
	    
	    // getStringExtra returns null when the extra is absent, hence the null check before the
	    // empty check.
	    if (navigationPage != null && !navigationPage.equals("")) {
		    String navigationUrl = "file:///android_asset/Html37043" + navigationPage;
            this.webView.loadUrl(navigationUrl);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        else {
        	this.webView.loadUrl(getString(R.string.Html37043_webview_content));
        }

	}
	
    /**
     * A location request waiting on the runtime permission dialog; onRequestPermissionsResult
     * answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    private static String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    
    /**
     * Only request code 1 with a pending callback is handled here; other results go to the
     * superclass. Location is allowed only if every entry is PERMISSION_GRANTED, and an empty
     * array, as from an interrupted request, counts as denied. Example: {GRANTED, DENIED} gives
     * false.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
      if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
    	  boolean permitted = true;
    	  if (grantResults.length > 0) {
    		  for (int i : grantResults) {
    			  if (i != PackageManager.PERMISSION_GRANTED) {
    				  permitted = false;
    				  break;
    			  }
    		  }
    	  }
    	  else permitted = false;

    	  // The final false tells the WebView not to retain the answer, so the origin's next
    	  // request prompts again.
    	  this.geoCallback.invoke(this.geoOrigin, permitted, false);
    	  this.geoCallback = null;
    	  this.geoOrigin = null;
    	  return;
      }
      else {
    	  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	  return;
      }
    }

	MenuItem refreshItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * show the loading state.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
    // Calls a no-argument WebView method by name through reflection
    private void invokeWebViewAction (String methodName) {
    	if (webView != null) {
        	try {
    			WebView.class.getMethod(methodName).invoke(webView);
    		} catch (NoSuchMethodException | IllegalAccessException
    				| InvocationTargetException e) {
    		} 
    	}
    }

    final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated it needs. For example, an estimate of 5 MB
			// gives a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) {
		    // If both location permissions are already granted, the origin is answered at once.
		    // Otherwise the callback is stored and the permissions are requested. A rationale
		    // dialog comes first when Android reports one is due for either permission.
		    if (geolocationEnabled) {
		    	if (ContextCompat.checkSelfPermission(Html37043.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
		    		&&	ContextCompat.checkSelfPermission(Html37043.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		    		callback.invoke(origin, true, false);
		    	}
		    	else {
		    		geoCallback = callback;
		    		geoOrigin = origin;
		    		if (ActivityCompat.shouldShowRequestPermissionRationale(Html37043.this, Manifest.permission.ACCESS_FINE_LOCATION)
		    				|| ActivityCompat.shouldShowRequestPermissionRationale(Html37043.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		    			String message = getString(R.string.location_permission_request);
		    			// OK and Cancel share this listener and are told apart by which. OK starts
		    			// the request with code 1, the code onRequestPermissionsResult matches.
		    			DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener () {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// request permissions
						    		ActivityCompat.requestPermissions(Html37043.this, permissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// cancel permission
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
								
							}
		    			};
		    			// Dismissing the dialog by Back or by touching outside it denies the
		    			// origin, just as Cancel does.
		    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
		    			    @Override
							public final void onCancel (DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
								
							}
		    			};
		    			AlertDialog.Builder builder = new AlertDialog.Builder(Html37043.this).setMessage(message)
		    					.setPositiveButton(android.R.string.ok, acceptListener).setNegativeButton(android.R.string.cancel, acceptListener)
		    					.setOnCancelListener(cancelListener);
		    			AlertDialog dialog = builder.create();
		    			dialog.show();
		    		}
		    		else {
		    			// No rationale is due, so the system permission dialog is shown directly.
		    			ActivityCompat.requestPermissions(Html37043.this, permissions, 1);
		    		}

		    	}
		    }
		    else {
		    	callback.invoke(origin, false, false);
		    }
		}
	}

    /**
     * lastUrl holds the last URL this client handled or let through, so a blank page can be
     * replaced by retrying it.
     */
    final class PageClient extends WebViewClient {
		String lastUrl = "";
		
		/**
		 * Returns false and shows a toast when the intent cannot be built or started. handleUri
		 * ignores the result and still reports the URL as handled.
		 */
		private boolean launchUriIntent (Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * An errorMessage of 0 suppresses the toast on failure.
		 */
		private boolean launchActionIntent (String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception ex) {
				if (errorMessage != 0) Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * Returns true when the WebView must not load the URI itself. The checks run in order.
		 * Internal URIs and the dial, SMS, mail, geo, market and vnd.youtube schemes go to other
		 * apps. With customSchemeHandling, other URIs are loaded in place or converted and opened
		 * outside. The webkit asset URL loads, about:blank is replaced by a retry of lastUrl, and
		 * anything else loads in the WebView.
		 */
		private boolean handleUri (WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isInternalUri(uri)) {
				boolean launched = IntentLauncher.openUri(Html37043.this, uri);
				if (!launched) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();			
				return true;
			}
			else if ("tel".equals(scheme)) { 
				// ACTION_DIAL only opens the dialer with the number filled in, so the user still
				// places the call.
				launchActionIntent(Intent.ACTION_DIAL, SchemeIntents.prepare(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} 
			else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(SchemeIntents.prepare(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) { 
				launchActionIntent(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} 
			else if ("geo".equals(scheme)) { 
				launchActionIntent(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} 
			else if ("market".equals(scheme)) { 
				launchActionIntent(Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} 
			else if ("vnd.youtube".equals(scheme)) {
				launchActionIntent (Intent.ACTION_VIEW, SchemeIntents.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (customSchemeHandling) {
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
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrl;
					return true;
				} catch (Exception ex) {
					if (UriUtils.isLoadableInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				// Returning false lets the WebView load this asset URL itself.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// retry the last handled URL instead of the blank page
				Uri lastUri = Uri.parse(lastUrl);
				boolean isScheme = false;
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					isScheme = ("andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme));
				}
				// If the last URL used one of the app-opening schemes, it goes back through
				// handleUri to launch that app again. Any other last URL is loaded into the view
				// in place of the blank page.
				if (isScheme) {
					handleUri(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
	    		return true;
			}
			else {
				lastUrl = url;
				return false;
			}
		}
		
        @Override
        public final void onLoadResource (WebView view, String url) {
        }

        @Override  
        public final void onPageFinished (WebView view, String url) {
        	// Closes the loading state that onPageStarted opened and flushes cookies to storage.
        	loading = false;
        	if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        	CookieSyncManager.getInstance().sync();
        	// showRetryDialog loads about:blank on an error, and clearing history here makes
        	// canGoBack false. Back then leaves the activity rather than returning to the failed
        	// page.
        	if (url.equals("about:blank")) {
        		// clear history
        		view.clearHistory();
        	}
        }

        @Override
        public final void onPageStarted (WebView view, String url, Bitmap favicon) {
        	// about:blank is skipped so the error placeholder never overwrites the URL that Retry
        	// and refresh reload.
        	if (!url.equals("about:blank")) currentUrl = url;
        	loading = true;
        	updateRefreshItem();
        }
      
        /**
         * Acts only when the failing URL equals currentUrl, so errors for other URLs, such as
         * subresources, are ignored. It swaps in a blank page and offers Retry only while the
         * activity is resumed and not finishing, since a dialog needs a visible window.
         */
        private void showRetryDialog(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				// page error need to reload
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html37043.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick (DialogInterface dialog, int which) {
			        		if (currentUrl != null) view.loadUrl(currentUrl);
			        	}
			        });
			        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick (DialogInterface dialog, int which) {
			        		dialog.dismiss();
			        	}
			        });
			        AlertDialog noInternetAlert = builder.create();
			        noInternetAlert.show();
		        }
			}
        }
        
        /**
         * Both onReceivedError overloads feed showRetryDialog; this one gets the failing URL as a
         * string.
         */
        @Override
        public final void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        	showRetryDialog(view, failingUrl);
		}

        @Override
    	@TargetApi(Build.VERSION_CODES.N)
    	public final void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
    		@SuppressWarnings("unused")
			int errorCode = error.getErrorCode();
    		// The request URL is turned into a string so the equality check against currentUrl
    		// works as in the string overload.
    		showRetryDialog(view, request.getUrl().toString());
    	}
        
        /**
         * Returning true tells the framework the crash was handled, so the app process is not
         * killed. The field is nulled, and the menu, key, lifecycle, save and destroy paths all
         * check it for null.
         */
        @Override
        public final boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
        	// Destroy the related WebView
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
        	return handleUri(view, request.getUrl());
        }
        
      	@Override
      	public final boolean shouldOverrideUrlLoading (WebView view, String url) {
      		// A null or empty URL is marked handled, so nothing is loaded for it.
      		if (url != null && !url.equals("")) return handleUri(view, Uri.parse(url));
      		else { 
      			lastUrl = url;
      			return true; 
      			}
      	}
    }
    
	/**
	 * Captures the refresh item, which updateRefreshItem and onPageFinished use. If a page is
	 * already loading, its action view is expanded at once.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) updateRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history and leaves the activity only when there is no
        // page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
				// Reload current URL
				if (this.webView != null) {
					// Reloading currentUrl, not the view's current page, brings back the real page
					// after an error has replaced it with about:blank. reload() is used only when
					// no page has started.
					if (this.currentUrl != null) this.webView.loadUrl(this.currentUrl);
					else this.webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	WebView webView;
	private boolean customSchemeHandling = false;
	
	@Override
	public void onDestroy() {
	    // The WebView is destroyed and nulled before the superclass runs, so later null checks
	    // skip it.
	    if (this.webView != null) {
	        this.webView.destroy();
	        this.webView = null;
	    }
	    super.onDestroy();
	}
	
    private int lastState = -1;
    
    private boolean resumed;

	@Override
    public void onPause() {
		super.onPause();
	    // Pauses the WebView through reflection and stops cookie sync. Clearing resumed keeps
	    // showRetryDialog from showing a dialog while the activity is in the background.
	    invokeWebViewAction("onPause");
    	CookieSyncManager.getInstance().stopSync();
    	resumed = false;
	}
    
	@Override
	public void onResume() {
	    super.onResume();
	    // Mirrors onPause, resuming the WebView and cookie sync and allowing retry dialogs again.
	    invokeWebViewAction("onResume");
	    CookieSyncManager.getInstance().startSync();
	    resumed = true;
	}
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Saves the WebView's history and state. onCreate restores it only when no navigation page
	    // extra was given.
	    if (this.webView != null) this.webView.saveState(savedInstanceState);
	}

	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}
	
}
