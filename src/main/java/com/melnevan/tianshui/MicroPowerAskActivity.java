/*
 * Runs in two phases that share helpId and the banner's right button. While composing, the button
 * sends the request. While waiting, the same button cancels, and a self-rescheduling Runnable on
 * the Handler counts down one second per run. helpId is set only by a successful send, and
 * startWaiting, listen, cancelHelp and openDetail all rely on it. The tag list fills two parallel
 * lists, so a checked row maps back to its VolunteerTag. Every path out of waiting removes the
 * pending tick first, so the countdown cannot fire again.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.HelpDetail;
import com.melnevan.tianshui.model.MicroAskResponse;
import com.melnevan.tianshui.model.VolunteerTag;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ask for help (micro power, the user needing help). MicroPowerForWeakActivity opens it with no
 * extras once a last location is known. The user writes what is needed and may pick the kind of
 * help (a volunteer skill tag); "send" posts microPower/seekHelp.action with the text, the tag, my
 * last position (WGS-84) and address. Then it waits for a volunteer as long as the system value
 * MICRO_POWER_TIMEOUT says (SafeCloudApp.getWaitingForHelpTime()), looking at the request every
 * few seconds (microPower/seekHelpListener.action). Once a volunteer has answered, the request opens
 * in MicroPowerHelpDetailActivity and this screen closes. "Cancel", or the time running out,
 * withdraws the request (microPower/cancelHelp.action).
 */
public class MicroPowerAskActivity extends TopBannerActivity {

    /** Text help; the volunteer screens also know 2, a voice request. */
    private static final int HELP_CONTENT_TYPE_TEXT = 1;
    /** Seconds between two looks at the request while waiting. */
    private static final int LISTEN_INTERVAL = 5;

