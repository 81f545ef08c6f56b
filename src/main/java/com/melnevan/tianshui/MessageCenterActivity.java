/*
 * Shows the signed-in user's messages of one category, chosen by the "type" intent extra, in a
 * pull-to-refresh list, and sends taps on each message to a screen that depends on its operation
 * type. getMessageList runs every server fetch: the first page when the list is empty, then newer
 * messages anchored on headId and older ones on tailId, merged into the list in place. After each
 * change the list is written as a JSON array into the static mHashMapMsgList under the current
 * type, so a new instance or a recreated activity starts from the cached list and only asks for
 * newer items. The isLoading flag is set when a fetch starts and cleared only by stopLoad, which
 * every response path calls. Item long-press deletes one message and the right title-bar text
 * clears the whole category, both after a confirmation popup.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.MessageListAdapter;
import com.melnevan.tianshui.adapter.MessageVoicePlayClickListener;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.http.RequestManager;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.MessageListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.xlistview.XListView;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 消息中心
 * 
 */
public class MessageCenterActivity extends TopBannerActivity implements
		XListView.IXListViewListener {

	/**
	 * Operation-type codes matched against an item's cOptType in the item click handler; most
	 * checks use contains, so a substring match is enough, while TYPE_SEEK_FOR_HELP and
	 * TYPE_REMOTE_AUDIO are compared with equals and need the whole string to match.
	 */
	public static final String TYPE_IMSI_ERROR = "10_0";
	public static final String TYPE_DINNER_INFO = "20_0";
	public static final String TYPE_FRIEND_APPLY = "10_1";
	public static final String TYPE_FRIEND_ADD_SUCCESS = "11_1";
	public static final String TYPE_FRIEND_DELETE_SELF = "20_1";
	public static final String TYPE_FRIEND_DELETE_GROUP = "21_1";
	public static final String TYPE_MICRO_POWER_CHECK_IN = "60_1";
	public static final String TYPE_SYSTEM_OPERATER = "999_1";
	public static final String TYPE_SEEK_FOR_HELP = "50_1";
	public static final String TYPE_MEMBER_ADD = "10_2";
	public static final String TYPE_MEMBER_ADD_SELF = "11_2";
	public static final String TYPE_MEMBER_ADD_TARGET = "12_2";
	public static final String TYPE_MEMBER_DELETE = "20_2";
	public static final String TYPE_MEMBER_DELETE_SELF = "21_2";
	public static final String TYPE_MEMBER_DELETE_TARGET = "29_2";
	public static final String TYPE_MEMBER_QUIT = "30_2";
	public static final String TYPE_MEMBER_QUIT_SELF = "39_2";
	public static final String TYPE_GROUP_DISMISS = "40_2";
	public static final String TYPE_GROUP_DISMISS_SELF = "49_2";
	public static final String TYPE_SYSTEM_INFO = "999_9";
	public static final String TYPE_REMOTE_AUDIO = "70_0";
	public static final String ALARM_DEVICE_LOW_BATTERY = "100_3";
	public static final String ALARM_DEVICE_OFFLINE = "300_3";
	public static final String ALARM_DEVICE_ENTRY_FENCE = "200_3";
	public static final String ALARM_DEVICE_NEED_EXIT_FENCE = "220_3";
	public static final String ALARM_DEVICE_EXIT_FENCE = "210_3";
	public static final String ALARM_DEVICE_SOS = "400_3";
	public static final String ALARM_DEVICE_FALL = "500_3";
	public static final String ALARM_DEVICE_IMPACT = "510_3";
	public static final String ALARM_DEVICE_WEATHER = "600_3";
	// 温湿度告警
	public static final String ALARM_DEVICE_TEMPERATURE = "610_3";
	public static final String ALARM_DEVICE_NOT_WEAR = "620_3";

	/**
	 * Fetch modes passed to getMessageList; the same values are reused as its local isAll to pick
	 * how results are merged into the list.
	 */
	private static final int INITIAL_MSG = 0;
	private static final int HISTORY_MSG = 1;
	private static final int NEW_MSG = 2;
	private PopupWindow mpopupMenu;
	private XListView mMessageListView;
	private MessageListAdapter mMessageAdapter;
	/**
	 * Static, so every instance of this screen shares one reference; each instance keeps its own
	 * list in mOwnMessageList and puts it back here in onResume.
	 */
	public static List<MessageListItem> mMessageList;
	/**
	 * This instance's list, updated whenever getMessageList builds a new list for an initial load.
	 */
	private List<MessageListItem> mOwnMessageList;
	/**
	 * Id of the last list item; sent as the anchor with historyOrNewest "1" to fetch older
	 * messages, and null whenever the list is empty.
	 */
	private String tailId;
	/**
	 * Id of the first list item; sent as the anchor with historyOrNewest "2" to fetch newer
	 * messages, and null whenever the list is empty.
	 */
	private String headId;
	/**
	 * True from the start of getMessageList until stopLoad; onRefresh, onLoadMore and onResume
	 * skip new fetches while it is set.
	 */
	private boolean isLoading;
	/**
	 * Message category from the "type" intent extra; it is the request filter, the cache key in
	 * mHashMapMsgList and the categoryId for clearing.
	 */
	private String type;
	/**
	 * Maps each category type to its message list serialized as a JSON array string; static, so
	 * the cache outlives a single activity instance.
	 */
	public static HashMap<String, String> mHashMapMsgList = new HashMap<String, String>();

	/**
	 * Empty-state image, made visible whenever a fetch or a clear leaves the list with no items.
	 */
	private ImageView imgNull;

	/**
	 * Restores the category cache from saved state, then builds the list for this category from
	 * its cached JSON or starts with an empty list, and sets up the views; loading itself starts
	 * in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_message_center,
				R.string.title_activity_message_center);
		super.onCreate(savedInstanceState);

		// The saved string comes from HashMap.toString in onSaveInstanceState and is turned back
		// into a map by Utils.transferStringToStringHashMap.
		if (savedInstanceState != null
				&& !TextUtils.isEmpty(savedInstanceState.getString("msgList"))) {

			mHashMapMsgList = Utils
					.transferStringToStringHashMap(savedInstanceState
							.getString("msgList"));
		}
		type = getIntent().getStringExtra("type");
		// A missing or empty cache entry gives an empty list, which makes onResume do a full
		// initial load; a cached entry is parsed and then only newer messages are fetched.
		if (TextUtils.isEmpty(mHashMapMsgList.get(type))) {
			mMessageList = new ArrayList<MessageListItem>();
		} else {
			mMessageList = JSONArray.parseArray(mHashMapMsgList.get(type),
					MessageListItem.class);
		}
		mOwnMessageList = mMessageList;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another instance may have replaced the shared list, so this screen's own list is restored.
		mMessageList = mOwnMessageList;
		// While a fetch is still running, only the refresh and load-more indicators are stopped
		// and no second request is sent.
		if (!isLoading) {
			if (mMessageList == null || mMessageList.size() == 0) {
				showProgressPopup();
				setRightText(getString(R.string.clean), R.color.text_grey);
				tailId = null;
				headId = null;
				getMessageList(INITIAL_MSG);
			} else {
				setRightText(getString(R.string.clean), R.color.bg_white);
				// Anchors are taken from the cached list so the NEW_MSG request asks only for
				// messages newer than headId.
				tailId = mMessageList.get(mMessageList.size() - 1).getId();
				headId = mMessageList.get(0).getId();
				getMessageList(NEW_MSG);
			}
		} else {
			stopLoad();
		}
	}

	/**
	 * Saves the whole category cache as one string so onCreate can restore it after the activity
	 * is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("msgList", mHashMapMsgList.toString());
	}

	/**
	 * Builds the request for the requested mode and merges the reply into mMessageList, then
	 * refreshes the cache, the anchors, the clear-button color and the empty view; the caller must
	 * have set tailId and headId to match the current list.
	 */
	private void getMessageList(final int upOrDown) {
		isLoading = true;
		ApiParams params = new ApiParams();
		final int isAll;
		params.with("type", type);
		// A mode whose anchor is null falls back to INITIAL_MSG; for example, HISTORY_MSG with
		// tailId null sends neither historyOrNewest nor id and replaces the whole list.
		if (upOrDown == HISTORY_MSG && tailId != null) {
			isAll = HISTORY_MSG;
			params.put("historyOrNewest", "1");
			params.put("id", tailId);
		} else if (upOrDown == NEW_MSG && headId != null) {
			isAll = NEW_MSG;
			params.put("historyOrNewest", "2");
			params.put("id", headId);
		} else {
			isAll = INITIAL_MSG;
		}
		executeRequest("message/findMessagePageList.action", params, 0,
				new Response.Listener<APIResult>() {

					@Override
					public void onResponse(APIResult res) {
						// Every reply clears isLoading and the progress popup first, whatever its
						// state, so the list can be pulled again.
						stopLoad();
						hideProgressPopup();
						if (res == null) {
							showInfoPopup(getString(R.string.data_null), null);
						} else {
							// State 0 only shows the server message and leaves the list unchanged.
							if (res.state == 0) {

								showInfoPopup(res.message, null);

							} else if (res.state == 1) {

								// State 1 is acted on only when requestTime is greater than
								// getMyLoginTime(); otherwise the reply is dropped silently.
								if (requestTime > getMyLoginTime()) {
									if (res.code == 100) {
										showInfoPopup(
												getString(R.string.your_need_to_relogin),
												null);
										// After 2000 ms the stored login is cleared, LoginActivity
										// is started and this screen finishes, so the relogin
										// popup stays visible for that long.
										new Handler().postDelayed(new Runnable() {
											public void run() {

												MainActivity.clearLoginInfo();
												Intent intent = new Intent(
														getApplication(),
														LoginActivity.class);
												startActivity(intent);
												finish();
											}
										}, 2000);
									} else {
										showInfoPopup(res.message, null);
									}
								}

							} else if (res.state == 2) {
								// State 2 with a non-empty result is the only path that changes
								// the list; an empty result shows the data_null popup.
								if (!TextUtils.isEmpty(res.result)) {
									SafeCloudApp.toast(res.message);
									List<MessageListItem> list = JSONArray
											.parseArray(res.result,
													MessageListItem.class);
									// An initial load replaces the list and the adapter, and
									// updates mOwnMessageList so onResume restores the new list
									// rather than the old one.
									if (isAll == INITIAL_MSG) {
										mMessageList = new ArrayList<MessageListItem>();
										mOwnMessageList = mMessageList;

										for (MessageListItem item : list) {
											mMessageList.add(item);
										}
										mMessageAdapter = new MessageListAdapter(
												activity, mMessageList);
										mMessageListView
												.setAdapter(mMessageAdapter);
									} else if (isAll == HISTORY_MSG) {

										// Older messages are appended after the current tail in
										// the order the server returned them.
										for (MessageListItem item : list) {
											mMessageList.add(item);
										}
										mMessageAdapter
												.notifyDataSetChanged();
									} else if (isAll == NEW_MSG) {
										// Newer messages are inserted at indices 0, 1, 2, … so
										// they keep their server order above the old items; for
										// example, replies A and B before an existing X give A, B,
										// X.
										int i = 0;
										for (MessageListItem item : list) {
											mMessageList.add(i, item);
											i++;
										}
										mMessageAdapter
												.notifyDataSetInvalidated();
									}

									// The merged list is cached under this category so the next
									// screen opened for it shows it at once.
									mHashMapMsgList.put(type,
											JSONArray.toJSONString(mMessageList));

									// Anchors are recomputed from the merged list, and the clear
									// text is white when there are items and grey when there are
									// none.
									if (mMessageList.size() > 0) {
										tailId = mMessageList.get(mMessageList
												.size() - 1).getId();
										headId = mMessageList.get(0).getId();
										setRightText(getString(R.string.clean),
												R.color.bg_white);
									} else {
										tailId = null;
										headId = null;
										setRightText(getString(R.string.clean),
												R.color.text_grey);
									}

								} else {
									showInfoPopup(getString(R.string.data_null),
											null);
								}
							} else {
								showInfoPopup(getString(R.string.data_null),
										null);
							}
						}

						// Load-more is disabled on an empty list, since onLoadMore would have no
						// tailId to send.
						if (mMessageList == null || mMessageList.size() == 0) {
							imgNull.setVisibility(View.VISIBLE);
							mMessageListView.setPullLoadEnable(false);
						} else {
							imgNull.setVisibility(View.GONE);
							mMessageListView.setPullLoadEnable(true);
						}

					}
				}, new Response.ErrorListener() {
					// A network failure leaves the list, anchors and empty view as they were and
					// only ends the loading state.
					@Override
					public void onErrorResponse(VolleyError error) {
						L.handleException(error);
						hideProgressPopup();
						SafeCloudApp.toast(R.string.network_failed);
						stopLoad();
					}
				});
	}

	/**
	 * Two taps on the title within 400 ms scroll the list to the top; for example, taps at 1000 ms
	 * and 1300 ms are 300 ms apart and scroll, while taps 500 ms apart do not.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.rl_title_txt:
			long curClickMillis = System.currentTimeMillis();
			// 双击事件
			if ((curClickMillis - lastTitleClickMillis) < 400) {
				if (mMessageListView != null) {
					mMessageListView.smoothScrollToPosition(0);
				}
			}
			lastTitleClickMillis = curClickMillis;
			break;

		default:
			break;
		}
	}

	/**
	 * Sets up the title bar and the list with the adapter over mMessageList; mMessageList must
	 * already be set, which onCreate does before calling this method.
	 */
	private void initView() {
		showLeftButton();
		setLeftButtonImage(R.drawable.back);
		setLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitltClick();
		showRightText();
		setRightText(R.string.clean);
		// Clearing is offered only when the list has items; otherwise a no-message toast is shown.
		setRightClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMessageList.size() == 0) {
					SafeCloudApp.toast(R.string.no_message);
				} else {
					cleanAllMessage();
				}
			}
		});
		imgNull = (ImageView) findViewById(R.id.img_null);
		mMessageListView = (XListView) findViewById(R.id.lv_message);
		mMessageAdapter = new MessageListAdapter(this, mMessageList);
		mMessageListView.setAdapter(mMessageAdapter);
		mMessageListView.setXListViewListener(this);
		mMessageListView.setPullRefreshEnable(true);
		mMessageListView.setPullLoadEnable(true);

		// Marks the tapped message as read and opens a screen chosen by its cOptType, testing
		// friend codes first, then the member codes, then alarm and other types; the branch order
		// decides which screen a type that matches several codes gets.
		mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows whose adapter item is null are ignored.
				if (parent.getAdapter().getItem(position) != null) {
					final MessageListItem item = (MessageListItem) parent
							.getAdapter().getItem(position);
					// Friend-request messages mark themselves read by sending updateReadState; the
					// reply is ignored and the local state becomes "0" at once.
					if (item.getCOptType().contains(TYPE_FRIEND_APPLY)) {
						if (item.getIReadState().equals("1")) {
							ApiParams params = new ApiParams();
							params.put("messageId", item.getId());
							executeRequest("message/updateReadState.action",
									params, 0,
									new Response.Listener<APIResult>() {

										@Override
										public void onResponse(APIResult res) {

										}
									});
							item.setIReadState("0");
							mMessageAdapter.notifyDataSetChanged();
						}
						showProgressPopup();
						final String optId = item.getCOptId();
						// cOptId holds "|"-separated parts; only the first is used to look up the
						// user, while FriendConfirmActivity gets the whole string.
						String[] temp = optId.split("\\|");
						SafeCloudApp.getmCache().getCacheUserInfo(activity,
								temp[0], -1,
								new FileCache.UserInfoListener<CacheUserInfo>() {

									@Override
									public void onResponse(CacheUserInfo res) {
										hideProgressPopup();
										if (res == null) {
											showInfoPopup(
													getString(R.string.search_user_doesnt_exist),
													null);
										} else {
											Intent intent = new Intent(
													MessageCenterActivity.this,
													FriendConfirmActivity.class);
											intent.putExtra("userInfo",
													JSON.toJSONString(res));
											intent.putExtra("type", "addFriend");
											intent.putExtra("optId", optId);
											startActivity(intent);
										}
									}
								});
					} else if (item.getCOptType().contains(
							TYPE_FRIEND_ADD_SUCCESS)) {
						// Same read marking and user lookup as a friend request, but
						// FriendConfirmActivity is opened in "applySucceed" mode and gets no
						// optId.
						if (item.getIReadState().equals("1")) {
							ApiParams params = new ApiParams();
							params.put("messageId", item.getId());
							executeRequest("message/updateReadState.action",
									params, 0,
									new Response.Listener<APIResult>() {

										@Override
										public void onResponse(APIResult res) {

										}
									});
							item.setIReadState("0");
							mMessageAdapter.notifyDataSetInvalidated();
						}
						showProgressPopup();
						final String optId = item.getCOptId();
						String[] temp = optId.split("\\|");
						SafeCloudApp.getmCache().getCacheUserInfo(activity,
								temp[0], -1,
								new FileCache.UserInfoListener<CacheUserInfo>() {

									@Override
									public void onResponse(CacheUserInfo res) {
										hideProgressPopup();
										if (res == null) {
											showInfoPopup(
													getString(R.string.search_user_doesnt_exist),
													null);
										} else {
											Intent intent = new Intent(
													MessageCenterActivity.this,
													FriendConfirmActivity.class);
											intent.putExtra("userInfo",
													JSON.toJSONString(res));
											intent.putExtra("type",
													"applySucceed");
											startActivity(intent);
										}
									}
								});
					} else if (!item.getCOptType()
							.contains(TYPE_MEMBER_ADD)
							&& !item.getCOptType().contains(
									TYPE_MEMBER_ADD_TARGET)
							&& !item.getCOptType().contains(
									TYPE_MEMBER_DELETE)
							&& !item.getCOptType().contains(
									TYPE_MEMBER_QUIT)) {

						// Reached when cOptType contains none of the four member codes.
						if (item.getCOptType().contains(
								ALARM_DEVICE_LOW_BATTERY)
								|| item.getCOptType().contains(
										ALARM_DEVICE_OFFLINE)
								|| item.getCOptType().contains(ALARM_DEVICE_SOS)
								|| item.getCOptType().contains(
										TYPE_MICRO_POWER_CHECK_IN)
								|| item.getCOptType().contains(
										ALARM_DEVICE_FALL)) {
							// These alarm types change the read state only locally, with no
							// updateReadState request; AlarmDisplayActivity gets the message id.
							if (item.getIReadState().equals("1")) {
								item.setIReadState("0");
								mMessageAdapter.notifyDataSetChanged();
							}
							Intent historyTrack = new Intent(
									MessageCenterActivity.this,
									AlarmDisplayActivity.class);
							historyTrack.putExtra("userId", item.getCOptId());
							historyTrack.putExtra("alarmType",
									item.getCOptType());
							historyTrack.putExtra("alarmContent",
									item.getCContent());
							historyTrack.putExtra("targetId",
									item.getApplyId());
							historyTrack.putExtra("messageId", item.getId());
							historyTrack.putExtra("alarmTitle",
									item.getCOptTitle());
							startActivity(historyTrack);
						} else if (item.getCOptType()
								.contains(ALARM_DEVICE_ENTRY_FENCE)
								|| item.getCOptType().contains(
										ALARM_DEVICE_EXIT_FENCE)) {
							if (item.getIReadState().equals("1")) {
								item.setIReadState("0");
								mMessageAdapter.notifyDataSetChanged();
							}
							// Fence alarms expect cOptId as "userId|fenceId"; with no "|" in it,
							// reading param[1] throws ArrayIndexOutOfBoundsException.
							String[] param = item.getCOptId().split("\\|");
							Intent historyTrack = new Intent(
									MessageCenterActivity.this,
									AlarmDisplayActivity.class);
							historyTrack.putExtra("userId", param[0]);
							historyTrack.putExtra("fenceId", param[1]);
							historyTrack.putExtra("alarmType",
									item.getCOptType());
							historyTrack.putExtra("alarmContent",
									item.getCContent());
							historyTrack.putExtra("targetId",
									item.getApplyId());
							historyTrack.putExtra("messageId", item.getId());
							historyTrack.putExtra("alarmTitle",
									item.getCOptTitle());
							startActivity(historyTrack);
						} else if (item.getCOptType().contains(TYPE_DINNER_INFO)) {
							// Dinner messages open the server page msg.html in an external viewer,
							// after the usual read marking.
							if (item.getIReadState().equals("1")) {
								ApiParams params = new ApiParams();
								params.put("messageId", item.getId());
								executeRequest("message/updateReadState.action",
										params, 0,
										new Response.Listener<APIResult>() {

											@Override
											public void onResponse(
													APIResult res) {

											}
										});
								item.setIReadState("0");
								mMessageAdapter.notifyDataSetChanged();
							}
							// The ak parameter is empty when there is no login info, and a new
							// random float is appended on each tap, so the URL differs every time.
							float mRandom = new Random().nextFloat();
							Uri uri = Uri.parse(HomeClient.getBaseUrl()
									+ "msg.html?ak="
									+ (getMyLoginInfo() == null ? ""
											: getMyLoginInfo().getCAk())
									+ "&random=" + mRandom);

							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);

						} else if (item.getCOptType()
								.contains(TYPE_SYSTEM_INFO)) {
							if (item.getIReadState().equals("1")) {
								ApiParams params = new ApiParams();
								params.put("messageId", item.getId());
								executeRequest("message/updateReadState.action",
										params, 0,
										new Response.Listener<APIResult>() {

											@Override
											public void onResponse(
													APIResult res) {

											}
										});
								item.setIReadState("0");
								mMessageAdapter.notifyDataSetChanged();
							}
							// System info messages pass their content to WebViewActivity with type
							// 1.
							Intent intent = new Intent(
									MessageCenterActivity.this,
									WebViewActivity.class);
							intent.putExtra("type", 1);
							intent.putExtra("content", item.getCContent());
							startActivity(intent);
						} else if (item.getCOptType().equals(
								TYPE_SEEK_FOR_HELP)) {
							// Reached only when cOptType equals the code exactly, not just
							// contains it.
							if (item.getIReadState().equals("1")) {
								ApiParams params = new ApiParams();
								params.put("messageId", item.getId());
								executeRequest("message/updateReadState.action",
										params, 0,
										new Response.Listener<APIResult>() {

											@Override
											public void onResponse(
													APIResult res) {

											}
										});
								item.setIReadState("0");
								mMessageAdapter.notifyDataSetChanged();
							}
							Intent intent = new Intent(activity,
									MicroPowerHelpDetailActivity.class);
							intent.putExtra("id", item.getCOptId());
							startActivity(intent);
						} else if (item.getCOptType().equals(TYPE_REMOTE_AUDIO)) {
							// Remote audio messages open the detail screen with the sender id,
							// cOptId and creation time.
							if (item.getIReadState().equals("1")) {
								ApiParams params = new ApiParams();
								params.put("messageId", item.getId());
								executeRequest("message/updateReadState.action",
										params, 0,
										new Response.Listener<APIResult>() {

											@Override
											public void onResponse(
													APIResult res) {

											}
										});
								item.setIReadState("0");
								mMessageAdapter.notifyDataSetChanged();
							}
							Intent intent = new Intent(activity,
									RemoteAudioDetailActivity.class);
							intent.putExtra("userId", item.getApplyId());
							intent.putExtra("optId", item.getCOptId());
							intent.putExtra("time", item.getDCreated());
							startActivity(intent);
						} else {
							// Any other type shows its content in a popup titled with the text
							// already shown in the row.
							if (item.getIReadState().equals("1")) {
								ApiParams params = new ApiParams();
								params.put("messageId", item.getId());
								executeRequest("message/updateReadState.action",
										params, 0,
										new Response.Listener<APIResult>() {

											@Override
											public void onResponse(
													APIResult res) {

											}
										});
								item.setIReadState("0");
								mMessageAdapter.notifyDataSetChanged();
							}
							// Reads the title from the row view's tag, so the adapter must store
							// its ContactListViewHolder there.
							MessageListAdapter.ContactListViewHolder viewHolder = (MessageListAdapter.ContactListViewHolder) view
									.getTag();
							showInfoPopup(item.getCContent(), viewHolder.mTxtMsgTitle
									.getText().toString());
						}
					} else {
						if (item.getIReadState().equals("1")) {
							ApiParams params = new ApiParams();
							params.put("messageId", item.getId());
							executeRequest("message/updateReadState.action",
									params, 0,
									new Response.Listener<APIResult>() {

										@Override
										public void onResponse(APIResult res) {

										}
									});
							item.setIReadState("0");
							mMessageAdapter.notifyDataSetChanged();
						}
						// For member messages cOptId is a group id; members open the group detail
						// screen, while others only see the message content.
						String groupId = item.getCOptId();
						if (Utils.isGroupMember(groupId)) {
							Intent intentGroupDetail = new Intent(
									MessageCenterActivity.this,
									GroupDetailActivity.class);
							intentGroupDetail.putExtra("groupId", groupId);
							intentGroupDetail.putExtra("isGroupHost",
									Utils.isGroupHost(groupId));
							startActivity(intentGroupDetail);
						} else {
							MessageListAdapter.ContactListViewHolder viewHolder = (MessageListAdapter.ContactListViewHolder) view
									.getTag();
							showInfoPopup(item.getCContent(), viewHolder.mTxtMsgTitle
									.getText().toString());
						}
					}
					// Saves read-state changes into the cache so a later screen does not show the
					// message as unread again.
					mHashMapMsgList.put(type,
							JSONArray.toJSONString(mMessageList));
				}
			}
		});

		// A long press asks for confirmation and then deletes that single message on the server;
		// returning true consumes the press so no item click follows.
		mMessageListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (parent.getAdapter().getItem(position) != null) {
							final String msgId = ((MessageListItem) parent
									.getAdapter().getItem(position)).getId();
							showInfoTwoBtnPopup(
									getString(R.string.pls_confirm_delete_message),
									null, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											hideInfoTwoBtnPopup();
											ApiParams params = new ApiParams();
											params.put("type", "1");
											params.put("messageId", msgId);
											showProgressPopup();
											executeRequest(
													"message/deleteMessage.action",
													params, 0,
													new Response.Listener<APIResult>() {
														@Override
														public void onResponse(
																APIResult res) {
															hideProgressPopup();
															if (res == null) {
																showInfoPopup(
																		getString(R.string.data_null),
																		null);
															} else {
																// Both state 0 and state 2 count as a successful
																// delete and remove the message locally.
																if (res.state == 0
																		|| res.state == 2) {

																	SafeCloudApp
																			.toast(res.message);
																	// The first item with a matching id is removed; if
																	// none matches, remove is called with a new empty
																	// MessageListItem.
																	MessageListItem delItem = new MessageListItem();
																	for (MessageListItem item : mMessageList) {
																		if (item.getId()
																				.equals(msgId)) {
																			delItem = item;
																			break;
																		}
																	}
																	mMessageList
																			.remove(delItem);
																	if (mMessageList
																			.size() == 0) {
																		setRightText(
																				getString(R.string.clean),
																				R.color.text_grey);
																	} else {
																		setRightText(
																				getString(R.string.clean),
																				R.color.bg_white);
																	}
																	mMessageAdapter
																			.notifyDataSetChanged();
																	mHashMapMsgList
																			.put(type,
																					JSONArray
																							.toJSONString(mMessageList));
																	// Anchors are recomputed after the removal so later
																	// pulls start from the remaining first and last
																	// items.
																	if (mMessageList
																			.size() > 0) {
																		tailId = mMessageList
																				.get(mMessageList
																						.size() - 1)
																				.getId();
																		headId = mMessageList
																				.get(0)
																				.getId();
																	} else {
																		tailId = null;
																		headId = null;
																	}

																} else if (res.state == 1) {

																	// Same session handling as in getMessageList: acted
																	// on only when requestTime is greater than
																	// getMyLoginTime(), with a relogin after 2000 ms on
																	// code 100.
																	if (requestTime > getMyLoginTime()) {
																		if (res.code == 100) {
																			showInfoPopup(
																					getString(R.string.your_need_to_relogin),
																					null);
																			new Handler()
																					.postDelayed(
																							new Runnable() {
																								public void run() {

																									MainActivity
																											.clearLoginInfo();
																									Intent intent = new Intent(
																											getApplication(),
																											LoginActivity.class);
																									startActivity(intent);
																									finish();
																								}
																							},
																							2000);
																		} else {
																			showInfoPopup(
																					res.message,
																					null);
																		}
																	}

																} else {

																	showInfoPopup(
																			getString(R.string.data_null),
																			null);
																}
															}
														}
													},
													new Response.ErrorListener() {
														@Override
														public void onErrorResponse(
																VolleyError error) {
															L
																	.handleException(error);
															SafeCloudApp
																	.toast(R.string.network_failed);
															hideProgressPopup();
														}
													});
										}
									});
						}
						return true;
					}
				});
	}

	/**
	 * Stops any voice message that is playing when the screen is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		MessageVoicePlayClickListener.stopPlay();
	}

	/**
	 * Shows a drop-down menu under the top banner and swaps the right-button icon between open and
	 * closed while it is shown.
	 */
	private void showMessageCenterMenu() {
		final View view = View.inflate(this, R.layout.popup_menu_main, null);
		// Tapping outside the menu panel, on the inflated root, dismisses the popup.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mpopupMenu.dismiss();
			}
		});
		View layout = view.findViewById(R.id.popup_menu_main);

		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		// The panel takes focus so it receives the back key itself and can dismiss the menu.
		layout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isback = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mpopupMenu.dismiss();
					isback = true;
				}
				return isback;
			}
		});

		// The pop_read_all entry calls cleanAllMessage, and the pop_clean entry below calls
		// readAllMessage.
		view.findViewById(R.id.pop_read_all).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mpopupMenu.dismiss();
						cleanAllMessage();
					}

				});
		view.findViewById(R.id.pop_clean).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mpopupMenu.dismiss();
						readAllMessage();
					}

				});
		// The PopupWindow is built on the first call only; later calls show the same window,
		// holding the view inflated on that first call.
		if (mpopupMenu == null) {
			mpopupMenu = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mpopupMenu.setAnimationStyle(R.style.TopInTopOut);
			mpopupMenu.setFocusable(true);
			// A background drawable with color 0, fully transparent, is set on the window.
			mpopupMenu.setBackgroundDrawable(new PaintDrawable(0));
			mpopupMenu.setOutsideTouchable(false);
			mpopupMenu
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						public void onDismiss() {
							setRightButtonImage(R.drawable.icon_menu_close);
						}
					});
		}
		// The open icon is set only when the activity is not finishing; the dismiss listener sets
		// the close icon back.
		mpopupMenu.showAsDropDown(findViewById(R.id.top_banner_layout));
		if (!isFinishing()) {
			mpopupMenu.update();
			setRightButtonImage(R.drawable.icon_menu_open);
		}
	}

	/**
	 * After confirmation, asks the server to delete every message in this category and, on
	 * success, empties the list, the anchors and the cached entry.
	 */
	private void cleanAllMessage() {
		showInfoTwoBtnPopup(getString(R.string.pls_confirm_clean_all), null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideInfoTwoBtnPopup();
						ApiParams params = new ApiParams();
						// Type "2" deletes a whole category given by categoryId, while the
						// long-press path uses type "1" with a single messageId.
						params.put("type", "2");
						params.put("categoryId", type);
						showProgressPopup();
						executeRequest("message/deleteMessage.action", params,
								0, new Response.Listener<APIResult>() {
									@Override
									public void onResponse(APIResult res) {
										hideProgressPopup();
										stopLoad();
										if (res == null) {
											showInfoPopup(
													getString(R.string.data_null),
													null);
										} else {
											// As with single deletes, states 0 and 2 both count as
											// success.
											if (res.state == 0
													|| res.state == 2) {

												SafeCloudApp.toast(res.message);
												mMessageList.clear();
												imgNull.setVisibility(View.VISIBLE);
												mMessageListView
														.setPullLoadEnable(false);
												tailId = null;
												headId = null;
												// The cache now holds an empty JSON array, so a
												// later onCreate parses an empty list and onResume
												// does a full initial load.
												mHashMapMsgList
														.put(type,
																JSONArray
																		.toJSONString(mMessageList));

												mMessageAdapter
														.notifyDataSetChanged();
												setRightText(
														getString(R.string.clean),
														R.color.text_grey);
											} else if (res.state == 1) {

												if (requestTime > getMyLoginTime()) {
													if (res.code == 100) {
														showInfoPopup(
																getString(R.string.your_need_to_relogin),
																null);
														new Handler()
																.postDelayed(
																		new Runnable() {
																			public void run() {

																				MainActivity
																						.clearLoginInfo();
																				Intent intent = new Intent(
																						getApplication(),
																						LoginActivity.class);
																				startActivity(intent);
																				finish();
																			}
																		}, 2000);
													} else {
														showInfoPopup(
																res.message,
																null);
													}
												}

											} else {
												showInfoPopup(
														getString(R.string.data_null),
														null);
											}
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										L.handleException(error);
										SafeCloudApp.toast(R.string.network_failed);
										hideProgressPopup();
										stopLoad();
									}
								});
					}
				});
	}

	private void readAllMessage() {
	}

	/**
	 * Pull-down fetches newer messages only when a head anchor exists and no fetch is running;
	 * otherwise the indicator is stopped at once.
	 */
	@Override
	public void onRefresh() {
		if (TextUtils.isEmpty(headId) || isLoading) {
			stopLoad();
		} else {
			// RequestManager.cancelAll is called with this activity before the new request is
			// sent.
			RequestManager.cancelAll(this);
			getMessageList(NEW_MSG);
		}
	}

	/**
	 * Pull-up fetches older messages only when a tail anchor exists and no fetch is running;
	 * otherwise the indicator is stopped at once.
	 */
	@Override
	public void onLoadMore() {
		if (TextUtils.isEmpty(tailId) || isLoading) {
			stopLoad();
		} else {
			RequestManager.cancelAll(this);
			getMessageList(HISTORY_MSG);
		}
	}

	/**
	 * Ends both pull animations, stamps the refresh label with the current local time as
	 * yyyy-MM-dd HH:mm:ss, and clears isLoading; it is the only place that flag is reset.
	 */
	private void stopLoad() {
		mMessageListView.stopRefresh();
		mMessageListView.stopLoadMore();
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		mMessageListView.setRefreshTime(date);
		isLoading = false;
	}
}
