/*
 * Fills a grid with one tag cell per VolunteerTag, showing the item's micro-power name and
 * highlighting cells whose default flag is 1. getView keeps a VolunteerTagsViewHolder in each
 * cell's tag, so a recycled cell skips inflation and view lookup. setContentView rewrites text,
 * selected state and color for the position. The stored list is the one the caller passed in.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.model.VolunteerTag;

import java.util.List;

public class GridVolunteerTagsAdapter extends BaseAdapter {


    private List<VolunteerTag> mInformationList;
    private LayoutInflater mLayoutInflater;
    Context mContext;
    private String groupHostId = "";

    public GridVolunteerTagsAdapter(Context ctx, List<VolunteerTag> informationList) {
        mContext = ctx;
        mInformationList = informationList;

        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    }


    @Override
    public int getCount() {
        // A null list yields an empty grid.
        return mInformationList != null ? mInformationList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list. An out-of-range position throws from List.get.
        return mInformationList != null ? mInformationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VolunteerTagsViewHolder viewHolder;

        // A new cell is inflated only when nothing is recycled. The holder in its tag lets later
        // reuses skip the lookup.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_grid_volunteer_tag, null);
            viewHolder = new VolunteerTagsViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (VolunteerTagsViewHolder) convertView.getTag();
        }

        setContentView(viewHolder, position);

        return convertView;
    }

    private void setContentView(VolunteerTagsViewHolder viewHolder, int position) {

        if (mInformationList != null && mInformationList.size() > 0) {
            VolunteerTag information = mInformationList.get(position);

            viewHolder.txtTagName.setText(information.getCMicroPowerName());

            // Flag 1 gives selected state with white text, and anything else gives unselected with
            // black. Both properties are always written because the cell may be recycled from the
            // other state.
            if (information.getIDefaultFlag() == 1) {
                viewHolder.txtTagName.setSelected(true);
                viewHolder.txtTagName.setTextColor(mContext.getResources().getColor(R.color.text_white));
            } else {
                viewHolder.txtTagName.setSelected(false);
                viewHolder.txtTagName.setTextColor(mContext.getResources().getColor(R.color.text_black));
            }

        }

    }


    public class VolunteerTagsViewHolder {

        @InjectView(R.id.txt_tag_name)
        TextView txtTagName;

        public VolunteerTagsViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
