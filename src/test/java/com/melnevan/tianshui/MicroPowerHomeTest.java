/*
 * Drives the micro power screens from sign-in to backend rows: a user flagged as needing help asks
 * for help and follows, withdraws or loses the request, an ordinary user applies to volunteer, and
 * an approved volunteer edits tags. weakHome seeds the accounts and fills the wendy and victor
 * fields, and askFrom, send and waitForHelps then rely on them, so weakHome must run first in any
 * test that uses them. Each check after a tap waits on a condition, because the screens reach the
 * backend asynchronously. Outcomes are read back from backend rows and from the screens' views and
 * popups.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.ui.ListViewInScrollView;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.Test;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The micro power homes of the three roles, asking for help, becoming a volunteer. */
public class MicroPowerHomeTest extends MicroPowerTestBase {

    /**
     * Account id of the user needing help, set by weakHome; waitForHelps reads it.
     */
    private String wendy;
    /**
     * Account id of the approved volunteer, set by weakHome; used as the one who answers and as
     * the expected message recipient.
     */
    private String victor;

    /** A user needing help and an approved volunteer; signs the first in. Returns the weak home. */
    private Activity weakHome() {
        victor = account("Victor");
        // iVolApproveState 3 is the value the first test counts as an approved volunteer.
        backend.setUserField(victor, "iVolApproveState", 3);
        wendy = account("Wendy");
        // With iHelpMeFlag at 1, login is expected to land on the weak home and not the normal
        // one.
        backend.setUserField(wendy, "iHelpMeFlag", 1);
        // On the first visit the main screen opens the weak home by itself.
        Activity home = next(login(wendy));
        assertTrue(home instanceof MicroPowerForWeakActivity);
        return home;
    }

