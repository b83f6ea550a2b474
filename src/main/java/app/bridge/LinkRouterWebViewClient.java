/*
 * Routes WebView navigations. Web, file and about URLs stay inside the WebView, and every other
 * scheme is handed to an outside app through an Intent. Both shouldOverrideUrlLoading overloads
 * feed the same handleUrl. Its result tells WebView whether the app took the load over (true) or
 * whether WebView should load the URL itself (false). Certificate errors cancel the load instead
 * of proceeding.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public abstract class LinkRouterWebViewClient extends WebViewClient {

    private final String baseUrl;

    public LinkRouterWebViewClient(String baseUrl) {
        super();
        this.baseUrl = baseUrl;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the request and nothing here ever proceeds, so a page
        // with an invalid certificate does not load.
        handler.cancel();
    }

    private boolean handleUrl(Context context, String url) {
        // A null URL returns false, which leaves the navigation to WebView.
        if (url == null) {
            return false;
        }

        if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:") || url.startsWith("about:")) {
            return false;
        }

        // Any failure to start an activity lands in the catch below, for example when no installed
        // app matches. The catch shows a toast and still returns true, so WebView never tries to
        // load the non-web scheme itself.
        try {
            if (url.startsWith("tel:")) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(dialIntent);
                return true;
            }

            if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                context.startActivity(smsIntent);
                return true;
            }

            if (url.startsWith("mailto:")) {
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                context.startActivity(mailIntent);
                return true;
            }

            if (url.startsWith("geo:")) {
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(mapIntent);
                return true;
            }

            if (url.startsWith("intent:")) {
                // A malformed intent: URI throws URISyntaxException here, which is handled by the
                // outer catch.
                Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Only let web links reach browsable targets, not arbitrary components
                parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                parsedIntent.setComponent(null);
                parsedIntent.setSelector(null);

                // Tries the named package first, then browser_fallback_url, then the package's
                // store page. getPackageInfo throws when the package is not installed, which skips
                // startActivity and moves on to the next option.
                if (parsedIntent.getPackage() != null) {
                    try {
                        context.getPackageManager().getPackageInfo(parsedIntent.getPackage(), 0);
                        context.startActivity(parsedIntent);
                        return true;
                    } catch (Exception ignored) {
                    }
                }

                String fallback = parsedIntent.getStringExtra("browser_fallback_url");
                // Only an http or https fallback is accepted. It opens in an outside viewer, not
                // in this WebView.
                if (fallback != null && (fallback.startsWith("http:") || fallback.startsWith("https:"))) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
                    return true;
                }

                String packageName = parsedIntent.getPackage();
                // A failure to open the store page is swallowed. The method returns true either
                // way, so WebView never loads the intent: URL.
                if (packageName != null) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (Exception ignored) {
                    }
                }
                return true;
            }

            // These schemes get the same ACTION_VIEW treatment as the generic fallback below.
            if (url.startsWith("whatsapp:") || url.startsWith("tg:") || url.startsWith("viber:") || url.startsWith("market:") || url.startsWith("bazaar:")) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(appIntent);
                return true;
            }

            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(fallbackIntent);
            return true;

        } catch (Exception e) {
            Toast.makeText(context, "No app to handle this link.", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // String.valueOf turns a null Uri into the text "null". That text matches no listed
        // prefix, so it reaches the ACTION_VIEW fallback instead of the null check.
        return handleUrl(view.getContext(), String.valueOf(request.getUrl()));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This overload is deprecated since API 24. It routes the same way so that older WebView
        // versions behave identically.
        return handleUrl(view.getContext(), url);
    }
}
