/*
 * Lists friends and devices for choosing group members, with header entries between them. An entry
 * with an empty friend id renders as a header showing its name. Every other entry renders as a
 * member row with an avatar, a name, a device indicator, an alarm icon and a checkbox. Check state
 * lives in the static isSelected map keyed by list position, which each constructor rebuilds with
 * false for every position. setIsSelected marks entries by friend id, getSelectItems reads the map
 * back into items, and friends passed in seletedFriends show the disabled checkbox.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ModifyGroupMemberAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<FriendListItem> mInformationList;
	/**
	 * Static, and each constructor replaces it, so getIsSelected returns the map of the most
	 * recently constructed adapter.
	 */
	private static HashMap<Integer, Boolean> isSelected;
	/**
	 * Friend ids to show with the disabled checkbox. The two-argument constructor leaves this list
	 * empty.
	 */
	private List<String> seletedFriends = new ArrayList<>();

	public ModifyGroupMemberAdapter(Context context, List<FriendListItem> informationList) {
		this.mContext = context;
		this.mInformationList = informationList;
		if (this.mLayoutInflater == null) {
			this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		isSelected = new HashMap<Integer, Boolean>();
		// The map covers only the positions present at construction time, each starting unchecked.
		for (int i = 0; i < mInformationList.size(); i++) {
			getIsSelected().put(i, false);
		}
	}
	
	public ModifyGroupMemberAdapter(Context context, List<FriendListItem> informationList, List<String> seletedFriends) {
		this.mContext = context;
		this.mInformationList = informationList;
		this.seletedFriends = seletedFriends;
		if (this.mLayoutInflater == null) {
			this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mInformationList.size(); i++) {
			getIsSelected().put(i, false);
		}
	}

	@Override
	public int getCount() {
		return mInformationList != null ? mInformationList.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return mInformationList != null ? mInformationList.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ContactListViewHolder holder = null;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.item_modify_group_member_list, null);
			holder = new ContactListViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ContactListViewHolder) view.getTag();
		}
		setContentView(holder, pos);
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a header and type 1 a member row, matching the branch in setContentView, so a
		// recycled view is reused only for the same kind of entry.
		return TextUtils.isEmpty(mInformationList.get(position).getCFriendId()) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	private void setContentView(ContactListViewHolder holder, int index) {
		if (mInformationList != null && mInformationList.size() > 0) {
			FriendListItem information = mInformationList.get(index);
			// An empty friend id marks a header: only the alpha text shows and the member row is
			// hidden.
			if (TextUtils.isEmpty(information.getCFriendId())) {
				holder.mTxtAlpha.setVisibility(View.VISIBLE);
				holder.mRlFriendItem.setVisibility(View.GONE);
				holder.mTxtAlpha.setText(information.getCName());
			} else {
				holder.mTxtAlpha.setVisibility(View.GONE);
				holder.mRlFriendItem.setVisibility(View.VISIBLE);
				// The disabled checkbox is set INVISIBLE rather than GONE for other friends, so
				// the row keeps its space.
				if(seletedFriends.contains(information.getCFriendId())){
					holder.imgDisable.setVisibility(View.VISIBLE);
				} else {
					holder.imgDisable.setVisibility(View.INVISIBLE);
				}
				if (!TextUtils.isEmpty(information.getCAvatar())) {
					// The URL is the image base URL plus the avatar path with a 40dp-in-pixels
					// size suffix. The same size is used for the resize, then the image is
					// center-cropped and clipped to a circle, with the default avatar shown while
					// loading and on error.
					Picasso.with(mContext)
							.load(HomeClient.getImageUrl()
									+ Utils.addLitSuffix(information.getCAvatar(), Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40)))
							.resize(Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40)).centerCrop().placeholder(R.drawable.avatar_default)
							.error(R.drawable.avatar_default).transform(new CircleTransformation()).into(holder.mImgAvatar);
				} else {
					Picasso.with(mContext).load(R.drawable.avatar_default).into(holder.mImgAvatar);
				}
				// Registration type 5 hides the device indicator; any other value shows it.
				if (information.getIRegType() == 5) {
					holder.imgDeviceIndicator.setVisibility(View.GONE);
				} else {
					holder.imgDeviceIndicator.setVisibility(View.VISIBLE);
				}

				if (Utils.isDeviceEditable(information.getCFriendId())) {
					holder.mTxtMine.setText(mContext.getString(R.string.my_device));
				} else {
					holder.mTxtMine.setText("");
				}

				holder.mTxtName.setText(TextUtils.isEmpty(information.getCNickname()) ? information.getCName() : information.getCNickname());

				// get(index) is unboxed to a boolean, so every displayed position needs an entry
				// in the map.
				if (getIsSelected().size() != 0)
					holder.mCheckbox.setChecked(getIsSelected().get(index));

				// 判断是否设置报警
				if (TextUtils.isEmpty(information.getAlarmType())) {
					holder.imgAlarm.setVisibility(View.GONE);
				} else {
					holder.imgAlarm.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public class ContactListViewHolder {
		@InjectView(R.id.img_fake_checkbox)
		public CheckBox mCheckbox;
		@InjectView(R.id.img_contact_avatar)
		ImageView mImgAvatar;
		@InjectView(R.id.txt_contact_name)
		TextView mTxtName;
		@InjectView(R.id.alpha)
		TextView mTxtAlpha;
		@InjectView(R.id.rl_friend_item)
		RelativeLayout mRlFriendItem;
		@InjectView(R.id.img_device_indicator)
		ImageView imgDeviceIndicator;
		@InjectView(R.id.img_disable_checkbox)
		CheckBox imgDisable;
		@InjectView(R.id.img_alarm)
		ImageView imgAlarm;
		@InjectView(R.id.txt_mine)
		TextView mTxtMine;

		public ContactListViewHolder(View view) {
			ButterKnife.inject(this, view);
		}

	}

	public List<FriendListItem> getSelectItems() {
		List<FriendListItem> tmp = new ArrayList<FriendListItem>();
		for (int i = 0; i < mInformationList.size(); i++) {
			// The same unboxing applies here, so every position below the list size must have an
			// entry.
			if (getIsSelected().get(i)) {
				tmp.add(mInformationList.get(i));
			}
		}
		return tmp;
	}

	/**
	 * Each position whose friend id equals one in spAll is set true; entries with null ids are
	 * skipped. Unmatched positions keep their current value, so this call only adds selections.
	 */
	public void setIsSelected(List<FriendListItem> spAll) {
		for (FriendListItem sp : spAll) {
			String id = sp.getCFriendId();
			for (int i = 0; i < mInformationList.size(); i++) {
				if (mInformationList.get(i).getCFriendId() != null && id.equals(mInformationList.get(i).getCFriendId())) {
					getIsSelected().put(i, true);
				}
			}
		}
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
}
