package com.valnevia.chitalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final String APP = "app.com.valnevia.chitalink.";

    @After
    public void restoreData() throws Exception {
        StandInService.set(APP + "latest=1&" + APP + "minimum=1&" + APP + "domains=portal.example,api.service.example");
    }

    private static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Launches, waits until the stand-in answered the check for this launch and the answer was handled. */
    private static String launchAndCheck(String logEntry) throws Exception {
        int before = StandInService.log().length();
        MainActivity activity = MainActivityTest.launch();
        assertTrue(StandInService.await(() -> {
            try {
                return StandInService.log().substring(before).contains(logEntry);
            } catch (Exception e) {
                return false;
            }
        }));
        // the answer is handled on the main thread once it arrives: give it up to 1.5 s
        for (int i = 0; i < 30 && !shadowOf(activity.webView).getLastLoadedUrl().startsWith("file:"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void requiredUpdateLoadsTheUpdatePage() throws Exception {
        StandInService.set(APP + "latest=4&" + APP + "minimum=3");
        String url = Uri.decode(launchAndCheck("info com.valnevia.chitalink 1 available=true required=true"));
        assertTrue(url, url.startsWith("file:///android_asset/update.html?params={"));
        assertTrue(url, url.contains("\"update_required\":\"true\""));
        assertEquals("portal.example,api.service.example", pref("domains"));
    }

    @Test
    public void optionalUpdateRespectsIgnoreUpdate() throws Exception {
        StandInService.set(APP + "latest=2");
        assertTrue(launchAndCheck("info com.valnevia.chitalink 1 available=true required=false")
                .startsWith("file:///android_asset/update.html?params="));

        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString("ignoreUpdate", "true").commit();
        assertEquals("https://portal.example" + MainActivityTest.QUERY,
                launchAndCheck("info com.valnevia.chitalink 1 available=true required=false"));
    }

    @Test
    public void currentOrUnknownAppStaysOnThePortal() throws Exception {
        assertEquals("https://portal.example" + MainActivityTest.QUERY,
                launchAndCheck("info com.valnevia.chitalink 1 available=false required=false"));

        StandInService.set(APP + "latest=");
        assertEquals("https://portal.example" + MainActivityTest.QUERY, launchAndCheck("info com.valnevia.chitalink unknown"));
    }

    @Test
    public void answerWithoutDomainsDoesNotCrashTheApp() throws Exception {
        StandInService.set(APP + "domains=");
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            assertEquals("https://portal.example" + MainActivityTest.QUERY,
                    launchAndCheck("info com.valnevia.chitalink 1 available=false required=false"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertNull(crash[0]);
    }
}