    private EditText edtHelpContent;
    private ListView lvHelpTag;
    /**
     * Parallel to tagNames: index i of both is the same tag, which is how a checked row position
     * finds its id.
     */
    private final List<VolunteerTag> tags = new ArrayList<VolunteerTag>();
    private final List<String> tagNames = new ArrayList<String>();
    private ArrayAdapter<String> tagAdapter;
    private TextView txtWaiting;
    /**
     * Null until a send succeeds; the polls, the withdrawal and the detail screen all use it.
     */
    private String helpId;
    /**
     * Seconds left before the request is withdrawn; set from the app's waiting time and lowered by
     * one on each tick.
     */
    private int secondsLeft;
    /**
     * Created along with the activity, so its posts run on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * onTick reposts this same Runnable, so removing it from the handler stops the whole
     * countdown.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_micro_power_ask, R.string.h9_title_activity_micro_power_ask);
        super.onCreate(savedInstanceState);
        edtHelpContent = (EditText) findViewById(R.id.edt_help_content);
        lvHelpTag = (ListView) findViewById(R.id.lv_help_tag);
        txtWaiting = (TextView) findViewById(R.id.txt_waiting);
        tagAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, tagNames);
        lvHelpTag.setAdapter(tagAdapter);
        lvHelpTag.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showRightText();
        setRightText(R.string.send);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekHelp();
            }
        });
        // Tags load once; a send works without them and then carries no traitId.
        getHelpTags();
    }

    /** The tag list the home screen has just fetched, so normally from the cache. */
    private void getHelpTags() {
        executeRequest("traitType/findTraitTypeList.action", new ApiParams(), CacheType.DEFAULT_CACHE, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                // Anything but a state-2 reply with a body leaves the current list as it is.
                if (response == null || response.state != 2 || TextUtils.isEmpty(response.result)) {
                    return;
                }
                List<VolunteerTag> list = JSONArray.parseArray(response.result, VolunteerTag.class);
                // Both lists are cleared together to keep their indices aligned; the adapter shows
                // tagNames, so it is told of the change afterwards.
                tags.clear();
                tagNames.clear();
                if (list != null) {
                    for (VolunteerTag tag : list) {
                        tags.add(tag);
                        // A tag without a name still gets a row, as an empty string, so row
                        // positions keep matching tags.
                        tagNames.add(tag.getCTraitName() == null ? "" : tag.getCTraitName());
                    }
                }
                tagAdapter.notifyDataSetChanged();
            }
        });
    }

    private void seekHelp() {
        String content = edtHelpContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showInfoPopup(getString(R.string.h9_pls_input_help_content), null);
            return;
        }
        // The map works in GCJ-02; the server keeps WGS-84.
        LatLng wgsLatLng = Utils.gcj02ToWgs84(PrefsUtils.getMyLastLocation());
        ApiParams params = new ApiParams()
                .with("helpContent", content)
                .with("helpContentType", HELP_CONTENT_TYPE_TEXT)
                .with("lon", wgsLatLng.longitude)
                .with("lat", wgsLatLng.latitude)
                .with("address", PrefsUtils.getAddress());
        // INVALID_POSITION means nothing is checked; the size check keeps the index inside tags.
        int checked = lvHelpTag.getCheckedItemPosition();
        if (checked != ListView.INVALID_POSITION && checked < tags.size()) {
            params.with("traitId", tags.get(checked).getId());
        }
        // The button is off while the request runs so one tap cannot send twice; both the reply
        // and the error turn it back on.
        setRightClickable(false);
        showProgressPopup();
        executeRequest(HomeClient.SEEK_HELP, params, CacheType.NO_CACHE, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                hideProgressPopup();
                setRightClickable(true);
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 2) {
                    MicroAskResponse ask = JSONObject.parseObject(response.result, MicroAskResponse.class);
                    // Without a helpId there is nothing to poll or cancel, so the waiting phase is
                    // not entered.
                    if (ask == null || TextUtils.isEmpty(ask.getHelpId())) {
                        showInfoPopup(getString(R.string.data_null), null);
                        return;
                    }
                    SafeCloudApp.toast(getString(R.string.h9_help_sent_to_volunteers, ask.getPushNum()));
                    helpId = ask.getHelpId();
                    startWaiting();
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    handleStateOne(response);
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressPopup();
                setRightClickable(true);
                SafeCloudApp.toast(R.string.network_failed);
            }
        });
    }

    private void startWaiting() {
        // For a waiting time of 60 s the label starts at 60 and the first tick after one second
        // shows 59. Polls run at 55, 50 and so on down to 5, and the tick that reaches 0 withdraws
        // the request.
        secondsLeft = SafeCloudApp.getWaitingForHelpTime();
        // The sent text and tag are locked, and the banner button now cancels instead of sending.
        edtHelpContent.setEnabled(false);
        lvHelpTag.setEnabled(false);
        txtWaiting.setVisibility(View.VISIBLE);
        txtWaiting.setText(getString(R.string.i12_waiting_for_volunteer, secondsLeft));
        setRightText(R.string.cancel);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelHelp(false);
            }
        });
        handler.postDelayed(tick, 1000);
    }

    private void onTick() {
        secondsLeft--;
        // Math.max keeps the label from showing a negative count when the start value was 0 or
        // less.
        txtWaiting.setText(getString(R.string.i12_waiting_for_volunteer, Math.max(secondsLeft, 0)));
        // The time check comes before the poll, so the final tick withdraws rather than polls.
        if (secondsLeft <= 0) {
            cancelHelp(true);
            return;
        }
        if (secondsLeft % LISTEN_INTERVAL == 0) {
            listen();
        }
        // Rescheduling comes last, so the chain ends whenever an earlier branch returns.
        handler.postDelayed(tick, 1000);
    }

    /** Looks whether a volunteer has answered; if so the request's detail opens. */
    private void listen() {
        executeRequest(HomeClient.SEEK_HELP_LISTENER, new ApiParams().with("helpId", helpId), CacheType.NO_CACHE,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        // isFinishing drops a reply that arrives after the screen has begun to
                        // close, so no detail screen opens from a closing one.
                        if (response == null || response.state != 2 || isFinishing()) {
                            return;
                        }
                        HelpDetail detail = JSONObject.parseObject(response.result, HelpDetail.class);
                        // State "1" on the request counts as answered; the countdown is stopped
                        // before leaving so the tick cannot also withdraw the request.
                        if (detail != null && "1".equals(detail.getState())) {
                            handler.removeCallbacks(tick);
                            openDetail();
                        }
                    }
                });
    }

    private void cancelHelp(final boolean timedOut) {
        // The tick is stopped first so a timeout cannot start a second withdrawal while this one
        // is running.
        handler.removeCallbacks(tick);
        setRightClickable(false);
        showProgressPopup();
        executeRequest(HomeClient.CANCEL_HELP, new ApiParams().with("helpId", helpId), CacheType.NO_CACHE,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        hideProgressPopup();
                        // In this case dismissing the popup opens the request's detail instead of
                        // closing the screen.
                        if (response != null && response.state == 1) {
                            // Too late: a volunteer has answered in the meantime.
                            showInfoPopup(response.message, null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideInfoPopup();
                                    openDetail();
                                }
                            }, false);
                            return;
                        }
                        // A timeout always uses its own text; otherwise a null reply shows
                        // data_null and any other reply shows the server's message. Dismissing the
                        // popup in each case closes the screen.
                        String text = timedOut ? getString(R.string.i12_no_volunteer_in_time)
                                : response == null ? getString(R.string.data_null) : response.message;
                        showInfoPopup(text, null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideInfoPopup();
                                finish();
                            }
                        }, false);
                    }
                });
    }

    private void openDetail() {
        // The request goes along as the "id" extra; finishing here means Back from the detail
        // skips this screen.
        startActivity(new Intent(activity, MicroPowerHelpDetailActivity.class).putExtra("id", helpId));
        finish();
    }

    @Override
    protected void onDestroy() {
        // A tick still queued would otherwise run on a destroyed screen.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
