/*
 * Lists groups for a single choice. Each row shows the group's name and a member summary ending in
 * the jia_ru string. The index in selectedItem decides which row shows the selected-group icon,
 * and every other row shows the all-groups icon. setSeleted updates that index and invalidates the
 * data set so the visible rows are rebuilt. Rows reuse a GroupListViewHolder stored in each view's
 * tag.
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
import com.melnevan.tianshui.model.GroupListItem;

import java.util.List;

public class GroupListPopAdapter extends BaseAdapter {

    private List<GroupListItem> mInformationList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Defaults to 0, so the first row shows as selected until setSeleted is called. An index
     * outside the list marks no row.
     */
    private int selectedItem;

    public GroupListPopAdapter(Context context, List<GroupListItem> informationList) {
        this.mContext = context;
        this.mInformationList = informationList;
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return mInformationList != null ? mInformationList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mInformationList != null ? mInformationList.get(position) : null;
    }

    public void setSeleted(int position) {
        selectedItem = position;
        // Invalidating makes the list rebuild its rows, so getView runs again and the icons follow
        // the new index.
        notifyDataSetInvalidated();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not stable item keys.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupListViewHolder viewHolder;

        // Only new rows are inflated. Recycled rows take their holder from the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_group_list, null);
            viewHolder = new GroupListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupListViewHolder) convertView.getTag();
        }

        setContentView(viewHolder, position);

        return convertView;
    }

    private void setContentView(GroupListViewHolder viewHolder, int position) {
        if (mInformationList != null && mInformationList.size() > 0) {
            GroupListItem information = mInformationList.get(position);

            viewHolder.txtGroupName.setText(information.getGroupName());
            viewHolder.txtGroupMember.setText(information.getMemberName() + mContext.getString(R.string.etc)
                    + information.getMemberNum() + mContext.getString(R.string.person) + mContext.getString(R.string.jia_ru));

            // INVISIBLE rather than GONE keeps the choose image's space in the row while it stays
            // hidden.
            viewHolder.imgSelected.setVisibility(View.INVISIBLE);
            // Example: after setSeleted(2), row 2 gets icon_selected_group, and rows 0, 1 and 3
            // get icon_all_group.
            if (selectedItem == position) {
                viewHolder.imgGroupType.setImageResource(R.drawable.icon_selected_group);
            } else {
                viewHolder.imgGroupType.setImageResource(R.drawable.icon_all_group);
            }
        }
    }

    public class GroupListViewHolder {

        @InjectView(R.id.img_group_type)
        ImageView imgGroupType;

        @InjectView(R.id.txt_group_name)
        TextView txtGroupName;

        @InjectView(R.id.txt_group_member)
        TextView txtGroupMember;

        @InjectView(R.id.img_choose)
        ImageView imgSelected;

        public GroupListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
