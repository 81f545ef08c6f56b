/*
 * Binds friend items to rows of item_device_friend_list, showing one name and an avatar per row.
 * getView uses the first non-empty value of nickname, name and friend id, so a row shows something
 * even before details are filled in. It then loads the avatar through Picasso. Rows are reused
 * through a ViewHolder held in the view's tag.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The friends of a device: avatar and nickname (or name). Rows first show only ids and get their
 * names and avatars once the detail lookup returns.
 */
public class DeviceFriendListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The adapter keeps this list itself. A null list counts as empty in getCount.
     */
    private List<FriendListItem> mFriendList;
    private LayoutInflater mLayoutInflater;

    public DeviceFriendListAdapter(Context context, List<FriendListItem> friendList) {
        this.mContext = context;
        this.mFriendList = friendList;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mFriendList != null ? mFriendList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mFriendList != null ? mFriendList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_device_friend_list, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FriendListItem item = mFriendList.get(position);
        // For example, an empty nickname with a name present shows the name, and with both empty
        // the row shows the friend id.
        if (!TextUtils.isEmpty(item.getCNickname())) {
            viewHolder.txtName.setText(item.getCNickname());
        } else if (!TextUtils.isEmpty(item.getCName())) {
            viewHolder.txtName.setText(item.getCName());
        } else {
            viewHolder.txtName.setText(item.getCFriendId());
        }

        // The avatar edge in pixels, from 40 dp. It is shared by the URL suffix and resize, so the
        // fetched and displayed sizes agree.
        int size = Utils.dp2px(mContext, 40);
        if (!TextUtils.isEmpty(item.getCAvatar())) {
            Picasso.with(mContext).load(HomeClient.getImageUrl() + Utils.addLitSuffix(item.getCAvatar(), size, size))
                    .resize(size, size).centerCrop().placeholder(R.drawable.avatar_default)
                    .error(R.drawable.avatar_default).transform(new CircleTransformation()).into(viewHolder.imgAvatar);
        } else {
            // Going through Picasso also cancels a pending avatar request for this reused
            // ImageView, so a former row's image cannot arrive here.
            Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView imgAvatar;
        TextView txtName;

        ViewHolder(View view) {
            imgAvatar = (ImageView) view.findViewById(R.id.img_device_friend_avatar);
            txtName = (TextView) view.findViewById(R.id.txt_device_friend_name);
        }
    }
}
