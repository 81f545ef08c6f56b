/*
 * Drives the help-request screens end to end against the backend the tests control. Each test
 * seeds accounts, positions and requests through backend, signs in, and moves between screens with
 * tap and next. It then checks both the views and the request rows that helpsOf reads back.
 * people() must run first in every test, because it fills the wendy and victor ids that the other
 * steps use. Screens load their data asynchronously, so every check of loaded content polls
 * through waitFor.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Help requests: the volunteers' map, a request's detail, history, ranking, rating, complaint. */
public class HelpRequestTest extends MicroPowerTestBase {

    /**
     * Account ids of the asker and the volunteer; they are null until people() runs.
     */
    private String wendy;
    private String victor;

    /** Wendy asks for help, Victor is an approved volunteer. */
    private void people() {
        wendy = account("Wendy");
        victor = account("Victor");
        backend.setUserField(victor, "iVolApproveState", 3);
    }

    /**
     * Opens the detail screen directly, without going through the map. The request id travels in
     * the extra "id", the same key the map's info window is later checked to pass.
     */
    private static Activity detail(String helpId) {
        return start(MicroPowerHelpDetailActivity.class, new Intent().putExtra("id", helpId));
    }

    /**
     * Polls until the view with this id shows exactly this text. A single read is not enough,
     * because the detail screen fills its fields only after the backend answers.
     */
    private static void waitForText(final Activity a, final int id, final String text) {
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return text(a, id).equals(text);
            }
        });
    }

    @Test
    public void aVolunteerFindsRequestsOnTheMapAndAnswersOne() {
        people();
        // The asker needs a position so that the request gets a place on the volunteer's map. A
        // second account adds a voice request, so the map holds two markers, one of each kind.
        backend.addPosition(wendy, 30.27, 120.16, "West Lake", -1);
        final String help = backend.addHelp(wendy, "I lost my way");
        String walter = account("Walter");
        backend.addPosition(walter, 30.28, 120.17, "Station", -1);
        backend.addVoiceHelp(walter, "voice1.amr", 12);
        MainActivity main = login(victor);
        tap(main, R.id.rl_micro_power);
        Activity home = next(main);
        tap(home, R.id.txt_i_need_help);
        final Activity map = next(home);
        assertTrue(map instanceof MicroPowerMapForVolunteerActivity);
        // Reads the map screen's private marker list by reflection. The polls below rely on the
        // screen adding to this same list object rather than replacing it.
        @SuppressWarnings("unchecked")
        final List<Marker> markers = (List<Marker>) field(map, "mMarkerList");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return markers.size() >= 2;
            }
        });
        // Wendy walks on; a minute later the map has moved her request's marker.
        backend.addPosition(wendy, 30.31, 120.16, "Station Road", -1);
        MainMapTest.aMinutePasses();
        // The marker started at latitude 30.27 and the new position is 30.31, so a latitude above
        // 30.3 can only come from a refresh after the minute.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (Marker m : markers) {
                    if ("I lost my way".equals(m.getSnippet())) return m.getPosition().latitude > 30.3;
                }
                return false;
            }
        });
        MapView mapView = (MapView) map.findViewById(R.id.amap_view);
        Marker text = null;
        Marker voice = null;
        for (Marker m : markers) {
            if ("I lost my way".equals(m.getSnippet())) text = m;
            if ("voice1.amr".equals(m.getSnippet())) voice = m;
        }
        // The voice request's bubble shows its length, 12 from addVoiceHelp, followed by a double
        // quote. The text request's bubble shows its text.
        voice.showInfoWindow();
        assertNotNull(withText(mapView, "12\""));
        text.showInfoWindow();
        assertNotNull(withText(mapView, "I lost my way"));
        ((View) field(mapView.getMap(), "infoWindowView")).performClick();

        // Clicking the open info window, reached through the map's private infoWindowView, opens
        // the detail of that request, so the intent's id must be the text request's id.
        final Activity detail = next(map);
        assertEquals(help, detail.getIntent().getStringExtra("id"));
        waitForText(detail, R.id.txt_content, "I lost my way");
        assertEquals("Wendy", text(detail, R.id.txt_name));
        assertEquals(detail.getString(R.string.go_help), text(detail, R.id.txt_answer));
        assertTrue(detail.findViewById(R.id.txt_answer).isEnabled());
        // Answering opens a group chat whose userId is the asker's id with an "hxid" prefix. The
        // backend row then has state "1" and the volunteer as cRecipient.
        tap(detail, R.id.txt_answer);
        Activity chat = next(detail);
        assertTrue(chat instanceof EaseChatGroupAppActivity);
        assertEquals("hxid" + wendy, chat.getIntent().getStringExtra("userId"));
        JSONObject h = helpsOf(wendy).get(0);
        assertEquals("1", h.getString("state"));
        assertEquals(victor, h.getString("cRecipient"));
    }

    @Test
    public void aRequestAnsweredMeanwhileIsRefusedAndShownAnswered() {
        people();
        String help = backend.addHelp(wendy, "I lost my way");
        login(victor);
        final Activity detail = detail(help);
        // Loaded (the layout itself already says go_help), and still open to answer.
        waitForText(detail, R.id.txt_content, "I lost my way");
        assertEquals(detail.getString(R.string.go_help), text(detail, R.id.txt_answer));
        String vera = account("Vera");
        // Another volunteer answers after the screen has loaded, so the button still shows
        // go_help. The refusal must therefore come from the backend's answer, not from the
        // screen's state.
        backend.answerHelp(help, vera);
        tap(detail, R.id.txt_answer);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ShadowToast.showedToast("Someone is already helping");
            }
        });
        // The refused tap leaves the recipient unchanged and keeps the detail screen open.
        assertEquals(vera, helpsOf(wendy).get(0).getString("cRecipient"));
        assertTrue(!detail.isFinishing());

        // A fresh detail screen reads the answered state, shows has_been_answer and disables the
        // button.
        Activity again = detail(help);
        waitForText(again, R.id.txt_answer, again.getString(R.string.has_been_answer));
        assertTrue(!again.findViewById(R.id.txt_answer).isEnabled());
    }

    @Test
    public void myHistoryPagesAndOpensARequest() {
        people();
        // With iHelpMeFlag set to 1, the main screen forwards to the asker's micro-power screen by
        // itself, so next(login(...)) returns that screen.
        backend.setUserField(wendy, "iHelpMeFlag", 1);
        for (int i = 1; i <= 25; i++) {
            backend.addHelp(wendy, "Request " + i);
        }
        Activity home = next(login(wendy));
        tap(home, R.id.ll_mp_histroy);
        Activity history = next(home);
        final List<?> rows = (List<?>) field(history, "mHistoryList");
        // The 25 requests load in pages: the first load shows 20 rows, and clicking the list's
        // private footer hint loads the other 5.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return rows.size() == 20;
            }
        });
        ((View) field(field(history, "lvHistoryListView"), "mFooterHint")).performClick();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return rows.size() == 25;
            }
        });
        ListView list = (ListView) history.findViewById(R.id.lv_history_list);
        // Positions count header rows, so the 25th data row sits at headers + 24. It opens
        // "Request 1", the first request added, which shows that the history lists newest first.
        int last = list.getHeaderViewsCount() + 24;
        list.performItemClick(null, last, last);
        Activity detail = next(history);
        assertEquals(helpsOf(wendy).get(0).getString("id"), detail.getIntent().getStringExtra("id"));
        waitForText(detail, R.id.txt_content, "Request 1");
    }

    @Test
    public void theRankingListsTheVolunteersWhoHelpedMost() {
        people();
        String rita = account("Rita");
        backend.setUserField(rita, "iVolApproveState", 3);
        // Three answers for rita against one for victor put rita at rank #1 and the signed-in
        // volunteer below her.
        for (int i = 0; i < 3; i++) {
            backend.answerHelp(backend.addHelp(wendy, "a" + i), rita);
        }
        backend.answerHelp(backend.addHelp(wendy, "b"), victor);
        MainActivity main = login(victor);
        tap(main, R.id.rl_micro_power);
        Activity home = next(main);
        tap(home, R.id.ll_mp_ranking_list);
        final Activity ranking = next(home);
        final ListView list = (ListView) ranking.findViewById(R.id.lv_ranking_list);
        // Waits for both ranked volunteers, runs idle(), then reads every text on screen in order.
        // The text right after "#1" must be rita's name, and the me label must come later.
        waitFor(rows(list, 2));
        idle();
        List<String> shown = texts(ranking);
        assertEquals(shown.toString(), "Rita", shown.get(shown.indexOf("#1") + 1));
        assertTrue(shown.toString(), shown.indexOf(ranking.getString(R.string.me)) > shown.indexOf("Rita"));
    }

    @Test
    public void theAskerRatesAnAnsweredRequest() {
        people();
        final String help = backend.addHelp(wendy, "Carry my bags");
        backend.answerHelp(help, victor);
        login(wendy);
        Activity detail = detail(help);
        // A final copy for the anonymous Callable, since detail is reassigned further down.
        final Activity shown = detail;
        // The rate entry becomes visible once the answered request has loaded for its asker. The
        // name field then shows the volunteer, not the asker.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return shown.findViewById(R.id.txt_start_comment).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Victor", text(detail, R.id.txt_name));
        tap(detail, R.id.txt_start_comment);
        final Activity rate = next(detail);
        // The third star gives iScore 3. tapBannerRight submits the rating, and the screen
        // finishing marks the save as done.
        tap(rate, R.id.imgStar3);
        ((EditText) rate.findViewById(R.id.edt_evaluation)).setText("Thank you");
        tapBannerRight(rate);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return rate.isFinishing();
            }
        });
        JSONObject h = helpsOf(wendy).get(0);
        assertEquals(3, h.getIntValue("iScore"));
        assertEquals("Thank you", h.getString("cComment"));

        // On reopening, the detail shows the saved comment and makes the stars row visible.
        detail = detail(help);
        waitForText(detail, R.id.txt_comment, "Thank you");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_stars).getVisibility());
    }

    @Test
    public void theVolunteerComplainsAndReadsTheComplaint() {
        people();
        final String help = backend.addHelp(wendy, "Carry my bags");
        backend.answerHelp(help, victor);
        login(victor);
        Activity detail = detail(help);
        waitForText(detail, R.id.txt_content, "Carry my bags");
        // For the volunteer of an answered request, the complain label reads i_wana_complain while
        // no complaint exists.
        assertEquals(detail.getString(R.string.i_wana_complain), text(detail, R.id.txt_complain));
        tap(detail, R.id.txt_complain);
        final Activity complain = next(detail);
        // Submitting an empty text brings up the pls_input prompt, which is answered with false
        // before the text is typed.
        tap(complain, R.id.btn_complain);
        assertEquals(complain.getString(R.string.pls_input), waitForPopup(complain));
        confirmPopup(complain, false);
        ((EditText) complain.findViewById(R.id.edt_complain)).setText("She was rude");
        tap(complain, R.id.btn_complain);
        // The second submit asks for confirmation. Confirming saves cComplaint and finishes the
        // screen.
        confirmPopup(complain, true);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return complain.isFinishing();
            }
        });
        assertEquals("She was rude", helpsOf(wendy).get(0).getString("cComplaint"));

        // Once a complaint is saved, the label turns to check_complain, and tapping it opens a
        // screen that shows the complaint's text.
        detail = detail(help);
        waitForText(detail, R.id.txt_complain, detail.getString(R.string.check_complain));
        tap(detail, R.id.txt_complain);
        Activity read = next(detail);
        assertEquals("She was rude", text(read, R.id.txt_complain));
    }
}
