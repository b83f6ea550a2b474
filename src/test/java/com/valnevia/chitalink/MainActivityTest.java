/*
 * Exercises the main activity under Robolectric: how the start URL and user agent are built, how
 * launch intents, links and popups are routed, and how load errors, pull to refresh, back presses,
 * session cookies and page permission requests are handled. launch sets the intent's class to the
 * main activity and runs it to resumed. QUERY is the app-info query that only the first load
 * carries. nextStarted pops started activities from the application's queue one at a time, so the
 * order of calls matters, and a test may call it once just to discard an entry.
 */
package com.valnevia.chitalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.valnevia.chitalink.general.CustomSwipeRefreshLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The query is built from the running SDK level and release, so it matches whatever Android
     * version Robolectric emulates.
     */
    static final String QUERY = "?nativeVersion=1.0.0&nativeCode=1&source=direct&osVersion=Android-"
            + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")&title=ChitaLink";

    private final Application app = RuntimeEnvironment.getApplication();

    static ActivityController<MainActivity> launch(Intent intent) {
        // setClass sets the component, so the intent targets the main activity whatever action or
        // data it carries.
        Intent launch = intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void launchLoadsPortalWithAppInfoAndUserAgent() {
        MainActivity activity = launch();

        // With no stored address, the first load is the default portal with QUERY appended.
        assertEquals("https://portal.example" + QUERY, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getUserAgentString()
                .endsWith(" Package/com.valnevia.chitalink App/1.0.0 AppBuild/1 Market/direct"));
        assertEquals("نسخه برنامه: 1.0.0", ShadowToast.getTextOfLatestToast());
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Launching creates the default Firebase app, with its project id taken from the push
        // config.
        assertEquals("chitalink-push", FirebaseApp.getInstance().getOptions().getProjectId());

        // A stored endpointAddress replaces the default portal for the next launch.
        app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString("endpointAddress", "https://my.portal.example").commit();
        assertEquals("https://my.portal.example" + QUERY, shadowOf(launch().webView).getLastLoadedUrl());
    }

    @Test
    public void launchUrlsLoadInAppOrOpenTheBrowser() {
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("chitalink://open/news"));
        // A deep link in a view intent is loaded as it is in the app's view, with QUERY added.
        assertEquals("chitalink://open/news" + QUERY, shadowOf(launch(deepLink).get().webView).getLastLoadedUrl());

        // A push payload in the fcmData extra is JSON, and its link field becomes the start page.
        Intent push = new Intent().putExtra("fcmData", "{\"link\":\"https://portal.example/news/7\"}");
        assertEquals("https://portal.example/news/7" + QUERY, shadowOf(launch(push).get().webView).getLastLoadedUrl());

        Intent extra = new Intent().putExtra("com.valnevia.chitalink.extra.OPEN_URL", "https://portal.example/inbox");
        ActivityController<MainActivity> controller = launch(extra);
        assertEquals("https://portal.example/inbox" + QUERY, shadowOf(controller.get().webView).getLastLoadedUrl());

        // A new intent to the running activity loads an on-site URL directly, without QUERY.
        controller.newIntent(new Intent().putExtra("com.valnevia.chitalink.extra.OPEN_URL", "https://portal.example/later"));
        assertEquals("https://portal.example/later", shadowOf(controller.get().webView).getLastLoadedUrl());

        // Discards any earlier queued start, so the next read shows only what this intent caused.
        nextStarted();
        // An off-site URL from a new intent goes to the internal browser and is not loaded in the
        // app's view.
        controller.newIntent(new Intent().putExtra("com.valnevia.chitalink.extra.OPEN_URL", "https://other.example/later"));
        assertEquals("https://other.example/later", nextStarted().getStringExtra(InternalBrowserActivity.EXTRA_INTERNAL_BROWSER_URL));

        // Launched with an off-site page, the activity still loads the portal itself and passes
        // the page to the internal browser.
        MainActivity outside = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/page"))).get();
        assertEquals("https://portal.example" + QUERY, shadowOf(outside.webView).getLastLoadedUrl());
        Intent browser = nextStarted();
        assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://other.example/page", browser.getStringExtra(InternalBrowserActivity.EXTRA_INTERNAL_BROWSER_URL));
    }

    private Intent route(MainActivity activity, String url) {
        // Asserts that the client takes over the URL, using the URL as the failure message, and
        // then returns the activity that was started.
        assertTrue(url, client(activity).shouldOverrideUrlLoading(activity.webView, url));
        return nextStarted();
    }

    @Test
    public void linksRouteToBrowserOrMatchingApp() {
        MainActivity activity = launch();
        // False means the WebView loads the page itself, which is the case for the portal and its
        // subdomains. Other hosts are handed to the internal browser.
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, "https://portal.example/page"));
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, "https://cdn.portal.example/a"));
        assertEquals("https://other.example/x",
                route(activity, "https://other.example/x").getStringExtra(InternalBrowserActivity.EXTRA_INTERNAL_BROWSER_URL));

        // Phone, mail and sms links become dial and sendto intents, while geo and store links open
        // as view intents.
        assertEquals(Intent.ACTION_DIAL, route(activity, "tel:+982100000").getAction());
        assertEquals(Intent.ACTION_SENDTO, route(activity, "mailto:a@portal.example").getAction());
        assertEquals(Intent.ACTION_SENDTO, route(activity, "sms:+98912").getAction());
        Intent geo = route(activity, "geo:35.7,51.4");
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("market://details?id=com.example.app",
                route(activity, "market://details?id=com.example.app").getDataString());
        // An intent URL with a fallback opens the decoded fallback address.
        assertEquals("https://fallback.example/",
                route(activity, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end").getDataString());
        // With a package but no fallback, the store page for that package opens.
        assertEquals("market://details?id=com.missing.app",
                route(activity, "intent://scan/#Intent;scheme=zxing;package=com.missing.app;end").getDataString());
        // When the named package resolves, the parsed intent starts with its package kept and the
        // browsable category added.
        Intent installed = route(activity, "intent://open/#Intent;scheme=chitalink;package=com.valnevia.chitalink;end");
        assertEquals("com.valnevia.chitalink", installed.getPackage());
        assertTrue(installed.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With activity checks on, nothing resolves an unknown scheme. The link still counts as
        // handled, but only a toast is shown.
        shadowOf(app).checkActivities(true);
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "unknownscheme:thing"));
        assertEquals("No app to handle this link.", ShadowToast.getTextOfLatestToast());

        boolean[] cancelled = {false};
        // An SSL error is cancelled rather than proceeded. The error argument is null here, which
        // shows the handler does not read it.
        client(activity).onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void popupIsRoutedLikeALinkAndDestroyed() {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        // Returning true tells the WebView that a window was made and placed in the transport.
        assertTrue(chrome.onCreateWindow(activity.webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();

        // An off-site popup goes to the internal browser, and its temporary view is destroyed.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://other.example/pop"));
        assertEquals("https://other.example/pop", nextStarted().getStringExtra(InternalBrowserActivity.EXTRA_INTERNAL_BROWSER_URL));
        assertTrue(shadowOf(popup).wasDestroyCalled());

        transport = activity.webView.new WebViewTransport();
        chrome.onCreateWindow(activity.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView appPopup = transport.getWebView();
        // An on-site popup is caught when its page starts. The URL loads in the main view and the
        // popup is destroyed.
        shadowOf(appPopup).getWebViewClient().onPageStarted(appPopup, "https://portal.example/report", null);
        assertEquals("https://portal.example/report", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(appPopup).wasDestroyCalled());

        // a local file page stays out of the bridged view, and file pages there reach no other origin
        transport = activity.webView.new WebViewTransport();
        chrome.onCreateWindow(activity.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView filePopup = transport.getWebView();
        // A file URL in a popup is handled and dropped. The main view keeps its last page.
        assertTrue(shadowOf(filePopup).getWebViewClient().shouldOverrideUrlLoading(filePopup, "file:///sdcard/Download/page.html"));
        assertEquals("https://portal.example/report", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(filePopup).wasDestroyCalled());
        assertFalse(activity.webView.getSettings().getAllowFileAccess());
        assertFalse(activity.webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    private Dialog failLoad(MainActivity activity) {
        // Reports a failed load through the four-argument error callback and returns the dialog it
        // shows.
        client(activity).onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://portal.example");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadErrorDialogRetriesExitsOrCleans() {
        MainActivity activity = launch();
        Dialog dialog = failLoad(activity);
        assertTrue(dialog.isShowing());
        // The failed page is replaced with about:blank behind the dialog.
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        TextView message = dialog.findViewById(R.id.tv_message);
        // The message ends with a newline followed by the error description.
        assertTrue(message.getText().toString().endsWith("\nnet::ERR_NAME_NOT_RESOLVED"));
        LinearLayout top = (LinearLayout) ((LinearLayout) message.getParent()).getChildAt(0);
        // The dialog's header row shows an icon and then the app title.
        assertTrue(top.getChildAt(0) instanceof ImageView);
        assertEquals("ChitaLink", ((TextView) top.getChildAt(1)).getText().toString());

        dialog.findViewById(R.id.btn_retry).performClick();
        // Retry starts the very same intent object the activity was launched with, and the current
        // instance keeps running.
        assertEquals(activity.getIntent(), nextStarted());
        assertFalse(activity.isFinishing());

        failLoad(activity).findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());

        app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString("endpointAddress", "https://broken.portal.example").commit();
        MainActivity broken = launch();
        // Clean removes the stored endpoint and finishes, so the next launch falls back to the
        // default portal.
        failLoad(broken).findViewById(R.id.btn_clean).performClick();
        assertTrue(broken.isFinishing());
        assertNull(app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("endpointAddress", null));
        assertEquals("https://portal.example" + QUERY, shadowOf(launch().webView).getLastLoadedUrl());
    }

    private static boolean pull(CustomSwipeRefreshLayout swipe, float startY) {
        long now = SystemClock.uptimeMillis();
        // Sends a down event and then a 300 px move 10 ms later. The result says whether the
        // layout intercepts the move, which means a pull starts.
        swipe.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, startY, 0));
        return swipe.onInterceptTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, startY + 300, 0));
    }

    @Test
    public void pullFromTheTopRefreshes() throws Exception {
        MainActivity activity = launch();
        CustomSwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        float density = activity.getResources().getDisplayMetrics().density;
        // Start points are scaled by density. At density 2, a pull starting 300 px down is ignored
        // and one starting 40 px down is taken, so refresh only begins near the top.
        assertFalse(pull(swipe, 150 * density));
        assertTrue(pull(swipe, 20 * density));

        // a pull that completes calls the refresh listener, which Robolectric's undrawn spinner never does
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh reloads the current page once.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void backGoesBackThenNeedsASecondPress() {
        ActivityController<MainActivity> controller = launch(new Intent());
        MainActivity activity = controller.get();
        shadowOf(activity.webView).setCanGoBack(true);
        // Back steps back in the page history when the page can go back.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        // At the root, the first press only warns with a toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("جهت خروج از برنامه دوبار دکمه بازگشت را فشار دهید", ShadowToast.getTextOfLatestToast());
        // After 2100 ms the earlier press has expired, so this press only warns again. The press
        // right after it falls inside the window and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsFirstSessionCookiesAndRefusesPagePermissions() {
        MainActivity activity = launch();
        CookieManager.getInstance().setCookie("https://portal.example", "sid=first");
        client(activity).onPageFinished(activity.webView, "https://portal.example/auth/login");
        // A finish on the login path records nothing.
        assertEquals("", activity.sessionCookies);
        client(activity).onPageFinished(activity.webView, "https://portal.example/home");
        // The first other page copies the cookie string for the portal, and the page view is
        // visible afterward.
        assertEquals("sid=first", activity.sessionCookies);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        CookieManager.getInstance().setCookie("https://portal.example", "sid=second");
        client(activity).onPageFinished(activity.webView, "https://portal.example/home");
        // Later cookie changes do not replace the string kept from the first capture.
        assertEquals("sid=first", activity.sessionCookies);

        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Object[] chosen = {"unset"};
        // The file chooser is claimed and answered at once with null, which ends the request with
        // no file.
        assertTrue(chrome.onShowFileChooser(activity.webView, value -> chosen[0] = value, null));
        assertNull(chosen[0]);
        boolean[] allowed = {true};
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", (origin, allow, retain) -> allowed[0] = allow);
        // Geolocation prompts are answered with a refusal.
        assertFalse(allowed[0]);
        boolean[] denied = {false};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://portal.example"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        // Camera and other resource requests are denied outright, and grant is never called.
        assertTrue(denied[0]);
    }
}
