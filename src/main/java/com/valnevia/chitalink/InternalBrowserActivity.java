/*
 * Runs an in-app tabbed browser in which every tab owns its own WebView, and only the current
 * tab's WebView sits in the web container. Opening, switching and closing tabs go through openTab,
 * switchToTab and closeTab; each keeps currentTabId, the webView field and the tabs list in step.
 * Page events from each tab's clients update that tab's stored URL and title, record history, and
 * write a JSON summary of all open tabs to shared preferences. Bookmarks and history are also kept
 * there as JSON arrays. Tab WebView state is saved into and restored from the instance-state
 * Bundle, and closing the last tab hands control back to MainActivity.
 */
package com.valnevia.chitalink;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.bridge.LinkRouterWebViewClient;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalBrowserActivity extends AppCompatActivity
{
    /**
     * Intent extra holding the start address; onCreate reads it only when no saved tabs could be
     * restored.
     */
    public static final String EXTRA_INTERNAL_BROWSER_URL = "com.valnevia.chitalink.extra.INTERNAL_BROWSER_URL";

    /**
     * Extra placed on the intent that returnToMain sends to MainActivity, carrying the home URL.
     */
    private static final String EXTRA_OPEN_URL = "com.valnevia.chitalink.extra.OPEN_URL";
    private static final String PREFS_NAME = "myPrefs";
    private static final String HOME_URL = "https://portal.example";
    /**
     * User-agent string applied to every tab while desktop mode is on; with it off, tabs get
     * defaultUserAgent.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    private static final String PREF_BOOKMARKS = "browserBookmarks";
    private static final String PREF_HISTORY = "browserHistory";
    private static final String PREF_OPEN_TABS = "browserOpenTabs";

    /**
     * Cap on stored history entries; recordHistory stops copying older entries once the new array
     * reaches this size.
     */
    private static final int HISTORY_MAX_ITEMS = 50;

    /**
     * Keys for the instance-state Bundle; the tab-level keys are used inside each per-tab Bundle
     * of the STATE_TABS list.
     */
    private static final String STATE_TABS = "browserTabs";
    private static final String STATE_CURRENT_TAB_ID = "browserCurrentTabId";
    private static final String STATE_NEXT_TAB_ID = "browserNextTabId";
    private static final String STATE_DESKTOP_MODE = "browserDesktopMode";
    private static final String STATE_TAB_ID = "tabId";
    private static final String STATE_TAB_URL = "tabUrl";
    private static final String STATE_TAB_TITLE = "tabTitle";
    private static final String STATE_TAB_UPDATED_AT = "tabUpdatedAt";
    private static final String STATE_TAB_WEB_VIEW = "tabWebViewState";

    /**
     * Open tabs in creation order; closeTab and restoreTabs fall back to the last element when no
     * better tab is known.
     */
    private final List<TabState> tabs = new ArrayList<>();
    // New-window WebViews that have not yet navigated; onDestroy destroys any still open.
    private final List<WebView> popupViews = new ArrayList<>();

    private AppCompatImageButton backButton;
    private AppCompatImageButton reloadButton;
    private AppCompatImageButton menuButton;
    private EditText urlField;
    private ProgressBar progressBar;
    private ViewGroup tabContainer;
    private TextView tabCountView;

    /**
     * WebView of the current tab, or null while no tab is attached, such as briefly inside
     * closeTab.
     */
    private WebView webView;
    private PopupWindow popupWindow;
    /**
     * Id of the shown tab, -1 when none; isCurrentTab compares against it.
     */
    private long currentTabId = -1;
    /**
     * Next id to hand out; ids are never reused within a run, and restoreTabs lifts it above every
     * restored id.
     */
    private long nextTabId = 1;
    private boolean desktopMode = false;
    /**
     * User agent returned when the first tab was configured; applyDesktopSettings restores it when
     * desktop mode is switched off.
     */
    private String defaultUserAgent;

    /**
     * Builds the launch intent; the URL is normalized only later, in onCreate.
     */
    public static Intent createIntent(Context context, String url)
    {
        Intent intent = new Intent(context, InternalBrowserActivity.class);
        intent.putExtra(EXTRA_INTERNAL_BROWSER_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_browser);

        // Read before any tab is created, so configureTab's call to applyDesktopSettings already
        // picks the right user agent for restored tabs.
        desktopMode = savedInstanceState != null && savedInstanceState.getBoolean(STATE_DESKTOP_MODE, false);
        bindViews();
        bindListeners();
        bindButtonListeners();

        // A restored session replaces the start URL entirely; if restoring yields no usable tab,
        // the intent's URL is used instead.
        if (savedInstanceState != null && restoreTabs(savedInstanceState))
        {
            return;
        }

        String startUrl = normalizeUrl(getIntent().getStringExtra(EXTRA_INTERNAL_BROWSER_URL));
        // normalizeUrl returns null only for null or blank input; any other text becomes at least
        // a search URL.
        if (TextUtils.isEmpty(startUrl))
        {
            Toast.makeText(this, R.string.cannot_open_link, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        openTab(startUrl, true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (webView != null)
        {
            webView.onResume();
        }
        // Rewrites the stored open-tab summary on every resume so it matches the tabs held in
        // memory.
        persistTabSummaries();
        updateTabCount();
    }

    @Override
    protected void onPause()
    {
        // Every tab's WebView is paused, not only the visible one; onResume resumes just the
        // current tab.
        for (TabState tab : tabs)
        {
            tab.webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_DESKTOP_MODE, desktopMode);
        outState.putLong(STATE_CURRENT_TAB_ID, currentTabId);
        outState.putLong(STATE_NEXT_TAB_ID, nextTabId);

        // Each tab gets its own Bundle holding its id, URL, title, last-use time and the WebView's
        // own saved state, which restoreTabs reads back.
        ArrayList<Bundle> tabBundles = new ArrayList<>();
        for (TabState tab : tabs)
        {
            Bundle tabBundle = new Bundle();
            Bundle webViewState = new Bundle();
            tab.webView.saveState(webViewState);
            tabBundle.putLong(STATE_TAB_ID, tab.tabId);
            tabBundle.putString(STATE_TAB_URL, getTabUrl(tab));
            tabBundle.putString(STATE_TAB_TITLE, getTabTitle(tab));
            tabBundle.putLong(STATE_TAB_UPDATED_AT, tab.lastUsedAt);
            tabBundle.putBundle(STATE_TAB_WEB_VIEW, webViewState);
            tabBundles.add(tabBundle);
        }

        outState.putParcelableArrayList(STATE_TABS, tabBundles);
    }

    @Override
    protected void onDestroy()
    {
        dismissPopup();
        // The stored open-tab list is cleared only when the activity really ends, not when it is
        // destroyed for a configuration change and recreated.
        if (isFinishing() && !isChangingConfigurations())
        {
            clearOpenTabs();
        }
        for (TabState tab : tabs)
        {
            destroyWebView(tab.webView);
        }
        tabs.clear();
        // Only popups that never navigated are still in this list; handled popups remove
        // themselves in closeWindow.
        for (WebView popupView : popupViews)
        {
            popupView.destroy();
        }
        webView = null;
        super.onDestroy();
    }

    private void bindViews()
    {
        backButton = findViewById(R.id.back_button);
        reloadButton = findViewById(R.id.reload_button);
        menuButton = findViewById(R.id.menu_button);
        urlField = findViewById(R.id.url_input);
        progressBar = findViewById(R.id.progress_bar);
        tabContainer = findViewById(R.id.web_container);
        tabCountView = findViewById(R.id.tab_count);
    }

    private void bindListeners()
    {
        // Editor actions and raw Enter key events both end in submitUrlInput.
        urlField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        urlField.setOnClickListener(this::onUrlFieldClicked);
        urlField.setOnFocusChangeListener(this::onUrlFocusChanged);
    }

    private void bindButtonListeners()
    {
        backButton.setOnClickListener(this::onBackToMainClicked);
        tabCountView.setOnClickListener(this::onTabsClicked);
        reloadButton.setOnClickListener(this::onReloadClicked);
        menuButton.setOnClickListener(this::onMenuClicked);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Accepts the keyboard's Go or Search action, or a hardware Enter key-down; returning true
        // consumes the event so no other handler acts on it.
        if (actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
        {
            submitUrlInput();
            return true;
        }
        return false;
    }

    private void onUrlFieldClicked(View view)
    {
        // Posted so the select-all runs after the current touch event has been handled.
        urlField.post(urlField::selectAll);
    }

    /**
     * Gaining focus selects the text for easy replacement; losing focus puts back the current
     * page's URL, dropping any unsent edit.
     */
    private void onUrlFocusChanged(View view, boolean hasFocus)
    {
        if (hasFocus)
        {
            urlField.post(urlField::selectAll);
            return;
        }

        setUrlText(getCurrentUrl());
    }

    /**
     * Content length is not used; the download request is built from the URL, headers and MIME
     * type alone.
     */
    private void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
    {
        startDownload(url, userAgent, contentDisposition, mimeType);
    }

    private void onBackToMainClicked(View view)
    {
        returnToMain();
    }

    private void onTabsClicked(View view)
    {
        showTabSwitcher();
    }

    private void onReloadClicked(View view)
    {
        // Reloads only the visible tab; with no current tab the button does nothing.
        if (webView != null)
        {
            webView.reload();
        }
    }

    private void onMenuClicked(View view)
    {
        showTabMenu();
    }

    /**
     * Each menu handler closes the popup menu first, so the action runs with no menu left showing.
     */
    private void onSaveBookmarkClicked(View view)
    {
        dismissPopup();
        toggleBookmark();
    }

    private void onShareClicked(View view)
    {
        dismissPopup();
        shareUrl();
    }

    private void onCopyClicked(View view)
    {
        dismissPopup();
        copyUrl();
    }

    private void onOpenExternalClicked(View view)
    {
        dismissPopup();
        openInExternalBrowser();
    }

    private void onNewTabClicked(View view)
    {
        dismissPopup();
        openTab(getHomeUrl(), true);
    }

    private void onHistoryClicked(View view)
    {
        dismissPopup();
        showHistory();
    }

    private void onDownloadsClicked(View view)
    {
        dismissPopup();
        openDownloads();
    }

    private void onBookmarksClicked(View view)
    {
        dismissPopup();
        showBookmarks();
    }

    /**
     * Opens a new tab at the home address and makes it current, closing the switcher dialog first.
     */
    private void onNewTabFromListClicked(AlertDialog dialog, View view)
    {
        dialog.dismiss();
        openTab(getHomeUrl(), true);
    }

    private void onTabRowSelected(AlertDialog dialog, TabSummary tab, View view)
    {
        dialog.dismiss();
        switchToTab(tab.tabId);
    }

    /**
     * closeTab returns true while tabs remain, so the dialog's list and count title are rebuilt in
     * place; false means the last tab closed and the activity is returning to MainActivity, so the
     * dialog is dismissed.
     */
    private void handleTabRowClosed(TabSummary tab, AlertDialog dialog, ViewGroup listContainer, TextView emptyView, View view)
    {
        if (closeTabSummary(tab))
        {
            populateTabList(dialog, listContainer, emptyView);
            ((TextView) dialog.findViewById(R.id.tabs_title)).setText(getString(R.string.open_tabs_title, getTabCount()));
            return;
        }

        dialog.dismiss();
    }

    /**
     * Entry point of a tab row's close button (ActionClickListener).
     */
    static void dispatchTabRowAction(InternalBrowserActivity activity, TabSummary tab, AlertDialog dialog, ViewGroup listContainer, TextView emptyView, View view)
    {
        activity.handleTabRowClosed(tab, dialog, listContainer, emptyView, view);
    }

    /**
     * Closes by id, since a summary is only a snapshot of the tab.
     */
    private boolean closeTabSummary(TabSummary tab)
    {
        return closeTab(tab.tabId);
    }

    /**
     * Applies the same settings and clients to every new or restored tab; the anonymous clients
     * capture this tab, so their callbacks always update the right TabState whether or not it is
     * current.
     */
    private void configureTab(TabState tab)
    {
        WebView view = tab.webView;
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(false);
        settings.setUseWideViewPort(true);
        settings.setSaveFormData(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The returned user agent is stored only for the first configured tab and later serves as
        // the non-desktop user agent for all tabs.
        String userAgent = MainActivity.setUserAgent(view);
        if (TextUtils.isEmpty(defaultUserAgent))
        {
            defaultUserAgent = userAgent;
        }
        // Runs after the user agent is set, so desktop mode, when on, overrides it.
        applyDesktopSettings(view);

        view.setWebViewClient(new LinkRouterWebViewClient(HOME_URL)
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                updateTabInfo(tab, url, view.getTitle());
                if (isCurrentTab(tab))
                {
                    setUrlText(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // History is recorded only when a load finishes, so redirects passed through on
                // the way are not stored; recordHistory skips non-http(s) URLs.
                super.onPageFinished(view, url);
                updateTabInfo(tab, url, view.getTitle());
                recordHistory(url, view.getTitle());
                if (isCurrentTab(tab))
                {
                    setUrlText(url);
                }
            }
        });

        view.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                if (!isCurrentTab(tab))
                {
                    return;
                }
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request)
            {
                request.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                callback.invoke(origin, false, false);
            }

            // Answering the callback with null cancels the chooser request so the page is not left
            // waiting for a result.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                if (filePathCallback != null)
                {
                    filePathCallback.onReceiveValue(null);
                }
                Toast.makeText(InternalBrowserActivity.this, R.string.file_upload_unsupported, Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport))
                {
                    return false;
                }

                WebView popupView = new WebView(view.getContext());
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

                // The popup is never shown: its first real navigation is opened as a new tab
                // or handed to the link router, after which the popup view is destroyed. One
                // that never navigates is destroyed with the activity.
                popupView.setWebViewClient(new LinkRouterWebViewClient(HOME_URL)
                {
                    // Set once the first real URL is handled, so later callbacks for the same
                    // popup are ignored.
                    private boolean handled = false;

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                    {
                        return handleLoad(request != null && request.getUrl() != null ? request.getUrl().toString() : null);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        return handleLoad(url);
                    }

                    // Also called from onPageStarted for navigations that do not pass through
                    // shouldOverrideUrlLoading.
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
                        handleLoad(url);
                    }

                    private boolean handleLoad(String url)
                    {
                        // Empty and about:blank loads are let through unhandled, so the real
                        // navigation that follows can still be caught.
                        if (handled || TextUtils.isEmpty(url) || "about:blank".equalsIgnoreCase(url))
                        {
                            return false;
                        }
                        // http, https and about URLs open as a new, current tab in this browser.
                        if (openSchemeUrl(url))
                        {
                            handled = true;
                            closeWindow();
                            return true;
                        }
                        // Any other scheme is offered to the base link router. The popup is closed
                        // either way, so a URL that the router declines is not loaded in it.
                        super.shouldOverrideUrlLoading(popupView, url);
                        handled = true;
                        closeWindow();
                        return true;
                    }

                    // stopLoading is guarded because the view may be in a state where that call
                    // throws; destroy and list removal still run.
                    private void closeWindow()
                    {
                        try
                        {
                            popupView.stopLoading();
                        }
                        catch (Exception ignored) {}
                        popupView.destroy();
                        popupViews.remove(popupView);
                    }
                });

                // Handing the new view back through the transport and sending the message is what
                // lets WebView route the page's new window into it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window)
            {
                closeTab(tab.tabId);
            }
        });

        view.setDownloadListener(this::onDownloadRequested);
    }

    /**
     * The tab is fully configured before it is returned, so it is never added to tabs without its
     * clients.
     */
    private TabState createTab(long tabId)
    {
        WebView webView = new WebView(this);
        TabState tab = new TabState(tabId, webView);
        configureTab(tab);
        return tab;
    }

    /**
     * Returns null without creating a tab when the URL normalizes to nothing. The stored URL and
     * title are set before switchToTab, so the URL field shows the address even before the WebView
     * starts loading.
     */
    private TabState openTab(String url, boolean activate)
    {
        String normalizedUrl = normalizeUrl(url);
        if (TextUtils.isEmpty(normalizedUrl))
        {
            return null;
        }

        TabState tab = createTab(nextTabId++);
        tab.url = normalizedUrl;
        tab.title = normalizedUrl;
        tab.lastUsedAt = System.currentTimeMillis();
        tabs.add(tab);

        // A tab opened in the background only updates the tab count and keeps the current tab
        // shown.
        if (activate)
        {
            switchToTab(tab.tabId);
        }
        else
        {
            updateTabCount();
        }

        tab.webView.loadUrl(normalizedUrl);
        persistTabSummaries();
        return tab;
    }

    /**
     * Unknown ids are ignored. The previous WebView is paused, the new one attached, and
     * currentTabId, the last-use time, the URL field, the progress bar and the stored summary are
     * all updated.
     */
    private void switchToTab(long tabId)
    {
        TabState tab = findTab(tabId);
        if (tab == null)
        {
            return;
        }

        if (webView != null && webView != tab.webView)
        {
            webView.onPause();
        }

        // A View may have only one parent, so the WebView is detached from any earlier container
        // before being added here.
        if (tab.webView.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) tab.webView.getParent()).removeView(tab.webView);
        }

        tabContainer.removeAllViews();
        tabContainer.addView(tab.webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        webView = tab.webView;
        currentTabId = tab.tabId;
        tab.lastUsedAt = System.currentTimeMillis();
        webView.onResume();

        setUrlText(getTabUrl(tab));
        // A tab that loaded in the background may still be loading, so the progress bar is
        // restored from its own progress value.
        int progress = webView.getProgress();
        progressBar.setProgress(progress);
        progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        persistTabSummaries();
        updateTabCount();
    }

    /**
     * Returns true while tabs remain after the call, and false when the last tab was closed and
     * the activity is returning to MainActivity. For an unknown id nothing closes and the result
     * just reports whether tabs exist.
     */
    private boolean closeTab(long tabId)
    {
        TabState tab = findTab(tabId);
        if (tab == null)
        {
            return !tabs.isEmpty();
        }

        boolean wasCurrent = isCurrentTab(tab);
        // The replacement is chosen before removal by latest use. For example, with A used at 100,
        // current B at 200 and C at 150, closing B shows C.
        TabState nextTab = wasCurrent ? findLatestTabExcept(tabId) : null;

        // The container and current-tab fields are cleared before the WebView is destroyed, so
        // nothing refers to a dead view.
        if (webView == tab.webView)
        {
            tabContainer.removeAllViews();
            webView = null;
            currentTabId = -1;
            progressBar.setVisibility(View.GONE);
        }

        tabs.remove(tab);
        destroyWebView(tab.webView);
        persistTabSummaries();

        if (tabs.isEmpty())
        {
            returnToMain();
            return false;
        }

        if (wasCurrent)
        {
            // If no other tab was found, the last tab in the list is shown.
            TabState tabToShow = nextTab != null ? nextTab : tabs.get(tabs.size() - 1);
            switchToTab(tabToShow.tabId);
        }
        else
        {
            updateTabCount();
        }

        return true;
    }

    private void showTabMenu()
    {
        dismissPopup();

        View menuView = LayoutInflater.from(this).inflate(R.layout.browser_menu, null, false);
        MaterialButton saveBookmarkItem = menuView.findViewById(R.id.bookmark_item);
        MaterialButton shareItem = menuView.findViewById(R.id.share_item);
        MaterialButton copyItem = menuView.findViewById(R.id.copy_item);
        MaterialButton openExternalItem = menuView.findViewById(R.id.open_external_item);
        View newTabItem = menuView.findViewById(R.id.new_tab_item);
        View historyItem = menuView.findViewById(R.id.history_item);
        View downloadsItem = menuView.findViewById(R.id.downloads_item);
        View bookmarksItem = menuView.findViewById(R.id.bookmarks_item);
        View desktopItem = menuView.findViewById(R.id.desktop_mode_item);
        SwitchCompat desktopSwitch = menuView.findViewById(R.id.desktop_mode_switch);

        // The bookmark item's icon, tint and description reflect whether the current URL is
        // already bookmarked when the menu opens.
        updateBookmarkButton(saveBookmarkItem);

        saveBookmarkItem.setOnClickListener(this::onSaveBookmarkClicked);
        shareItem.setOnClickListener(this::onShareClicked);
        copyItem.setOnClickListener(this::onCopyClicked);
        openExternalItem.setOnClickListener(this::onOpenExternalClicked);
        newTabItem.setOnClickListener(this::onNewTabClicked);
        historyItem.setOnClickListener(this::onHistoryClicked);
        downloadsItem.setOnClickListener(this::onDownloadsClicked);
        bookmarksItem.setOnClickListener(this::onBookmarksClicked);
        // The saved state is set before the change listener is attached, so opening the menu does
        // not fire a desktop-mode change.
        desktopSwitch.setChecked(desktopMode);
        // Tapping anywhere on the row toggles the switch, which then fires onDesktopModeChanged.
        desktopItem.setOnClickListener(v -> toggleSwitch(desktopSwitch, v));
        desktopSwitch.setOnCheckedChangeListener(this::onDesktopModeChanged);

        // Width in pixels for 296dp. At a density of 3 that is 888, and a 144px menu button gives
        // an x offset of 144 - 888 = -744.
        int width = dpToPx(296);
        popupWindow = new PopupWindow(menuView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setElevation(dpToPx(14));
        // Right-align the menu with the menu button.
        popupWindow.showAsDropDown(menuButton, menuButton.getWidth() - width, dpToPx(8));
    }

    private static void toggleSwitch(SwitchCompat switchView, View ignoredView)
    {
        switchView.toggle();
    }

    /**
     * Stores the new mode, closes the menu, re-applies user agents to every tab, and reloads the
     * current page so it is fetched with the new user agent.
     */
    private void onDesktopModeChanged(CompoundButton buttonView, boolean isChecked)
    {
        desktopMode = isChecked;
        dismissPopup();
        refreshTabs(true);
    }

    /**
     * Shares the current URL with the display title as subject; with no URL nothing happens.
     */
    private void shareUrl()
    {
        String url = getCurrentUrl();
        if (TextUtils.isEmpty(url))
        {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getDisplayTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
    }

    /**
     * Hands the current URL to any app that handles it; if starting the activity fails, a toast is
     * shown instead.
     */
    private void openInExternalBrowser()
    {
        String url = getCurrentUrl();
        if (TextUtils.isEmpty(url))
        {
            return;
        }

        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e)
        {
            Toast.makeText(this, R.string.cannot_open_link, Toast.LENGTH_SHORT).show();
        }
    }

    private void copyUrl()
    {
        String url = getCurrentUrl();
        if (TextUtils.isEmpty(url))
        {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null)
        {
            clipboard.setPrimaryClip(ClipData.newPlainText("url", url));
            Toast.makeText(this, R.string.url_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Files go to the public Downloads directory under a name guessed from URL,
     * Content-Disposition and MIME type. The WebView's cookies for the URL are copied onto the
     * request, so downloads behind a login use the same session. Any exception while building or
     * enqueuing shows the failure toast.
     */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType)
    {
        if (TextUtils.isEmpty(url))
        {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            String cookies = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(cookies))
            {
                request.addRequestHeader("Cookie", cookies);
            }

            if (!TextUtils.isEmpty(userAgent))
            {
                request.addRequestHeader("User-Agent", userAgent);
            }

            if (!TextUtils.isEmpty(mimeType))
            {
                request.setMimeType(mimeType);
            }

            request.setTitle(filename);
            request.setDescription(getString(R.string.download_started));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (downloadManager == null)
            {
                Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            downloadManager.enqueue(request);
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void openDownloads()
    {
        try
        {
            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        }
        catch (Exception e)
        {
            Toast.makeText(this, R.string.downloads_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void showHistory()
    {
        showUrlList(PREF_HISTORY, R.string.history_title, R.string.history_empty);
    }

    private void showBookmarks()
    {
        showUrlList(PREF_BOOKMARKS, R.string.bookmarks_title, R.string.bookmarks_empty);
    }

    /**
     * Builds a dialog list from a stored JSON array; entries that are not objects still get a row,
     * but with an empty URL that openChosenUrl ignores.
     */
    private void showUrlList(String preferenceKey, int titleResId, int emptyMessageResId)
    {
        JSONArray items = loadJsonArray(preferenceKey);
        if (items.length() == 0)
        {
            Toast.makeText(this, emptyMessageResId, Toast.LENGTH_SHORT).show();
            return;
        }

        CharSequence[] labels = new CharSequence[items.length()];
        String[] urls = new String[items.length()];
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.optJSONObject(i);
            String title = item == null ? "" : item.optString("title");
            String url = item == null ? "" : item.optString("url");
            labels[i] = formatTitleAndUrl(title, url);
            urls[i] = url;
        }

        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setItems(labels, (dialog, which) -> openChosenUrl(urls, dialog, which))
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * The chosen entry loads in the current tab rather than a new one; with no current tab nothing
     * happens.
     */
    private void openChosenUrl(String[] urls, DialogInterface dialog, int which)
    {
        String url = urls[which];
        if (!TextUtils.isEmpty(url) && webView != null)
        {
            webView.loadUrl(url);
        }
    }

    private void showTabSwitcher()
    {
        dismissPopup();

        View dialogView = LayoutInflater.from(this).inflate(R.layout.tab_switcher, null, false);
        TextView titleView = dialogView.findViewById(R.id.tabs_title);
        TextView emptyView = dialogView.findViewById(R.id.tabs_empty);
        ViewGroup listContainer = dialogView.findViewById(R.id.tabs_list);
        MaterialButton newTabButton = dialogView.findViewById(R.id.new_tab_button);

        titleView.setText(getString(R.string.open_tabs_title, getTabCount()));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        newTabButton.setOnClickListener(view -> onNewTabFromListClicked(dialog, view));

        // The dialog is created before the rows are built because each row's listeners need it to
        // dismiss or refresh it.
        populateTabList(dialog, listContainer, emptyView);

        dialog.show();
    }

    /**
     * Rebuilds every row from scratch, newest first, marking the current tab; it is called again
     * after a row's tab is closed.
     */
    private void populateTabList(AlertDialog dialog, ViewGroup listContainer, TextView emptyView)
    {
        List<TabSummary> summaries = getSortedTabSummaries();
        listContainer.removeAllViews();

        if (summaries.isEmpty())
        {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (TabSummary summary : summaries)
        {
            View row = inflater.inflate(R.layout.tab_row, listContainer, false);
            TextView titleView = row.findViewById(R.id.tab_title);
            TextView urlView = row.findViewById(R.id.tab_url);
            TextView currentView = row.findViewById(R.id.tab_current);
            AppCompatImageButton closeButton = row.findViewById(R.id.tab_close);

            titleView.setText(TextUtils.isEmpty(summary.title) ? summary.url : summary.title);
            urlView.setText(summary.url);
            currentView.setVisibility(summary.current ? View.VISIBLE : View.GONE);
            row.setBackgroundResource(summary.current ? R.drawable.tab_row_current_background : R.drawable.tab_row_background);

            row.setOnClickListener(view -> onTabRowSelected(dialog, summary, view));
            // The close button's listener receives this activity, the summary, the dialog, the
            // list and the empty view, the same values dispatchTabRowAction takes.
            closeButton.setOnClickListener(new ActionClickListener(this, summary, dialog, listContainer, emptyView));

            listContainer.addView(row);
        }
    }

    /**
     * Tabs with no URL at all are left out; the rest are sorted by last-use time, newest first.
     */
    private List<TabSummary> getSortedTabSummaries()
    {
        List<TabSummary> summaries = new ArrayList<>();
        for (TabState tab : tabs)
        {
            String url = getTabUrl(tab);
            if (TextUtils.isEmpty(url))
            {
                continue;
            }
            summaries.add(new TabSummary(tab.tabId, getTabTitle(tab), url, tab.lastUsedAt, isCurrentTab(tab)));
        }
        summaries.sort(Comparator.comparingLong((TabSummary tab) -> tab.updatedAt).reversed());
        return summaries;
    }

    /**
     * Prefers the live page title, then the tab's stored title, and finally the current URL.
     */
    private String getDisplayTitle()
    {
        TabState tab = findTab(currentTabId);
        String title = firstNonEmpty(webView != null ? webView.getTitle() : null, getTabTitle(tab));
        if (!TextUtils.isEmpty(title))
        {
            return title;
        }
        return getCurrentUrl();
    }

    /**
     * Only http(s) URLs can be bookmarked. An existing bookmark for the URL is removed; otherwise
     * a new entry is put at the front of the list.
     */
    private void toggleBookmark()
    {
        String url = getCurrentUrl();
        if (!isHttpUrl(url))
        {
            return;
        }

        JSONArray bookmarks = loadJsonArray(PREF_BOOKMARKS);
        String title = getDisplayTitle();

        for (int i = 0; i < bookmarks.length(); i++)
        {
            JSONObject item = bookmarks.optJSONObject(i);
            if (item != null && url.equals(item.optString("url")))
            {
                bookmarks.remove(i);
                saveJsonArray(PREF_BOOKMARKS, bookmarks);
                Toast.makeText(this, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        JSONArray updated = new JSONArray();
        updated.put(historyEntry(title, url));
        for (int i = 0; i < bookmarks.length(); i++)
        {
            JSONObject item = bookmarks.optJSONObject(i);
            if (item != null && !url.equals(item.optString("url")))
            {
                updated.put(item);
            }
        }
        saveJsonArray(PREF_BOOKMARKS, updated);
        Toast.makeText(this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * Non-http(s) pages always report not bookmarked, matching toggleBookmark's rule.
     */
    private boolean isCurrentBookmarked()
    {
        String url = getCurrentUrl();
        if (!isHttpUrl(url))
        {
            return false;
        }

        JSONArray bookmarks = loadJsonArray(PREF_BOOKMARKS);
        for (int i = 0; i < bookmarks.length(); i++)
        {
            JSONObject item = bookmarks.optJSONObject(i);
            if (item != null && url.equals(item.optString("url")))
            {
                return true;
            }
        }
        return false;
    }

    private void updateBookmarkButton(MaterialButton item)
    {
        boolean bookmarked = isCurrentBookmarked();
        item.setIconResource(bookmarked ? R.drawable.bookmarked_icon : R.drawable.bookmark_icon);
        item.setContentDescription(getString(bookmarked ? R.string.remove_bookmark : R.string.add_bookmark));
        item.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(
                this,
                bookmarked ? R.color.bookmarked_tint : R.color.bookmark_tint)));
    }

    /**
     * Keeps history newest first with one entry per URL. For example, visiting a URL already at
     * position 10 moves it to the front, and with 50 stored entries the oldest one left over is
     * dropped.
     */
    private void recordHistory(String url, String title)
    {
        if (!isHttpUrl(url))
        {
            return;
        }

        JSONArray previous = loadJsonArray(PREF_HISTORY);
        JSONArray updated = new JSONArray();
        updated.put(historyEntry(title, url));

        // The loop stops once the array holds HISTORY_MAX_ITEMS entries, counting the new entry.
        for (int i = 0; i < previous.length() && updated.length() < HISTORY_MAX_ITEMS; i++)
        {
            JSONObject item = previous.optJSONObject(i);
            if (item != null && !url.equals(item.optString("url")))
            {
                updated.put(item);
            }
        }

        saveJsonArray(PREF_HISTORY, updated);
    }

    /**
     * Entry shape shared by history and bookmarks; an empty title falls back to the URL.
     */
    private JSONObject historyEntry(String title, String url)
    {
        JSONObject item = new JSONObject();
        try
        {
            item.put("title", TextUtils.isEmpty(title) ? url : title);
            item.put("url", url);
        }
        catch (Exception ignored) {}
        return item;
    }

    /**
     * A missing key yields "[]" and unparseable text yields an empty array, so callers never
     * receive null.
     */
    private JSONArray loadJsonArray(String preferenceKey)
    {
        String raw = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(preferenceKey, "[]");
        try
        {
            return new JSONArray(raw);
        }
        catch (Exception e)
        {
            return new JSONArray();
        }
    }

    /**
     * apply writes asynchronously, so the call returns before the value reaches storage.
     */
    private void saveJsonArray(String preferenceKey, JSONArray value)
    {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(preferenceKey, value.toString())
                .apply();
    }

    private void clearOpenTabs()
    {
        saveJsonArray(PREF_OPEN_TABS, new JSONArray());
    }

    /**
     * The live WebView URL wins; the stored URL covers pages that have not reported one yet.
     */
    private String getCurrentUrl()
    {
        TabState tab = findTab(currentTabId);
        return firstNonEmpty(webView != null ? webView.getUrl() : null, getTabUrl(tab));
    }

    private String getTabUrl(TabState tab)
    {
        return tab == null ? null : firstNonEmpty(tab.webView.getUrl(), tab.url);
    }

    /**
     * Falls back from live title to stored title to the tab's URL, so it returns null only for a
     * null tab or a tab without any URL.
     */
    private String getTabTitle(TabState tab)
    {
        return tab == null ? null : firstNonEmpty(tab.webView.getTitle(), tab.title, getTabUrl(tab));
    }

    /**
     * Blank arguments never erase known values. If url and the WebView URL are both empty, for
     * example, the old stored URL is kept.
     */
    private void updateTabInfo(TabState tab, String url, String title)
    {
        if (tab == null)
        {
            return;
        }
        tab.url = firstNonEmpty(url, tab.webView.getUrl(), tab.url);
        tab.title = firstNonEmpty(title, tab.webView.getTitle(), tab.title, tab.url);
        tab.lastUsedAt = System.currentTimeMillis();
        persistTabSummaries();
        updateTabCount();
    }

    /**
     * While the user is editing, page events do not overwrite the field.
     */
    private void setUrlText(String url)
    {
        if (urlField.hasFocus())
        {
            return;
        }
        urlField.setText(url == null ? "" : url);
    }

    private void hideKeyboard()
    {
        // Clearing focus fires onUrlFocusChanged, which puts the current URL back into the field.
        urlField.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
        }
    }

    /**
     * Loads into the current tab; the field shows the old URL again until onPageStarted reports
     * the new one.
     */
    private void submitUrlInput()
    {
        String input = String.valueOf(urlField.getText()).trim();
        String normalizedUrl = normalizeUrl(input);
        if (TextUtils.isEmpty(normalizedUrl))
        {
            return;
        }

        hideKeyboard();
        if (webView != null)
        {
            webView.loadUrl(normalizedUrl);
        }
    }

    /**
     * Never below 1, so the counter and titles show at least one tab even when the list is empty.
     */
    private int getTabCount()
    {
        return Math.max(tabs.size(), 1);
    }

    private void updateTabCount()
    {
        int count = getTabCount();
        tabCountView.setText(formatCount(count));
        tabCountView.setContentDescription(getString(R.string.tab_count_description, count));
    }

    /**
     * Caps the badge text, so 150 shows as "99+".
     */
    private String formatCount(int count)
    {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * Puts the URL under the title on a second line unless the title is empty or equal to the URL.
     */
    private String formatTitleAndUrl(String title, String url)
    {
        if (!TextUtils.isEmpty(title) && !title.equals(url))
        {
            return title + "\n" + url;
        }
        return url;
    }

    private TabState findTab(long tabId)
    {
        for (TabState tab : tabs)
        {
            if (tab.tabId == tabId)
            {
                return tab;
            }
        }
        return null;
    }

    /**
     * Returns the most recently used tab other than the given id, or null when no other tab
     * exists.
     */
    private TabState findLatestTabExcept(long tabId)
    {
        TabState latestTab = null;
        for (TabState tab : tabs)
        {
            if (tab.tabId != tabId && (latestTab == null || tab.lastUsedAt > latestTab.lastUsedAt))
            {
                latestTab = tab;
            }
        }
        return latestTab;
    }

    private boolean isCurrentTab(TabState tab)
    {
        return tab != null && tab.tabId == currentTabId;
    }

    private boolean isHttpUrl(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null)
        {
            return false;
        }
        String normalizedScheme = scheme.toLowerCase(Locale.US);
        return "http".equals(normalizedScheme) || "https".equals(normalizedScheme);
    }

    private String normalizeUrl(String rawUrl)
    {
        if (TextUtils.isEmpty(rawUrl))
        {
            return null;
        }

        String url = rawUrl.trim();
        if (TextUtils.isEmpty(url))
        {
            return null;
        }

        if (url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("file://") || url.startsWith("about:"))
        {
            return url;
        }

        if (url.contains("://"))
        {
            Uri parsed = Uri.parse(url);
            if (!TextUtils.isEmpty(parsed.getScheme()))
            {
                return url;
            }
        }

        if (!url.contains(" ") && isLikelyUrl(url))
        {
            return "https://" + url;
        }

        // Anything that does not look like an address is treated as a search query.
        return "https://portal.example/search?q=" + Uri.encode(url);
    }

    /**
     * Falls back to a dot check: "a.b" counts as a URL, while ".com", "site." and "?x.y" do not.
     */
    private boolean isLikelyUrl(String value)
    {
        if (TextUtils.isEmpty(value) || value.contains(" "))
        {
            return false;
        }

        if (value.startsWith("www."))
        {
            return true;
        }

        if (Patterns.WEB_URL.matcher(value).matches())
        {
            return true;
        }

        return value.contains(".") && !value.startsWith(".") && !value.endsWith(".") && !value.startsWith("?");
    }

    /**
     * A stored endpointAddress preference overrides the built-in home address.
     */
    private String getHomeUrl()
    {
        String endpoint = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("endpointAddress", null);
        return TextUtils.isEmpty(endpoint) ? HOME_URL : endpoint;
    }

    /**
     * Unlike isHttpUrl, also accepts about: URLs; popups use it to decide which URLs open as tabs.
     */
    private boolean isWebScheme(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return false;
        }

        Uri parsed = Uri.parse(url);
        String scheme = parsed.getScheme();
        if (scheme == null)
        {
            return false;
        }

        String normalizedScheme = scheme.toLowerCase(Locale.US);
        return "http".equals(normalizedScheme)
                || "https".equals(normalizedScheme)
                || "about".equals(normalizedScheme);
    }

    /**
     * Returns the first argument that is neither null nor empty, or null when none is.
     */
    private String firstNonEmpty(String... values)
    {
        if (values == null)
        {
            return null;
        }

        for (String value : values)
        {
            if (!TextUtils.isEmpty(value))
            {
                return value;
            }
        }

        return null;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes
     * activities above it, and this activity finishes itself as well.
     */
    private void returnToMain()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_OPEN_URL, getHomeUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Returns false when nothing usable was saved, and the caller then opens the intent's URL.
     * Bundles without a valid id are skipped. For each tab the WebView's own state is restored
     * first, so its URL and title win over the saved strings.
     */
    private boolean restoreTabs(Bundle savedInstanceState)
    {
        ArrayList<Bundle> tabBundles = savedInstanceState.getParcelableArrayList(STATE_TABS);
        if (tabBundles == null || tabBundles.isEmpty())
        {
            return false;
        }

        tabs.clear();
        long maxTabId = 0;
        long restoredCurrentTabId = savedInstanceState.getLong(STATE_CURRENT_TAB_ID, -1);
        for (Bundle tabBundle : tabBundles)
        {
            if (tabBundle == null)
            {
                continue;
            }

            long tabId = tabBundle.getLong(STATE_TAB_ID, -1);
            if (tabId < 0)
            {
                continue;
            }

            TabState tab = createTab(tabId);
            Bundle webViewState = tabBundle.getBundle(STATE_TAB_WEB_VIEW);
            if (webViewState != null)
            {
                tab.webView.restoreState(webViewState);
            }

            tab.url = firstNonEmpty(tab.webView.getUrl(), tabBundle.getString(STATE_TAB_URL));
            tab.title = firstNonEmpty(tab.webView.getTitle(), tabBundle.getString(STATE_TAB_TITLE));
            tab.lastUsedAt = tabBundle.getLong(STATE_TAB_UPDATED_AT, System.currentTimeMillis());
            tabs.add(tab);
            maxTabId = Math.max(maxTabId, tabId);
        }

        if (tabs.isEmpty())
        {
            return false;
        }

        // The next id is kept above every restored id. With ids 3 and 7 and a saved next id of 5,
        // it becomes 8.
        nextTabId = Math.max(savedInstanceState.getLong(STATE_NEXT_TAB_ID, maxTabId + 1), maxTabId + 1);
        TabState currentTab = findTab(restoredCurrentTabId);
        // If the saved current tab was not restored, the last restored tab is shown.
        if (currentTab == null)
        {
            currentTab = tabs.get(tabs.size() - 1);
        }
        switchToTab(currentTab.tabId);
        persistTabSummaries();
        return true;
    }

    /**
     * Rewrites the whole open-tab summary each time, newest first, with id, title, URL, last-use
     * time and a current flag.
     */
    private void persistTabSummaries()
    {
        JSONArray itemsArray = new JSONArray();
        List<TabSummary> summaries = getSortedTabSummaries();
        for (TabSummary summary : summaries)
        {
            itemsArray.put(tabSummaryToJson(summary));
        }
        saveJsonArray(PREF_OPEN_TABS, itemsArray);
    }

    private JSONObject tabSummaryToJson(TabSummary summary)
    {
        JSONObject item = new JSONObject();
        try
        {
            item.put("tabId", summary.tabId);
            item.put("title", TextUtils.isEmpty(summary.title) ? summary.url : summary.title);
            item.put("url", summary.url);
            item.put("updatedAt", summary.updatedAt);
            item.put("current", summary.current);
        }
        catch (Exception ignored) {}
        return item;
    }

    /**
     * Desktop settings are re-applied to every tab, but only the visible page is reloaded, and
     * only if it has a URL.
     */
    private void refreshTabs(boolean reloadCurrent)
    {
        for (TabState tab : tabs)
        {
            applyDesktopSettings(tab.webView);
        }
        if (reloadCurrent && webView != null && !TextUtils.isEmpty(webView.getUrl()))
        {
            webView.reload();
        }
    }

    /**
     * With desktop mode off the user agent reverts to defaultUserAgent.
     */
    private void applyDesktopSettings(WebView view)
    {
        if (view == null)
        {
            return;
        }

        WebSettings settings = view.getSettings();
        settings.setUserAgentString(desktopMode ? DESKTOP_USER_AGENT : defaultUserAgent);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Returns false for non-web schemes so the popup hands them to the link router instead.
     */
    private boolean openSchemeUrl(String url)
    {
        if (!isWebScheme(url))
        {
            return false;
        }

        openTab(url, true);
        return true;
    }

    /**
     * Detaches the view, blanks it, and clears its listeners and clients before destroy, so no
     * callback reaches this activity afterwards.
     */
    private void destroyWebView(WebView view)
    {
        if (view == null)
        {
            return;
        }
        if (view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        try
        {
            view.stopLoading();
            view.loadUrl("about:blank");
        }
        catch (Exception ignored) {}
        view.setDownloadListener(null);
        view.setWebChromeClient(null);
        view.setWebViewClient(null);
        view.destroy();
    }

    /**
     * Returns true only when a showing menu was dismissed, letting onBackPressed consume the back
     * press.
     */
    private boolean dismissPopup()
    {
        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
            popupWindow = null;
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        if (dismissPopup())
        {
            return;
        }

        if (urlField.hasFocus())
        {
            hideKeyboard();
            setUrlText(getCurrentUrl());
            return;
        }

        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
            updateTabCount();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Converts dp to pixels, rounded to the nearest whole pixel.
     */
    private int dpToPx(int dp)
    {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Per-tab record: the WebView it owns plus a stored URL and title used whenever the WebView
     * has not reported them yet.
     */
    private static final class TabState
    {
        final long tabId;
        final WebView webView;
        String url;
        String title;
        long lastUsedAt;

        TabState(long tabId, WebView webView)
        {
            this.tabId = tabId;
            this.webView = webView;
        }
    }

    /**
     * Snapshot of a tab's details for the switcher rows and the persisted summary; it does not
     * update when the tab changes.
     */
    static final class TabSummary
    {
        final long tabId;
        final String title;
        final String url;
        final long updatedAt;
        final boolean current;

        TabSummary(long tabId, String title, String url, long updatedAt, boolean current)
        {
            this.tabId = tabId;
            this.title = title;
            this.url = url;
            this.updatedAt = updatedAt;
            this.current = current;
        }
    }

}
