/*
 * Feeds an ExpandableListView with track entries. Each group is a TrackListItem that isLocation
 * marks as either a location or an in-transit stretch, and its children come from a map keyed by
 * that group item. Group and child rows share TrackListViewHolder, which is bound once per
 * inflated row and stored as the row's tag. getGroupView and getChildView then fill it through
 * setContentView and setChildContentView. The list and map are kept by reference, so every group
 * item must stay present as a map key.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.model.TrackListItem;
import com.melnevan.tianshui.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class TrackListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<TrackListItem> mInformationList;
    /**
     * Child lists are looked up with the group item itself as the key, so lookups depend on
     * TrackListItem's equals and hashCode.
     */
    private HashMap<TrackListItem, List<TrackListItem>> mInformationChildList;
    private LayoutInflater mLayoutInflater;

    public TrackListAdapter(Context context, List<TrackListItem> informationList, HashMap<TrackListItem, List<TrackListItem>> mChildList) {
        mContext = context;
        mInformationList = informationList;
        mInformationChildList = mChildList;

        if (mLayoutInflater == null)
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // If the group item has no entry in the map, get returns null and this line throws
        // NullPointerException.
        return mInformationChildList.get(mInformationList.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        TrackListViewHolder viewHolder;
        TrackListItem childItem = (TrackListItem) getChild(groupPosition, childPosition);

        // Inflates and binds a holder only when no recycled row is offered; the tag lets reused
        // rows skip the id lookups.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_child_track_list, null);
            viewHolder = new TrackListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TrackListViewHolder) convertView.getTag();
        }
        // Runs for reused rows too, because a recycled view still shows the previous child's
        // content.
        setChildContentView(viewHolder, childItem);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same map lookup as getChild, so the same missing-key rule applies; an empty
        // list gives a childless group.
        return mInformationChildList.get(mInformationList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mInformationList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mInformationList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        TrackListViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_track_list, null);
            viewHolder = new TrackListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TrackListViewHolder) convertView.getTag();
        }

        setContentView(viewHolder, groupPosition, isExpanded);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private void setContentView(TrackListViewHolder viewHolder, int position, boolean isExpanded) {
        if (mInformationList == null || mInformationList.size() <= 0)
            return;

        TrackListItem information = mInformationList.get(position);
        // Shows the span as start and end times, each formatted with the HH:mm pattern and joined
        // by a hyphen, e.g. 08:05-09:30.
        viewHolder.txtTrackTime.setText(Utils.getStringDate("HH:mm", information.getStartTime())
                + "-"
                + Utils.getStringDate("HH:mm", information.getEndTime()));

        viewHolder.txtTrackDuration.setText(information.getElapsed());

        // Both branches set the arrow's visibility because a recycled row may carry the other
        // state. For transit groups the arrow points up when expanded and down when collapsed.
        if (information.isLocation()) {
            viewHolder.txtTrackLocation.setText(Utils.getLocation(information.getCRoad()));
            viewHolder.imgTrackListItemType.setImageResource(R.drawable.icon_track_location);
            viewHolder.imgTriagle.setVisibility(View.GONE);
        } else {
            viewHolder.txtTrackLocation.setText(mContext.getString(R.string.on_the_way));
            viewHolder.imgTrackListItemType.setImageResource(R.drawable.icon_track_pass);
            viewHolder.imgTriagle.setVisibility(View.VISIBLE);

            if(isExpanded)
                viewHolder.imgTriagle.setImageResource(R.drawable.icon_drawer_triangle_up);
            else
                viewHolder.imgTriagle.setImageResource(R.drawable.icon_drawer_triangle_down);
        }
    }

    private void setChildContentView(TrackListViewHolder viewHolder, TrackListItem childItem) {

        if (childItem == null)
            return;

        // Children show one receive time instead of a span, plus the road prefixed by the at
        // string; the duration view is not set here.
        viewHolder.txtTrackTime.setText(Utils.getStringDate("HH:mm", childItem.getDRcvTime()));
        viewHolder.txtTrackLocation.setText(mContext.getString(R.string.at) + Utils.getLocation(childItem.getCRoad()));
        viewHolder.imgTrackListItemType.setImageResource(R.drawable.icon_track_pass);
        viewHolder.imgTriagle.setVisibility(View.GONE);

    }

    /**
     * Serves both the group and child layouts, so both must contain all five annotated ids.
     */
    public class TrackListViewHolder {
        @InjectView(R.id.img_track_list_item_type)
        ImageView imgTrackListItemType;

        @InjectView(R.id.txt_track_location)
        TextView txtTrackLocation;

        @InjectView(R.id.txt_track_duration)
        TextView txtTrackDuration;

        @InjectView(R.id.txt_track_time)
        TextView txtTrackTime;

        @InjectView(R.id.img_triangle)
        ImageView imgTriagle;

        public TrackListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
