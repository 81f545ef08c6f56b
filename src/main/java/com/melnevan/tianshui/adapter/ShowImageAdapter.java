/*
 * Feeds a grid of images from a list of strings. Each entry is either something Picasso can load
 * as a path or URI, or the marker "camera", which shows the bundled camera drawable instead. Rows
 * reuse recycled views through a holder kept in the view tag. Every image is resized to 100 dp
 * square and center-cropped.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShowImageAdapter extends BaseAdapter {
    Context mContext;
    protected LayoutInflater mInflater;
    private List<String> list;

    public ShowImageAdapter(Context ctx, List<String> list) {
        this.list = list;
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        // The count is taken straight from the list size.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String path = list.get(position);
        ShowImageViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_show_image, null);
            viewHolder = new ShowImageViewHolder();
            // The image view is looked up once and stored in the holder, so recycled views skip
            // findViewById.
            viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.grid_item_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ShowImageViewHolder) convertView.getTag();
        }
        // The marker is compared by content, so any entry equal to "camera" gets the drawable
        // instead of being loaded as a path.
        if (path.equals("camera")) {
            Picasso.with(mContext)
                    .load(R.drawable.camera)
                    .resize(Utils.dp2px(mContext, 100), Utils.dp2px(mContext, 100))
                    .centerCrop()
                    .into(viewHolder.mImageView);
        } else {
            Picasso.with(mContext)
                    .load(path)
                    .resize(Utils.dp2px(mContext, 100), Utils.dp2px(mContext, 100))
                    .centerCrop()
                    .into(viewHolder.mImageView);
        }
        return convertView;
    }


    /**
     * Keeps the single image view of a grid cell between binds.
     */
    public static class ShowImageViewHolder {
        public ImageView mImageView;
    }

}
