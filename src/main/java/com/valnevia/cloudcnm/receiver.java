/*
 * Broadcast receiver that passes the click action's intent and its push_id_clicked extra to
 * PushClickHandler, logging rather than rethrowing any exception.
 */
package com.valnevia.cloudcnm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import push.PushClickHandler;

import java.util.Arrays;
import java.util.Objects;

public class receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            if (Objects.equals(intent.getAction(), "com.valnevia.cloudcnm.ACTION_CLICK")) {
                // String.valueOf turns a missing extra into the text "null", never a null
                // reference.
                PushClickHandler.handleClick(context,intent,String.valueOf(intent.getStringExtra("push_id_clicked")));
            }



        } catch (Exception ex) {
            Log.e("CloudCnmReceiver", "❌ Exception in BroadcastReceiver: " + ex.getMessage() + " - Line:" + Arrays.toString(ex.getStackTrace()));
        }
    }
}
