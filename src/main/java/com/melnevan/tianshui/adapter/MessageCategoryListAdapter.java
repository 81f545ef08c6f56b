/*
 * Shows one row per MsgCategoryItem, with its CName as the title and a marker image that is
 * visible only when its count is above zero. getView inflates item_message_category_list only for
 * a new cell and keeps the holder in the view's tag. For a recycled cell it reuses that holder,
 * then setContentView fills it in.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.model.MsgCategoryItem;

import java.util.List;

/**
 * 正式项目中的BaseAdapter类。
*/
public class MessageCategoryListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<MsgCategoryItem> mInformationList;

	public MessageCategoryListAdapter(Context context,  List<MsgCategoryItem> informationList) {
        mContext = context;
        mInformationList = informationList;
        
        if (mLayoutInflater == null) { 
        	mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactListViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_message_category_list, null);
            viewHolder = new ContactListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ContactListViewHolder) convertView.getTag();
        }

		setContentView(viewHolder, position);
		return convertView;
	}
	/**
	 * Rows with a null or empty id get type 0 and all others type 1. Both types use the same
	 * layout. The list recycles a cell only within its type, so values must stay in the range that
	 * getViewTypeCount allows, 0 to 1.
	 */
	@Override
	public int getItemViewType(int position) {
		return TextUtils.isEmpty(mInformationList.get(position).getId()) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	private void setContentView(final ContactListViewHolder viewHolder, final int position) {
		
		if (mInformationList != null && mInformationList.size() > 0) {
			final MsgCategoryItem information = mInformationList.get(position);
			viewHolder.mTxtMsgTitle.setText(information.getCName());

			// A count of zero or less uses INVISIBLE, which keeps the marker's space so the title
			// does not move between rows.
			if(information.getNum()>0){
				viewHolder.mImgNewMsg.setVisibility(View.VISIBLE);
			}else{
				viewHolder.mImgNewMsg.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Not static, so each holder keeps a reference to the adapter that created it.
	 */
	public  class ContactListViewHolder {
		@InjectView(R.id.txt_msg_title)
		 public TextView mTxtMsgTitle;
		
		@InjectView(R.id.img_new_msg)
		ImageView mImgNewMsg;
		
		public ContactListViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}
}
