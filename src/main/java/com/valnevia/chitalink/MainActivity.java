/*
 * Hosts the app's main WebView and picks its start page from push data, a deep link, an open-URL
 * extra or a saved endpoint. It then routes navigation: http(s) links on the app host stay in this
 * WebView, and other http(s) links open InternalBrowserActivity. A new-window request gets a
 * hidden popup WebView that only catches the first real URL, routes it and destroys itself. A
 * background update check stores the returned domains and may replace the page with a bundled
 * update page. WebAppBridge, SMS retriever codes and a custom user agent tie the page to native
 * code, and onCreate sets appHost before any routing check reads it.
 */
package com.valnevia.chitalink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import com.google.android.material.button.MaterialButton;
import com.valnevia.chitalink.general.CustomSwipeRefreshLayout;
import com.valnevia.chitalink.general.MySMSBroadcastReceiver;

import app.bridge.WebAppBridge;
import app.bridge.LinkRouterWebViewClient;

import push.PushHelper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Assigned in onCreate after setContentView; onBackPressed, routeUrl and the SMS callback
     * assume onCreate has already run.
     */
    public WebView webView;
    private WebAppBridge javascriptBridge;
    /**
     * True for 2000 ms after a first back press with no history; a second press in that window
     * exits.
     */
    private boolean exitPending;
    /**
     * At most one receiver is registered at a time; null means none is registered.
     */
    private MySMSBroadcastReceiver smsReceiver;
    // New-window WebViews that have not yet navigated; onDestroy destroys any still open.
    private final List<WebView> popupViews = new ArrayList<>();
    /**
     * Lower-cased host of the start address. isAppUrl treats it and its subdomains as in-app, and
     * popup clients build their base address from it.
     */
    private String appHost = "portal.example";
    /**
     * Filled once, from the first finished page that has cookies and whose URL does not contain
     * "auth"; it stays empty until then.
     */
    public String sessionCookies = "";
    /**
     * Written only on the UI thread, through postFcmToken.
     */
    public String fcmToken = "";
    public boolean loaded = false;

    /**
     * Returns "NA" instead of throwing, so setUserAgent can always build its string.
     */
    private static String getStringSafe(Context context, int resId) {
        try { return context.getString(resId); } catch (Exception e) { return "NA"; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The request is
        // asynchronous, and onCreate continues without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
        PushHelper.init(this, getIntent(), getString(R.string.push_config));
        // The token callback goes through postFcmToken, which moves the store onto the UI thread.
        PushHelper.fetchToken(this::postFcmToken);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Launch URL precedence: the last web URL found in fcmData, then a deep link, then the
        // OPEN_URL extra, each later one overriding the earlier. For example, fcmData "see a.com
        // and b.com" yields "b.com", because the loop keeps the last match.
        String fcmData = getIntent().getStringExtra("fcmData");
        String launchUrl = "";
        if (fcmData != null && !fcmData.isEmpty()) {
            Matcher urlMatcher = Patterns.WEB_URL.matcher(fcmData);
            while (urlMatcher.find()) {
                launchUrl = urlMatcher.group();
            }
        }
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                getIntent().getExtras().getString(key);
                if (Objects.equals(key, "nId")) {
                }
            }
        }
        // A deep link is accepted only if it starts with "chitalink" or is a valid URL. The
        // intent's data is then set to an empty Uri, so a later pass over the same intent (the
        // retry button restarts with getIntent()) matches neither test and does not apply the link
        // again.
        if (getIntent().getData() != null) {
            String url = getIntent().getData().toString();
            if (url.startsWith("chitalink") || URLUtil.isValidUrl(url)) {
                getIntent().setData(Uri.parse(""));
                launchUrl = url;
            }
        }
        // A non-empty OPEN_URL extra wins over both push data and the deep link.
        String bridgeOpenUrl = getIntent().getStringExtra("com.valnevia.chitalink.extra.OPEN_URL");
        if (bridgeOpenUrl != null && !bridgeOpenUrl.isEmpty()) {
            launchUrl = bridgeOpenUrl;
        }


        final CustomSwipeRefreshLayout swipe = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh reloads the current page; onPageFinished clears the spinner.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();


        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Together with automatic window opening, this sends window.open calls to onCreateWindow
        // below rather than into this view.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);


        // The main view gets no file: access, but it may read content: URIs.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);


        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadWithOverviewMode(true);


        // The bridge is visible to pages as AndroidFunction. It is registered before the first
        // loadUrl, so the start page can already call it.
        javascriptBridge = new WebAppBridge(this, webView, this);
        webView.addJavascriptInterface(javascriptBridge, "AndroidFunction");


        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Allow media playback without a user gesture
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // all of them.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        // A saved "endpointAddress" replaces the default start address; the error dialog's clean
        // button removes it.
        SharedPreferences sharedPreferences = getSharedPreferences("myPrefs", MODE_PRIVATE);
        String savedUrl = sharedPreferences.getString("endpointAddress", null);

        // setUserAgent both applies the agent to the view and returns it, so the log shows the
        // exact string that is sent.
        Log.d("ChitaLink", setUserAgent(webView));

        String ADDRESS;
        if (savedUrl == null) {
            ADDRESS = "https://portal.example";
        } else {
            ADDRESS = savedUrl;
            Log.d("ChitaLink", ADDRESS);
        }

        appHost = extractHost(ADDRESS);


        // Off-app http(s) links are sent to InternalBrowserActivity before the base
        // LinkRouterWebViewClient sees them; every other URL falls through to the base client.
        webView.setWebViewClient(new LinkRouterWebViewClient(ADDRESS) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String targetUrl = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
                if (shouldOpenExternally(targetUrl)) {
                    openInternalBrowser(targetUrl);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (shouldOpenExternally(url)) {
                    openInternalBrowser(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                swipe.setRefreshing(false);
                // The WebView is made visible on every finished page, not only the first.
                MainActivity.this.findViewById(R.id.web_view).setVisibility(View.VISIBLE);

                try {
                    // The catch also covers getCookie returning null when a URL has no cookies, so
                    // finishing a page never throws out of this callback.
                    if (MainActivity.this.sessionCookies.isEmpty() && !url.contains("auth")) {

                        String cookies = CookieManager.getInstance().getCookie(url);
                        if (!cookies.isEmpty())
                            MainActivity.this.sessionCookies = cookies;
                    }
                } catch (Exception e) { /* Catches any exception */
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    view.stopLoading();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();

                }


                if (view.canGoBack()) {
                    view.goBack();
                }
                view.loadUrl("about:blank");

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                View customView = MainActivity.this.getLayoutInflater().inflate(R.layout.dialog_error, null);
                builder.setView(customView);

                final AlertDialog dialog = builder.create();


                TextView tv_message = customView.findViewById(R.id.tv_message);
                MaterialButton btnExit = customView.findViewById(R.id.btn_exit);
                MaterialButton btnRetry = customView.findViewById(R.id.btn_retry);
                MaterialButton btnClean = customView.findViewById(R.id.btn_clean);


                // Logo and app name shown above the dialog content
                LinearLayout topContainer = new LinearLayout(MainActivity.this);
                topContainer.setOrientation(LinearLayout.VERTICAL);
                topContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                topContainer.setPadding(16, 16, 16, 16);

                ImageView logoView = new ImageView(MainActivity.this);
                // These sizes and the 16 margin and padding are raw pixels, not dp, so they look
                // smaller on dense screens.
                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(120, 120);
                logoParams.setMargins(0, 0, 0, 16);
                logoView.setLayoutParams(logoParams);
                logoView.setImageResource(R.drawable.logo);
                topContainer.addView(logoView);

                TextView appName = new TextView(MainActivity.this);
                appName.setText(MainActivity.this.getString(R.string.app_name));
                appName.setTextSize(20);
                appName.setGravity(Gravity.CENTER_HORIZONTAL);
                appName.setTextColor(Color.parseColor("#333333"));
                topContainer.addView(appName);

                ((LinearLayout) customView).addView(topContainer, 0);


                // The fixed prompt is followed on a new line by the WebView's own error
                // description.
                tv_message.setText("ارتباط اینترنت خود را بررسی کنید و مجدد تلاش نمایید.\n" + description);
                btnExit.setOnClickListener(button -> {
                    dialog.dismiss();
                    MainActivity.this.finish();
                });
                btnRetry.setOnClickListener(button -> {
                    dialog.dismiss();
                    // The activity is started again with its current intent, whose deep-link data
                    // has already been cleared.
                    MainActivity.this.startActivity(MainActivity.this.getIntent());
                });
                btnClean.setOnClickListener(button -> {
                    dialog.dismiss();
                    // commit writes synchronously, so the endpoint is gone before finish() and the
                    // next launch falls back to the default address.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("endpointAddress");
                    editor.commit();
                    MainActivity.this.finish();
                });


                Window window = dialog.getWindow();
                // create() has already built the window, so requireNonNull only guards the
                // contract. RTL is set on the decor view to mirror the whole dialog.
                Objects.requireNonNull(window).getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

                dialog.show();


                super.onReceivedError(view, errorCode, description, failingUrl);
            }


        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Only the standard WebViewTransport message is handled; returning false tells
                // WebView that no window was created.
                if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
                    return false;
                }

                // The popup is never added to a layout. It exists only to learn which URL the page
                // wanted to open, and it is tracked so onDestroy can release it if it never
                // navigates.
                final WebView popupView = new WebView(view.getContext());
                popupViews.add(popupView);
                WebSettings popupSettings = popupView.getSettings();
                popupSettings.setJavaScriptEnabled(true);
                popupSettings.setDomStorageEnabled(true);
                popupSettings.setSupportMultipleWindows(true);
                popupSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                popupSettings.setLoadWithOverviewMode(true);
                popupSettings.setUseWideViewPort(true);
                popupSettings.setLoadsImagesAutomatically(true);
                popupSettings.setAllowContentAccess(true);
                popupSettings.setAllowFileAccess(true);
                popupSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                MainActivity.setUserAgent(popupView);
                // Built from appHost at popup creation, so a popup uses the host that was current
                // then.
                popupView.setWebViewClient(new LinkRouterWebViewClient("https://" + appHost) {
                    // Ensures routing and destruction happen once, even when
                    // shouldOverrideUrlLoading and onPageStarted both report the same URL.
                    private boolean done;

                    private boolean routeIfNeeded(String targetUrl) {
                        if (done || targetUrl == null || targetUrl.isEmpty() || "about:blank".equalsIgnoreCase(targetUrl)) {
                            return false;
                        }
                        if (routeUrl(targetUrl)) {
                            done = true;
                            destroyPopup();
                            return true;
                        }
                        // A URL that no one takes is not loaded in the hidden popup either.
                        super.shouldOverrideUrlLoading(popupView, targetUrl);
                        done = true;
                        destroyPopup();
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                        return routeIfNeeded(request != null && request.getUrl() != null ? request.getUrl().toString() : null);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        return routeIfNeeded(url);
                    }

                    @Override
                    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                        // Catches a URL that starts loading in the popup without first passing
                        // through shouldOverrideUrlLoading.
                        routeIfNeeded(url);
                    }

                    // stopLoading may throw on a view in a bad state, and that is ignored so
                    // destroy and the list removal still run. Removing the view keeps onDestroy
                    // from destroying it a second time.
                    private void destroyPopup() {
                        try {
                            popupView.stopLoading();
                        } catch (Exception ignored) {
                        }
                        popupView.destroy();
                        popupViews.remove(popupView);
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every page is refused location, and retain=false means the refusal is not
                // remembered.
                callback.invoke(origin, false, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every camera, microphone or other resource request from a page is denied.
                request.deny();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Completing the callback with null leaves the page's file input empty and lets it
                // ask again. Returning true tells WebView the request was handled.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                Toast.makeText(MainActivity.this, "انتخاب فایل در این نسخه غیرفعال است", Toast.LENGTH_SHORT).show();
                return true;
            }
        });


        if (!launchUrl.isEmpty() && !isLaunchUrlAllowed(launchUrl)) {
            if (shouldOpenExternally(launchUrl)) {
                openInternalBrowser(launchUrl);
            }
            launchUrl = "";
        }
        if (launchUrl.isEmpty()) launchUrl = ADDRESS;
        Toast.makeText(MainActivity.this, "نسخه برنامه: " + getString(R.string.version_name), Toast.LENGTH_SHORT).show();
        // Appends the version, build code, market, OS version and title as query parameters.
        // getOsVersion yields values like "34 (14)", giving "osVersion=Android-34 (14)".
        launchUrl = launchUrl + "?nativeVersion=" + getString(R.string.version_name) + "&nativeCode=" + getString(R.string.version_code) + "&source=" + getString(R.string.market_name) + "&osVersion=" + "Android-" + getOsVersion() + "&title=" + getString(R.string.app_title);
        // The check runs in the background; its result may later replace the page loaded below.
        checkForUpdate();
        // The start page is loaded only if the WebView has no URL yet.
        if (webView.getUrl() == null) webView.loadUrl(launchUrl);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String openUrl = intent != null ? intent.getStringExtra("com.valnevia.chitalink.extra.OPEN_URL") : null;
        if (openUrl != null && !openUrl.isEmpty() && webView != null) {
            if (isLaunchUrlAllowed(openUrl)) {
                webView.loadUrl(openUrl);
            } else if (shouldOpenExternally(openUrl)) {
                openInternalBrowser(openUrl);
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * swallowing it makes repeated calls harmless.
     */
    private void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            try {
                unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            smsReceiver = null;
        }
    }

    /**
     * Spaces become underscores and any other character outside letters, digits, dot, underscore
     * and hyphen is dropped. For example, " 1.2 (beta) " becomes "1.2_(beta)" and then "1.2_beta".
     */
    private static String sanitizeForUserAgent(String s) {
        if (s == null) return "NA";
        return s.trim()
                .replaceAll("\\s+", "_")
                .replaceAll("[^A-Za-z0-9._\\-]", "");
    }

    /**
     * Static so popup views can reuse it. It starts from the platform default agent, falls back to
     * the view's current agent and then to "Mozilla/5.0", and appends package, version, build and
     * market tokens.
     */
    public static String setUserAgent(WebView webView) {
        Context ctx = webView.getContext();
        WebSettings settings = webView.getSettings();

        String defaultUa;
        try {
            defaultUa = WebSettings.getDefaultUserAgent(ctx);
        } catch (Exception e) {
            defaultUa = settings.getUserAgentString(); // fallback
        }
        if (defaultUa == null || defaultUa.isEmpty()) defaultUa = "Mozilla/5.0";

        String pkg = ctx.getPackageName();
        String versionName = getStringSafe(ctx, R.string.version_name);
        String versionCode = getStringSafe(ctx, R.string.version_code);
        String market = getStringSafe(ctx, R.string.market_name);


        String finalUa = defaultUa
                + " Package/" + sanitizeForUserAgent(pkg)
                + " App/" + sanitizeForUserAgent(versionName)
                + " AppBuild/" + sanitizeForUserAgent(versionCode)
                + " Market/" + sanitizeForUserAgent(market);

        settings.setUserAgentString(finalUa);
        return finalUa;
    }

    private boolean shouldOpenExternally(String url) {
        // A null or empty URL fails isHttpUrl and so is never sent out.
        return isHttpUrl(url) && !isAppUrl(url);
    }

    /**
     * A URL without a scheme is accepted, and an http(s) URL is accepted only on an app host. Any
     * other scheme must start with "chitalink", so a "chitalinkx" scheme also passes.
     */
    private boolean isLaunchUrlAllowed(String url) {
        if (url == null || url.isEmpty()) return false;
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) return true;
        scheme = scheme.toLowerCase(Locale.US);
        if ("http".equals(scheme) || "https".equals(scheme)) return isAppUrl(url);
        return scheme.startsWith("chitalink");
    }

    /**
     * Both the success and failure results are ignored; registerSmsReceiver sets up the receiver
     * separately, whatever the outcome.
     */
    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(result -> ignoreVoid(result));
        task.addOnFailureListener(error -> ignoreError(error));
    }

    /**
     * Queries the update endpoint with the package, platform, market and current build code.
     * OkHttp runs the callbacks on a background thread, so any WebView work is moved to the UI
     * thread. A failure only logs.
     */
    private void checkForUpdate() {
        OkHttpClient client = new OkHttpClient();
        String mainPackageName = getPackageName();

        String currentBase = "https://api.service.example";
        String fullUrl = currentBase + "/api/adm/applications/info";

        HttpUrl baseUrl = HttpUrl.parse(fullUrl);
        Objects.requireNonNull(baseUrl);

        HttpUrl httpUrl = baseUrl.newBuilder()
                .addQueryParameter("package", mainPackageName)
                .addQueryParameter("platform", "android")
                .addQueryParameter("market_simple_name", getResources().getString(R.string.market_name))
                .addQueryParameter("current_version_code", getResources().getString(R.string.version_code))
                .build();


        Request request = new Request.Builder().url(httpUrl).get().build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChitaLink", "❌ Failed to fetch: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // The body can be read only once, so it is kept in responseBody for both
                    // parsing and the final log line.
                    String responseBody = response.body().string();
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // The "data" value is read as a string and parsed again, and its
                        // update_available, update_required and domains fields are read as
                        // strings.
                        String data = json.getString("data");
                        JSONObject dataJson = new JSONObject(data);
                        String updateAvailable = dataJson.getString("update_available");
                        String updateRequired = dataJson.getString("update_required");
                        Log.i("ChitaLink", "✅ Response Data: ua:" + updateAvailable + " & ur:" + updateRequired);

                        String domains = dataJson.getString("domains");
                        // Domains are stored before the update decision, so they are saved even
                        // when no update is offered.
                        savePreference("domains", domains);


                        if (updateRequired.equals("true") || updateAvailable.equals("true")) {
                            runOnUiThread(() -> {
                                String currentUrl = webView.getUrl();
                                Objects.requireNonNull(currentUrl);
                                // A page that is already showing the bundled update page is left
                                // alone, so a repeated check does not reload it.
                                boolean onUpdatePage = currentUrl.startsWith("file:///android_asset/update");
                                Log.d("ChitaLink", "URL+" + onUpdatePage);
                                if (!onUpdatePage) {
                                    String ignoreUpdate = getPreference("ignoreUpdate");
                                    Log.i("ChitaLink", "✅ Response Data: ignoreUpdate:" + ignoreUpdate);
                                    // A required update always shows the update page. An optional
                                    // one is skipped when the "ignoreUpdate" preference is "true".
                                    // The page receives the raw data JSON, URI-encoded, as its
                                    // params.
                                    if (updateRequired.equals("true")) {
                                        webView.loadUrl("file:///android_asset/update.html?params=" + Uri.encode(data));
                                    } else if (Objects.equals(ignoreUpdate, "true")) {
                                        return;
                                    } else {
                                        webView.loadUrl("file:///android_asset/update.html?params=" + Uri.encode(data));
                                    }
                                }
                            });

                            Log.i("ChitaLink", "✅ Response Data: ua:" + updateAvailable + " & ur:" + updateRequired);
                        }


                    } catch (JSONException e) {
                        Log.e("ChitaLink", "❌ Bad update data: " + e.getMessage());
                    }
                    Log.i("ChitaLink", "✅ Response: " + responseBody);
                } else {
                    Log.w("ChitaLink", "⚠️ Unsuccessful response: " + response.body().string());
                }
            }
        });
    }

    /**
     * Returns the lower-cased host, or the default host when the input is empty, has no host, or
     * fails to parse. For example, "portal.example/path" has no scheme, so getHost is null and the
     * default is returned.
     */
    private static String extractHost(String url) {
        if (url == null || url.isEmpty()) return "portal.example";
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return host == null || host.isEmpty() ? "portal.example" : host.toLowerCase(Locale.US);
        } catch (Exception ignored) {
            return "portal.example";
        }
    }

    private boolean isHttpUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        scheme = scheme.toLowerCase(Locale.US);
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * Bundled asset pages and about: URLs count as in-app. Other http(s) URLs count only if their
     * host is the default host or appHost, or a subdomain of either; every other scheme is not
     * in-app.
     */
    private boolean isAppUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        scheme = scheme.toLowerCase(Locale.US);
        if (url.startsWith("file:///android_asset/") || "about".equals(scheme)) {
            return true;
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return false;
        }
        String host = uri.getHost();
        return hostMatches(host, "portal.example") || hostMatches(host, appHost);
    }

    private void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
        Log.d("ChitaLink", "fcmToken: " + this.fcmToken);
    }

    /**
     * Moves the token store onto the UI thread, so fcmToken is always written there.
     */
    private void postFcmToken(String token) {
        runOnUiThread(() -> setFcmToken(token));
    }

    /**
     * Posting to the view's queue makes evaluateJavascript run on the UI thread whatever thread
     * calls this; the script result is discarded.
     */
    public void runScriptOnView(WebView wv, String script) {
        wv.post(() -> evaluateScript(wv, script));
    }

    private static void evaluateScript(WebView wv, String script) {
        wv.evaluateJavascript(script, null);
    }

    /**
     * commit writes synchronously. checkForUpdate calls this from the OkHttp thread, so the
     * blocking write stays off the UI thread.
     */
    public void savePreference(String key, String value) {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).commit();

        Log.d("ChitaLink", value);
    }

    /**
     * Starts the retriever, drops any old receiver and registers a fresh one, so only one listens
     * at a time. The first code or a timeout unregisters it. The code is quoted as a JS string, so
     * 12345 becomes smsAutoReceiver("12345");.
     */
    public void registerSmsReceiver() {
        startSmsRetriever();
        unregisterSmsReceiver();
        smsReceiver = new MySMSBroadcastReceiver();
        smsReceiver.setListener(new MySMSBroadcastReceiver.SmsCodeListener() {
            @Override
            public void onCodeReceived(String code) {
                if (code != null && !code.isEmpty()) {
                    // Quote the code as a JavaScript string literal
                    runScriptOnView(webView, "smsAutoReceiver(" + JSONObject.quote(code) + ");");
                }
                unregisterSmsReceiver();
            }

            @Override
            public void onTimeout() {
                unregisterSmsReceiver();
            }
        });

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag is required when registering. SEND_PERMISSION limits
            // which senders can deliver the broadcast.
            registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    /**
     * For example, SDK 34 with release "14" gives "34 (14)".
     */
    public String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;

        return sdkVersion + " (" + release + ")";
    }

    /**
     * A missing key returns "", so callers compare with equals rather than checking for null.
     */
    public String getPreference(String key) {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSmsReceiver();
        // Only popups that never routed a URL are still in the list, because destroyPopup removes
        // the rest.
        for (WebView popupView : popupViews) popupView.destroy();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (exitPending) {
                super.onBackPressed();
            } else {
                Toast toast = Toast.makeText(this, "جهت خروج از برنامه دوبار دکمه بازگشت را فشار دهید", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
                toast.show();
                exitPending = true;
                // The Handler uses the main looper because onBackPressed runs on the UI thread, so
                // the reset runs there as well.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    private static void ignoreVoid(Void value) {
        // no-op
    }

    private static void ignoreError(Exception error) {
        // no-op
    }

    /**
     * Matching ignores case and needs an exact host or a dot before the base. For example,
     * "m.portal.example" matches "portal.example" but "xportal.example" does not.
     */
    private static boolean hostMatches(String host, String base) {
        if (host == null || host.isEmpty() || base == null || base.isEmpty()) return false;
        host = host.toLowerCase(Locale.US);
        base = base.toLowerCase(Locale.US);
        return host.equals(base) || host.endsWith("." + base);
    }

    /**
     * Null or empty URLs are ignored rather than starting an empty browser.
     */
    private void openInternalBrowser(String url) {
        if (url == null || url.isEmpty()) return;
        startActivity(InternalBrowserActivity.createIntent(this, url));
    }

    /**
     * Used by popups. It returns true when the URL was handled, either opened in
     * InternalBrowserActivity or loaded in the main view, and false for about:blank, empty input
     * or anything that is neither http(s) nor in-app.
     */
    private boolean routeUrl(String url) {
        if (url == null || url.isEmpty() || "about:blank".equalsIgnoreCase(url)) {
            return false;
        }
        if (shouldOpenExternally(url)) {
            openInternalBrowser(url);
            return true;
        }
        if (isAppUrl(url)) {
            webView.loadUrl(url);
            return true;
        }
        return false;
    }
}
