/*
 * Adapts a mixed list of letter header rows and friend rows to a ListView. An item with an empty
 * friend id is a header, and any other item is a friend. Both kinds share one row layout.
 * setContentView shows either the header text or the friend section. For a friend row it loads the
 * avatar through Picasso, sets the device indicator, the "my device" label, the display name and
 * the alarm icon. getItemViewType uses the same empty-id test, so the ListView recycles headers
 * only into headers and friends only into friends.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FriendListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<FriendListItem> mInformationList;
	
	
	
	public FriendListAdapter(Context context, List<FriendListItem> informationList) {
		this.mContext = context;
		this.mInformationList = informationList;
		// The inflater is taken from the supplied context once, when the adapter is built.
		if(mLayoutInflater == null ){
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public int getCount() {
		return mInformationList != null ? mInformationList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mInformationList != null ? mInformationList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it does not stay with a friend when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactListViewHolder viewHolder;
		if(convertView == null ){
			convertView = mLayoutInflater.inflate(R.layout.item_friend_list, null);
			viewHolder = new ContactListViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ContactListViewHolder)convertView.getTag();
		}
		setContentView(viewHolder, position);
		
		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) { //字母标题: 0, 好友: 1
		// For example, an item whose friend id is null or "" is type 0. An id such as "abc" gives
		// type 1.
		return TextUtils.isEmpty(mInformationList.get(position).getCFriendId()) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * As a static nested class, the holder keeps no reference to the adapter.
	 */
	public static class ContactListViewHolder {
		
		@InjectView(R.id.rl_friend_item) RelativeLayout mRlFriendItem;
		@InjectView(R.id.img_contact_avatar) ImageView mImgAvatar;
		@InjectView(R.id.alpha) TextView mTxtAlpha;
		@InjectView(R.id.txt_contact_name) TextView mTxtName;
		@InjectView(R.id.txt_mine) TextView mTxtMine;
		@InjectView(R.id.img_device_indicator) ImageView imgDeviceIndicator;
		@InjectView(R.id.img_alarm) ImageView imgDeviceAlarm;

		public ContactListViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	// 设置好友列表项的内容
	private void setContentView(ContactListViewHolder viewHolder, int position) {
		if (mInformationList == null || mInformationList.size() <= 0 ) {
			return;
		}
		
		FriendListItem information = mInformationList.get(position);
		
		// Each bind sets the visibility of both the header text and the friend section. A reused
		// row therefore never keeps the other kind's state.
		if (TextUtils.isEmpty(information.getCFriendId())) {
			viewHolder.mTxtAlpha.setVisibility(View.VISIBLE);
			viewHolder.mRlFriendItem.setVisibility(View.GONE);
			viewHolder.mTxtAlpha.setText(information.getCName());
		} else {
			viewHolder.mTxtAlpha.setVisibility(View.GONE);
			viewHolder.mRlFriendItem.setVisibility(View.VISIBLE);
			
			//加载头像
			if(!TextUtils.isEmpty(information.getCAvatar())){
				// The same 40dp, converted to pixels, is passed to Utils.addLitSuffix and to
				// resize, so the requested image matches the decoded size. Picasso's centerCrop
				// needs that resize. avatar_default covers both loading and failure, and
				// CircleTransformation is applied to the loaded image.
				Picasso.with(mContext).load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCAvatar(), Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40)))
					.resize(Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40)).centerCrop().placeholder(R.drawable.avatar_default).error(R.drawable.avatar_default).transform(new CircleTransformation()).into(viewHolder.mImgAvatar);
			}else{
				// The default avatar goes through Picasso instead of setImageResource. Picasso
				// then replaces any request still pending on this recycled ImageView, which could
				// otherwise overwrite it later.
				Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.mImgAvatar);
			}

			// Only a registration type of 5 hides the device indicator. Every other value shows
			// it.
			if(information.getIRegType() == 5){
				viewHolder.imgDeviceIndicator.setVisibility(View.GONE);
			}else{
				viewHolder.imgDeviceIndicator.setVisibility(View.VISIBLE);
			}
			//判断是否是自己的设备
			if (Utils.isDeviceEditable(information.getCFriendId())) {
				// Utils.isDeviceEditable decides from the friend id alone whether the "my device"
				// label appears.
				viewHolder.mTxtMine.setText(mContext.getString(R.string.my_device));
			} else {
				// The label is cleared on purpose, so a recycled row does not keep the text from
				// an earlier friend.
				viewHolder.mTxtMine.setText("");
			}
			// A non-empty nickname wins. Otherwise the row falls back to the name, which may
			// itself be empty.
			if(TextUtils.isEmpty(information.getCNickname())){
				viewHolder.mTxtName.setText(information.getCName());
			}else{
				viewHolder.mTxtName.setText(information.getCNickname());
			}
			// Any non-empty alarm type shows the alarm icon, whatever its value.
			if (TextUtils.isEmpty(information.getAlarmType())){
				viewHolder.imgDeviceAlarm.setVisibility(View.GONE);
			} else{
				viewHolder.imgDeviceAlarm.setVisibility(View.VISIBLE);
			}
		}
	}
}
