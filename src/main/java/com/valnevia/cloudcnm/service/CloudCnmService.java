/*
 * Firebase messaging service that turns data messages into notifications. onMessageReceived either
 * shows the title and content carried in the message or, when push_code equals the title, fetches
 * the real title and message over HTTP and shows those once the asynchronous response arrives. The
 * static showNotification serves both paths: it creates the channel, builds a launch intent tagged
 * with the push id and posts under an id taken from the clock.
 */
package com.valnevia.cloudcnm.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class CloudCnmService extends FirebaseMessagingService {

    /**
     * Public and not final, so these can be set before a message arrives; showNotification reads
     * both fields on every call.
     */
    public static int smallIcon = android.R.drawable.ic_dialog_info;
    public static int largeIcon = android.R.drawable.ic_dialog_info;
    /**
     * One client reused for every fetch, so requests share its connection pool and threads.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * The id must match the one the builder uses in showNotification; below Android O no channel
     * is made.
     */
    private static void createNotificationChannel(Context context) {
        String channelId = "cloudcnm_channel";
        String channelName = "پیام\u200cهای CloudCnm";
        String channelDescription = "نمایش نوتیفیکیشن\u200cهای دریافتی از سرویس CloudCnm";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Runs asynchronously: enqueue returns at once and the callback runs later on an OkHttp
     * thread, so nothing is shown if the call fails or the body can't be parsed.
     */
    private void fetchOutboxData(String push_id, String push_code) {
        Request request = new Request.Builder()
                .url("https://api.push-service.example/api/cnm/push/outbox/" + push_id + "/getData?push_id=" + push_id + "&push_code=" + push_code + "&stu_action=delivered")
                .build();

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("CloudCnmService", "🚫 getData failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String data = response.body().string();
                    Log.d("CloudCnmService", "📬 getData Response: " + data);
                    try {
                        JSONObject dataJson = new JSONObject(data);
                        // Expects {"data":{"outbox":{"title":...,"message":...}}}; a missing key
                        // throws JSONException and only the log below records it. toString() turns
                        // a non-string value such as 5 into "5".
                        String fetchTitle = dataJson.getJSONObject("data").getJSONObject("outbox").get("title").toString();
                        String fetchMessage = dataJson.getJSONObject("data").getJSONObject("outbox").get("message").toString();
                        showNotification(getApplicationContext(), fetchTitle, fetchMessage, push_id);

                    } catch (JSONException e) {
                        Log.d("CloudCnmService", "📬 Failed to parse: " + data);
                    }

                }
            }
        };

        httpClient.newCall(request).enqueue(callback);
    }

    public static void showNotification(Context context, String title, String message, String push_id) {

        createNotificationChannel(context);
        // Without a launch intent there is nothing to open on tap, so no notification is posted at
        // all.
        Intent onClickIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (onClickIntent == null) {
            Log.e("CloudCnmService", "❌ Couldn't resolve launch intent");
            return;
        }

        // push_id_clicked is the same key that receiver reads.
        onClickIntent.putExtra("push_id_clicked",push_id);
        // setFlags replaces whatever flags the launch intent had; CLEAR_TOP is then added on top.
        onClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        onClickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE states the PendingIntent's mutability, which newer Android releases
        // require; FLAG_UPDATE_CURRENT makes a matching PendingIntent take this intent's extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // The cast keeps the low 32 bits of the millisecond clock, so the id can be negative, and
        // two notifications posted in the same millisecond share an id and the second replaces the
        // first.
        int notificationId = (int) System.currentTimeMillis();

        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and opens with its own push_id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, onClickIntent, flags);

        // decodeResource returns null for a resource it can't decode as a bitmap, and the builder
        // then gets a null large icon.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIcon);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "cloudcnm_channel")
                .setSmallIcon(smallIcon)
                .setLargeIcon(bm)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH);




        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("CloudCnmService", "📩 Message received: " + remoteMessage.getData());
        Map<String, String> data = remoteMessage.getData();

        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("content");
        String push_id = remoteMessage.getData().get("push_id");
        String push_code = remoteMessage.getData().get("push_code");

        // A title "X1" with push_code "X1" triggers a fetch, while a missing push_code always
        // shows the message as sent, even with a null title or content.
        if (push_code != null && push_code.equals(title)) {
            //send request to get data
            fetchOutboxData(data.get("push_id"), data.get("push_code"));
        } else {
            //show the notification
            showNotification(getApplicationContext(), title, message, push_id);
        }
    }
}
