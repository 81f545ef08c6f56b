/*
 * Feeds a list of fence items to a ListView. getView inflates a row or reuses a recycled one, and
 * keeps a FenceListViewHolder in the row's tag. setContentView then fills in the fence name, the
 * location text from Utils.getLocation and an icon chosen by the item's auto flag. Every position
 * reports the same view type, whichever value was last passed to setItemViewType.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.model.FenceListItem;
import com.melnevan.tianshui.utils.Utils;

import java.util.List;

public class FenceListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Holds the caller's list reference. A null list is treated as empty by getCount and by
	 * setContentView.
	 */
	private List<FenceListItem> mInformationList;
	
	public FenceListAdapter(Context context, List<FenceListItem> informationList) {
		this.mContext = context;
		this.mInformationList = informationList;
		if(mLayoutInflater == null ){
			// The inflater comes from the context passed in and is fetched once per adapter.
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the ListView shows nothing instead of failing.
		return mInformationList != null ? mInformationList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mInformationList != null ? mInformationList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the fence, when the list
		// changes.
		return position;
	}
	
	/**
	 * Returned for every position, so the ListView can recycle any row into any other. It must
	 * stay 0 or 1, because getViewTypeCount reports two types.
	 */
	private int viewType;
	@Override
	public int getItemViewType(int position) {
		return viewType;
	}
	
	public void setItemViewType(int viewType){
		this.viewType = viewType;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FenceListViewHolder viewHolder;
		if(convertView == null ){
			// The row is inflated with no parent, so the item layout's root is built without a
			// parent to size against.
			convertView = mLayoutInflater.inflate(R.layout.item_fence_list, null);
			viewHolder = new FenceListViewHolder(convertView);
			// Storing the holder in the tag lets a recycled convertView skip the view lookups.
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (FenceListViewHolder)convertView.getTag();
		}
		
		setContentView(viewHolder, position);
		return convertView;
	}
	
	public class FenceListViewHolder {
		
		@InjectView(R.id.img_fence_type) ImageView imgFenceType;
		@InjectView(R.id.txt_fence_name) TextView txtFenceName;
		@InjectView(R.id.txt_fence_location) TextView txtFenceLocation;

		public FenceListViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	// 设置围栏列表项的内容
	private void setContentView(FenceListViewHolder viewHolder, int position) {
		if (mInformationList == null || mInformationList.size() <= 0 ) {
			return;
		}
		
		FenceListItem information = mInformationList.get(position);
		viewHolder.txtFenceName.setText(information.getCName());
		viewHolder.txtFenceLocation.setText(Utils.getLocation(information.getAddress()));
		// An iAuto of 1 shows the auto icon. Any other value, 0 for example, shows the custom
		// icon.
		if(information.getIAuto() == 1){
			viewHolder.imgFenceType.setImageResource(R.drawable.icon_fence_auto);
		}else{
			viewHolder.imgFenceType.setImageResource(R.drawable.icon_fence_cus);
		}
	}
}
