/*
 * Lists the device's contacts that have mobile numbers, sorted and grouped under letter headers,
 * and lets the user send friend requests or SMS invitations from the rows. onResume reads the
 * contacts provider once into mSourceList and sends the numbers to the server. showContactList
 * then merges the returned matches into each item's state and rebuilds mContactList, the list the
 * adapter shows. alphaIndexer and sections are built in the same pass, so the letter bar can jump
 * to a group and flash its letter in a floating overlay. Row actions are handled as messages 2 and
 * 3 on ContactListHandler, which is handed to the adapter. The source and match lists survive
 * recreation as JSON in the saved-state bundle.
 */
package com.melnevan.tianshui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.ContactListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.ContactListItem;
import com.melnevan.tianshui.ui.MyLetterListView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.ContactComparator;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PingYinUtil;
import com.melnevan.tianshui.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ContactListActivity extends TopBannerActivity {
	@InjectView(R.id.list_view)
	ListView mListView;
	@InjectView(R.id.MyLetterListView)
	MyLetterListView letterListView;
	@InjectView(R.id.img_null)
	ImageView imgNull;

	/**
	 * Rows the adapter displays: contact items plus header items whose only content is a letter as
	 * the contact name. It is created in InitView and shared by reference with the adapter, so it
	 * is cleared and refilled, never replaced.
	 */
	private List<ContactListItem> mContactList;
	/**
	 * Server match records for the sent numbers. It stays null until the check request succeeds or
	 * a saved state restores it.
	 */
	private List<ContactListItem> mCheckResultContactList;
	/**
	 * Every qualifying contact read from the provider. Null means not yet loaded, which makes
	 * onResume query the provider.
	 */
	private List<ContactListItem> mSourceList;
	/**
	 * Items from mSourceList whose names contain the search text. These are the same objects, so
	 * states set while they are shown also change the source items.
	 */
	private List<ContactListItem> mSearchSourceList;
	/**
	 * The handler holds the activity only through a WeakReference, so queued messages do not keep
	 * a finished activity reachable.
	 */
	private ContactListHandler mHandler = new ContactListHandler(
			new WeakReference<>(this));
	private ContactListAdapter mAdapter;
	private String[] sections;// 存放存在的汉语拼音首字母
	private OverlayThread overlayThread; // 隐藏首字母对话框
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	private TextView overlay; // 对话框首字母textview

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_contact_list,
				R.string.title_activity_contact_list);
		super.onCreate(savedInstanceState);
		// Restores the lists written by onSaveInstanceState. A restored mSourceList makes onResume
		// skip the provider query.
		if (savedInstanceState != null) {

			String source = savedInstanceState.getString("source");
			if (source != null) {
				mSourceList = JSONArray.parseArray(source, ContactListItem.class);
			}

			String checkResult = savedInstanceState.getString("checkResult");
			if (checkResult != null) {
				mCheckResultContactList = JSONArray.parseArray(checkResult,
						ContactListItem.class);
			}

		}

		// Views must be injected before InitView, because InitView configures mListView and
		// letterListView.
		ButterKnife.inject(this);
		InitView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only runs when nothing was loaded or restored, so returning to the activity does not
		// re-read the contacts provider.
		if (mSourceList == null) {
			showProgressPopup();
			mSourceList = new ArrayList<ContactListItem>();
			ContentResolver cr = getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					null, null, null);
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					String id = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					String name = cur
							.getString(cur
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					// HAS_PHONE_NUMBER is read as a string and parsed. Contacts with zero skip the
					// per-contact phone query.
					if (Integer
							.parseInt(cur.getString(cur
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						Cursor pCur = cr.query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = ?", new String[] { id }, null);
						while (pCur.moveToNext()) {
							// Strips every non-digit, so "+1 (555) 010-99" becomes "155501099"
							// before the comparisons below.
							String phoneNo = pCur
									.getString(
											pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
									.replaceAll("[^0-9]", "").trim();
							// The user's own number and numbers Utils.isCellPhone rejects are
							// skipped. A contact with several qualifying numbers yields one item
							// per number.
							if (!phoneNo.equals(getMyInfo().getCTel())&&Utils.isCellPhone(phoneNo)) {
								ContactListItem item = new ContactListItem();
								item.setContactName(name);
								item.setCTel(phoneNo);
								// State 3 is the default. showContactList overwrites it with 1 or
								// 2 only when the server reports a match for the number.
								item.setState(3);
								item.setIRegType(5);
								item.setPinyinName(PingYinUtil
										.getPingyinName(name));
								mSourceList.add(item);
							}
						}
						pCur.close();
					}
				}
			}
			cur.close();
		}

		// With no contacts, the placeholder image replaces the list and any previously shown rows
		// are cleared.
		if (mSourceList.size() == 0) {
			imgNull.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mContactList.clear();
			mAdapter.notifyDataSetInvalidated();
			hideProgressPopup();
		} else {
			imgNull.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// The first check sends all numbers joined by "|", for example items a and b give
			// "a|b".
			if (mCheckResultContactList == null) {
				StringBuffer sbTels = new StringBuffer();
				for(ContactListItem item:mSourceList){
					sbTels.append(item.getCTel()).append("|");
				}
				// Removes the trailing separator. This branch only runs when mSourceList is
				// non-empty, so at least one "|" exists.
				sbTels.deleteCharAt(sbTels.length()-1);
				L.i(sbTels.toString());
				executeRequest("user/checkContacts.action",
						new ApiParams().with("tels",sbTels.toString()),
						0, new Response.Listener<APIResult>() {
							@Override
							public void onResponse(APIResult result) {
								hideProgressPopup();
								// States 0 and 2 count as success. Any other state only hides the
								// progress popup and leaves the rows unbuilt.
								if (result.state == 2
										|| result.state == 0) {
									mCheckResultContactList = JSONArray.parseArray(
											result.result, ContactListItem.class);
									showContactList(mSourceList);
								}
							}

						});
			} else if (mContactList.isEmpty()) {
				showContactList(mSourceList);
			}
		}

	}

	/**
	 * Marks each item of srcList from the server matches, sorts a copy with ContactComparator,
	 * inserts a header row whenever the letter changes, and records each group's start in
	 * alphaIndexer and sections. Header rows have only a name, so code that reads mContactList by
	 * position must allow for them.
	 */
	private void showContactList(List<ContactListItem> srcList){
		showProgressPopup();
		for (ContactListItem item : srcList) {
			String tel = item.getCTel();
			// 服务器比对结果可能尚未返回
			if (mCheckResultContactList != null) {
				// Linear scan per item. The first record with an equal number decides the state,
				// and the break stops the scan there.
				for (ContactListItem listItem : mCheckResultContactList) {
					if (tel != null && tel.equals(listItem.getCTel())) {
						item.setCAvatar(listItem.getCAvatar());
						item.setCName(listItem.getCName());
						item.setId(listItem.getId());
						item.setIRegType(listItem.getIRegType());
						// Matched numbers become state 1 when Utils.isFriend accepts the returned
						// id, otherwise state 2. Unmatched items keep their previous state.
						if (Utils.isFriend(listItem.getId())) {
							// 大伙儿都是好朋友
							item.setState(1);
							break;
						}
						// 跪求好友
						item.setState(2);
						break;
					}
				}
			}
		}

		// Sorting a copied array leaves the order of srcList itself unchanged.
		ContactListItem[] ItemArray = new ContactListItem[srcList.size()];
		for(int i=0;i<srcList.size();i++){
			ItemArray[i] = srcList.get(i);
		}

		Arrays.sort(ItemArray, new ContactComparator());

		mContactList.clear();
		for (int i = 0; i < ItemArray.length; i++) {
			String currentStr = ItemArray[i].getContactName();

			String currentAlpha = PingYinUtil.getAlpha(PingYinUtil
					.getPingyinName(currentStr));
			String previewAlpha;
			if (i - 1 >= 0) {
				String previewStr = ItemArray[i-1].getContactName();
				previewAlpha = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(previewStr));
			} else {
				// A single space stands for "no previous item", so the first item gets a header
				// unless its letter is also a space.
				previewAlpha = " ";
			}

			// For example, sorted items with letters A, A, B produce the rows [A header, item,
			// item, B header, item].
			if (!previewAlpha.equals(currentAlpha)) {
				ContactListItem alphaItem = new ContactListItem();
				alphaItem.setContactName(currentAlpha);
				mContactList.add(alphaItem);
			}
			mContactList.add(ItemArray[i]);
		}

		mAdapter.notifyDataSetInvalidated();
		// sections is sized to the row count and indexed by row position, so only group-start
		// slots are set and sections[position] gives the letter at an alphaIndexer position.
		sections = new String[mContactList.size()];
		alphaIndexer.clear();
		for (int i = 0; i < mContactList.size(); i++) {
			// 当前汉语拼音首字母
			String currentStr = PingYinUtil.getAlpha(PingYinUtil
					.getPingyinName(mContactList.get(i).getContactName()));
			// 上一个汉语拼音首字母，如果不存在为" "
			String previewStr = (i - 1) >= 0 ? PingYinUtil.getAlpha(PingYinUtil
					.getPingyinName(mContactList.get(i-1).getContactName()))
					: " ";
			// An entry is stored only where the computed letter changes from the row before. A
			// later row with a repeated letter would overwrite the earlier position.
			if (!previewStr.equals(currentStr)) {
				String name = PingYinUtil.getAlpha(PingYinUtil
						.getPingyinName(mContactList.get(i).getContactName()));
				alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}
		hideProgressPopup();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// mContactList is not saved. onResume rebuilds it from these two lists after recreation.
		super.onSaveInstanceState(outState);
		if(mSourceList!=null)
			outState.putString("source",
					JSON.toJSONString(mSourceList));

		if(mCheckResultContactList!=null)
			outState.putString("checkResult",
					JSON.toJSONString(mCheckResultContactList));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Undoes the addView made by initOverlay during InitView.
		windowManager.removeViewImmediate(overlay);

	}

	private void InitView() {
		showLeftButton();
		setLeftButtonImage(R.drawable.back);
		setLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 标题文字
		setTitltClick();
		// 搜索按钮
		showRightButton();
		setRightButtonImage(R.drawable.melnevan_search);
		setRightClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearch();
			}
		});

		getSearchEdt().setHint(R.string.pls_search_contact);
		TextWatcher searchWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				String newText = s.toString();
				if (!TextUtils.isEmpty(newText)) {
					mSearchSourceList = new ArrayList<ContactListItem>();
					for (ContactListItem item : mSourceList) {
						// Case-sensitive substring match via String.contains. Items with empty
						// names never match.
						if (!TextUtils.isEmpty(item.getContactName())&&item.getContactName().contains(newText)) {
							mSearchSourceList.add(item);
						}
					}
					showContactList(mSearchSourceList);
				}else{
					showContactList(mSourceList);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		getSearchEdt().addTextChangedListener(searchWatcher);

		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

			}
		});
		// The rows and adapter are created here, before onResume, which clears and invalidates
		// them.
		mContactList = new ArrayList<>();
		mAdapter = new ContactListAdapter(this, mContactList, mHandler);
		mListView.setAdapter(mAdapter);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndexer = new HashMap<String, Integer>();
		overlayThread = new OverlayThread();
		initOverlay();

	}

	// 显示搜索栏
	@Override
	public void showSearch() {
		// Focuses the search field, shows the keyboard, and turns the right button into a close
		// button that calls hideSearch.
		super.showSearch();
		getSearchEdt().requestFocus();
		// 隐藏左侧按钮
		hideLeftButton();
		setRightButtonImage(R.drawable.search_close);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(getSearchEdt(), InputMethodManager.SHOW_IMPLICIT);
		setRightClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSearch();
			}
		});
	}

	// 关闭搜索栏
	@Override
	public void hideSearch() {
		super.hideSearch();
		showLeftButton();
		// Rebuilds from the full list, since the watcher may have left a filtered one shown.
		showContactList(mSourceList);
		setRightButtonImage(R.drawable.melnevan_search);
		// 关闭后输入法，不管是否打开
		Utils.hideInput(this);
		// 设置重新搜索
		setRightClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearch();
			}
		});
	}

	private class LetterListViewListener
			implements
			com.melnevan.tianshui.ui.MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no group in the list are ignored.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				mListView.setSelection(position);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Any pending hide is cancelled and reposted, so rapid touches keep the overlay
				// visible until one second after the last.
				mHandler.removeCallbacks(overlayThread);
				// 延迟一秒后执行，让overlay为不可见
				mHandler.postDelayed(overlayThread, 1000);
			}
		}
	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			// Runs on mHandler, which was created with the activity on the main thread, so the
			// view is changed on that thread.
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the ShareSDK share flow on the "ShortMessage" platform with an invitation text that
	 * includes the user's name and HomeClient.getUpgradeApp().
	 */
	private void sendDownloadSMS(String tel, final int pos) {
		OnekeyShare oks = new OnekeyShare();
		oks.setText("您好，好友" + getMyInfo().getCName() + "邀请您安装平安云客户端软件，共同参与智能地理、交互分享的生活。\n下载地址："
				+ HomeClient.getUpgradeApp());
		// The recipient is set only for a non-empty number.
		if (!TextUtils.isEmpty(tel)) {
			oks.setAddress(tel);
		}

		oks.setSilent(false);
		oks.disableSSOWhenAuthorize();
		oks.setCallback(new OneKeyShareCallback());
		oks.setPlatform("ShortMessage");

		// 显示快捷分享
		oks.show(this);
	}

	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(ContactListActivity.this);
		overlay = (TextView) inflater.inflate(
				R.layout.component_letter_overlay, null);
		// Stays invisible until a letter is touched.
		overlay.setVisibility(View.INVISIBLE);
		// FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and key input pass through the
		// overlay to the activity.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_title_txt:
			// A tap on the title scrolls the list back to the top.
			mListView.smoothScrollToPosition(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Handles row actions. Message 2 sends a friend request and message 3 sends an SMS invitation,
	 * both for the row at the "pos" extra.
	 */
	public class ContactListHandler extends Handler {
		private WeakReference<ContactListActivity> weakReference;

		public ContactListHandler(WeakReference<ContactListActivity> wk) {
			weakReference = wk;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final ContactListActivity activity = weakReference.get();
			if (activity != null) {
				// Drops any other queued request or invitation messages, so repeated taps queued
				// behind this one are discarded.
				if (activity.mHandler.hasMessages(2)) {
					activity.mHandler.removeMessages(2);
				}
				if (activity.mHandler.hasMessages(3)) {
					activity.mHandler.removeMessages(3);
				}
				// pos indexes mContactList, header rows included. Bundle.getInt returns 0 when
				// "pos" is absent.
				final int pos = msg.getData().getInt("pos");
				// The first visible position is saved so the scroll position can be restored after
				// notifyDataSetInvalidated.
				final int loc = mListView.getFirstVisiblePosition();
				switch (msg.what) {
				case 2:
					// Visitors get a popup leading to VisitorCompleteActivity instead of a
					// request.
					if(isVisitor()){
						showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								hideInfoTwoBtnPopup();
								startActivity(new Intent(activity,VisitorCompleteActivity.class));
							}
						});
					}else {
						executeRequest(
								"friendship/sendFriendRequest.action",
								new ApiParams().with("friendId",
										mContactList.get(pos).getId()).with("addType",3),
								0, new Response.Listener<APIResult>() {
									@Override
									public void onResponse(APIResult result) {
										if (result == null) {
											showInfoPopup(
													getString(R.string.data_null), null);
											return;
										}

										// On success, the cached friend list is refreshed and the
										// row's state changes before the list is redrawn at loc.
										if (result.state == 0
												|| result.state == 2) {
											SafeCloudApp.toast(result.message);
											SafeCloudApp.getmCache()
													.refreshFriendList(1, null);
											// After a successful request the row waits for the
											// other side to confirm.
											mContactList.get(pos).setState(ContactListItem.STATE_WAIT_CONFIRM);
											mAdapter.notifyDataSetInvalidated();
											mListView.setSelection(loc);
										} else if (result.state == 1) {
											// 登陆时间比请求时间旧
											if (requestTime > getMyLoginTime()) {
												// Code 100 shows a relogin notice, then after 2000
												// ms clears the login info, opens LoginActivity and
												// finishes.
												if (result.code == 100) {
													showInfoPopup(
															getString(R.string.your_need_to_relogin),
															null);
													new Handler().postDelayed(
															new Runnable() {

																@Override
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
													showInfoPopup(
															result.message, null);
												}
											}
										} else {
											showInfoPopup(
													getString(R.string.data_null),
													null);
										}

									}
								},
								new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										L.handleException(error);
										SafeCloudApp.toast(R.string.network_failed);
									}
								});
					}
					break;
				// The row is marked state 4 as soon as the share flow opens, independent of
				// whether the SMS is actually sent.
				case 3:
					// 发送短信
					sendDownloadSMS(mContactList.get(pos).getCTel(),pos);
					// 设置状态为4
					mContactList.get(pos).setState(4);
					mAdapter.notifyDataSetInvalidated();
					mListView.setSelection(loc);
					break;
				default:
					break;
				}
			}
		}
	}
}
