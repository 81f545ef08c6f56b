/*
 * Lets the user type a complaint about a help record and send it. onCreate sets the layout and
 * title, binds the text box, reads the helpId extra from the launching intent and wires the back
 * button. A click on btn_complain with an empty box shows a prompt. Otherwise a two-button
 * confirmation popup calls sendComplain, which posts helpId and the text to the complaint action
 * and reports the server's message. The screen closes unless the reply's state is 1.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;

public class MicroPowerComplainActivity extends TopBannerActivity  {

    @InjectView(R.id.edt_complain)
    EditText edtComplain;

    private String helpId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_micro_power_complain,R.string.title_activity_micro_power_complain);
        super.onCreate(savedInstanceState);
        // Injection comes after super.onCreate so that edt_complain can be found in the content
        // view set up from setActivityView.
        ButterKnife.inject(this);
        // Null if the intent has no helpId extra; the value is sent with the complaint as it is.
        helpId = getIntent().getStringExtra("helpId");
        initView();
    }

    private void initView(){
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MicroPowerComplainActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_complain:
                // Only a truly empty string is rejected; text made only of spaces passes this
                // check and is sent.
                if (TextUtils.isEmpty(edtComplain.getText().toString())){
                    showInfoPopup(getString(R.string.pls_input),null);
                    return;
                }else {
                    // Nothing is sent until the user confirms; the confirmation popup is hidden
                    // before sendComplain shows its progress popup.
                    showInfoTwoBtnPopup(getString(R.string.confirm_complain), null, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            hideInfoTwoBtnPopup();
                            sendComplain();
                        }
                    });
                }

                break;
            default:
                break;
        }
    }

    private void sendComplain(){
        showProgressPopup();
        // The text is read again at send time, so edits made while the confirmation popup was open
        // are included.
        executeRequest("microPower/updateForComplaint.action", new ApiParams().with("helpId",helpId).with("complaint",edtComplain.getText().toString()), 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                hideProgressPopup();
                // A null reply shows the generic data_null toast and leaves the screen open.
                if (response == null) {
                    SafeCloudApp.toast(R.string.data_null);
                    return;
                } else if (response.state == 1) {
                    SafeCloudApp.toast(response.message);
                } else if (response.state == 0) {
                    SafeCloudApp.toast(response.message);
                    MicroPowerComplainActivity.this.finish();
                } else {
                    SafeCloudApp.toast(response.message);
                    MicroPowerComplainActivity.this.finish();
                }
            }
        });
    }
}
