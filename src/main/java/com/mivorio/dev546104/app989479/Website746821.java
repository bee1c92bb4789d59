/*
 * Shows web content in a toolbar screen built around one WebView, and decides for each link
 * whether the WebView loads it or another app opens it. onCreate configures the WebView and
 * installs ChromeClient (storage quota and geolocation prompts) and PageClient (load state,
 * errors, link routing), then loads the first page. PageClient's page callbacks keep currentUrl
 * and loading up to date; the refresh menu item and the error dialog read both fields. A
 * geolocation prompt that needs runtime permission parks its callback and origin in fields until
 * onRequestPermissionsResult answers it under request code 1. onPause and onResume pause and
 * resume the WebView and cookie syncing, and the resumed flag controls whether error dialogs may
 * appear.
 */
package com.mivorio.dev546104.app989479;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website746821 extends MivorioActivity {
	
	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	WebView webView;
	MenuItem refreshItem;

	/**
	 * -1 means not yet set; onCreate fills it from AppConfig only while it still holds -1.
	 */
	int configId = -1;
	/**
	 * Last non-blank URL whose load started. Refresh reloads it, and handleLoadError compares
	 * failing URLs against it.
	 */
	private String currentUrl;
	private int savedCode = -1;
	private boolean externalAppsEnabled = false;
	/**
	 * True from onPageStarted until onPageFinished. The menu can be created after a load has
	 * begun, so onCreateOptionsMenu checks this flag to show the spinner late.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * True only between onResume and onPause; handleLoadError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Holds the WebView's pending geolocation answer while a runtime permission request or
	 * rationale dialog is open. onRequestPermissionsResult clears it together with
	 * pendingGeoOrigin.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Fine and coarse location are always requested together, under request code 1.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};


	/**
	 * Looks up a public no-argument WebView method by name and calls it. Any lookup or invocation
	 * failure is swallowed, so an absent method becomes a silent no-op. Nothing happens once
	 * webView is null, for example after the render process is gone.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (final NoSuchMethodException ignore) {
			} catch (final IllegalAccessException ignore) {
			} catch (final InvocationTargetException ignore) {
			}
		}
	}

	/**
	 * Swaps the refresh item's view for the progress layout. Before the menu exists, refreshItem
	 * is null and nothing happens; onCreateOptionsMenu then calls this again if a load is still
	 * running.
	 */
	protected final void showLoadingIndicator() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}

	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website746821_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (configId == -1) {
			configId = AppConfig.getAppNameResId(this);
		}
		setToolbarTitle(R.string.Website746821_activity_title);

        // The CookieSyncManager instance has to exist before onResume, onPause and onPageFinished
        // call getInstance.
        CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The WebView setting is switched on only when the flag is set; prompts still reach
        // ChromeClient either way.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Lollipop and later: mixed http/https content loads in compatibility mode, and
		// third-party cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all four zoom and viewport settings together, while the on-screen
		// zoom buttons stay hidden, so zoom is by pinch only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download goes to whichever app handles its MIME type through ACTION_VIEW; if none
        // does, the URL is opened through ExternalLinks instead.
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.parse(url), mimetype);
	            try {
	                startActivity(intent);
	            } catch (ActivityNotFoundException e) {
	                // No app handles the download type; open the URL instead.
	            	ExternalLinks.openUrl(webView.getContext(), url);
	            }
			}
		});

		String pageUri = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageUri = intent.getStringExtra("com.mivorio.dev546104.app989479.NAVIGATION_PAGE");
		}
		if (pageUri != null && !pageUri.equals("")) {
			String localUri = "file:///android_asset/Website746821" + pageUri;
			webView.loadUrl(localUri);
		} else if (savedInstanceState != null){
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website746821_webview_content));
		}
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout), AdConfig.BannerSize.DEFAULT);
    }

	public boolean onCreateOptionsMenu(Menu optionsmenu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, optionsmenu);
		// Kept so the page callbacks can switch between the spinner and the plain refresh icon.
		refreshItem = optionsmenu.findItem(R.id.refresh);
		if (this.loading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(optionsmenu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout), AdConfig.BannerSize.DEFAULT);
	}

	public void onDestroy() {
        super.onDestroy();
	}

	/**
	 * Back steps through WebView history first, and falls back to the activity when there is no
	 * history or the WebView has been destroyed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, keyevent);
	}

	/**
	 * Reloads through currentUrl, not through reload(). After an error the WebView shows
	 * about:blank, and currentUrl still holds the failed page because about:blank is never
	 * recorded, so refresh retries the failed page. reload() is used only when no page has started
	 * yet.
	 */
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		if (menuitem.getItemId() == R.id.refresh) {
			if (webView != null) {	
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(menuitem);
		}
	}

	public void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");

        // Cookie syncing stops while the screen is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();	
        resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 matches the requests made in ChromeClient. Location is granted only when at least
		// one result arrived and each result is granted; an empty array counts as denied. The
		// callback gets retain=false, and the pending fields are then cleared. Code 1 with nothing
		// pending, and any other code, go to super.
		switch (requestCode) {
		case 1:
			boolean result = false;
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				if (grantResults.length > 0 ) {
					result = true;
					for (int g : grantResults) {
						if (g != PackageManager.PERMISSION_GRANTED) {
							result = false;
							break;
						}
					}
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

    }

	public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

	/**
	 * Saves the screen's views and the WebView state restored in onCreate when no navigation extra
	 * is given.
	 */
	public void onSaveInstanceState(Bundle outState) {
		// webView is null after the render process is gone; then only the base class state is
		// saved.
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
        super.onStop();
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}  
    
    /**
     * WebChromeClient for this screen: it grows the web database quota and answers geolocation
     * prompts, using the runtime permission flow where needed.
     */
    final class ChromeClient
    extends WebChromeClient {
    	
    	public final void onExceededDatabaseQuota(String url,
    			String databaseIdentifier,
    			final long currentQuota, final long estimatedSize, 
    			final long totalUsedQuota,
    			WebStorage.QuotaUpdater quotaUpdater) {
    		// Grants twice the estimated size whatever the current quota is; an estimate of 5 MB
    		// yields a 10 MB quota.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website746821.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website746821.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website746821.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Website746821.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
							ActivityCompat.requestPermissions(Website746821.this, locationPermissions, 1);
					} else {
						String rationale = getString(R.string.location_permission_request);
						// OK starts the permission request, whose answer arrives in
						// onRequestPermissionsResult. Cancel, like dismissing the dialog, denies
						// the pending origin right away.
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website746821.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Website746821.this);
						builder.setMessage(rationale)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						})
						.create()
						.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
    }
    
    /**
     * WebViewClient for this screen: it keeps the loading state, turns main-page load failures
     * into a blank page with a retry dialog, and routes each navigation.
     */
    final class PageClient
    extends WebViewClient {
        /**
         * Last URL this client routed or handed to another app. An intercepted about:blank
         * navigation replays it.
         */
        String lastRequestedUrl = "";

		/**
		 * Only a failure of the main page counts, meaning a failing URL equal to currentUrl;
		 * failed subresources are ignored. The page is replaced by about:blank, and the dialog
		 * appears only while the screen is resumed and not finishing; Retry reloads currentUrl.
		 */
		private void handleLoadError(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					AlertDialog dialog = null;
					AlertDialog.Builder builder = new AlertDialog.Builder(Website746821.this);
					dialog = builder.setTitle("No Internet connection")
						.setMessage("Please check your connection and try again.")
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								if (currentUrl != null) {
									view.loadUrl(currentUrl);
								}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
					dialog.show();
				}
			}
		}

        /**
         * Records the URI, then starts the intent that ExternalLinks builds for the sms or smsto
         * scheme. Any exception shows a toast and returns false.
         */
        private boolean launchUriWithScheme(Uri uri, String scheme) {
        	lastRequestedUrl = uri.toString();
            try {
                Intent intent = ExternalLinks.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Returning true means this client handled the URI and the WebView must not load it; false
         * lets the WebView load it. The checks run in order: app URIs, tel, sms/smsto (only while
         * external apps are disabled), mailto, geo, market, vnd.youtube, then the external-apps
         * branch, then the default. With external apps enabled, sms links therefore reach the
         * external branch.
         */
        private boolean handleUrlOverride(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            final String url = uri.toString();

        	if (UriUtils.isAppUri(uri)) {
        		if (!ExternalLinks.openAppUri(Website746821.this, uri)) {
		    		Toast.makeText(getApplicationContext(),
		    				getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
		    				Toast.LENGTH_SHORT).show();
        		}
		    	lastRequestedUrl = uri.toString();
		    	return true;
        	} else if ("tel".equals(scheme)) {
            	// The tel URI becomes a dial URI opened with ACTION_DIAL, which fills in the
            	// dialer without placing the call.
            	launchIntentAction(Intent.ACTION_DIAL, UriTransformer.applyOptions(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
        	} else if (!externalAppsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	launchUriWithScheme(UriTransformer.applyOptions(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, UriTransformer.applyOptions(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, UriTransformer.applyOptions(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
            	launchIntentAction(Intent.ACTION_VIEW, UriTransformer.applyOptions(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
            	launchIntentAction(Intent.ACTION_VIEW, UriTransformer.applyOptions(uri, 5383), R.string.no_app_found_to_open_url);            	
                return true;
        	} else if (externalAppsEnabled) {
		    	Uri externalUri = null;
		    	String externalUrl = null;
		    	try {
		    		if (UriUtils.isWebUri(uri)) {
		    			lastRequestedUrl = url;
		    			return false;
		    		}
		    	    externalUri = UriTransformer.toExternalUri(uri);
		    	    externalUrl = externalUri.toString();
		    		try {
		    			ExternalLinks.openUrl(view.getContext(), externalUrl);
		    		} catch (ActivityNotFoundException ae) {
		    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            		} 
		    		lastRequestedUrl = externalUrl;
		    		return true;
		    	} catch (Exception e) {
		    		// Handle error below
		    	}
				// Reached only when an exception escaped the try block. The toast shows the
				// converted URI if conversion had already succeeded, and the original URI
				// otherwise.
				if (UriUtils.isWebUri(uri)) {
			    	Toast.makeText(getApplicationContext(),
			    			getString(R.string.failed_to_open_url, UriUtils.trimDisplayString(UriUtils.toDisplayString(uri))),
			    			Toast.LENGTH_SHORT).show();
				} else {
					if (externalUri != null) {
				    	Toast.makeText(getApplicationContext(),
				    			getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
				    			Toast.LENGTH_SHORT).show();
				    	lastRequestedUrl = externalUrl;
				    	return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
				}
				lastRequestedUrl = url;
				return true;
        	} else {
        		// Do not load new content for file:///android_asset/webkit/.
        		if ("file:///android_asset/webkit/".equals(url)) {
        			return false;
        		} else if ("about:blank".equalsIgnoreCase(url)) {
        			Uri lastUri = Uri.parse(lastRequestedUrl);
        			boolean handleLastUri = false;
        			if (lastUri != null) {
            			String lastScheme = lastUri.getScheme();
            			if ("mivorio".equals(lastScheme)
            					|| "tel".equals(lastScheme)
            					|| "mailto".equals(lastScheme)
            					|| "geo".equals(lastScheme)
            					|| "market".equals(lastScheme)
            					|| "vnd.youtube".equals(lastScheme)
            					|| "sms".equals(lastScheme)
            					|| "smsto".equals(lastScheme)) {
            				handleLastUri = true;
            			}
        			}
        			if (handleLastUri) {
        				handleUrlOverride(view, lastUri);
        			} else {
        				view.loadUrl(lastRequestedUrl);
        			}
        			return true;
        		} else {
        			// An ordinary link: record it and let the WebView load it.
        			lastRequestedUrl = url;
        			return false;
        		}
        	}
		}

		/**
		 * Records the URI, then starts an intent with the given action. On any exception it shows
		 * the given toast, unless the message id is 0, and returns false.
		 */
		private boolean launchIntentAction(String action, Uri uri, int errorToastMsgId) {
			lastRequestedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorToastMsgId != 0) {
					Toast.makeText(getApplicationContext(), errorToastMsgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
        
        public final void onLoadResource(WebView webview, String url) {
        }

		/**
		 * Clears the loading flag, restores the plain refresh icon and flushes cookies. After
		 * about:blank the whole history is cleared, so canGoBack turns false and back leaves the
		 * screen instead of returning to the page that failed.
		 */
		public final void onPageFinished(WebView webview, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				webview.clearHistory();
			}
		}

		/**
		 * about:blank is never stored in currentUrl, so refresh and error matching keep pointing
		 * at the real page.
		 */
		public final void onPageStarted(WebView webview, String url, Bitmap bitmap) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showLoadingIndicator();
		}

		/**
		 * The legacy error callback and the request-based one below both pass the failing URL to
		 * handleLoadError, which filters for the main page.
		 */
		public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
			handleLoadError(webview, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			handleLoadError(webview, request.getUrl().toString());
		}

		/**
		 * Destroys the WebView and drops the reference; the activity methods that later touch
		 * webView check it for null.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			// Return true to prevent a crash
			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
			return super.shouldInterceptRequest(webview, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * A null or empty URL is treated as handled and is never loaded; any other string is
		 * parsed and routed like the request-based overload.
		 */
		public final boolean shouldOverrideUrlLoading(WebView webview,
                                                      String url) {
            if (url == null || url.equals("")) {
            	lastRequestedUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
			return handleUrlOverride(webview, uri);
		}
    }
}
