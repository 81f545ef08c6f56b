/*
 * Lists groups, one row per GroupListItem, showing the group name, a member summary and an icon
 * chosen by the group's type. Rows are recycled through a GroupListViewHolder kept in each view's
 * tag. Rows are split into two view types by the item's isMine value, so the list only hands a row
 * a recycled view from an item with the same value. Both types inflate the same layout.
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

public class GroupListAdapter extends BaseAdapter {

    private List<GroupListItem> mInformationList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private int selectedItem;

    public GroupListAdapter(Context context, List<GroupListItem> informationList) {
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
        // Returns null for a null list. An out-of-range position throws from List.get.
        return mInformationList != null ? mInformationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupListViewHolder viewHolder;

        // Inflates and caches a holder only for new rows. Recycled rows reuse the holder from
        // their tag.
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

    @Override
    public int getItemViewType(int position) {
        // The value must be 0 or 1 to fall within the two types reported by getViewTypeCount. Any
        // other value is out of range for the list's view recycling.
        return mInformationList.get(position).getIsMine();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private void setContentView(GroupListViewHolder viewHolder, int position) {
        if (mInformationList != null && mInformationList.size() > 0) {
            GroupListItem information = mInformationList.get(position);

            viewHolder.txtGroupName.setText(information.getGroupName());
            // Joins the parts with no extra separators, e.g. a member name, the etc string, the
            // count 5 and the person string.
            viewHolder.txtGroupMember.setText(information.getMemberName() + mContext.getString(R.string.etc)
                    + information.getMemberNum() + mContext.getString(R.string.person));

            // Types 1 to 4 pick the family, friend, activity and custom icons. Any other type sets
            // nothing, so a recycled row keeps the icon it last showed.
            switch (information.getIType()) {
                case 1:
                    viewHolder.imgGroupType.setImageResource(R.drawable.icon_family_group);
                    break;
                case 2:
                    viewHolder.imgGroupType.setImageResource(R.drawable.icon_friend_group);
                    break;
                case 3:
                    viewHolder.imgGroupType.setImageResource(R.drawable.icon_activity_group);
                    break;
                case 4:
                    viewHolder.imgGroupType.setImageResource(R.drawable.icon_customize_group);
                    break;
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

        public GroupListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
