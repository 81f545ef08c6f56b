/*
 * Lets a logged-in user change their password. Tapping the banner's save text runs local checks
 * against the password stored in PrefsUtils, then sends a changePassword request. On success the
 * new password is stored and the screen closes; otherwise an error is shown, and when the login
 * has expired the user is sent back to login. The old-password check depends on that stored value,
 * so it has to be updated after every successful change.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

public class ModifyPwdActivity extends TopBannerActivity {

    @InjectView(R.id.edt_old_pwd)
    EditText edtOldPwd;

    @InjectView(R.id.edt_pwd)
    EditText edtNewPwd;

    @InjectView(R.id.edt_pwd2)
    EditText edtConfirmNewPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and title are set before super.onCreate; injection comes after it, and
        // initView comes last because it uses the injected EditText fields.
        setActivityView(R.layout.activity_modify_pwd, R.string.title_activity_modify_pwd);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        initView();
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        showRightText();
        setRightText(R.string.save, R.color.bg_white);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChangePwd();
            }
        });

        // Each field accepts typed characters only from the set returned by Utils.getABC123.
        edtOldPwd.setKeyListener(DigitsKeyListener.getInstance(Utils.getABC123()));
        edtNewPwd.setKeyListener(DigitsKeyListener.getInstance(Utils.getABC123()));
        edtConfirmNewPwd.setKeyListener(DigitsKeyListener.getInstance(Utils.getABC123()));
    }

    private void attemptChangePwd() {
        String oldPwd = edtOldPwd.getText().toString();
        final String newPwd = edtNewPwd.getText().toString();
        String confirmPwd = edtConfirmNewPwd.getText().toString();

        // Checks run in order and stop at the first failure: wrong old password, then mismatched
        // confirmation, then length. For example, a correct old password with new and confirm both
        // "abc" passes the first two checks and fails the third, since 3 < 4.
        if (!oldPwd.equals(PrefsUtils.getLoginedPwd())) {
            showInfoPopup(getString(R.string.error_invalid_password), null);
            return;
        }
        if (!newPwd.equals(confirmPwd)) {
            showInfoPopup(getString(R.string.pwd_not_match), null);
            return;
        }
        if (newPwd.length() < 4) {
            showInfoPopup(getString(R.string.pwd_length_should_bigger_than_four), null);
            return;
        }

        // Only the new password is sent; the old one is verified locally against the stored value
        // and is not passed to the server.
        ApiParams params = new ApiParams();
        params.put("password", newPwd);

        // The listener receives the parsed APIResult; states 0 and 2 count as success, 1 as
        // failure, and any other state shows the same message as a null response.
        executeRequest("user/changePassword.action", params, CacheType.NO_CACHE, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else {
                    switch (response.state) {
                        // Errors are shown only when requestTime is later than the login time, so
                        // a failure from a request made before the current login is dropped
                        // without any message. Code 100 means the login has expired.
                        case 1://失败
                            //判断是否过期
                            if (requestTime > getMyLoginTime()) {
                                if (response.code == 100) {
                                    //登陆信息已过期
                                    showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                    // After a 2000 ms delay, the stored login is cleared,
                                    // LoginActivity is started and this screen closes.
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
                            break;
                        case 0:
                        case 2:
                            // The new password is stored locally before the popup appears, so
                            // later old-password checks compare against it; the screen closes only
                            // when the popup is tapped.
                            PrefsUtils.setLoginedPwd(newPwd);
                            showInfoPopup(response.message, null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideInfoPopup();
                                    finish();
                                }
                            }, false);

                            break;
                        default:
                            showInfoPopup(getString(R.string.data_null), null);
                            break;
                    }
                }

            }
        });

    }

}
