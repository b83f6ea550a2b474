/*
 * Drives the in-app browser activity under Robolectric and checks its tabs, address bar, menu,
 * history, bookmarks, downloads, popups, back handling and saved tab state. Each test calls open,
 * which builds the start intent through the activity's own factory and runs it to resumed. The
 * helpers then read the visible tab from the web container's first child, the tab badge text, the
 * latest popup menu and the raw JSON stored in the preferences file. The later helper advances the
 * main looper by 10 ms so that posted work has run before a dialog is opened or checked.
 */
package com.valnevia.chitalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InternalBrowserActivityTest {
    /**
     * The user agent that desktop mode is expected to set on every open tab.
     */
    private static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so a test can recreate or destroy the same activity instance.
     */
    private ActivityController<InternalBrowserActivity> controller;
    private InternalBrowserActivity activity;

    private void open(String url) {
        // setup runs create, start and resume, so the first page load has already been requested
        // when open returns.
        controller = Robolectric.buildActivity(InternalBrowserActivity.class, InternalBrowserActivity.createIntent(app, url)).setup();
        activity = controller.get();
    }

    private WebView current() {
        // Treats the container's first child as the shown tab, so every check of the current page
        // goes through it.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0);
    }

    private String loaded() {
        return shadowOf(current()).getLastLoadedUrl();
    }

    private String tabCount() {
        // The badge is read as text because past 99 it is no longer a plain number.
        return ((TextView) activity.findViewById(R.id.tab_count)).getText().toString();
    }

    private static void later() {
        // Advances the main looper clock by 10 ms and runs whatever became due, so delayed posts
        // from the activity have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private View menu() {
        activity.findViewById(R.id.menu_button).performClick();
        // Each click on the menu button shows a popup, and the newest popup's content is returned
        // so a test can click one item in it.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private String pref(String key) {
        // Returns the stored JSON string as it is, or null when the key was never written.
        return app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void opensTheUrlInATabOrClosesOnBlankInput() {
        open("https://news.example/a");
        assertEquals("https://news.example/a", loaded());
        assertEquals("https://news.example/a", ((EditText) activity.findViewById(R.id.url_input)).getText().toString());
        assertEquals("1", tabCount());

        // Input made only of spaces cannot be opened, so the activity shows a toast and finishes
        // instead of creating a tab.
        open("   ");
        assertEquals("باز کردن این لینک ممکن نیست", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addressBarLoadsAddressesAndSearches() {
        open("https://news.example/a");
        EditText field = activity.findViewById(R.id.url_input);
        // A bare host gets an https scheme prepended before loading.
        field.setText("example.org");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org", loaded());

        // Text containing a space is treated as a search, and the space is encoded as %20 in the
        // portal's search query.
        field.setText("two words");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://portal.example/search?q=two%20words", loaded());

        field.setText("portal.example/x");
        // A hardware Enter key press submits the field just as the IME action does.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://portal.example/x", loaded());

        // Blank input is ignored, so the last loaded page is still the previous address.
        field.setText("  ");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://portal.example/x", loaded());
    }

    private ViewGroup tabSwitcher() {
        // The tab badge opens the switcher dialog. Its row container is returned so a test can
        // count rows or tap one.
        activity.findViewById(R.id.tab_count).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.tabs_list);
    }

    @Test
    public void tabSwitcherListsSwitchesAndClosesTabs() {
        open("https://news.example/a");
        // Lets posted work finish before the switcher is opened.
        later();
        activity.findViewById(R.id.tab_count).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("زبانه‌های باز (1)", ((TextView) dialog.findViewById(R.id.tabs_title)).getText().toString());
        // The dialog's new-tab button opens the portal home as a second tab and makes it current.
        dialog.findViewById(R.id.new_tab_button).performClick();
        assertEquals("https://portal.example", loaded());
        assertEquals("2", tabCount());
        later();

        ViewGroup rows = tabSwitcher();
        // Rows list the current tab first. The newest tab sits at index 0, and only that row shows
        // the current marker.
        assertEquals(2, rows.getChildCount());
        assertEquals("https://portal.example", ((TextView) rows.getChildAt(0).findViewById(R.id.tab_url)).getText().toString());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.tab_current).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.tab_current).getVisibility());
        // Tapping the second row switches to the first tab and reloads its page.
        rows.getChildAt(1).performClick();
        assertEquals("https://news.example/a", loaded());
        later();

        rows = tabSwitcher();
        // After the switch, the chosen tab has moved to the top row.
        assertEquals("https://news.example/a", ((TextView) rows.getChildAt(0).findViewById(R.id.tab_url)).getText().toString());
        // Closing a tab that is not current removes its row from the open dialog in place and
        // leaves the current page as it was.
        rows.getChildAt(1).findViewById(R.id.tab_close).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals("1", tabCount());
        assertEquals("https://news.example/a", loaded());

        // Closing the only remaining tab ends the browser. It starts the main activity with the
        // portal address in the open-url extra and then finishes.
        rows.getChildAt(0).findViewById(R.id.tab_close).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://portal.example", main.getStringExtra("com.valnevia.chitalink.extra.OPEN_URL"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuActsOnTheCurrentPage() {
        open("https://news.example/a");
        MaterialButton bookmark = menu().findViewById(R.id.bookmark_item);
        assertEquals("افزودن نشانک", bookmark.getContentDescription());
        // The bookmark button's tint and description show the page's state: 0xFF757575 before it
        // is bookmarked and 0xFFF9A825 after.
        assertEquals(0xFF757575, bookmark.getIconTint().getDefaultColor());
        bookmark.performClick();
        assertEquals("به نشانک‌ها افزوده شد", ShadowToast.getTextOfLatestToast());
        bookmark = menu().findViewById(R.id.bookmark_item);
        assertEquals("حذف نشانک", bookmark.getContentDescription());
        assertEquals(0xFFF9A825, bookmark.getIconTint().getDefaultColor());
        bookmark.performClick();
        assertEquals("از نشانک‌ها حذف شد", ShadowToast.getTextOfLatestToast());
        // Adding and then removing the bookmark leaves an empty JSON array stored, not a missing
        // key.
        assertEquals("[]", pref("browserBookmarks"));

        menu().findViewById(R.id.share_item).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share wraps a send intent in a chooser, and the page URL is in the inner intent's text
        // extra.
        assertEquals("https://news.example/a", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu().findViewById(R.id.copy_item).performClick();
        assertEquals("https://news.example/a", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        menu().findViewById(R.id.open_external_item).performClick();
        // Open-external starts a view intent with the page URL as its data.
        assertEquals("https://news.example/a", shadowOf(app).getNextStartedActivity().getDataString());
        menu().findViewById(R.id.downloads_item).performClick();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
        menu().findViewById(R.id.history_item).performClick();
        // With no page finished yet, history is empty and only a toast is shown.
        assertEquals("تاریخچه خالی است", ShadowToast.getTextOfLatestToast());

        WebView first = current();
        // A second tab is opened from the menu so that desktop mode can be checked across tabs.
        menu().findViewById(R.id.new_tab_item).performClick();
        assertEquals("2", tabCount());
        menu().findViewById(R.id.desktop_mode_item).performClick();
        // Desktop mode changes the user agent of every open tab, and the current tab is reloaded
        // once to apply it.
        assertEquals(DESKTOP, first.getSettings().getUserAgentString());
        assertEquals(DESKTOP, current().getSettings().getUserAgentString());
        assertEquals(1, shadowOf(current()).getReloadInvocations());

        // Two tabs plus 98 more make 100, and with 100 tabs the badge reads 99+ instead of the
        // count.
        for (int i = 0; i < 98; i++) {
            activity.findViewById(R.id.tab_count).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.new_tab_button).performClick();
        }
        assertEquals("99+", tabCount());
    }

    @Test
    public void historyAndBookmarksKeepAndLoadPages() throws Exception {
        open("https://news.example/a");
        WebViewClient client = shadowOf(current()).getWebViewClient();
        // Fifty-five distinct pages finish, then page 3 finishes again, then a local asset page
        // finishes.
        for (int i = 0; i < 55; i++) {
            client.onPageFinished(current(), "https://news.example/" + i);
        }
        client.onPageFinished(current(), "https://news.example/3");
        client.onPageFinished(current(), "file:///android_asset/update.html");
        JSONArray history = new JSONArray(pref("browserHistory"));
        // History keeps 50 entries, newest first, and a repeated URL moves to the front. So page 3
        // comes first, followed by pages 54 down to 6, which is 49 entries. Pages 0, 1, 2, 4 and 5
        // are dropped, and the asset page is not recorded.
        assertEquals(50, history.length());
        assertEquals("https://news.example/3", history.getJSONObject(0).getString("url"));
        assertEquals("https://news.example/54", history.getJSONObject(1).getString("url"));
        assertEquals("https://news.example/6", history.getJSONObject(49).getString("url"));

        menu().findViewById(R.id.bookmarks_item).performClick();
        // With no bookmarks, the bookmarks item only shows a toast.
        assertEquals("نشانکی ذخیره نشده است", ShadowToast.getTextOfLatestToast());
        menu().findViewById(R.id.bookmark_item).performClick();
        // The tab moves away after the bookmark is saved, so choosing the bookmark has to load the
        // saved page again.
        current().loadUrl("https://news.example/other");
        menu().findViewById(R.id.bookmarks_item).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, 0, 0);
        assertEquals("https://news.example/a", loaded());

        menu().findViewById(R.id.history_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Index 1 is page 54, because page 3 holds index 0.
        assertEquals("https://news.example/54", loaded());
    }

    @Test
    public void downloadsCarryCookiesAndUserAgent() {
        open("https://files.example/list");
        // The cookie is set for the file's site before the download starts, so the request can
        // carry it.
        CookieManager.getInstance().setCookie("https://files.example", "sid=abc");
        shadowOf(current()).getDownloadListener().onDownloadStart("https://files.example/report.pdf", "Agent/1",
                "attachment; filename=report.pdf", "application/pdf", 100);
        assertEquals("دانلود شروع شد", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        List<Pair<String, String>> headers = shadowOf(shadowOf(manager).getRequest(0)).getRequestHeaders();
        // The request carries the cookie manager's cookie for the URL and the listener's user
        // agent, in that order.
        assertEquals(List.of(Pair.create("Cookie", "sid=abc"), Pair.create("User-Agent", "Agent/1")), headers);
        // The download title is the filename taken from the content disposition.
        assertEquals("report.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());

        // An empty URL is not enqueued, and the failure toast is shown instead.
        shadowOf(current()).getDownloadListener().onDownloadStart("", "Agent/1", null, null, 0);
        assertEquals("دانلود ناموفق بود", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupsOpenAsTabsAndWindowCloseClosesThem() {
        open("https://news.example/a");
        WebView first = current();
        WebView.WebViewTransport transport = first.new WebViewTransport();
        // Asks the tab's chrome client for a new window. The client places its popup view in the
        // transport carried by the message.
        shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        // The popup's first navigation is taken over. The URL opens as a new current tab, and the
        // temporary popup view is destroyed.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://pop.example/p"));
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertEquals("https://pop.example/p", loaded());
        assertEquals("2", tabCount());

        WebChromeClient popupTab = shadowOf(current()).getWebChromeClient();
        // A close request from the popup's tab removes that tab, and the opener becomes current
        // again.
        popupTab.onCloseWindow(current());
        assertEquals("1", tabCount());
        assertEquals(first, current());
    }

    @Test
    public void backClosesMenuThenAddressBarThenHistory() {
        open("https://news.example/a");
        menu();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Back first dismisses an open menu.
        activity.onBackPressed();
        assertFalse(popup.isShowing());

        EditText field = activity.findViewById(R.id.url_input);
        field.requestFocus();
        field.setText("typing");
        // Next, Back leaves address editing, drops the typed text and restores the current page's
        // URL.
        activity.onBackPressed();
        assertFalse(field.hasFocus());
        assertEquals("https://news.example/a", field.getText().toString());

        shadowOf(current()).setCanGoBack(true);
        // After that, Back steps back in the tab's history while it can and keeps the activity
        // open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(current()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The toolbar back button leaves the browser for the main activity on the portal and
        // finishes.
        activity.findViewById(R.id.back_button).performClick();
        assertEquals("https://portal.example", shadowOf(app).getNextStartedActivity().getStringExtra("com.valnevia.chitalink.extra.OPEN_URL"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsSurviveRecreationAndAreClearedOnExit() throws Exception {
        open("https://news.example/a");
        later();
        menu().findViewById(R.id.new_tab_item).performClick();
        shadowOf(current()).getWebViewClient().onPageFinished(current(), "https://news.example/b");
        menu().findViewById(R.id.desktop_mode_item).performClick();
        // Both tabs are saved as a JSON array as soon as the tabs change.
        assertEquals(2, new JSONArray(pref("browserOpenTabs")).length());

        // Recreation rebuilds the tabs from the saved list, including the current page and desktop
        // mode.
        controller.recreate();
        activity = controller.get();
        assertEquals("2", tabCount());
        assertEquals("https://news.example/b", ((EditText) activity.findViewById(R.id.url_input)).getText().toString());
        assertEquals(DESKTOP, current().getSettings().getUserAgentString());

        activity.finish();
        // A destroy that follows finish clears the saved list to an empty array. The recreation
        // above kept it.
        controller.pause().stop().destroy();
        assertEquals("[]", pref("browserOpenTabs"));
    }
}
