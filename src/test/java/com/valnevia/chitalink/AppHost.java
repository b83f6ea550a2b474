/*
 * Launches the main activity from a launcher intent, lets pending work settle, and then prints
 * what it observed to standard output for a person to read. It asserts nothing. setup drives the
 * activity through create, start and resume, and the loop that follows gives background callbacks
 * time to post their results before anything is read. Only log lines from two tags are printed.
 */
package com.valnevia.chitalink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the README's start command: launches MainActivity from the launcher intent
 * under Robolectric and prints what the app did. Not run by the test suite (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Forty rounds of a 50 ms real sleep followed by an idle give background threads about two
        // seconds to post to the main looper, and each idle runs what they posted.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== ChitaLink started ==");
        System.out.println("URL loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // ShadowLog keeps every log call made during the run. Filtering by tag drops other library
        // output.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("ChitaLink") || item.tag.equals("PushHelper")) System.out.println("log " + item.tag + ": " + item.msg);
        }
    }
}
