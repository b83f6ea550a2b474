/*
 * Tells the push service that a notification was tapped by sending a GET to a status endpoint for
 * the given push id, with the id in both the path and the query. The call runs asynchronously,
 * nothing waits for it, and its result is only logged.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports the click of a push notification to the CloudCnm push service.
 */
public class PushClickHandler {

    private static final OkHttpClient httpClient = new OkHttpClient();

    public static void handleClick(Context context, Intent intent, String pushId) {
        Request request = new Request.Builder()
                .url("https://api.push-service.example/api/cnm/push/outbox/" + pushId + "/setStatus?push_id=" + pushId + "&stu_action=clicked")
                .build();

        // enqueue returns at once, so handleClick never blocks its caller. A network error lands
        // in onFailure and never reaches the caller.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("PushClickHandler", "🚫 click report failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("PushClickHandler", "📬 click reported: " + response.code());
                // Closing releases the connection even though the body is never read.
                response.close();
            }
        });
    }
}
