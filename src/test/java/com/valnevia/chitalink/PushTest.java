package com.valnevia.chitalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.bridge.WebAppBridge;
import app.push.PushClient;

import com.google.firebase.messaging.RemoteMessage;
import com.valnevia.cloudcnm.service.CloudCnmService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudCnmService service = Robolectric.setupService(CloudCnmService.class);

    private static RemoteMessage push(String id, String title, String content) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("chitalink@push")
                .addData("push_id", id).addData("push_code", "PC-" + id).addData("title", title);
        return (content == null ? message : message.addData("content", content)).build();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void pushShowsItsNotification() {
        service.onMessageReceived(push("11", "Hello", "Portal news"));
        Notification shown = notifications().get(0);
        assertEquals("Hello", title(shown));
        assertEquals("Portal news", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushWithItsCodeAsTitleFetchesTheOutbox() throws Exception {
        service.onMessageReceived(push("5002", "PC-5002", null));
        assertTrue(StandInService.logHas("delivered 5002 unknown"));

        service.onMessageReceived(push("5001", "PC-5001", null));
        assertTrue(StandInService.logHas("delivered 5001"));
        assertTrue(StandInService.await(() -> !notifications().isEmpty()));
        assertEquals(1, notifications().size());
        assertEquals("پیام جدید", title(notifications().get(0)));
        assertEquals("اطلاعیه پورتال برای شما ارسال شد", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tappingANotificationOpensTheAppAndReportsItsClick() throws Exception {
        service.onMessageReceived(push("21", "First", "one"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        service.onMessageReceived(push("22", "Second", "two"));
        Notification first = notifications().stream().filter(n -> title(n).equals("First")).findFirst().get();

        Intent tapped = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals("21", tapped.getStringExtra("push_id_clicked"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertTrue(StandInService.logHas("clicked 21"));
        assertEquals("https://portal.example" + MainActivityTest.QUERY, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageGetsTheTokenAndUserInfoIsSentOncePerValue() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        WebAppBridge bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidFunction");
        PushClient.setToken("token-7");
        bridge.getFcmToken("onToken");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onToken('token-7');", shadowOf(activity.webView).getLastEvaluatedJavascript());

        assertEquals("Sending User Information", bridge.setAppUserInfo("9", "42", "ali", "Ali", "2.0"));
        assertTrue(StandInService.await(() -> bridge.getPref("AppUserInfo").equals("9_42_ali_Ali_2.0")));
        assertTrue(StandInService.logHas("register {app_id=9, name=Ali, package=com.valnevia.chitalink, token=token-7, user_id=42, username=ali, version=2.0}"));
        assertEquals("Already User Defined", bridge.setAppUserInfo("9", "42", "ali", "Ali", "2.0"));

        assertEquals("Sending User Information", bridge.setAppUserInfo("9", "42", "ali", "Ali", "2.1"));
        assertTrue(StandInService.await(() -> bridge.getPref("AppUserInfo").equals("9_42_ali_Ali_2.1")));
    }
}
