/*
 * Binds each EMConversation to a recycled row. A ViewHolder caches the row's views, and getView
 * fills the name, avatar, unread badge, last message and time from the conversation. Groups get a
 * fixed icon and a name found by mapping the chat group id to the app's group. Single chats derive
 * a user id from the chat name and take the name and avatar from the file cache. Rows are reused,
 * so each branch sets every field it covers.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

/**
 * Conversation list: for each chat the group or person name, the last message, its time and the
 * unread count. Group names come from the app's group list through the chat group mapping;
 * person names from the user cache ("hxid" + lower-cased user id).
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<EMConversation> {

    private final LayoutInflater mInflater;
    private final Context mContext;

    public ChatAllHistoryAdapter(Context context, int textViewResourceId, List<EMConversation> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when none can be reused; the holder rides on the row as its
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat_history, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMConversation conversation = getItem(position);
        String userName = conversation.getUserName();
        // 40 dp in pixels is used both for the size suffix added to the image key and for
        // Picasso's resize.
        int avatarSize = Utils.dp2px(mContext, 40);

        if (conversation.isGroup()) {
            holder.name.setText(getGroupName(userName));
            Picasso.with(mContext).load(R.drawable.icon_all_group).into(holder.avatar);
        } else {
            // The first four characters of the chat name are dropped and the rest is upper-cased
            // to form the cache key, so "hxidab12" looks up "AB12". Names of four characters or
            // fewer get no lookup.
            CacheUserInfo userInfo = userName.length() > 4
                    ? FileCache.getCacheUserInfo(userName.substring(4).toUpperCase()) : null;
            if (userInfo == null) {
                // Without cached info, the raw chat name and the default avatar stand in.
                holder.name.setText(userName);
                Picasso.with(mContext).load(R.drawable.avatar_default).into(holder.avatar);
            } else {
                // A friend nickname, when set, wins over the user's own name.
                holder.name.setText(TextUtils.isEmpty(userInfo.getFriendNickname())
                        ? userInfo.getCName() : userInfo.getFriendNickname());
                if (TextUtils.isEmpty(userInfo.getCAvatar())) {
                    Picasso.with(mContext).load(R.drawable.avatar_default).into(holder.avatar);
                } else {
                    Picasso.with(mContext)
                            .load(HomeClient.getImageUrl() + Utils.addLitSuffix(userInfo.getCAvatar(), avatarSize, avatarSize))
                            .resize(avatarSize, avatarSize).centerCrop()
                            .placeholder(R.drawable.avatar_default).error(R.drawable.avatar_default)
                            .transform(new CircleTransformation()).into(holder.avatar);
                }
            }
        }

        int unread = conversation.getUnreadMsgCount();
        if (unread > 0) {
            holder.unread.setText(String.valueOf(unread));
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
            // shift.
            holder.unread.setVisibility(View.INVISIBLE);
        }

        EMMessage lastMessage = conversation.getLastMessage();
        if (lastMessage != null) {
            holder.message.setText(CommonUtils.getMessageDigest(lastMessage, mContext));
            holder.time.setText(Utils.getStringDate("MM-dd HH:mm", new Date(lastMessage.getMsgTime())));
        } else {
            // Blank texts keep a reused row from showing another conversation's message.
            holder.message.setText("");
            holder.time.setText("");
        }
        return convertView;
    }

    /** The app's name of a chat group, or the chat group id when it is not mapped or cached. */
    private String getGroupName(String hxGroupId) {
        // Two steps: the chat group id is mapped to the app's group id, which is then looked up in
        // the app's group list. When no group is found, the chat id is shown.
        GroupListItem item = Utils.findGroup(TopBannerActivity.getMelnevanGroupId(hxGroupId));
        return item == null ? hxGroupId : item.getGroupName();
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView message;
        TextView time;
        TextView unread;

        ViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.img_chat_avatar);
            name = (TextView) view.findViewById(R.id.txt_chat_name);
            message = (TextView) view.findViewById(R.id.txt_chat_message);
            time = (TextView) view.findViewById(R.id.txt_chat_time);
            unread = (TextView) view.findViewById(R.id.txt_chat_unread);
        }
    }
}
