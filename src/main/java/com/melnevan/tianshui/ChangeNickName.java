/*
 * Renames a friend: it reads friendId and cName from the launching intent, shows a prompt naming
 * that friend, and on confirm posts friendId with the typed nickname to the server.
 * ButterKnife.inject runs before initData because initData uses the injected views. State 0 or 2
 * counts as success: it toasts the server message, renames the friend in the app cache and closes.
 * State 1 with code 100, on a request newer than the last login, forces a relogin after 2 seconds.
 * Any other state, or a null response, shows the data-null popup.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;

public class ChangeNickName extends TopBannerActivity {
    @InjectView(R.id.txt_change_nick_name)
    TextView mTxtTitle;
    @InjectView(R.id.edt_change_nick_name)
    EditText mEdtNickName;
    @InjectView(R.id.btn_confirm)
    Button mBtnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_change_nick_name, R.string.title_activity_change_nick_name);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        initData();
    }

    private void initData() {
        // The caller must start this screen with extras holding friendId and cName; both are
        // captured once here for the click handler.
        Bundle bundle = getIntent().getExtras();
        final String friendId = bundle.getString("friendId");
        final String cName = bundle.getString("cName");

        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTxtTitle.setText("您想将" + cName + "的昵称修改为：");
        // The field always starts empty, not prefilled with the current name.
        mEdtNickName.setText("");
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiParams params = new ApiParams();
                params.put("friendId", friendId);
                // The nickname is sent as typed, with no trim and no empty check.
                params.put("nickname", mEdtNickName.getText().toString());
                executeRequest("friendship/modifyNickname.action", params, 0, new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state == 0
                                || response.state == 2) {
                            SafeCloudApp.toast(response.message);
                            // The field is read again when the reply arrives, so the cache gets
                            // whatever it holds at that moment.
                            SafeCloudApp.getmCache().renameFriendListItem(friendId, mEdtNickName.getText().toString());
                            finish();
                        } else if (response.state == 1) {
                            // State-1 replies to requests made before the last login are ignored
                            // without any message.
                            if (requestTime > getMyLoginTime()) {
                                if (response.code == 100) {
                                    showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.clearLoginInfo();
                                            Intent intent = new Intent(getApplication(), LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, 2000);
                                } else {
                                    showInfoPopup(response.message, null);
                                }

                            }
                        } else {
                            // Any state other than 0, 1 or 2 is shown as missing data.
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                });
            }
        });
    }
}
