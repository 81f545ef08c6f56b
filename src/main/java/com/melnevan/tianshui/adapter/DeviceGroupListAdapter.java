/*
 * Binds group items to rows of item_device_group_list, showing a name, a member count and a type
 * icon. getView reads all three from the item at the position. Row views are reused through a
 * ViewHolder stored in the tag, and each call sets every field again.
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
import com.melnevan.tianshui.model.GroupListItem;

import java.util.List;

/**
 * The groups a device belongs to: name, member count and an icon chosen by group type.
 */
public class DeviceGroupListAdapter extends BaseAdapter {

    /**
     * Used here only to read the unit string for the member count.
     */
    private Context mContext;
    private List<GroupListItem> mGroupList;
    private LayoutInflater mLayoutInflater;

    public DeviceGroupListAdapter(Context context, List<GroupListItem> groupList) {
        this.mContext = context;
        this.mGroupList = groupList;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mGroupList != null ? mGroupList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mGroupList != null ? mGroupList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_device_group_list, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GroupListItem item = mGroupList.get(position);
        viewHolder.txtGroupName.setText(item.getGroupName());
        // The count is joined directly to the unit string, so 5 and a unit of " people" give "5
        // people". Any space between them must be in the string resource.
        viewHolder.txtGroupMember.setText(item.getMemberNum() + mContext.getString(R.string.person));
        // Every branch sets an image, so a reused row never keeps its former group's icon. The
        // default branch covers every type other than 2, 3 and 4, such as 0 or 1.
        switch (item.getIType()) {
            case 2:
                viewHolder.imgGroupType.setImageResource(R.drawable.icon_friend_group);
                break;
            case 3:
                viewHolder.imgGroupType.setImageResource(R.drawable.icon_activity_group);
                break;
            case 4:
                viewHolder.imgGroupType.setImageResource(R.drawable.icon_customize_group);
                break;
            default:
                viewHolder.imgGroupType.setImageResource(R.drawable.icon_family_group);
                break;
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView imgGroupType;
        TextView txtGroupName;
        TextView txtGroupMember;

        ViewHolder(View view) {
            imgGroupType = (ImageView) view.findViewById(R.id.img_device_group_type);
            txtGroupName = (TextView) view.findViewById(R.id.txt_device_group_name);
            txtGroupMember = (TextView) view.findViewById(R.id.txt_device_group_member);
        }
    }
}
