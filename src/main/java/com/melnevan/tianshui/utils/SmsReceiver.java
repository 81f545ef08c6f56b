package com.melnevan.tianshui.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks the verification code out of an incoming SMS ("android.provider.Telephony.SMS_RECEIVED")
 * and hands it to the listener. The sign-up screens register an instance with a listener for the
 * system broadcast while they are open.
 */
public class SmsReceiver extends BroadcastReceiver {

    public interface MessageListener {
        void OnReceived(String message);
    }

    /** The code: the first run of 4 to 8 digits. */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

    private MessageListener mMessageListener;

    public void setOnReceivedMessageListener(MessageListener listener) {
        mMessageListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mMessageListener == null) {
            return;
        }
        String code = getCode(getBody(intent));
        if (code != null) {
            mMessageListener.OnReceived(code);
        }
    }

    private static String getBody(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Object[] pdus = (Object[]) extras.get("pdus");
        if (pdus == null) {
            return null;
        }
        String format = extras.getString("format");
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage message = format == null ? SmsMessage.createFromPdu((byte[]) pdu)
                    : SmsMessage.createFromPdu((byte[]) pdu, format);
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        return body.toString();
    }

    private static String getCode(String body) {
        if (body == null) {
            return null;
        }
        Matcher matcher = CODE.matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }
}
