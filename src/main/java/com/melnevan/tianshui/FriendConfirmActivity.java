/*
 * Shows another user's profile, passed as JSON in the "userInfo" intent extra. The "type" extra
 * decides what the banner's right button does: accept a request, send an invitation, add the user
 * at once, or nothing. onResume fills the views from userInfo on every return to the screen. The
 * three request methods share one response pattern. They disable the button first and re-enable it
 * on any reply or error. A state of 0 or 2 counts as success, which toasts and finishes. A state
 * of 1 with code 100 logs the user out after two seconds. A separate row clears the chat history
 * with this user after a confirm popup.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;
import com.squareup.picasso.Picasso;

public class FriendConfirmActivity extends TopBannerActivity {

	/**
	 * Parsed from the "userInfo" extra in onCreate. onResume, the clear-chat handler and every
	 * request read it.
	 */
	CacheUserInfo userInfo;
	/**
	 * Sent as friendId only by addFriend. The other two requests use userInfo's id instead.
	 */
	String optId;
	/**
	 * Read once in initView to pick the right-button mode. A value matching none of the four cases
	 * leaves the button as the base class set it.
	 */
	String type;

	@InjectView(R.id.txt_friend_name)
	TextView mTxtFriendName;
	@InjectView(R.id.txt_gender)
	TextView mTxtGender;
	@InjectView(R.id.txt_province_city)
	TextView mTxtProvinceCity;
	@InjectView(R.id.txt_mobile_num)
	TextView mTxtMobileNum;
	@InjectView(R.id.img_friend_avatar)
	ImageView mImgFriendAvatar;
	@InjectView(R.id.rl_clear_chat)
	RelativeLayout rlClearChat;
	@InjectView(R.id.txt_mobile_title)
	TextView mTxtMobileTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        // The layout and title are handed to the base class before super.onCreate. View binding
        // comes after it, so the lookups can find the laid-out views.
        setActivityView(R.layout.activity_friend_confirm, R.string.title_activity_friend_confirm);
        super.onCreate(savedInstanceState);
        butterknife.ButterKnife.inject(this);
		String strUserInfo = getIntent().getStringExtra("userInfo");
		type = getIntent().getStringExtra("type");
		userInfo = JSON.parseObject(strUserInfo, CacheUserInfo.class);
		optId = getIntent().getStringExtra("optId");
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
		// finish does not return from this method, so an empty type still reaches the clear-chat
		// setup below.
		if (TextUtils.isEmpty(type)) {
			finish();
		} else if (type.equals("addFriend")) {
			showRightText();
			setRightText(R.string.agree, R.color.bg_white);
			setRightClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabling the button blocks a second tap while the request is in flight.
					// Every response and error path re-enables it.
					setRightClickable(false);
					addFriend();
				}
			});
		} else if (type.equals("confirmInfo")) {
			showRightText();
			setRightText(R.string.send_invitation, R.color.bg_white);
			setRightClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A visitor gets a prompt whose confirm button opens VisitorCompleteActivity.
					// No request is sent and the button stays enabled.
					if (isVisitor()) {
						showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								hideInfoTwoBtnPopup();
								startActivity(new Intent(activity, VisitorCompleteActivity.class));
							}
						});
					} else {
						setRightClickable(false);
						sendFriendInvitation();
					}
				}
			});
		} else if (type.equals("adddirectly")) {
			showRightText();
			setRightText(R.string.add_friend, R.color.bg_white);
			setRightClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isVisitor()) {
						showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								hideInfoTwoBtnPopup();
								startActivity(new Intent(activity, VisitorCompleteActivity.class));
							}
						});
					} else {
						setRightClickable(false);
						addFriendDirectly();
					}
				}
			});
		} else if(type.equals("applySucceed")){
			hideRightText();
		}
		// 清空会话
		rlClearChat.setVisibility(View.VISIBLE);
		rlClearChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoTwoBtnPopup(getResources().getString(R.string.Whether_to_empty_all_chats), null,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								hideInfoTwoBtnPopup();
								// The conversation id is "hxid" plus the lowercased user id, so an
								// id of "AB12" clears "hxidab12".
								String delContact = "hxid" + userInfo.getId().toLowerCase();
								EMChatManager.getInstance().clearConversation(delContact);
							}
						});
			}
		});
	}

	/**
	 * 直接添加好友
	 */
	private void addFriendDirectly() {
		// This is the only request that shows the progress popup. The failure, data-null and error
		// paths each hide it again.
		showProgressPopup();
		ApiParams params = new ApiParams();
		// This uses addType 2, while sendFriendInvitation posts the same endpoint with addType 1.
		params.with("friendId", userInfo.getId()).with("addType",2);
		executeRequest("friendship/sendFriendRequest.action", params, 0, new Response.Listener<APIResult>() {

			@Override
			public void onResponse(APIResult response) {
				setRightClickable(true);
				if (response == null) {
					hideProgressPopup();
					showInfoPopup(getString(R.string.data_null), null);
				} else {
					// States 0 and 2 take the success branch. State 1 is a server-reported
					// failure, and any other state shows the data-null message.
					if (response.state != 0 && response.state != 2) {

						if (response.state == 1) {
							hideProgressPopup();

							// Popups appear only if the request was sent after the latest login. A
							// reply to an older request is dropped with no message, though the
							// button is already re-enabled.
							if (requestTime > TopBannerActivity.getMyLoginTime()) {
								// Code 100 shows the relogin text. After 2000 ms it clears the
								// login info, opens LoginActivity and closes this screen.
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
							hideProgressPopup();
							showInfoPopup(getString(R.string.data_null), null);
						}
					} else {
						SafeCloudApp.toast(response.message);
						// Both outcomes of the friend-list refresh finish the activity. Only
						// success also stores this user's id under NEW_SELECTED_ID.
						SafeCloudApp.getmCache().refreshFriendList(1, new CacheInitializer.InitialListener<String>() {
							@Override
							public void onInitialSucceed(String response) {
								PrefsUtils.refresh(ModifyGroupMemberActivity.NEW_SELECTED_ID, userInfo.getId());
								finish();
							}

							@Override
							public void onInitialFailed(String response) {
								finish();
							}
						});
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressPopup();
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				setRightClickable(true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running here rather than in onCreate refreshes the views each time the screen returns. A
		// null phone or region shows as empty text.
		mTxtMobileNum.setText(userInfo.getCTel() == null ? "" : userInfo.getCTel());
		mTxtProvinceCity.setText(userInfo.getCAdMc() == null ? "" : userInfo.getCAdMc());
		// "1" means male and any other value female. A null gender shows as female.
		mTxtGender.setText("1".equals(userInfo.getGuaGender()) ? R.string.male : R.string.female);
		// A registration type of 5 shows cName and the mobile-number label. Any other type prefers
		// the group nickname, falls back to cName, and labels the number as the device SIM number.
		if(userInfo.getIRegType()!=5){
			mTxtFriendName.setText(userInfo.getGroupNickname() == null ? userInfo.getCName() : userInfo.getGroupNickname());
			mTxtMobileTitle.setText(getString(R.string.device_sim_num));
		}else{
			mTxtFriendName.setText(userInfo.getCName() == null ?"":userInfo.getCName());
			mTxtMobileTitle.setText(getString(R.string.mobile_num));
		}
		// The avatar size is 68 dp, which is 136 px at density 2.0. That size goes both into the
		// URL suffix and into resize, and the image is cropped to a circle. The default avatar
		// serves as placeholder and on load error, and also stands in when there is no avatar
		// path.
		if (!TextUtils.isEmpty(userInfo.getCAvatar())) {
			Picasso.with(this)
					.load(HomeClient.getImageUrl()
							+ Utils.addLitSuffix(userInfo.getCAvatar(), Utils.dp2px(this, 68),
									Utils.dp2px(this, 68)))
					.resize(Utils.dp2px(this, 68), Utils.dp2px(this, 68)).centerCrop()
					.placeholder(R.drawable.avatar_default).error(R.drawable.avatar_default)
					.transform(new CircleTransformation()).into(mImgFriendAvatar);
		} else {
			Picasso.with(this).load(R.drawable.avatar_default).into(mImgFriendAvatar);
		}
	}

	/**
	 * No progress popup is shown here. Success finishes the screen without touching the friend
	 * cache.
	 */
	private void sendFriendInvitation() {

		ApiParams params = new ApiParams();
		params.with("friendId", userInfo.getId()).with("addType",1);

		executeRequest("friendship/sendFriendRequest.action", params, 0, new Response.Listener<APIResult>() {

			@Override
			public void onResponse(APIResult response) {

				setRightClickable(true);
				if (response == null) {
					showInfoPopup(getString(R.string.data_null), null);
				} else {

					if (response.state != 0 && response.state != 2) {
						if (response.state == 1) {
							if (requestTime > TopBannerActivity.getMyLoginTime()) {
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
							showInfoPopup(getString(R.string.data_null), null);
						}
					} else {
						SafeCloudApp.toast(response.message);
						finish();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				setRightClickable(true);
			}
		});
	}

	private void addFriend() {
		ApiParams params = new ApiParams();
		// The id comes from the "optId" extra rather than userInfo, and is added with put instead
		// of with.
		params.put("friendId", optId);
		executeRequest("friendship/addFriend.action", params, 0, new Response.Listener<APIResult>() {

			@Override
			public void onResponse(APIResult response) {
				setRightClickable(true);
				if (response == null) {
					showInfoPopup(getString(R.string.data_null), null);
				} else {
					if (response.state != 0 && response.state != 2) {
						if (response.state == 1) {

							if (requestTime > TopBannerActivity.getMyLoginTime()) {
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
							showInfoPopup(getString(R.string.data_null), null);
						}
					} else {
						SafeCloudApp.toast(response.message);
						// The user's id goes into the cached friend list before the screen closes,
						// so the new friend appears without a full refresh.
						SafeCloudApp.getmCache().addFriendListItem(userInfo.getId());
						finish();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				setRightClickable(true);
			}
		});
	}

	/* dp转换为px */
	private int dp2px(int dp) {
		// Converts dp to pixels using the display density, truncating any fraction. At density
		// 1.5, 68 dp gives 102 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
}
