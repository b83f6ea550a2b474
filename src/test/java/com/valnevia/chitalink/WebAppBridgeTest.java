package com.valnevia.chitalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.media.ToneGenerator;
import android.os.Looper;

import app.bridge.WebAppBridge;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeTest {
    private static final String SMS_RETRIEVED = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MainActivity activity = MainActivityTest.launch();
    private final WebAppBridge bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidFunction");

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void toastAndShare() {
        bridge.showToast("سلام");
        assertEquals("سلام", ShadowToast.getTextOfLatestToast());

        bridge.sharelink("News%20title", "Read%20this", "https%3A%2F%2Fportal.example%2Fn%2F1");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("News title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read this\n\nhttps://portal.example/n/1\n\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appInfoCarriesThisAppsVersion() throws Exception {
        bridge.appInfo();
        assertEquals("$(\"#appInfoData\").val(\"" + MainActivityTest.QUERY.substring(1) + "\");", lastScript());

        JSONObject info = new JSONObject(bridge.getApplicationInfo());
        assertEquals("chitalink", info.getString("slug"));
        assertEquals("android", info.getString("platform"));
        assertEquals("direct", info.getString("market"));
        assertEquals("1.0.0", info.getString("current_version"));
        assertEquals("1", info.getString("current_version_code"));
        assertEquals("com.valnevia.chitalink", info.getString("package_name"));
    }

    private Intent smsRetrieved(int status, String message) {
        return new Intent(SMS_RETRIEVED)
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(status))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", message);
    }

    @Test
    public void otpCodeFromSmsReachesThePage() {
        bridge.otpActive();
        assertEquals("منتظر دریافت کد", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(SMS_RETRIEVED)));
        // a sender without Google Play services' send permission does not reach the page
        app.sendBroadcast(smsRetrieved(CommonStatusCodes.SUCCESS, "Your code 99999"));
        assertFalse(String.valueOf(lastScript()).contains("99999"));

        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);
        app.sendBroadcast(smsRetrieved(CommonStatusCodes.SUCCESS, "Your code 48213, valid 2 min"));
        assertEquals("smsAutoReceiver(\"48213\");", lastScript());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(SMS_RETRIEVED)));

        bridge.otpActive();
        app.sendBroadcast(smsRetrieved(CommonStatusCodes.ERROR, "Your code 11111"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(SMS_RETRIEVED)));
        app.sendBroadcast(smsRetrieved(CommonStatusCodes.TIMEOUT, null));
        assertEquals("smsAutoReceiver(\"48213\");", lastScript());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(SMS_RETRIEVED)));
    }

    @Test
    public void otpFillPutsTheSignatureHash() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        bridge.otpFill();
        assertTrue(lastScript(), lastScript().matches("\\$\\(\"#otpToken\"\\)\\.val\\(\"[A-Za-z0-9+/]{11}\"\\);"));
    }

    @Test
    public void prefsRoundTripAndResetClearsEndpoint() {
        assertEquals("", bridge.getPref("endpointAddress"));
        bridge.setPref("endpointAddress", "https://my.portal.example");
        assertEquals("https://my.portal.example", bridge.getPref("endpointAddress"));
        assertEquals("https://my.portal.example", activity.getPreference("endpointAddress"));

        bridge.resetApp();
        assertEquals("", bridge.getPref("endpointAddress"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceCallsAnswerThePage() {
        bridge.readyMifare();
        assertEquals("try{card_reader_nfc_disable();}catch(e){}", lastScript());
        bridge.permissionRequest("onPerm");
        assertEquals("onPerm(false,false,'disabled');", lastScript());
        assertEquals("onState", bridge.permissionRequestState("onState"));
        assertEquals("onState(false,false,'disabled');", lastScript());
        bridge.locationUpdater("onLocation", "10", "60", "5");
        assertEquals("try{onLocation(null);}catch(e){}", lastScript());
        assertEquals("دسترسی موقعیت در این نسخه غیرفعال است", ShadowToast.getTextOfLatestToast());
        assertEquals("", bridge.locationUpdaterRemove());

        bridge.sendSound(ToneGenerator.TONE_PROP_BEEP);
        bridge.sendSoundSuccess();
        bridge.sendSoundDanger();
        List<Integer> tones = ShadowToneGenerator.getPlayedTones().stream()
                .map(ShadowToneGenerator.Tone::type).collect(Collectors.toList());
        assertEquals(List.of(ToneGenerator.TONE_PROP_BEEP, 88, 53), tones);
    }
}
