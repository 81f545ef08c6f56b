/*
 * Backs a ListView of contacts that mixes letter header rows with friend rows. A row counts as a
 * friend when its CFriendId is non-empty; otherwise its name is shown as a header. getView reuses
 * or creates a holder, and setContentView fills it for the position. Checkbox state lives in the
 * static isSelected map, keyed by list position and shared by every instance. initialSelectItems
 * puts false at each position, setIsSelected turns matching friends to true, and getSelectItems
 * reads the map back, so every position needs an entry before that read.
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

public class AddGroupMemberAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<FriendListItem> mInformationList;
	private List<String> seletedFriendsId = new ArrayList<String>();

	// 用来控制CheckBox的选中状况
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	public AddGroupMemberAdapter(Context context,
			List<FriendListItem> informationList) {
		super();
		mContext = context;
		mInformationList = informationList;
		if (mLayoutInflater == null) {
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendListItem item = mInformationList.get(position);
		ContactListViewHolder viewHolder;
		// A null convertView means a new row is inflated and its holder is stored as the tag; a
		// recycled row gives its holder back through getTag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.item_add_group_member_list, null);
			viewHolder = new ContactListViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ContactListViewHolder) convertView.getTag();
		}
		setContentView(viewHolder, position);
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		FriendListItem item = mInformationList.get(position);
		// Header rows are type 0 and friend rows type 1, so the ListView only hands a recycled row
		// to a position of the same kind.
		return TextUtils.isEmpty(item.getCFriendId()) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	private void setContentView(ContactListViewHolder viewHolder, int position) {
		if ((mInformationList == null) || (mInformationList.size() <= 0)) {
			return;
		}
		FriendListItem information = mInformationList.get(position);
		if (!TextUtils.isEmpty(information.getCFriendId())) {
			viewHolder.mTxtAlpha.setVisibility(View.GONE);
			viewHolder.mRlFriendItem.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(information.getCAvatar())) {
				// The avatar URL is the image base from HomeClient plus the avatar path suffixed
				// by Utils.addLitSuffix for a 40dp square. The image is resized to that square,
				// center-cropped and drawn as a circle, with the default avatar while loading or
				// on error.
				Picasso.with(mContext)
						.load(HomeClient.getImageUrl()
								+ Utils.addLitSuffix(information.getCAvatar(),
										Utils.dp2px(mContext, 40),
										Utils.dp2px(mContext, 40)))
						.resize(Utils.dp2px(mContext, 40),
								Utils.dp2px(mContext, 40)).centerCrop()
						.placeholder(R.drawable.avatar_default)
						.error(R.drawable.avatar_default)
						.transform(new CircleTransformation())
						.into(viewHolder.mImgAvatar);
			} else {
				Picasso.with(mContext).load(R.drawable.avatar_default)
						.into(viewHolder.mImgAvatar);
			}

			// Registration type 5 hides the device indicator; every other type shows it.
			if (information.getIRegType() == 5) {
				viewHolder.imgDeviceIndicator.setVisibility(View.GONE);
			} else {
				viewHolder.imgDeviceIndicator.setVisibility(View.VISIBLE);
			}
			// Type 3 shows only the nickname. Any other type shows the name with the nickname in
			// brackets when there is one, e.g. name "A" and nickname "B" give "A(B)", and an empty
			// nickname gives just "A".
			if (information.getIRegType() == 3) {
				viewHolder.mTxtName.setText(information.getCNickname());
			} else {
				viewHolder.mTxtName
						.setText(information.getCName()
								+ (TextUtils.isEmpty(information.getCNickname()) ? ""
										: ("(" + information.getCNickname() + ")")));
			}

			if (Utils.isDeviceEditable(information.getCFriendId())) {
				viewHolder.mTxtMine.setText(mContext
						.getString(R.string.my_device));
			} else {
				viewHolder.mTxtMine.setText("");
			}
			// While the map is empty, the checkbox is not touched and keeps whatever state the
			// recycled row last had.
			if (getIsSelected().size() != 0) {
				viewHolder.mCheckbox.setChecked(getIsSelected().get(position));
			}
		} else {
			// A header row hides the friend layout and shows its CName as the section text.
			viewHolder.mTxtAlpha.setVisibility(View.VISIBLE);
			viewHolder.mRlFriendItem.setVisibility(View.GONE);
			viewHolder.mTxtAlpha.setText(information.getCName());
		}
	}

	/**
	 * Holds one row's views, bound by ButterKnife in the constructor from the ids on each field.
	 */
	public static class ContactListViewHolder {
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
		@InjectView(R.id.txt_mine)
		TextView mTxtMine;

		public ContactListViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	/**
	 * 获取选中的好友
	 */
	public List<FriendListItem> getSelectItems() {
		List<FriendListItem> pitchOnItems = new ArrayList<FriendListItem>();
		// Walks positions 0 to size-1 and reads each one's flag from the shared map, so the result
		// keeps list order and includes any row marked true.
		for (int i = 0; i < mInformationList.size(); i++) {
			if (getIsSelected().get(i)) {
				pitchOnItems.add(mInformationList.get(i));
			}
		}
		return pitchOnItems;
	}

	/**
	 * 初始化的选中
	 */
	public void initialSelectItems(List<FriendListItem> data) {
		// Only keys 0 to data.size()-1 are reset to false; keys beyond that keep values from
		// earlier calls, since the map is shared.
		for (int i = 0; i < data.size(); i++) {
			getIsSelected().put(i, false);
		}
	}

	/**
	 * 设定选中
	 */
	public void setIsSelected(List<FriendListItem> data) {
		// For each given friend, the first list position with the same non-empty id is set to true
		// and the inner loop stops. Ids that match nothing are skipped, and no entry is ever set
		// back to false here.
		for (FriendListItem item : data) {
			String id = item.getCFriendId();
			for (int i = 0; i < mInformationList.size(); i++) {
				if (!TextUtils
						.isEmpty(mInformationList.get(i).getCFriendId())
						&& id.equals(mInformationList.get(i).getCFriendId())) {
					getIsSelected().put(i, true);
					break;
				}
			}
		}
	}

	/**
	 * Returns the live static map itself, so puts by callers change what every adapter reads.
	 */
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

}
