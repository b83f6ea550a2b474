/*
 * Keeps the device's push token and the application context in static fields, and registers the
 * signed-in user with the push service in one form POST. setUp must run before sendUserInfo,
 * because the request reads the package name from the stored context and the success callback
 * writes through it. sendUserInfo returns at once; the reply arrives on an OkHttp background
 * thread and only logs the outcome there. A registration made before setToken sends the token's
 * initial value.
 */
package app.push;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The device's side of the CloudCnm push service: its token and the signed-in user's info.
 */
public class PushClient {

    /**
     * One client is shared by every call from this class, so requests reuse its connection pool
     * and dispatcher threads.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static Context context;
    private static String token = "";

    public static void setUp(Context appContext) {
        context = appContext;
    }

    public static void setToken(String value) {
        token = value;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Registers the user with this device's token. Once the service accepts it, the AppUserInfo
     * preference holds the sent values, so WebAppBridge.setAppUserInfo sends the same info once.
     */
    public static void sendUserInfo(String appId, String userId, String username, String name, String version) {
        Request request = new Request.Builder()
                .url("https://api.push-service.example/api/cnm/device/register")
                .post(new FormBody.Builder()
                        .add("app_id", appId)
                        .add("user_id", userId)
                        .add("username", username)
                        .add("name", name)
                        .add("version", version)
                        .add("token", token)
                        .add("package", context.getPackageName())
                        .build())
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("PushClient", "🚫 sendUserInfo failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only a 2xx reply records the values. After a failure or any other code the
                // preference keeps whatever it held before. The record joins the five fields with
                // underscores, so app a, user 7, username u, name n and version 1.0 become
                // a_7_u_n_1.0.
                if (response.isSuccessful()) {
                    context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                            .putString("AppUserInfo", appId + "_" + userId + "_" + username + "_" + name + "_" + version)
                            .commit();
                }
                Log.d("PushClient", "📬 sendUserInfo: " + response.code());
                // Closing the response hands its connection back to the shared client, and this
                // runs on both branches; the body is never read.
                response.close();
            }
        });
    }
}
