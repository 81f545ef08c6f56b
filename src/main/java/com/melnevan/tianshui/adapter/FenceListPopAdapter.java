/*
 * Adapts fence items to a ListView in which one row is marked as chosen. Inflation, recycling and
 * holder reuse follow the usual tag pattern. setContentView fills the name and the location text,
 * then shows the check image only on the row whose position equals selectedItem. setSeleted is
 * what moves that mark and forces every visible row to rebind.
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

public class FenceListPopAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<FenceListItem> mInformationList;
	/**
	 * Position of the marked row. It starts at 0, so the first row shows the check until
	 * setSeleted is called.
	 */
	private int selectedItem;

	public FenceListPopAdapter(Context context, List<FenceListItem> informationList) {
		this.mContext = context;
		this.mInformationList = informationList;
		if(mLayoutInflater == null ){
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}
	
	/**
	 * 设置项被选中
	 * 
	 * @param position
	 */
	public void setSeleted (int position) 
	{
		// notifyDataSetInvalidated makes the ListView rebuild its rows, so each one compares its
		// position with the new value. For example, after setSeleted(2), only row 2 shows the
		// check.
		selectedItem = position;
		notifyDataSetInvalidated();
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
	
	private int viewType;
	@Override
	public int getItemViewType(int position) {
		// The same type is returned for every position. It must stay 0 or 1, because
		// getViewTypeCount reports two types.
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
			// This uses the pop row layout, which holds the img_choose check view that the holder
			// needs.
			convertView = mLayoutInflater.inflate(R.layout.item_fence_list_pop, null);
			viewHolder = new FenceListViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (FenceListViewHolder)convertView.getTag();
		}
		
		setContentView(viewHolder, position);
		return convertView;
	}
	
	public class FenceListViewHolder {
		
		@InjectView(R.id.txt_fence_name) TextView txtFenceName;
		@InjectView(R.id.txt_fence_location) TextView txtFenceLocation;
		@InjectView(R.id.img_choose) ImageView imgSelected;

		public FenceListViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	// 设置围栏列表项的内容
	private void setContentView(FenceListViewHolder viewHolder, int position) {
		if (mInformationList == null || mInformationList.size() <= 0 ) {
			return;
		}
		
		// position is used directly as the list index, so it must be less than the list size.
		FenceListItem information = mInformationList.get(position);
		viewHolder.txtFenceName.setText(information.getCName());
		viewHolder.txtFenceLocation.setText(Utils.getLocation(information.getAddress()));
		// INVISIBLE rather than GONE keeps the check image's space. The text therefore lines up
		// the same on selected and unselected rows.
		if (selectedItem == position) {
			viewHolder.imgSelected.setVisibility(View.VISIBLE);
		}else{ 
			viewHolder.imgSelected.setVisibility(View.INVISIBLE);
		}
	}
}
