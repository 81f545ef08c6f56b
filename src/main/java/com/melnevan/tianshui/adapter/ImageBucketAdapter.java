/*
 * Feeds a grid with ImageBucket albums. getView inflates item_image_bucket, caches an
 * AlbumFolderGridViewHolder in the cell's tag, and setContentView writes the bucket name, its
 * count and a cover image. The cover is the first image of the bucket, loaded from local storage.
 * A bucket with no images shows a default drawable and logs an error.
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
import com.melnevan.tianshui.ui.album.ImageBucket;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageBucketAdapter extends BaseAdapter {
	
	private LayoutInflater mLayoutInflater;
    private Context mContext;
	/**
	 * The caller's list object itself is kept, so changes to it show after a notify call.
	 */
	private List<ImageBucket> mInformationList;
	
	public ImageBucketAdapter(Context context, List<ImageBucket> informationList) {
        this.mContext = context;
        this.mInformationList = informationList;

        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells.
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
		// A cell is inflated only when none is recycled; the holder kept in the tag is refilled by
		// setContentView on every call.
		AlbumFolderGridViewHolder cachedViewHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_image_bucket, null);
			cachedViewHolder = new AlbumFolderGridViewHolder(convertView);
            convertView.setTag(cachedViewHolder);
        } else {
        	cachedViewHolder = (AlbumFolderGridViewHolder) convertView.getTag();
        }
        setContentView(cachedViewHolder, position);
        return convertView;
	}

	private void setContentView(AlbumFolderGridViewHolder viewHolder, int position){
		if(mInformationList != null && mInformationList.size() > 0){
			ImageBucket image = mInformationList.get(position);
			viewHolder.count.setText("" + image.count);
			viewHolder.name.setText(image.bucketName);
			// The selection mark is hidden on every cell this adapter draws.
			viewHolder.selected.setVisibility(View.GONE);
			if(image.imageList != null && image.imageList.size() > 0){
				String thumbPath = image.imageList.get(0).thumbnailPath;
				String sourcePath = image.imageList.get(0).imagePath;
				// The view's tag holds the full image path of the cover, not its thumbnail path.
				viewHolder.iv.setTag(sourcePath);
				Picasso.with(mContext).load("file://" + sourcePath).resize(Utils.dp2px(mContext, 156), Utils.dp2px(mContext, 128)).centerCrop().into(viewHolder.iv);
			}else{
				// Loading the default drawable replaces a cover left over from the cell this view
				// was recycled from.
				Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.iv);
				L.e("no images in bucket " + image.bucketName);
			}
		}
	}

	/**
	 * Static nested class whose package-private fields let the injector in the same package assign
	 * them.
	 */
	public static class AlbumFolderGridViewHolder {
		@InjectView(R.id.image) 
		ImageView iv;
		
		@InjectView(R.id.isselected)
		ImageView selected;
		
		@InjectView(R.id.name) 
		TextView name;
		
		@InjectView(R.id.count) 
		TextView count;

        public AlbumFolderGridViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
