/* Stand-in for the Easemob demo's CommonUtils (not served by any registry): the one-line digest of a chat message. */
package com.easemob.chatuidemo.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class CommonUtils {
    /** A text message's text; for other kinds, the kind in brackets, e.g. "[CMD]". */
    public static String getMessageDigest(EMMessage message, Context context) {
        if (message.getType() == EMMessage.Type.TXT && message.getBody() instanceof TextMessageBody) {
            return ((TextMessageBody) message.getBody()).getMessage();
        }
        return "[" + message.getType().name() + "]";
    }
}
