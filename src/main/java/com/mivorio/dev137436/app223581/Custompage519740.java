/*
 * Hosts one web page inside an activity. onCreate sets up the WebView and loads, in order of
 * preference, a navigation page from the launching intent, the saved WebView state, or a
 * configured content string. Every navigation the page makes goes through UrlClient.handleUrl,
 * which either lets the WebView load the URL or hands it to another app with an intent, and
 * records the last address it handled in currentUrl. ChromeClient answers geolocation prompts and
 * keeps the pending callback and origin while a runtime location permission request is
 * outstanding; onRequestPermissionsResult then completes that request. The loading flag and
 * refreshMenuItem are shared by the page callbacks and the options menu, so the refresh item shows
 * the page state whichever of the two is created first.
 */
package com.mivorio.dev137436.app223581;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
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

public class Custompage519740 extends MivorioActivity {

    /**
     * Static, so every instance shares it; it is consulted only in isParentReachable, with the key
     * "material".
     */
    private final static MivorioActivity.ParentHelper materialChecker = new MivorioActivity.ParentHelper();
    WebView webView;
    /**
     * -1 marks the theme color as not yet read, and onCreate fills it once.
     */
    int themeColor = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshMenuItem;
    private int pendingState = -1;
    /**
     * When true, every non-web link that reaches the last branch of handleUrl is sent outside the
     * WebView, and sms/smsto links skip launchUri. The about:blank replay path can only run when
     * it is false.
     */
    private boolean openExternally = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a
     * menu inflated in the middle of a load still starts the refresh animation.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the answer given to
     * geolocation prompts; when false, every prompt is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * This one flag sets built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. A missing
     * method or an exception inside the call is swallowed, so onPause and onResume never throw
     * from here. Nothing happens before onCreate has assigned webView.
     */
    private void invokeWebViewMethod(String methodName) {
        Method method = null;
        if (null != webView) {
            try {
                method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {
        /**
         * Grants a new quota of twice the size the page estimates, whatever the current or total
         * use; for example, an estimate of 5 MB yields 10 MB.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            long newQuota = 2 * estimatedSize;
            quotaUpdater.updateQuota(newQuota);
        }

        /**
         * Every invoke passes false as the third argument, so the decision is not retained and the
         * next request from the same origin asks again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // An immediate grant needs both fine and coarse location already held; if either
                // is missing, the request path below runs.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage519740.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Custompage519740.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are stored before any dialog or request, so the
                    // dialog listeners and onRequestPermissionsResult can answer the page later. A
                    // second prompt that arrives before completion overwrites the first one.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // A rationale dialog is shown if either permission has a rationale to show;
                    // otherwise the system request is sent at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage519740.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage519740.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive asks the system using request code 1, which
                                // onRequestPermissionsResult matches; negative denies the page at
                                // once. Any other button leaves the prompt pending.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage519740.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button also denies the page, so
                        // the stored callback is not left waiting.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };


                        new android.support.v7.app.AlertDialog.Builder(Custompage519740.this).setMessage(message).
                                setPositiveButton(android.R.string.ok, listener).
                                setNegativeButton(android.R.string.cancel, listener).
                                setOnCancelListener(cancelListener).
                                create().show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage519740.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is turned off for this page, so the request is refused without
                // asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class UrlClient extends WebViewClient {

        /**
         * The last URL that handleUrl saw or dispatched. The about:blank branch parses it again to
         * replay the previous navigation.
         */
        String currentUrl = "";

        /**
         * Builds an intent with ExternalLinks.createIntent and starts it. Returns true on success;
         * on any exception it shows a toast and returns false. handleUrl does not check the
         * result.
         */
        private boolean launchUri(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = ExternalLinks.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Works like launchUri but with an explicit intent action; an error resource id of zero
         * suppresses the failure toast.
         */
        private boolean launchAction(String action, Uri uri, int errorMessageResId) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorMessageResId,
                            Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself because it was handled or
         * consumed, and false when the WebView should load it. Internal links go to
         * ExternalLinks.openLink, known device schemes go to intents, and everything else depends
         * on openExternally.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal links are always consumed, even when opening fails; in that case a toast
            // shows the display form of the address.
            if (UrlUtils.isInternalLink(uri)) {
                if (!ExternalLinks.openLink(Custompage519740.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }

            boolean success;
            // tel is checked before openExternally, so dial links always leave the WebView.
            // success stays true even when launchAction fails, because its toast has already
            // reported the failure.
            if ("tel".equals(scheme)) {
                launchAction(Intent.ACTION_DIAL,
                        UriConverter.convert(UrlUtils.normalizeUri(uri), UriConverter.MODE_DATA),
                        R.string.dialer_not_available);
                success = true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto are handled here only when openExternally is false; when it is
                // true they fall through to the external branch below.
                launchUri(UriConverter.convert(uri, UriConverter.MODE_DATA), scheme);
                success = true;
            } else if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, UriConverter.MODE_TEXT),
                        R.string.no_email_clients_configured);
                success = true;
            } else if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, UriConverter.MODE_TEXT),
                        R.string.no_app_found_to_open_map_location);
                success = true;
            } else if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, UriConverter.MODE_DATA),
                        R.string.no_app_found_to_open_market_link);
                success = true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, UriConverter.MODE_YOUTUBE),
                        R.string.no_app_found_to_open_url);
                success = true;
            } else {
                // Web links stay in the WebView by returning false. Any other URI is converted
                // with UriConverter.toExternalUri and opened with ExternalLinks.openUrl. The outer
                // catch receives failures from either step, after which a toast reports the most
                // specific address available.
                if (openExternally) {
                    String externalUrl = null;
                    Uri externalUri = null;
                    try {
                        if (UrlUtils.isWebLink(uri)) {
                            currentUrl = url;
                            return false;
                        }
                        externalUri = UriConverter.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            // A missing handler only produces a toast; the URL still counts as
                            // handled, and currentUrl records the converted form.
                            ExternalLinks.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        currentUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                        // reported below
                    }
                    // Chooses the address for the failure message: the original URI if it is a web
                    // link, the converted URI if conversion got that far, otherwise the raw URI.
                    if (UrlUtils.isWebLink(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlUtils.formatDisplayUrl(UrlUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                        currentUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlUtils.toDisplayString(externalUri)),
                                Toast.LENGTH_SHORT).show();
                        currentUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UrlUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                        currentUrl = url;
                    }
                    // Even after a failure the navigation is consumed, so the WebView does not try
                    // to load the URL itself.
                    return true;
                } else {
                    // This exact asset URL is always left for the WebView to load.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        success = false;
                    } else if ("about:blank".equalsIgnoreCase(url)) {
                        // Re-dispatch the last URL if it used a scheme handled outside the WebView
                        uri = Uri.parse(currentUrl);
                        // The last recorded URL decides what happens on about:blank. A device
                        // scheme goes back through handleUrl, so an earlier tel: link is dialed
                        // again; any other address is loaded into the WebView again. The result of
                        // the recursive call is not used.
                        boolean deviceScheme = false;
                        if (uri != null) {
                            String lastScheme = uri.getScheme();
                            if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                    || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                    || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                deviceScheme = true;
                            }
                        }
                        if (deviceScheme) {
                            handleUrl(view, uri);
                        } else {
                            view.loadUrl(currentUrl);
                        }
                        success = true;
                    } else {
                        // Any other URL is loaded by the WebView and becomes the new currentUrl.
                        success = false;
                        currentUrl = url;
                    }
                }
            }
            return success;
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state and asks CookieSyncManager to sync cookies after every finished
         * page.
         */
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager instance = CookieSyncManager.getInstance();
            instance.sync();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // loading is set before the animation starts, so a menu created later still sees the
            // page as loading.
            loading = true;
            startRefreshAnimation();
        }

        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * On API 24 and later the request-based overload is called; both overloads end in
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything and replaces currentUrl.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True when ParentHelper reports this activity reachable with the "material" key.
     */
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage519740_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Does nothing until the options menu has set refreshMenuItem; onCreateOptionsMenu then
     * catches up by checking the loading flag.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme color is read only while the field still holds the -1 sentinel.
        if (themeColor == -1) {
            themeColor = AppTitles.getThemeColor(this);
        }

        setToolbarTitle(R.string.Custompage519740_activity_title);

        // The instance must exist before onPageFinished, onPause and onResume call getInstance, so
        // it is created before the clients are attached.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's data directory, built from the package name; for
        // example, package a.b gives /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath( "/data/data/" + this.getPackageName() + "/databases/" );
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance are applied only on Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view the URL with its MIME type; if no such
        // app exists, the URL is handed to ExternalLinks.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinks.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent i = getIntent();
        if (i != null) {
            page = i.getStringExtra("com.mivorio.dev137436.app223581.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            page = "file:///android_asset/Custompage519740" + page;
            webView.loadUrl(page);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String content = getString(R.string.Custompage519740_webview_content);
            webView.loadUrl(content);
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, layout, AdConfig.AdPosition.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is stored so page callbacks can drive its animation; if a page is already
        // loading, the animation starts now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Reload is skipped when webView was never assigned; the item is reported as handled
            // either way.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, layout, AdConfig.AdPosition.NONE);
    }

    /**
     * Requested together with request code 1, which onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through the reflective helper and stops cookie syncing while the
        // activity is in the background; onResume reverses both steps.
        invokeWebViewMethod("onPause");

        CookieSyncManager instance = CookieSyncManager.getInstance();
        instance.stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        CookieSyncManager instance = CookieSyncManager.getInstance();
        instance.startSync();
    }

    /**
     * Hold a geolocation prompt only while it waits for a permission answer; both are cleared once
     * the answer has been given.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here. Every result must be granted,
        // and an empty result array counts as denied. The pending fields are cleared afterwards,
        // so a later result cannot answer the same prompt twice.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = true;
            if (grantResults.length > 0) {
                for(int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the bundle, so onCreate can restore it when the intent
        // carries no navigation page.
        webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; the key goes to the activity only when
        // there is nowhere further back to go.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