    /**
     * Opens the ask screen through the need-help text, waits until the tag list holds its four
     * tags, and types the content without sending, so callers choose between tapBannerRight and
     * send.
     */
    private Activity askFrom(final Activity home, String content) {
        tap(home, R.id.txt_i_need_help);
        final Activity ask = next(home);
        final ListView tags = (ListView) ask.findViewById(R.id.lv_help_tag);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Waiting for four rows ensures the tag list is filled before a caller clicks a
                // row by position.
                return tags.getAdapter().getCount() == 4;
            }
        });
        ((EditText) ask.findViewById(R.id.edt_help_content)).setText(content);
        return ask;
    }

    /** Taps send and waits until the screen waits for a volunteer. */
    private static void send(final Activity ask) {
        tapBannerRight(ask);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // txt_waiting becoming visible is the screen's sign that the request was accepted
                // and now waits for a volunteer.
                return ask.findViewById(R.id.txt_waiting).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Request counts are cumulative within a test, so successive sends wait for 1, 2, then 3.
     */
    private void waitForHelps(final int n) {
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return helpsOf(wendy).size() == n;
            }
        });
    }

    /**
     * Covers the whole ask path: location, counts on the home, sending with a tag, the message to
     * the volunteer, and the switch to the detail once answered.
     */
    @Test
    public void aUserNeedingHelpAsksAndFollowsTheRequest() {
        final Activity home = weakHome();
        // The fixed position lets the home resolve an address; the wait below needs both a nonzero
        // volunteer count and a saved address.
        LocationTest.fix(30.25, 120.16);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !text(home, R.id.txt_volunteer_num).equals("0") && !PrefsUtils.getAddress().isEmpty();
            }
        });
        int volunteers = 0;
        // Recomputed from the backend instead of fixed, since accounts made by earlier tests of
        // the class stay in the backend.
        for (JSONObject u : backend.rows("users")) volunteers += u.getIntValue("iVolApproveState") == 3 ? 1 : 0;
        assertEquals(String.valueOf(volunteers), text(home, R.id.txt_volunteer_num));
        // The rank text includes the total number of users.
        assertTrue(text(home, R.id.txt_goto_rank).contains(String.valueOf(backend.rows("users").size())));
        assertTrue(text(home, R.id.txt_name).contains("Wendy"));

        final Activity ask = askFrom(home, "I lost my way");
        ((ListView) ask.findViewById(R.id.lv_help_tag)).performItemClick(null, 2, 2);
        tapBannerRight(ask);
        waitForHelps(1);
        JSONObject help = helpsOf(wendy).get(0);
        assertEquals("I lost my way", help.getString("cHelpContent"));
        assertEquals("3", help.getString("cTraitId"));
        // The fix near 30.25, 120.16 must resolve to an address starting with Zhejiang province,
        // Hangzhou city.
        assertTrue(backend.lastParams("/superapp/microPower/seekHelp.action").get("address").startsWith("浙江省杭州市"));
        boolean told = false;
        for (JSONObject m : backend.rows("messages")) {
            // The |= keeps told true once any message to Victor carries this request's id in
            // cOptId.
            told |= victor.equals(m.getString("_to")) && help.getString("id").equals(m.getString("cOptId"));
        }
        assertTrue(told);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ask.findViewById(R.id.txt_waiting).getVisibility() == View.VISIBLE;
            }
        });

        // A volunteer answers; the next look at the request opens its detail.
        backend.answerHelp(help.getString("id"), victor);
        // Advances the main looper clock by five seconds so the screen's next look at the request
        // runs without real waiting.
        passSeconds(5);
        final Activity detail = next(ask);
        // The detail screen receives the request id as its "id" extra.
        assertEquals(help.getString("id"), detail.getIntent().getStringExtra("id"));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return text(detail, R.id.txt_name).equals("Victor");
            }
        });
    }

    @Test
    public void aRequestIsWithdrawnWhenTheWaitRunsOutOrOnCancel() {
        // Set before sign-in; the wait below confirms the app read the 10-second timeout.
        backend.setSystemValue("MICRO_POWER_TIMEOUT", 10);
        Activity home = weakHome();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return SafeCloudApp.getWaitingForHelpTime() == 10;
            }
        });

        // Empty content must raise the input prompt and create no request.
        Activity ask = askFrom(home, "");
        tapBannerRight(ask);
        assertEquals(ask.getString(R.string.h9_pls_input_help_content), waitForPopup(ask));
        assertTrue(helpsOf(wendy).isEmpty());
        confirmPopup(ask, false);

        // No volunteer in time: the request is withdrawn.
        ((EditText) ask.findViewById(R.id.edt_help_content)).setText("Help me cross");
        send(ask);
        waitForHelps(1);
        // Ten seconds matches MICRO_POWER_TIMEOUT, so the wait runs out.
        passSeconds(10);
        assertEquals(ask.getString(R.string.i12_no_volunteer_in_time), waitForPopup(ask));
        // State "3" marks a withdrawn request, both after a timeout and after a cancel.
        assertEquals("3", helpsOf(wendy).get(0).getString("state"));
        confirmPopup(ask, false);
        // Confirming the timeout popup closes the ask screen, so a new one is opened for the next
        // case.
        assertTrue(ask.isFinishing());

        // Cancel withdraws it at once.
        ask = askFrom(home, "Help me again");
        send(ask);
        waitForHelps(2);
        // While the screen waits, the banner's right text cancels the request.
        tapBannerRight(ask);
        assertEquals("The help request was cancelled", waitForPopup(ask));
        // helpsOf is oldest first, so index 1 is the second request.
        assertEquals("3", helpsOf(wendy).get(1).getString("state"));

        // Once a volunteer has answered, it cannot be withdrawn: the detail opens instead.
        ask = askFrom(home, "Help me once more");
        send(ask);
        waitForHelps(3);
        String id = helpsOf(wendy).get(2).getString("id");
        // Answered before the cancel tap, so the cancel is refused.
        backend.answerHelp(id, victor);
        tapBannerRight(ask);
        assertEquals("A volunteer is already helping you", waitForPopup(ask));
        confirmPopup(ask, false);
        // After the popup is confirmed, the ask screen opens the detail of this request.
        assertEquals(id, next(ask).getIntent().getStringExtra("id"));
    }

    @Test
    public void anOrdinaryUserBecomesAVolunteer() {
        final String nora = account("Nora");
        MainActivity main = login(nora);
        tap(main, R.id.rl_micro_power);
        final Activity home = next(main);
        // An account without help or volunteer flags, reached through rl_micro_power, lands on the
        // normal home.
        assertTrue(home instanceof MicroPowerForNormalActivity);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return text(home, R.id.txt_goto_rank).contains(String.valueOf(backend.rows("users").size()));
            }
        });
        // For an ordinary user the need-help text carries the join-volunteer label and opens the
        // application.
        assertEquals(home.getString(R.string.join_volunteer), text(home, R.id.txt_i_need_help));
        assertTrue(text(home, R.id.txt_name).contains("Nora"));

        tap(home, R.id.txt_i_need_help);
        Activity become = next(home);
        final ListViewInScrollView tags = (ListViewInScrollView) become.findViewById(R.id.lst_volunteer);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return tags.getChildCount() == 4;
            }
        });
        // Row 0 starts ticked (clicking it in the form check leaves no tag), so ticking row 2
        // gives cTraitType "1,3".
        tags.getChildAt(2).performClick();
        ((EditText) become.findViewById(R.id.edt_user_id)).setText("330106199001011234");
        ((CheckBox) become.findViewById(R.id.tiaokuancheckbox)).setChecked(true);
        tap(become, R.id.btn_register);
        assertTrue(next(become) instanceof MicroPowerVolunteerProcessingActivity);
        JSONObject u = backend.user(nora);
        // Applying sets iVolApproveState to 2, against 3 for an approved volunteer.
        assertEquals(2, u.getIntValue("iVolApproveState"));
        assertEquals("1,3", u.getString("cTraitType"));
        assertEquals("330106199001011234", u.getString("cIdCode"));
    }

    @Test
    public void theVolunteerApplicationChecksItsForm() {
        Activity become = start(MicroPowerBecomeVolunteerActivity.class, new Intent());
        final ListViewInScrollView tags = (ListViewInScrollView) become.findViewById(R.id.lst_volunteer);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return tags.getChildCount() == 4;
            }
        });
        ((EditText) become.findViewById(R.id.edt_user_id)).setText("123");
        tap(become, R.id.btn_register);
        assertEquals(become.getString(R.string.pls_input_correct_id), waitForPopup(become));
        confirmPopup(become, false);

        ((EditText) become.findViewById(R.id.edt_user_id)).setText("");
        // An empty id passes the id check; clicking row 0 unticks the only ticked tag, so the form
        // stops at the tag check.
        tags.getChildAt(0).performClick();
        tap(become, R.id.btn_register);
        assertEquals(become.getString(R.string.pls_choose_volunteer_tag), waitForPopup(become));
        confirmPopup(become, false);

        // Ticking row 3 satisfies the tag check, and the unticked terms box then raises the
        // protocol prompt.
        tags.getChildAt(3).performClick();
        tap(become, R.id.btn_register);
        assertEquals(become.getString(R.string.pls_read_and_confirm_protocol), waitForPopup(become));
        // None of the rejected submissions reached updateMicroPower.
        assertNull(backend.lastParams("/superapp/microPower/updateMicroPower.action"));
    }

    @Test
    public void theVolunteerTermsShow() throws Exception {
        Activity become = start(MicroPowerBecomeVolunteerActivity.class, new Intent());
        tap(become, R.id.volunteer_pro);
        Activity terms = next(become);
        assertTrue(terms instanceof VolunteerProActivity);
        // The terms screen loads a bundled asset; the Robolectric shadow reports the last URL
        // loaded.
        String url = shadowOf((android.webkit.WebView) terms.findViewById(R.id.wv_protocol)).getLastLoadedUrl();
        assertEquals("file:///android_asset/Melnevan.htm", url);
        InputStream in = terms.getAssets().open("Melnevan.htm");
        // The \A delimiter makes Scanner return the whole stream as one token.
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Volunteer terms"));
    }

    @Test
    public void aVolunteerSwitchesVolunteeringOnAndPicksTags() {
        final String victor = account("Victor");
        backend.setUserField(victor, "iVolApproveState", 3);
        // With iMicroPowerFlag at 2 and the toggle turned on, saving is expected to write 1.
        backend.setUserField(victor, "iMicroPowerFlag", 2);
        backend.setUserField(victor, "cTraitType", "1");
        // One answered request gives the home its "Completed 1 helps" count.
        backend.answerHelp(backend.addHelp(account("Wendy"), "Carry my bags"), victor);
        MainActivity main = login(victor);
        // This time through the side menu.
        main.findViewById(R.id.img_drawer).performClick();
        Activity menu = next(main);
        tap(menu, R.id.rl_micro_power);
        final Activity home = next(menu);
        assertTrue(home instanceof MicroPowerForVolunteerActivity);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return text(home, R.id.txt_complete_mp).equals("Completed 1 helps");
            }
        });

        tapBannerRight(home);
        final Activity modify = next(home);
        assertTrue(modify instanceof MicroPowerVolunteerModifyActivity);
        final ListViewInScrollView tags = (ListViewInScrollView) modify.findViewById(R.id.lst_volunteer);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return tags.getChildCount() == 4;
            }
        });
        ((ToggleButton) modify.findViewById(R.id.toggle_volunteer)).setChecked(true);
        // Turning the toggle on shows the tag list.
        assertEquals(View.VISIBLE, tags.getVisibility());
        // With no tag ticked, Save asks for one and stays usable.
        tags.getChildAt(0).performClick();
        tapBannerRight(modify);
        assertEquals(modify.getString(R.string.pls_choose_one_tag), waitForPopup(modify));
        confirmPopup(modify, false);
        // The save text stays clickable after the rejected save, so a second save can follow.
        assertTrue(modify.findViewById(R.id.banner_right_text).isClickable());
        tags.getChildAt(0).performClick();
        // Rows 0 and 2 ticked give "1,3".
        tags.getChildAt(2).performClick();
        tapBannerRight(modify);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return backend.user(victor).getIntValue("iMicroPowerFlag") == 1;
            }
        });
        assertEquals("1,3", backend.user(victor).getString("cTraitType"));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // The modify screen closes once the save goes through.
                return modify.isFinishing();
            }
        });
    }
}
