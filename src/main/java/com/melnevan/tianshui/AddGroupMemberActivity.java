/*
 * Shows the friend list as checkable rows grouped under letter headers, for choosing group
 * members, and returns the chosen ids as JSON. Each onResume loads friends from the app cache and
 * sorts them by pinyin. It keeps only some of them, inserts a header row before each new initial,
 * and rebuilds the letter-to-row index that the side letter bar uses to jump the list and flash an
 * overlay. Row taps toggle selection within the group size limit and update the title count and
 * the save button; save asks for confirmation before setting the result.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.melnevan.tianshui.adapter.AddGroupMemberAdapter;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.MelnevanScanResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.MyLetterListView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PingYinUtil;
import com.melnevan.tianshui.utils.PinyinComparator;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class AddGroupMemberActivity extends TopBannerActivity {

	@InjectView(R.id.list_view)
	ListView mListView;

	@InjectView(R.id.MyLetterListView)
	MyLetterListView letterListView;

	/**
	 * Request code for the scan screen; onActivityResult handles only this code.
	 */
	private static final int CAMERA_SCAN = 0;

	// 首字母集
	private HashMap<String, Integer> alphaIndexer;

	// 存放存在的汉语拼音首字母
	private String[] sections;

	/**
	 * Main-thread handler that posts the delayed overlay hide; initView replaces it with a new
	 * one.
	 */
	private Handler mHandler = new Handler();
	/**
	 * A single runnable instance, so removeCallbacks can cancel a pending hide before a new one is
	 * posted.
	 */
	private OverlayThread overlayThread;
	/**
	 * Letter bubble that initOverlay adds to the window manager and onDestroy removes.
	 */
	private TextView overlay;

	private AddGroupMemberAdapter mAdapter;

	/**
	 * Static, so it is shared by every instance of this activity; the adapter is built on this
	 * list object, and onResume clears and refills it rather than replacing it.
	 */
	public static List<FriendListItem> mFriendList = new ArrayList<FriendListItem>();

	/**
	 * Members already chosen, parsed from the selectedFriends intent extra and marked as checked
	 * in the adapter after each load.
	 */
	List<FriendListItem> selectedFriends = new ArrayList<FriendListItem>();

	/**
	 * Ends true after a tap only if some row is checked; the save button acts only while it is
	 * true.
	 */
	private boolean isChanged;

	/**
	 * Preference key holding a friend id that onResume preselects once.
	 */
	private static final String NEW_SELECTED_ID = "newSelectedId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_add_group_member,
				R.string.title_activity_add_group_member);
		super.onCreate(savedInstanceState);

		selectedFriends = JSONArray.parseArray(
				getIntent().getStringExtra("selectedFriends"),
				FriendListItem.class);

		// Injection must come before initView, which uses mListView and letterListView.
		ButterKnife.inject(this);
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the whole list on every resume from cached friend details, which are delivered
		// to the listener below.
		SafeCloudApp.getmCache().getFriendDetailList(AddGroupMemberActivity.this, -1,
                    new FileCache.UserInfoListener<List<CacheUserInfo>>() {

						@Override
						public void onResponse(List<CacheUserInfo> response) {
                                // An empty response leaves the previous rows and letter index
                                // untouched.
                                if (response.size() == 0) {
                                    return;
                                }
                                // Missing avatar, name or nickname become empty strings, so later
                                // code sees no nulls in these fields.
                                FriendListItem[] ItemArray = new FriendListItem[response.size()];
                                for (int i = 0; i < response.size(); i++) {
                                    CacheUserInfo responseItem = response.get(i);
                                    ItemArray[i] = new FriendListItem();
                                    ItemArray[i].setCFriendId(responseItem.getId());
                                    ItemArray[i].setCAvatar(TextUtils.isEmpty(responseItem.getCAvatar()) ? "" : responseItem.getCAvatar());
                                    ItemArray[i].setCName(TextUtils.isEmpty(responseItem.getCName()) ? "" : responseItem.getCName());
                                    ItemArray[i].setCNickname(TextUtils.isEmpty(responseItem.getFriendNickname()) ? "" : responseItem.getFriendNickname());
                                    ItemArray[i].setIRegType(responseItem.getIRegType());
                                }
								// Sorting must come first, because a header is added only where an
								// entry's initial differs from the listed entry before it.
								Arrays.sort(ItemArray, new PinyinComparator());
								mFriendList.clear();
								for (int i = 0; i < ItemArray.length; i++) {
									// Only entries with registration type 5, or an id that
									// Utils.isDeviceEditable accepts, are listed; the others are
									// skipped and add no header.
									if (ItemArray[i].getIRegType() == 5 || Utils.isDeviceEditable(ItemArray[i].getCFriendId())) {
										String currentStr;
										if (TextUtils.isEmpty(ItemArray[i].getCNickname())) {
											currentStr = ItemArray[i].getCName();
										} else {
											currentStr = ItemArray[i].getCNickname();
										}
										String currentAlpha = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(currentStr));
										String previewAlpha;
										// The last row in mFriendList is always a friend row,
										// because a header is added only right before its friend.
										// Example: sorted initials A, A, B give rows A-header, A1,
										// A2, B-header, B1.
										if (!mFriendList.isEmpty()) {
											String previewStr;
											if (TextUtils.isEmpty(mFriendList.get(mFriendList.size() - 1).getCNickname())) {
												previewStr = mFriendList.get(mFriendList.size() - 1).getCName();
											} else {
												previewStr = mFriendList.get(mFriendList.size() - 1).getCNickname();
											}
											previewAlpha = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(previewStr));
										} else {
											previewAlpha = " ";
										}
										if (!previewAlpha.equals(currentAlpha)) {
											FriendListItem alphaItem = new FriendListItem();
											alphaItem.setCName(currentAlpha);
											mFriendList.add(alphaItem);
										}
										mFriendList.add(ItemArray[i]);
									}
								}

								// Selection is set up over the new rows, and then the members
								// passed in the intent are marked.
								mAdapter.initialSelectItems(mFriendList);
								mAdapter.setIsSelected(selectedFriends);
								mAdapter.notifyDataSetChanged();

								// Rebuilt from scratch: alphaIndexer maps each initial to the row
								// where it first appears, and sections holds that initial at the
								// same index and null elsewhere. For example, rows whose initials
								// read A, A, B give A→0 and B→2.
								alphaIndexer = new HashMap<String, Integer>();
								sections = new String[mFriendList.size()];

								for (int i = 0; i < mFriendList.size(); i++) {
									// 当前汉语拼音首字母
									String currentStr = PingYinUtil
											.getAlpha(PingYinUtil
													.getPingyinName(displayName(mFriendList
															.get(i))));
									// 上一个汉语拼音首字母，如果不存在为" "
									String previewStr = ((i - 1) >= 0) ? PingYinUtil
											.getAlpha(PingYinUtil
													.getPingyinName(displayName(mFriendList
															.get(i - 1))))
											: " ";
									if (!previewStr.equals(currentStr)) {
										String name = PingYinUtil
												.getAlpha(PingYinUtil
														.getPingyinName(displayName(mFriendList
																.get(i))));
										alphaIndexer.put(name, i);
										sections[i] = name;
									}
								}

								// The stored id is compared with each row's id, and header rows,
								// which have no id, fail the null check. On the first match the
								// row is checked and the key is cleared so this happens once. Save
								// is then enabled and the title count updated.
								if (!PrefsUtils.load(NEW_SELECTED_ID, "").equals("")) {
									for (int i = 0; i < mFriendList.size(); i++) {
										L.i("ffei", mFriendList.get(i).getCFriendId() + "(" + i + ")");
										if (mFriendList.get(i).getCFriendId() != null && mFriendList.get(i).getCFriendId().equals(PrefsUtils.load(NEW_SELECTED_ID, ""))) {
											L.i("ffei", mFriendList.get(i).getCFriendId() + "(" + "sss" + ")");
											mAdapter.getIsSelected().put(i, true);
											PrefsUtils.refresh(NEW_SELECTED_ID, "");
											mAdapter.notifyDataSetChanged();
											setRightText(R.string.save,
                                                            R.color.text_white);
											isChanged = true;
                                            setTitle(getString(R.string.title_activity_add_group_member) + "(" + (mAdapter.getSelectItems().size() + 1) + getString(R.string.of_twenty_person) + ")");
											break;
										}
									}
								}
							}
                });

	}

	private void initView() {
		showLeftButton();
		setLeftButtonImage(R.drawable.back);
		// Back leaves without setting a result.
		setLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		showRightText();
		// Save starts grey and turns white while any row is checked.
		setRightText(R.string.save, R.color.text_grey);

		setRightClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing checked the tap does nothing. In the confirm popup the first
				// listener closes without a result; the second returns the selected items as JSON
				// under friendIds with RESULT_OK.
				if (isChanged) {
					showInfoTwoBtnPopup("请确认保存群成员修改", null,
							new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									hideInfoTwoBtnPopup();
									finish();
								}
							}, new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									hideInfoTwoBtnPopup();
									Intent intent = new Intent();
									intent.putExtra("friendIds", JSON
											.toJSONString(mAdapter
													.getSelectItems()));
									setResult(RESULT_OK, intent);
									finish();
								}
							}, true);
				}
			}
		});

		// The adapter is given the static list, which onResume refills before calling
		// notifyDataSetChanged.
		mAdapter = new AddGroupMemberAdapter(AddGroupMemberActivity.this,
				mFriendList);
		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(0);

        // Shows the selected count plus one, e.g. 3 checked rows show 4, before the per-group
        // suffix.
        setTitle(getString(R.string.title_activity_add_group_member) + "(" + (mAdapter.getSelectItems().size() + 1) + getString(R.string.of_twenty_person) + ")");

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
                // Header rows carry only a letter and no friend id, so taps on them are ignored.
                if (adapter.getAdapter().getItem(position) != null
                            && !TextUtils.isEmpty(((FriendListItem) adapter.getAdapter().getItem(position)).getCFriendId())) {
                    // Adding is allowed only below max minus one, so the shown count of size plus
                    // one never exceeds the maximum. The check runs before the toggle, so at the
                    // limit only a checked row can be tapped, to uncheck it.
                    if (mAdapter.getSelectItems().size() < SafeCloudApp.getGroupMaxMember() - 1
                            || Boolean.TRUE.equals(mAdapter.getIsSelected().get(position))) {
                        // The checkbox is toggled through the row's view holder, and its new state
                        // is stored in the adapter's map under this position.
                        AddGroupMemberAdapter.ContactListViewHolder holder = (AddGroupMemberAdapter.ContactListViewHolder) view.getTag();
                        holder.mCheckbox.toggle();
                        mAdapter.getIsSelected().put(position, holder.mCheckbox.isChecked());
                        int newSelected = mAdapter.getSelectItems().size() + 1;
                        setTitle(getString(R.string.title_activity_add_group_member) + "(" + newSelected + getString(R.string.of_twenty_person) + ")");
                        setRightText(R.string.save, R.color.text_grey);
                        // isChanged is recomputed from scratch and ends true only if some position
                        // in the map is checked, so unchecking the last row greys save again.
                        isChanged = false;
                        for (int i = 0; i < mAdapter.getIsSelected().size(); i++) {
                            if (mAdapter.getIsSelected().get(i).equals(true)) {
                                setRightText(R.string.save, R.color.text_white);
                                isChanged = true;
                                break;
                            }
                        }
                    } else {
                        // Reached only when adding would pass the limit: with a maximum of 20,
                        // tapping an unchecked row while 19 are checked lands here.
                        showInfoPopup(getString(R.string.this_group_have_twenty_person_already), null);
                    }
                }
            }
        });

		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		// Empty index, so letter touches before the first load find nothing; onResume replaces it.
		alphaIndexer = new HashMap<String, Integer>();
		mHandler = new Handler();
		overlayThread = new OverlayThread();
		// The overlay is added to the window here and stays until onDestroy removes it.
		initOverlay();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.rl_scan:
			// Both actions require the user's own name to be filled in; otherwise a prompt is
			// shown instead.
			if (TextUtils.isEmpty(getMyInfo().getCName())) {
                showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
			} else {
				startActivityForResult(new Intent(activity, ScanActivity.class),
						CAMERA_SCAN);
			}
			break;
		case R.id.rl_contacts:
			if (TextUtils.isEmpty(getMyInfo().getCName())) {
				showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
			} else {
				startActivity(new Intent(activity, ContactListActivity.class));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case CAMERA_SCAN:
			if (resultCode == RESULT_OK) {
				String qrId = data.getStringExtra("userId");
				// Only these three letter cases of the scheme, or the app-id scheme, are accepted.
				if (qrId.contains("melnevan://") || qrId.contains("Melnevan://")
						|| qrId.contains("MELNEVAN://") || qrId.contains("MELNEVAN-ID://")) {
					String[] trunks = qrId.split("://");
					// split drops trailing empty strings, so a string ending right after :// gives
					// one part and counts as a failed scan.
					if (trunks.length < 2) {
						SafeCloudApp.toast(R.string.scan_fail);
					} else if (trunks[1].contains("GROUP-")) {
						addGroup(trunks[1].substring("GROUP-".length()));
					} else if (trunks[0].equals("MELNEVAN-ID")) {
						addApp(trunks[1], false);
					} else if (trunks[0].equalsIgnoreCase("melnevan")) {
						SafeCloudApp.toast(R.string.scan_fail);
					}
				} else if (qrId.contains(HomeClient.getQRHeader())) {
					// For this QR format a non-empty md5 counts as a failure; type 1 adds an app
					// by id, type 2 adds a group by token, and any other type does nothing.
					MelnevanScanResult qrBody = MelnevanScanResult.parse(qrId);

					if (!TextUtils.isEmpty(qrBody.getMd5())) {
						SafeCloudApp.toast(R.string.scan_fail);
					} else {
						if (!TextUtils.isEmpty(qrBody.getType())
								&& qrBody.getType().equals("1")) {
							addApp(qrBody.getId(), false);
						} else if (!TextUtils.isEmpty(qrBody.getType())
								&& qrBody.getType().equals("2")) {
							addGroup(qrBody.getToken());
						}
					}
				} else {
					SafeCloudApp.toast(R.string.scan_fail);
				}

			} else {
				// A cancelled or failed scan also shows the failure toast.
				SafeCloudApp.toast(R.string.scan_fail);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Removes the overlay window that initOverlay added.
		windowManager.removeViewImmediate(overlay);
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no section in the list are ignored.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				mListView.setSelection(position);
				// Every index stored in alphaIndexer has its initial in sections, so this lookup
				// yields the touched section's letter.
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Cancelling first leaves only one hide pending, so the overlay disappears one
				// second after the last letter change.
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
			// Runs on the main handler, not on a separate thread.
			overlay.setVisibility(View.GONE);
		}

	}

	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.component_letter_overlay, null);
		// Starts hidden; the letter listener makes it visible.
		overlay.setVisibility(View.INVISIBLE);
		// A wrap-content application window that takes neither focus nor touches, so taps pass
		// through to the list beneath; the translucent format allows a see-through background.
		WindowManager.LayoutParams param = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT
		);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(overlay, param);
	}

	private String displayName(FriendListItem item) {
		// The nickname wins over the name; onResume applies the same rule when it picks initials.
		return TextUtils.isEmpty(item.getCNickname()) ? item.getCName() : item.getCNickname();
	}

	private int dp2px(int dps) {
		// Converts dp to pixels using the screen density and truncates; at density 1.5, 10 dp
		// gives 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
				getResources().getDisplayMetrics());
	}
}
