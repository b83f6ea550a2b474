/*
 * Exposes native features to page JavaScript. Methods marked @JavascriptInterface become callable
 * once the object is registered on the WebView. They answer either by return value or by injecting
 * script through evaluateOnUi. Calls arrive on a WebView background thread, so script injection is
 * posted to the WebView's thread. For the same reason, the shared ToneGenerator is guarded by
 * synchronized methods and released through a main-looper Handler. Preferences live in the
 * "myPrefs" file, and permission and location requests always answer as disabled.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import app.push.PushClient;

import com.valnevia.chitalink.MainActivity;
import com.valnevia.chitalink.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class WebAppBridge {
    /**
     * otpActive casts context to MainActivity, so it must be that activity. resetApp and
     * restartApp finish activity.
     */
    Context context;
    WebView webView;
    Activity activity;
    public WebAppBridge(Context context, WebView webView, Activity activity) {
        this.context = context;
        this.webView = webView;
        this.activity = activity;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The null callback discards whatever value the script evaluates to.
     */
    private static void runScript(WebView webView, String js) {
        webView.evaluateJavascript(js, null);
    }

    public void evaluateOnUi(final WebView webView, final String js) {
        // evaluateJavascript must run on the WebView's thread, but bridge calls arrive on another
        // thread, so the call is queued with post.
        webView.post(() -> runScript(webView, js));
    }

    @JavascriptInterface
    public void sharelink(String stitle, String stext, String slink) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Arguments arrive URL-encoded, and decoding turns "+" into a space. A malformed
            // percent sequence throws IllegalArgumentException, which is caught below and shown as
            // a toast.
            stitle = URLDecoder.decode(stitle, "UTF-8");
            stext = URLDecoder.decode(stext, "UTF-8");
            slink = URLDecoder.decode(slink, "UTF-8");
            String shareBody = stext + "\n\n" + slink + "\n\n";
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, stitle);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            context.startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری"));
        } catch (Exception e) {
            Toast.makeText(context, "اشتراک گذاری انجام نشد", Toast.LENGTH_SHORT).show();
        }
    }

    public String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // For example, SDK 33 with release "13" gives "33 (13)".
        return sdkVersion + " (" + release + ")";
    }

    @JavascriptInterface
    public void appInfo() {
        String title = context.getString(R.string.app_name);
        String source = context.getString(R.string.market_name);
        String nativeCode = context.getString(R.string.version_code);
        String nativeVersion  = context.getString(R.string.version_name) ;
        String osVersion = getOsVersion();
        // Produces a query-string payload such as "...&osVersion=Android-33 (13)&title=...". The
        // script below writes it into the page's #appInfoData field through jQuery.
        String sendString = "nativeVersion="+nativeVersion+"&nativeCode="+nativeCode+"&source="+source+"&osVersion=Android-"+osVersion+"&title="+title ;
        String script = "$(\"#appInfoData\").val(\"" + sendString + "\");";
        evaluateOnUi(webView, script);
    }

    @JavascriptInterface
    public String getApplicationInfo() {
        // Any failure returns "{}", so the page always receives parseable JSON.
        try {
            String packageName =context.getPackageName();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("slug", "chitalink");
            jsonObject.put("platform", "android");
            jsonObject.put("market", context.getString(R.string.market_name));
            jsonObject.put("current_version", context.getString(R.string.version_name));
            jsonObject.put("current_version_code", context.getString(R.string.version_code));
            jsonObject.put("package_name", packageName);
            return jsonObject.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void otpActive() {
        // The cast throws ClassCastException when context is not a MainActivity, and nothing here
        // catches it.
        Toast.makeText(context, "منتظر دریافت کد", Toast.LENGTH_SHORT).show();
        ((MainActivity) context).registerSmsReceiver();
    }

    @JavascriptInterface
    public void otpFill() {
        SignatureHasher signature = new SignatureHasher(context);
        ArrayList<String> hashes = signature.getSignatureHashes();
        // Uses only the first signature hash, so this depends on getSignatureHashes returning at
        // least one entry.
        String script = "$(\"#otpToken\").val(\"" + hashes.get(0) + "\");";
        evaluateOnUi(webView, script);
    }

    @JavascriptInterface
    public String getPref(String key) {
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // A missing key yields "" rather than null.
        return settings.getString(key, "");
    }

    @JavascriptInterface
    public void setPref(String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // commit writes synchronously. That blocking happens on the bridge thread, not the UI
        // thread.
        settings.edit().putString(key, value).commit();

        Log.d("ChitaLink", value);
    }


    @JavascriptInterface
    public String getFcmToken(String callback) {
        // The token is placed inside single quotes as the argument to the page-supplied function
        // name. The function name itself is returned unchanged.
        String script = callback+"('" + PushClient.getToken() + "');";
        evaluateOnUi(webView, script);
        return callback;
    }

    @JavascriptInterface
    public String resetApp() {
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes only endpointAddress, keeps every other key, and then closes the activity.
        editor.remove("endpointAddress");
        editor.commit();

        activity.finish();

        return "";
    }

    @JavascriptInterface
    public String restartApp() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        // Ends the process right after sending the relaunch intent with CLEAR_TOP and NEW_TASK, so
        // the return below is never reached.
        Runtime.getRuntime().exit(0);
        return "";
    }

    @JavascriptInterface
    public void readyMifare() {
        // The try/catch keeps the call harmless when the page defines no card_reader_nfc_disable
        // function.
        String script ="try{card_reader_nfc_disable();}catch(e){}";
        evaluateOnUi(webView, script);
    }

    /**
     * Created on the first tone and set back to null after each release. Every read and write
     * happens inside synchronized methods of this object.
     */
    public ToneGenerator toneGenerator;
    // Holds the pending release; a new tone drops the one queued by an earlier tone.
    private final Handler toneHandler = new Handler(Looper.getMainLooper());

    @JavascriptInterface
    public synchronized void sendSound(final int toneType) {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }

            // The tone asks for 500 ms, but the release is scheduled after 200 ms. Releasing the
            // generator ends the tone at that point.
            toneGenerator.startTone(toneType, 500);

            // Example: a tone at 0 ms and another at 150 ms. Without clearing, the first release
            // would fire at 200 ms and free the generator the second tone is still using.
            toneHandler.removeCallbacksAndMessages(null);
            toneHandler.postDelayed(this::releaseToneAfterBeep, 200);

        } catch (Exception e) {
            // A failed generator is dropped so the next call creates a fresh one.
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    @JavascriptInterface
    public synchronized void sendSoundSuccess() {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }

            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ONE_MIN_BEEP, 500);

            toneHandler.removeCallbacksAndMessages(null);
            toneHandler.postDelayed(this::releaseToneAfterSuccess, 200);

        } catch (Exception e) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    @JavascriptInterface
    public synchronized void sendSoundDanger() {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }

            toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 500);

            toneHandler.removeCallbacksAndMessages(null);
            toneHandler.postDelayed(this::releaseToneAfterDanger, 200);

        } catch (Exception e) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    /**
     * Runs on the main looper through toneHandler. Being synchronized, it cannot interleave with a
     * sendSound* call that is starting a tone.
     */
    private synchronized void releaseToneAfterBeep() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private synchronized void releaseToneAfterSuccess() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private synchronized void releaseToneAfterDanger() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private String replyPermissionDisabled(String callback) {
        // Every permission entry point makes the page run callback(false,false,'disabled').
        String script = callback+"(false,false,'disabled');";
        evaluateOnUi(webView, script);
        return callback;
    }

    @JavascriptInterface
    public void permissionRequest(String callback) {
        replyPermissionDisabled(callback);
    }

    @JavascriptInterface
    public String permissionRequestState(String callback) {
        return replyPermissionDisabled(callback);
    }

    @JavascriptInterface
    public String permissionRequestCheck(String callback) {
        return replyPermissionDisabled(callback);
    }

    @JavascriptInterface
    public String permissionRequestActivate(String callback) {
        return replyPermissionDisabled(callback);
    }

    @JavascriptInterface
    public void locationUpdater(String callback,String interval,String time,String flushTime) {
        Toast.makeText(context, "دسترسی موقعیت در این نسخه غیرفعال است", Toast.LENGTH_SHORT).show();

        // Wrapping the call in try keeps the page from raising an error when no such callback
        // function exists.
        String script = "try{"+callback+"(null);}catch(e){}";
        evaluateOnUi(webView, script);
    }

    @JavascriptInterface
    public String locationUpdaterRemove() {
        return "";
    }

    @JavascriptInterface
    public String setAppUserInfo(String appId, String userId, String username, String name, String version) {
        String prefKey = "AppUserInfo";
        // For example, appId "7", userId "42", username "u", name "n" and version "3" give
        // "7_42_u_n_3". PushClient.sendUserInfo runs only when this differs from the value stored
        // under AppUserInfo.
        String prefValue = appId+"_"+userId+"_"+username+"_"+name+"_"+version;
        String curPrefValue = getPref(prefKey);
        if (!Objects.equals(curPrefValue, prefValue)) {
            PushClient.sendUserInfo(appId, userId, username, name, version);
            return "Sending User Information" ;
        }
        return "Already User Defined";
    }
}
