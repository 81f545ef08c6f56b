package com.melnevan.tianshui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import static com.melnevan.tianshui.AppTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens of the account tests: typing, popups, SMS and downloads. */
final class Screens {

    private Screens() {
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Lets the app's requests in flight be answered while this test's state still stands: runs the
     * main looper until the backend has had no new request for half a second.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 10000;
        int seen = -1;
        while (System.currentTimeMillis() < end && seen != AppTestBase.backend.paths().size()) {
            seen = AppTestBase.backend.paths().size();
            for (int i = 0; i < 10; i++) {
                ShadowLooper.idleMainLooper();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** The content of the popup shown last, while it shows. */
    static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window == null || !window.isShowing() ? null : window.getContentView();
    }

    static String popupText() {
        View popup = popup();
        TextView body = popup == null ? null : (TextView) popup.findViewById(R.id.dialog_body);
        return body == null ? null : body.getText().toString();
    }

    static void waitForPopup(final String text) {
        try {
            waitFor(() -> popupText() != null && popupText().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no popup \"" + text + "\"; the popup shows \"" + popupText() + "\"");
        }
    }

    /** Taps the confirm button of the popup shown last. */
    static void confirmPopup() {
        popup().findViewById(R.id.bt_confirm).performClick();
    }

    /** The system's SMS broadcast of a text message from a number (a GSM SMS-DELIVER in UCS-2). */
    static void receiveSms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        byte[] time = {0x62, 0x21, 0x71, 0x51, 0x00, 0x00, 0x00};
        pdu.write(time, 0, time.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
    }

    /** The download asked for last. */
    @SuppressWarnings("unchecked")
    static DownloadManager.Request lastDownload(Activity activity) {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(dm).getRequestCount() > 0);
        try {
            Field requests = ShadowDownloadManager.class.getDeclaredField("requestMap");
            requests.setAccessible(true);
            synchronized (ShadowDownloadManager.class) {
                return ((TreeMap<Long, DownloadManager.Request>) requests.get(null)).lastEntry().getValue();
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
