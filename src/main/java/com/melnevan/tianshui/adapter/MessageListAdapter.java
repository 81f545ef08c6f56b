/*
 * Builds message list rows from MessageListItem records. getView inflates item_message_list for a
 * new cell or reuses the holder kept in a recycled cell's tag, then setContentView fills the row.
 * A row has a date header, shown only when the item's day differs from the previous item's, plus
 * the title, an icon chosen from the operation type code, the time of day, the content text and a
 * read marker. Only type 70_0 shows the voice area, and it wires the voice button to a
 * MessageVoicePlayClickListener that needs the context to be a TopBannerActivity.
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
import com.melnevan.tianshui.model.MessageListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;

import java.util.List;

/**
 * 正式项目中的BaseAdapter类。
*/
public class MessageListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<MessageListItem> mInformationList;


	public MessageListAdapter(Context context,  List<MessageListItem> informationList) {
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
            convertView = mLayoutInflater.inflate(R.layout.item_message_list, null);
            viewHolder = new ContactListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ContactListViewHolder) convertView.getTag();
        }

		setContentView(viewHolder, position);
		return convertView;
	}
	/**
	 * Items with a null or empty id get type 0 and the rest type 1. Both share one layout, and
	 * getViewTypeCount must cover both values because the list recycles a cell only within its
	 * type.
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
			final MessageListItem information = mInformationList.get(position);


			// 与上一条同一天时不再显示日期
			if(position == 0){
				// The first row has no predecessor, so it always shows its date.
				viewHolder.mTxtDate.setVisibility(View.VISIBLE);
				viewHolder.mTxtDate.setText(Utils.getStringDate("yyyy-MM-dd", information.getDCreated()));
			}else if(Utils.getStringDate("yyyy-MM-dd", information.getDCreated()).equals(Utils.getStringDate("yyyy-MM-dd", mInformationList.get(position-1).getDCreated()))){
				// GONE, unlike INVISIBLE, also removes the header's space from the row.
				viewHolder.mTxtDate.setVisibility(View.GONE);
			}else{
				viewHolder.mTxtDate.setVisibility(View.VISIBLE);
				viewHolder.mTxtDate.setText(Utils.getStringDate("yyyy-MM-dd", information.getDCreated()));
			}
			viewHolder.mTxtMsgTitle.setText(information.getCOptTitle());
			// 按消息类型选择图标
			if(information.getCOptType().contains("210_3")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_fence);
			}else if(information.getCOptType().contains("200_3")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_fence);
			}else if(information.getCOptType().contains("220_3")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_fence);
			}else if(information.getCOptType().contains("500_3")||information.getCOptType().contains("510_3")){
				//跌倒预警
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_fall);
			}else if(information.getCOptType().contains("100_3")){
				//低电
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_low_battery);
			}else if(information.getCOptType().contains("400_3")){
				//sos
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_sos);
			}else if(information.getCOptType().contains("620_3")||information.getCOptType().contains("610_3")||information.getCOptType().contains("600_3")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_alarm);
			}else if(information.getCOptType().contains("300_3")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_alarm);
			}else if(information.getCOptType().contains("10_1")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}else if(information.getCOptType().contains("11_1")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}else if(information.getCOptType().contains("20_1")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}else if(information.getCOptType().contains("21_1")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}else if(information.getCOptType().contains("10_2")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}else if(information.getCOptType().contains("11_2")||information.getCOptType().contains("12_2")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}else if(information.getCOptType().contains("20_2")||information.getCOptType().contains("21_2")||information.getCOptType().contains("29_2")
					||information.getCOptType().contains("30_2")||information.getCOptType().contains("39_2")||information.getCOptType().contains("49_2")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}else if(information.getCOptType().contains("40_2")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}else if(information.getCOptType().contains("10_0")){
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}else if(information.getCOptType().equals("50_1")){
				//50_1微功耗签到
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_micro_power);
			}else if(information.getCOptType().equals("60_1")){
				//60_1签到
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_check_in);
			}else if(information.getCOptType().equals("70_0")){
				//70_0对讲语音播放
				viewHolder.mRlVoice.setVisibility(View.VISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_audio);
				// The listener gets this message's COptId and the voice image, and is replaced on
				// each bind so a recycled row plays its own item. The cast throws
				// ClassCastException if the adapter was built with any Context that is not a
				// TopBannerActivity.
				viewHolder.mImgVoice.setOnClickListener(new MessageVoicePlayClickListener(information.getCOptId(),viewHolder.mImgVoice,(TopBannerActivity)mContext));
			}else{
				//防止没覆盖到的类型
				viewHolder.mRlVoice.setVisibility(View.INVISIBLE);
				viewHolder.mImgMsgType.setImageResource(R.drawable.msg_general);
			}
			// The time of day comes from the same DCreated value as the header, formatted as hours
			// and minutes only.
			viewHolder.mTxtMsgTime.setText(Utils.getStringDate("HH:mm", information.getDCreated()));
			viewHolder.mTxtMsgContent.setText(information.getTitle());

			// A read state of exactly 1 shows the marker, and any other string hides it. equals is
			// called on the value itself, so the read state must not be null.
			viewHolder.mImgMsgRead.setVisibility(information.getIReadState().equals("1")?View.VISIBLE:View.INVISIBLE);

		}
	}
	
	/**
	 * Holder for one message row, kept in the row's tag. It is not static, so it keeps a reference
	 * to its adapter.
	 */
	public  class ContactListViewHolder {
		@InjectView(R.id.img_msg_type)
		ImageView mImgMsgType;
		
		@InjectView(R.id.txt_msg_title)
		 public TextView mTxtMsgTitle;

		@InjectView(R.id.txt_date)
		TextView mTxtDate;
		
		@InjectView(R.id.rl_msg_item)
		RelativeLayout mRlMsgItem;
		
		@InjectView(R.id.txt_msg_time)
		TextView mTxtMsgTime;
		
		@InjectView(R.id.txt_msg_content)
		TextView mTxtMsgContent;

		@InjectView(R.id.img_msg_read)
		ImageView mImgMsgRead;

		@InjectView(R.id.rl_voice)
		RelativeLayout mRlVoice;

		@InjectView(R.id.iv_voice)
		ImageView mImgVoice;
		
		public ContactListViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}
}
