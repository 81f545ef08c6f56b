/*
 * Backs a grid of picked images followed by one trailing add-picture cell, so the cell count is
 * the list size plus one. getItem returns null for that extra position. Each cell loads through
 * Picasso, either the add icon or the image at the stored path, resized and cropped to 68dp
 * square. Once the list holds nine paths the trailing cell is hidden, so the grid shows at most
 * nine images and no add cell.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GridSelectedAdapter extends BaseAdapter {

    private List<String> mInformationList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public GridSelectedAdapter(Context context, List<String> informationList) {
        this.mContext = context;
        this.mInformationList = informationList;
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        // Example: three paths give four cells, positions 0 to 2 for images and 3 for the add
        // cell. A null list still reports one cell.
        return mInformationList != null ? mInformationList.size() + 1 : 1;
    }

    @Override
    public Object getItem(int position) {

        // The position equal to the list size is the add cell, which has no item behind it.
        return mInformationList != null && position != mInformationList.size() ? mInformationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectedImgGridViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_selected_grid, null);
            viewHolder = new SelectedImgGridViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SelectedImgGridViewHolder) convertView.getTag();
        }

        setContentView(viewHolder, position);

        return convertView;
    }

    private void setContentView(SelectedImgGridViewHolder viewHolder, int position) {
        if (mInformationList != null) {
            if (position == mInformationList.size()) {
                // Visibility is set first because a recycled cell may have been made GONE earlier.
                viewHolder.imgSelected.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(R.drawable.icon_addpic_unfocused).into(viewHolder.imgSelected);


                // Position 9 is the add cell only when the list holds nine paths. It is then
                // hidden, leaving nine images and no add button.
                if (position == 9) {
                    viewHolder.imgSelected.setVisibility(View.GONE);
                }
            } else {
                viewHolder.imgSelected.setVisibility(View.VISIBLE);
                String information = mInformationList.get(position);
                // Drops Picasso's cached image for this path before loading, so a file rewritten
                // at the same path is shown fresh.
                Picasso.with(mContext).invalidate(information);
                // Both sides convert 68dp to pixels for the device density. The grey drawable
                // shows while loading and when loading fails.
                Picasso.with(mContext).load(information).resize(Utils.dp2px(mContext, 68), Utils.dp2px(mContext, 68)).centerCrop()
                        .placeholder(R.drawable.bg_grey_1_1).error(R.drawable.bg_grey_1_1).into(viewHolder.imgSelected);
            }
        }
    }

    public static class SelectedImgGridViewHolder {

        @InjectView(R.id.img_selected)
        ImageView imgSelected;

        public SelectedImgGridViewHolder(View view) {
            ButterKnife.inject(this, view);
        }

    }


}
