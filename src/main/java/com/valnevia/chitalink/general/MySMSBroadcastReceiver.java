/*
 * Receives SMS Retriever broadcasts and turns them into callbacks: a success pulls the first
 * standalone 4- to 6-digit number out of the message text and passes it on, a timeout is reported
 * as such, and any other status is dropped. The listener is set from outside and may be null, in
 * which case results are discarded.
 */
package com.valnevia.chitalink.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySMSBroadcastReceiver extends BroadcastReceiver {
    private SmsCodeListener listener;

    /**
     * Extracts a numeric token, returns "" if none found.
     */
    private String extractCode(String message) {
        if (message == null) return ""; // safe fallback
        // The \b on both sides keeps the run whole: "Code 12345." yields "12345", while a 7-digit
        // run such as 1234567 does not match and gives "".
        Pattern pattern = Pattern.compile("\\b(\\d{4,6})\\b");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * Sets the listener for both callbacks.
     */
    public void setListener(SmsCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;

        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) return;

        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String fullMsg = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
                String smsCode = extractCode(fullMsg);
                // The code may be "" when no number matched, and the listener is still called with
                // it.
                if (listener != null) listener.onCodeReceived(smsCode);
                break;

            case CommonStatusCodes.TIMEOUT:
                if (listener != null) listener.onTimeout();
                break;
        }
    }

    /**
     * Callbacks for SMS retrieval results.
     */
    public interface SmsCodeListener {
        /**
         * Called when an SMS with a numeric code is received.
         */
        void onCodeReceived(String smsCode);

        /**
         * Called when the SMS Retriever API times out.
         */
        void onTimeout();
    }
}
