/*
 * Shows the user's groups from the file cache in a swipe-menu list, with an empty-state image when
 * there are none. Each resume refreshes the cache, then redraws the adapter. Swiping a row offers
 * quit or dismiss depending on its view type. After confirmation a delete request is sent, and
 * success removes the group locally before refreshing again. Tapping a row opens MainActivity for
 * that group, and the add row opens AddGroupActivity once the user's name is filled in.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.melnevan.tianshui.adapter.GroupListAdapter;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

public class GroupListActivity extends TopBannerActivity {

	@InjectView(R.id.rl_add_group)
	RelativeLayout mRlAddGroup;	
	@InjectView(R.id.lv_group)
	SwipeMenuListView lvGroup;
	@InjectView(R.id.img_null)
	ImageView imgNull;
	
	
	private GroupListAdapter mGroupAdapter;
	private GroupListItem toDelItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_group_list, R.string.title_activity_group_list);
		super.onCreate(savedInstanceState);
		// Views must be injected before initView, which dereferences lvGroup and mRlAddGroup.
		ButterKnife.inject(this);
		initView();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, for example after AddGroupActivity closes, so new or
		// removed groups appear without restarting the activity.
		SafeCloudApp.getmCache().refreshGroupList(2, new CacheInitializer.InitialListener<String>() {

			@Override
			public void onInitialSucceed(String result) {
				// The placeholder image is shown only when the cached list is empty, and hidden
				// otherwise.
				if(FileCache.getCacheGroupList().size()==0){
					imgNull.setVisibility(View.VISIBLE);
				}else{
					imgNull.setVisibility(View.GONE);
				}
				mGroupAdapter.notifyDataSetInvalidated();				
			}

			@Override
			public void onInitialFailed(String error) {
				// On a failed refresh the list keeps whatever the cache already held, and only the
				// error text is shown.
				showInfoPopup(error, null);					
			}});		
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
		setTitltClick();
				
		mGroupAdapter = new GroupListAdapter(this, FileCache.getCacheGroupList());
		lvGroup.setAdapter(mGroupAdapter);
		// A divider height of 0 removes the gaps between group rows.
		lvGroup.setDividerHeight(0);
		
		mRlAddGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Creating a group requires a non-empty CName in the user's info; otherwise the
				// user is asked to complete it first.
				if(!TextUtils.isEmpty(getMyInfo().getCName())){
					startActivity(new Intent(GroupListActivity.this, AddGroupActivity.class));
				}else{
					showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
				}
			}
		});
		
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// The row's view type picks the single menu button: type 0 gets "quit", type 1
				// gets "dismiss", and any other type gets an empty menu.
				switch (menu.getViewType()) {
				case 0:
					// create "quit" item
					SwipeMenuItem quitItem = new SwipeMenuItem(
							getApplicationContext());
					// set item background
					quitItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x66,
							0x00)));
					// set item width
					quitItem.setWidth(Utils.dp2px(GroupListActivity.this, 60));
					// set item title
					quitItem.setTitle(getString(R.string.quit));
					// set item title fontsize
					quitItem.setTitleSize(18);
					// set item title font color
					quitItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addMenuItem(quitItem);
					break;
				case 1:
					// create "dismiss" item
					SwipeMenuItem dismissItem = new SwipeMenuItem(
							getApplicationContext());
					// set item background
					dismissItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x66,
							0x00)));
					// set item width
					dismissItem.setWidth(Utils.dp2px(GroupListActivity.this, 60));
					// set item title
					dismissItem.setTitle(getString(R.string.dismiss));
					// set item title fontsize
					dismissItem.setTitleSize(18);
					// set item title font color
					dismissItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addMenuItem(dismissItem);
					break;
				default:
					break;
				}
				
			}
		};
		
		lvGroup.setMenuCreator(creator);
		// listen for swipe menu item clicks
		lvGroup.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Kept in a field; the confirm and response callbacks read a local copy, so
				// they act on the row swiped here.
				toDelItem = (GroupListItem) FileCache.getCacheGroupList().get(position);
				final GroupListItem delItem = toDelItem;

				// Every menu holds at most one button, so only index 0 needs handling.
				switch (index) {
				case 0:
					//退出群 或 解散群
					String body = new String();
					// For a view type other than 0 or 1 the prompt is just the group name, because
					// body stays empty.
					if(menu.getViewType()==1){
						body = getString(R.string.pls_confirm_dismiss_group);
					}else if(menu.getViewType()==0){
						body = getString(R.string.pls_confirm_quit_group);
					}
					showInfoTwoBtnPopup(body+toDelItem.getGroupName(), null, new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							hideInfoTwoBtnPopup();
							//接口
							ApiParams params = new ApiParams();
							params.put("groupId", delItem.getId());
							executeRequest("friendgroup/deleteGroup.action", params, 0, new Response.Listener<APIResult>() {
								@Override
								public void onResponse(APIResult result) {
									if(result == null){
										showInfoPopup(getString(R.string.data_null), null);
									} else if(result.state == 0 || result.state == 2){
										SafeCloudApp.getmCache().deleteGroupListItem(delItem.getId());
										if(FileCache.getCacheGroupList().size()==0){
											imgNull.setVisibility(View.VISIBLE);
										}else{
											imgNull.setVisibility(View.GONE);
										}
										mGroupAdapter.notifyDataSetInvalidated();
										//重新获取一次
										SafeCloudApp.getmCache().refreshGroupList(1, new CacheInitializer.InitialListener<String>() {
											@Override
											public void onInitialSucceed(String result) {													
												mGroupAdapter.notifyDataSetInvalidated();
											}

											@Override
											public void onInitialFailed(String error) {
												onResume();
											}});
									} else if (result.state == 1) {
										// Errors are reported only when requestTime is later than
										// the login time, so responses to requests sent before the
										// current login are silently dropped.
										if(requestTime > getMyLoginTime()){
											// Code 100 means the session must be renewed. After a
											// 2000 ms pause, the stored login is cleared and
											// LoginActivity replaces this screen.
											if(result.code == 100){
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
											}else{
												 showInfoPopup(result.message, null);
											}
										}								
									}else{
										showInfoPopup(getString(R.string.data_null), null);
									}
								}
							});
						}
					});
					break;

				}
				// Returning false lets the list close the swiped menu, even while the confirmation
				// popup is open.
				return false;
			}
		});
		
		lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows whose adapter item is null are ignored. Otherwise MainActivity is started
				// with 0 and the tapped group's id.
				if(parent.getAdapter().getItem(position)!=null){
					GroupListItem item = (GroupListItem) parent.getAdapter().getItem(position);
					MainActivity.start(activity, 0, item.getId());
				}
			}});
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		// A tap on the title text scrolls the group list back to its first row.
		case R.id.rl_title_txt:
			lvGroup.smoothScrollToPosition(0);
			break;
		}
	}
} // class end
