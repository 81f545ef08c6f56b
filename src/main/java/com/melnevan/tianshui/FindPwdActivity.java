/*
 * Runs a password-reset screen that takes a phone number, an SMS code and a new password twice,
 * and sends them to the server. A background thread posts a tick each second to the handler, which
 * counts down the shared count field shown on the code button. count is 0 when idle, and a new
 * code may be requested only then. onCreate starts the tick thread and registers an SMS receiver
 * that fills in the code field. onDestroy stops the thread, drops queued ticks and unregisters the
 * receiver, in that order.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.SmsReceiver;
import com.melnevan.tianshui.utils.Utils;

public class FindPwdActivity extends TopBannerActivity {

	/**
	 * Used both as the onActivityResult request code and as the what value of each tick message,
	 * which the handler matches as case 1.
	 */
	private static final int IS_AGREE = 1;

	private EditText edt_user_phone;

	private TextView txt_count_down;

	private Button btn_register;

	private CheckBox readcheckbox;

	private TextView readtextview;

	private EditText edt_user_verify;

	private EditText edt_pwd;
	private EditText edt_pwd2;

	/**
	 * Holds the phone number last read by getVerifyCode or the submit check.
	 */
	private String userphone;

	private SmsReceiver smsReceiver;

	/**
	 * Seconds left before another code may be requested. It is set by countdown, lowered by the
	 * handler and read by onClick.
	 */
	private int count;

	private Thread tickThread;

	/**
	 * Runs on the main thread for each tick. When count is positive it drops by one and shows the
	 * new value: after countdown(60), ticks show 59, 58 … 0. The next tick resets the text to the
	 * get-code label.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (count > 0) {
					count -= 1;
					txt_count_down.setText(count + getString(R.string.second));
				} else {
					txt_count_down.setText(R.string.get_verify_code);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setActivityView(R.layout.activity_find_pwd, R.string.find_pwd);
		super.onCreate(savedInstanceState);
		initView();
		tickThread = new Thread(new MyThread());
		tickThread.start();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		smsReceiver = new SmsReceiver();
		// Any message this receiver passes on is put straight into the code field.
		smsReceiver.setOnReceivedMessageListener(new SmsReceiver.MessageListener() {
			@Override
			public void OnReceived(String message) {

				edt_user_verify.setText(message);
			}
		});
		
		registerReceiver(smsReceiver, intentFilter);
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
		findViewById(R.id.btn_register).setOnClickListener(this);
		edt_user_phone = (EditText) findViewById(R.id.edt_user_phone);
		txt_count_down = (TextView) findViewById(R.id.count_down);
		edt_user_verify = (EditText) findViewById(R.id.edt_user_verify);
		edt_pwd = (EditText) findViewById(R.id.edt_pwd);
		edt_pwd2 = (EditText) findViewById(R.id.edt_pwd2);

		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);

		txt_count_down.setOnClickListener(this);
		// The code button starts disabled and grey. The phone watcher below enables it only while
		// the field holds a valid cell number.
		txt_count_down.setClickable(false);
		txt_count_down.setBackgroundResource(R.drawable.btn_grey_bg);

		edt_user_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (Utils.isCellPhone(edt_user_phone.getText().toString())) {
					txt_count_down.setClickable(true);
					txt_count_down.setBackgroundResource(R.drawable.btn_orange_bg);
				} else {
					txt_count_down.setClickable(false);
					txt_count_down.setBackgroundResource(R.drawable.btn_grey_bg);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case IS_AGREE:
			if (resultCode == RESULT_OK) {
				readcheckbox.setChecked(true);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewid = v.getId();
		String strEdtUserVerify;
		switch (viewid) {
		case R.id.count_down:
			// A request is made only once the previous countdown has reached 0. Otherwise the tap
			// is ignored.
			if (count == 0) {
				getVerifyCode();
			}
			break;

		case R.id.btn_register:
			userphone = edt_user_phone.getText().toString();
			strEdtUserVerify = edt_user_verify.getText().toString();
			String strEdtPwd = edt_pwd.getText().toString();
			String strEdtPwd2 = edt_pwd2.getText().toString();

			// The checks run in a fixed order, and the first failure focuses its field and shows a
			// popup. The phone is not trimmed here, unlike in getVerifyCode.
			if (TextUtils.isEmpty(userphone)
					|| !Utils.isCellPhone(userphone)) {
				edt_user_phone.requestFocus();
				showInfoPopup(getString(R.string.pls_input_cell_phone_num), null);
				return;
			}

			if (TextUtils.isEmpty(strEdtUserVerify)) {
				edt_user_verify.requestFocus();
				showInfoPopup(getString(R.string.input_verify), null);
				return;
			}

			if (TextUtils.isEmpty(strEdtPwd)) {
				edt_pwd.requestFocus();
				showInfoPopup(getString(R.string.input_pwd), null);
				return;
			}
			if (TextUtils.isEmpty(strEdtPwd2)) {
				edt_pwd2.requestFocus();
				showInfoPopup(getString(R.string.input_pwd_again), null);
				return;
			}

			// Both entries must have at least 4 characters, so "abc" fails here before the match
			// check.
			if (strEdtPwd.length() < 4) {
				edt_pwd.requestFocus();
				showInfoPopup(getString(R.string.pwd_should_not_less_than_4_letters), null);
				return;
			}

			if (strEdtPwd2.length() < 4) {
				edt_pwd2.requestFocus();
				showInfoPopup(getString(R.string.pwd_should_not_less_than_4_letters), null);
				return;
			}

			if (!strEdtPwd.equals(strEdtPwd2)) {
				edt_pwd2.requestFocus();
				showInfoPopup(getString(R.string.pwd_not_match), null);
				return;
			}

			doFindPwd(userphone, strEdtUserVerify, strEdtPwd);
			break;

		case R.id.banner_left_button:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tickThread.interrupt();
		// Clears ticks already queued, so none reach the views after the activity is destroyed.
		handler.removeMessages(1);
		unregisterReceiver(smsReceiver);
	}

	/**
	 * The raw number is shown with no unit only until the next tick rewrites the text.
	 */
	private void countdown(final TextView txt_count_down, int countNum) {
		count = countNum;
		txt_count_down.setText("" + countNum);
	}

	private void getVerifyCode() {
		// The button is disabled for the duration of the request. Each path below re-enables it:
		// bad phone, any response and a network error.
		txt_count_down.setClickable(false);
		userphone = edt_user_phone.getText().toString().trim();
		if (TextUtils.isEmpty(userphone) || !Utils.isCellPhone(userphone)) {
			edt_user_phone.requestFocus();
			showInfoPopup(getString(R.string.pls_input_phone_num), null);
			txt_count_down.setClickable(true);
			return;
		}

		
		ApiParams param = new ApiParams();
		param.put("account", userphone);
		param.put("accountType", "1");
		param.put("verifyType", "2");
		executeRequest("verify/getVerifyCode.action", param, 0, new Response.Listener<APIResult>() {
			@Override
			public void onResponse(APIResult response) {
				txt_count_down.setClickable(true);
				if (response == null) {
					SafeCloudApp.toast(R.string.data_null);
					return;
				}
				// States 0 and 2 start a 60-second countdown and show the server message. State 1
				// only shows the message, and any other state does nothing more.
				if (response.state == 0 || response.state == 2) {
					countdown(txt_count_down, 60);
					SafeCloudApp.toast(response.message);
				} else if (response.state == 1) {
					SafeCloudApp.toast(response.message);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				txt_count_down.setClickable(true);
			}
		});
	}

	public class MyThread implements Runnable {
		public void run() {
			// Loops until the thread is interrupted by onDestroy.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(1000); 
					Message msg = new Message();
					msg.what = IS_AGREE;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					// sleep clears the interrupt flag when it throws, so returning here is what
					// ends the loop. Without it the while check would still pass.
					return;
				} catch (Exception e) {
				}
			}
		}
	}
	
	public void doFindPwd(String userphone, String verify, String pwd) {
		// Disabled until the server answers or the request fails, so the form cannot be sent twice
		// at once.
		btn_register.setClickable(false);
		
		ApiParams param = new ApiParams();
		param.put("account", userphone);
		param.put("accountType", "1");
		param.put("verifyCode", verify);
		param.put("password", pwd);
		executeRequest("account/findPassword.action", param, 0, new Response.Listener<APIResult>() {
			@Override
			public void onResponse(APIResult response) {
				btn_register.setClickable(true);
				if (response == null) {
					SafeCloudApp.toast(R.string.data_null);
					return;
				}
				
				// On state 0 or 2 the popup is shown with false and an OK action that closes it
				// and finishes the screen. State 1 shows a plain popup and keeps the form open.
				if (response.state == 0 || response.state == 2) {
					showInfoPopup(response.message, null, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							hideInfoPopup();
							finish();
						}
					}, false);
				} else if (response.state == 1) {
					showInfoPopup(response.message, null);
				}
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				btn_register.setClickable(true);
			}
		});
	}

}
