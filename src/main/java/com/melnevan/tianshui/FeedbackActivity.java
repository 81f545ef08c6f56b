/*
 * Collects a feedback text and a category and posts them to the feedback endpoint; it also offers
 * a call to the service line. The radio group keeps type in step with the checked button, and the
 * right banner button reads type and the text when tapped. Empty text is refused with a popup.
 * Otherwise, state 0 or 2 shows thanks and closes the screen, state 1 with code 100 forces a
 * re-login, and a network error shows a toast.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

public class FeedbackActivity extends TopBannerActivity {

    /**
     * Feedback category sent with the report: 1 crash, 2 location failure, 3 other. The default of
     * 3 matches the button checked in onCreate.
     */
    private int type = 3;
    @InjectView(R.id.rbt_group) RadioGroup radioGroup;
    @InjectView(R.id.rbt_crash) RadioButton btnCrash;
    @InjectView(R.id.rbt_loc_fail) RadioButton btnLocFail;
    @InjectView(R.id.rbt_other) RadioButton btnOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_feedback, R.string.title_activity_feedback);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        final EditText edtFeedback = (EditText) findViewById(R.id.edt_feedback);

        // Checked before the listener is set, so no callback fires and type keeps its default of
        // 3.
        btnOther.setChecked(true);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == btnCrash.getId()) {
                    type = 1;
                } else if(checkedId == btnLocFail.getId()) {
                    type = 2;
                } else if(checkedId == btnOther.getId()) {
                    type = 3;
                }
            }
        });

        TextView txtContact = (TextView) findViewById(R.id.txt_contact_service);
        // Sets the paint flags to just the underline flag, so the contact text is drawn
        // underlined.
        txtContact.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoTwoBtnPopup(getString(R.string.pls_confirm_call_400), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // which Android allows only with the phone call permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                        startActivity(intent);
                    }
                });
            }
        });

        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showRightText();
        setRightText(R.string.report, R.color.bg_white);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is refused; whitespace-only text is sent.
                if (TextUtils.isEmpty(edtFeedback.getText().toString())) {
                    showInfoPopup(getString(R.string.pls_input_feedback), getString(R.string.failed));
                } else {
                    showProgressPopup();

                    ApiParams params = new ApiParams();
                    params.with("content", edtFeedback.getText().toString());
                    // type is read at tap time, so it reflects the last checked button.
                    params.with("type", type);
                    executeRequest("feedback/sendFeedback.action", params,
                            CacheType.NO_CACHE, new Response.Listener<APIResult>() {
                                @Override
                                public void onResponse(APIResult rs) {
                                    hideProgressPopup();

                                    if (rs == null) {
                                        showInfoPopup(getString(R.string.data_null), null);
                                    } else if (rs.state == 0
                                            || rs.state == 2) {
                                        // Success shows a thanks popup whose listener hides it and
                                        // closes the screen.
                                        showInfoPopup(getString(R.string.thanks_for_your_valuable_advice), null, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                hideInfoPopup();
                                                finish();
                                            }
                                        }, false);
                                    } else if (rs.state == 1) {
                                        // A response to a request made at or before the stored
                                        // login time is dropped with no popup.
                                        if (requestTime <= getMyLoginTime()) {
                                            return;
                                        }
                                        if (rs.code == 100) {
                                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                            // After 2000 ms with the relogin popup up, the login
                                            // info is cleared, LoginActivity opens and this screen
                                            // finishes.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // clear
                                                    MainActivity.clearLoginInfo();
                                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }, 2000);
                                        } else {
                                            showInfoPopup(rs.message, null);
                                        }
                                    } else {
                                        // Any other state shows the search_user_doesnt_exist
                                        // string.
                                        showInfoPopup(getString(R.string.search_user_doesnt_exist), null);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A network error logs the exception, hides the progress popup
                                    // and toasts a failure, leaving the text in place for another
                                    // try.
                                    L.handleException(error);
                                    hideProgressPopup();
                                    SafeCloudApp.toast(R.string.network_failed);
                                }
                            });
                }
            }
        });
    }
}
