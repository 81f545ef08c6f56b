/*
 * Shows ImageItem records as a grid of thumbnails that the user can tick, up to nine in all,
 * counting those already chosen before this adapter was built. getView inflates a cell or reuses a
 * recycled one, then setContentView loads the picture with Picasso and attaches a click listener.
 * The listener flips the item's shared isSelected flag, updates selectTotal and the path list, and
 * reports the new total through TextCallback. At the limit, a tap on an unselected image only
 * sends a what-0 Message to the supplied Handler.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.ui.album.ImageItem;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 正式项目中的BaseAdapter类。
*/
public class ImageGridAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<ImageItem> mInformationList;
	
	private TextCallback textcallback = null;
	/**
	 * Paths ticked in this adapter, in the order they were ticked. getList returns this same
	 * object, so a caller sees later changes.
	 */
	private ArrayList<String> list = new ArrayList<>();
	/**
	 * Ticks minus unticks made through the click listener. It is added to alreadySelected both for
	 * the nine-image limit and for the callback value.
	 */
	private int selectTotal = 0;
	/**
	 * Count chosen before this adapter existed. It never changes here, but it uses up part of the
	 * nine-image limit.
	 */
	private int alreadySelected;
	private Handler mHandler;

	public ArrayList<String> getList() {
		return list;
	}
	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	public ImageGridAdapter(Context context, List<ImageItem> informationList, Handler handler, int alreadySelected) {
		mContext = context;
		mInformationList = informationList;

		if (mLayoutInflater == null) { 
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		this.alreadySelected = alreadySelected;
		this.mHandler = handler;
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
		SelectedImgGridViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_image_grid, null);
            viewHolder = new SelectedImgGridViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (SelectedImgGridViewHolder) convertView.getTag();
        }

		setContentView(viewHolder, position);
		return convertView;
	}
	
	private void setContentView(final SelectedImgGridViewHolder viewHolder, final int position) {
		if (mInformationList != null && mInformationList.size() > 0) {
			final ImageItem information = mInformationList.get(position);
			viewHolder.iv.setTag(information.imagePath);
			// The path is loaded as a file URI, resized to 128 by 100 dp and centre-cropped. The
			// grey drawable shows while loading and when loading fails.
			Picasso.with(mContext).load("file://"+information.imagePath)
					.resize(Utils.dp2px(mContext,128),Utils.dp2px(mContext,100))
					.centerCrop()
					.placeholder(R.drawable.bg_grey_1_1)
					.error(R.drawable.bg_grey_1_1)
					.into(viewHolder.iv);

			// The tick and background are set from the item's flag on every bind, because a
			// recycled cell may still show the previous item's state.
			if(information.isSelected) {
				viewHolder.selected.setVisibility(View.VISIBLE);
				viewHolder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
			} else {
				viewHolder.selected.setVisibility(View.INVISIBLE);
				viewHolder.text.setBackgroundColor(0x00000000);
			}
			
			// Each bind sets a new listener on the image, so a reused cell acts on its current
			// item and position.
			viewHolder.iv.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					String path = mInformationList.get(position).imagePath;
					// 最多可选9张，达到上限时只允许取消选择
					if(alreadySelected + selectTotal < 9){
						information.isSelected = !information.isSelected;
						if(information.isSelected) {
							viewHolder.selected.setVisibility(View.VISIBLE);
							viewHolder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
							selectTotal++;
							if(textcallback != null) {
								textcallback.onListen(alreadySelected + selectTotal);
							}
							// The contains checks keep a path from being listed twice or removed
							// when absent.
							if (!list.contains(path)) {
								list.add(path);
							}
						} else if(!information.isSelected) {
							viewHolder.selected.setVisibility(View.INVISIBLE);
							viewHolder.text.setBackgroundColor(0x00000000);
							selectTotal--;
							if(textcallback != null) {
								textcallback.onListen(alreadySelected+selectTotal);
							}
							if (list.contains(path)) {
								list.remove(path);
							}
						}
					}else if(alreadySelected + selectTotal >= 9){
						if(information.isSelected){
							information.isSelected = !information.isSelected;
							viewHolder.selected.setVisibility(View.INVISIBLE);
							viewHolder.text.setBackgroundColor(0x00000000);
							selectTotal--;
							if(textcallback != null) {
								textcallback.onListen(alreadySelected+selectTotal);
							}
							if (list.contains(path)) {
								list.remove(path);
							}
						}else{
							// Nothing in the grid changes here; only the what-0 message reaches
							// the handler, which can tell the user about the limit.
							Message message = Message.obtain(mHandler, 0);
							message.sendToTarget();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Holds the cell's views so a recycled cell skips the lookups. It is stored in the cell's tag.
	 */
	public static class SelectedImgGridViewHolder {

		@InjectView(R.id.item_image_grid_text)
		TextView text;
		@InjectView(R.id.image)
		ImageView iv;
		@InjectView(R.id.isselected)
		ImageView selected;

		public SelectedImgGridViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	/**
	 * Receives alreadySelected plus selectTotal after each tick or untick.
	 */
	public interface TextCallback{
		public void onListen(int count);
	}

}
