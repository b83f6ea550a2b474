/*
 * Starts push support from an activity. init stores the application context in PushClient, creates
 * the default Firebase app once per process from a JSON config, and rebroadcasts a tapped
 * notification's push id inside this package. fetchToken asks Firebase Messaging for the token and
 * stores it in PushClient before the caller's listener runs, so a later sendUserInfo sends it.
 * fetchToken depends on init having created the default Firebase app.
 */
package push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.push.PushClient;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the CloudCnm push client: Firebase from the app's push_config, the device token for
 * PushClient, and the click report of a tapped notification.
 */
public class PushHelper {

    private static final String TAG = "PushHelper";

    public static void init(Activity activity, Intent intent, String config) {
        // The application context outlives the activity, so PushClient can keep it in a static
        // field.
        Context context = activity.getApplicationContext();
        PushClient.setUp(context);
        // The check stops a second init, such as after activity recreation, from initializing the
        // default app again, which Firebase rejects.
        if (FirebaseApp.getApps(context).isEmpty()) {
            try {
                JSONObject json = new JSONObject(config);
                // The config must hold all four keys as strings. getString throws on a missing
                // key, which lands in the catch below.
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setProjectId(json.getString("project_id"))
                        .setApplicationId(json.getString("application_id"))
                        .setApiKey(json.getString("api_key"))
                        .setGcmSenderId(json.getString("gcm_sender_id"))
                        .build();
                FirebaseApp.initializeApp(context, options);
            } catch (JSONException e) {
                // A malformed config only logs, and the default app stays uncreated.
                Log.e(TAG, "Invalid push_config", e);
            }
        }

        // CloudCnmService.showNotification puts the push id on the intent of a tapped notification.
        String pushId = intent != null ? intent.getStringExtra("push_id_clicked") : null;
        if (pushId != null) {
            Intent click = new Intent("com.valnevia.cloudcnm.ACTION_CLICK");
            // Setting the package limits delivery of the broadcast to receivers in this app.
            click.setPackage(context.getPackageName());
            click.putExtra("push_id_clicked", pushId);
            context.sendBroadcast(click);
        }
    }

    public static void fetchToken(OnSuccessListener<String> callback) {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // The token is stored before the callback runs, so code in the callback that
                    // sends user info already sees it.
                    PushClient.setToken(token);
                    callback.onSuccess(token);
                })
                .addOnFailureListener(e -> Log.w(TAG, "Fetching the push token failed", e));
    }
}
