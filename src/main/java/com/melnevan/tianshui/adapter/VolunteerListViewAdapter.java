/*
 * Shows volunteer tags, one row each, with the tag name, a checkbox icon for the default flag, and
 * a divider. getView inflates a row only when no recycled view is offered, caches its three views
 * in a DrawerListViewHolder stored as the tag, and lets setContentView fill them for the position.
 * A null list counts as empty.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.model.VolunteerTag;

import java.util.List;

public class VolunteerListViewAdapter extends BaseAdapter {

    private Context mContext;
    private List<VolunteerTag> mInformationList;
    private int iMessageNum;
    private LayoutInflater mLayoutInflater;

    public VolunteerListViewAdapter(Context context, List<VolunteerTag> informationList) {
        mContext = context;
        mInformationList = informationList;

        if (mLayoutInflater == null)
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of throwing.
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
        DrawerListViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_volunteer_tag, null);
            viewHolder = getListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // Reused rows take their holder from the tag set at inflation, avoiding repeated
            // findViewById calls.
            viewHolder = (DrawerListViewHolder) convertView.getTag();
        }

        setContentView(viewHolder, position);

        return convertView;
    }

    public class DrawerListViewHolder {
        public TextView txtVolunteerTag;
        public ImageView imgCheck;
        public View divider;
    }

    private void setContentView(DrawerListViewHolder viewHolder, int position) {
        if(mInformationList == null || mInformationList.size() <= 0)
            return;

        VolunteerTag information = mInformationList.get(position);
        viewHolder.txtVolunteerTag.setText(information.getCTraitName());

        // Only a flag of exactly 1 shows the checked icon; any other value, such as 0 or 2, shows
        // the unchecked one.
        if(information.getIDefaultFlag() == 1){
            viewHolder.imgCheck.setImageResource(R.drawable.icon_checkbox_yes);
        } else {
            viewHolder.imgCheck.setImageResource(R.drawable.icon_checkbox_no);
        }

        // The first row hides its divider, so lines appear only between rows. Both branches are
        // needed because a recycled view keeps its old visibility.
        if(position == 0){
            viewHolder.divider.setVisibility(View.GONE);
        }else{
            viewHolder.divider.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Runs once per inflated row. Later reuses read the views from the tag instead.
     */
    private DrawerListViewHolder getListViewHolder(View convertView) {
        DrawerListViewHolder holder = new DrawerListViewHolder();
        holder.txtVolunteerTag = (TextView) convertView.findViewById(R.id.txt_volunteer_tag);
        holder.imgCheck = (ImageView) convertView.findViewById(R.id.img_check);
        holder.divider = (View) convertView.findViewById(R.id.divider);
        return holder;
    }
}
