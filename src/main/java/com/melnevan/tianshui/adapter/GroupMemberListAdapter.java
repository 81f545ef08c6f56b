/*
 * Feeds a list with group members held as CacheUserInfo, mixing letter-header rows with member
 * rows. getView inflates item_friend_list only for rows it cannot recycle, keeps a
 * ContactListViewHolder in the row's tag, and passes it to setContentView, which picks the row
 * style by whether the member id is empty. getItemViewType splits rows into headers, other members
 * and the current user, so a recycled row only comes from a row of the same kind. setGroupHostId
 * stores the id that setContentView matches for the host badge and then forces the list to redraw.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GroupMemberListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private List<CacheUserInfo> mInformationList;
    private Context mContext;
    /**
     * Matched against member ids, which are never empty in the member branch, so no row shows the
     * host badge until setGroupHostId supplies an id.
     */
    private String mGroupHostId = "";

    /**
     * Keeps the caller's list object itself, so later changes to that list appear once a notify
     * call redraws the view.
     */
    public GroupMemberListAdapter(Context ctx, List<CacheUserInfo> mInformationList) {
        this.mContext = ctx;
        this.mInformationList = mInformationList;

        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view simply shows no rows.
        return mInformationList != null ? mInformationList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mInformationList != null ?  mInformationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every path reaches setContentView, so a recycled row has all its fields rewritten for
        // its new position; the tag saves repeating the id lookups.
        ContactListViewHolder cachedViewHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_friend_list,null);
            cachedViewHolder = new ContactListViewHolder(convertView);
            convertView.setTag(cachedViewHolder);
        } else {
            cachedViewHolder = (ContactListViewHolder) convertView.getTag();
        }

        setContentView(cachedViewHolder, position);
        return convertView;
    }

    /**
     * Inner, not static, class whose fields are package-private so the injector in the same
     * package can assign them.
     */
    public class ContactListViewHolder{

        @InjectView(R.id.img_contact_avatar) ImageView mImgAvatar;
        @InjectView(R.id.txt_contact_name) TextView mTxtName;
        @InjectView(R.id.alpha) TextView mTxtAlpha;
        @InjectView(R.id.rl_friend_item) RelativeLayout mRlFriendItem;
        @InjectView(R.id.img_device_indicator) ImageView imgDeviceIndicator;
        @InjectView(R.id.img_alarm) ImageView imgDeviceAlarm;
        @InjectView(R.id.img_group_host) ImageView imgGroupHost;
        @InjectView(R.id.txt_mine) TextView mTxtMine;

        public ContactListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Returns 0 for an empty id (a letter header), 2 when the id equals the id from
        // SafeCloudApp.getMyInfo(), and 1 for any other member. For example, ids "", "a" and the
        // user's own id give 0, 1 and 2.
        return TextUtils.isEmpty(mInformationList.get(position).getId()) ? 0 : (mInformationList.get(position).getId().equals(SafeCloudApp.getMyInfo().getId()) ? 2 : 1);
    }

    @Override
    public int getViewTypeCount() {
        // Must stay one above the highest value getItemViewType can return, since types are used
        // as indexes from 0.
        return 3;
    }

    private void setContentView(ContactListViewHolder viewHolder, int position){
        if(mInformationList != null && mInformationList.size() > 0){
            final CacheUserInfo information = mInformationList.get(position);
            // An empty id marks a header row: only the letter text shows, taken from the group
            // nickname field, and the member block and host badge are hidden.
            if(TextUtils.isEmpty(information.getId())){
                // 显示字母+横线
                viewHolder.mTxtAlpha.setVisibility(View.VISIBLE);
                viewHolder.mRlFriendItem.setVisibility(View.GONE);
                viewHolder.mTxtAlpha.setText(information.getGroupNickname());
                viewHolder.imgGroupHost.setVisibility(View.GONE);
                viewHolder.mTxtName.setTextColor(mContext.getResources().getColor(R.color.text_black));
            }else {
                viewHolder.mTxtAlpha.setVisibility(View.GONE);
                viewHolder.mRlFriendItem.setVisibility(View.VISIBLE);
                // 头像
                if(!TextUtils.isEmpty(information.getCAvatar())) {
                    Picasso.with(mContext).load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCAvatar(), Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40)))
                            .resize(Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40))
                            .centerCrop()
                            .placeholder(R.drawable.avatar_default)
                            .error(R.drawable.avatar_default)
                            .transform(new CircleTransformation())
                            .into(viewHolder.mImgAvatar);
                }else{
                    // Loading the default drawable rather than leaving the view alone replaces any
                    // avatar left over from the row this view was recycled from.
                    Picasso.with(mContext).load(R.drawable.avatar_default)
                            .into(viewHolder.mImgAvatar);
                }

                // 指示图
                if(information.getIRegType() == 5){
                    viewHolder.imgDeviceIndicator.setVisibility(View.GONE);
                }else{
                    viewHolder.imgDeviceIndicator.setVisibility(View.VISIBLE);
                }
                // 自己的设备和自己
                if(Utils.isDeviceEditable(information.getId())){
                    viewHolder.mTxtMine.setText(mContext.getString(R.string.my_device));
                }else if(information.getId().equals(SafeCloudApp.getMyInfo().getId())){
                    viewHolder.mTxtMine.setText(R.string.myself);
                }else{
                    viewHolder.mTxtMine.setText("");
                }
                // Prefers the group nickname and falls back to getCName() when the nickname is
                // empty.
                viewHolder.mTxtName.setText(TextUtils.isEmpty(information.getGroupNickname()) ? information.getCName() : information.getGroupNickname());
                // 报警指示
                if(TextUtils.isEmpty(information.getAlarmType())){
                    viewHolder.imgDeviceAlarm.setVisibility(View.GONE);
                }else{
                    viewHolder.imgDeviceAlarm.setVisibility(View.VISIBLE);
                }

                // Both branches set the badge and the name colour, so a recycled row never keeps
                // the orange host styling of an earlier member.
                if(information.getId().equals(mGroupHostId)) {
                    viewHolder.imgGroupHost.setVisibility(View.VISIBLE);
                    viewHolder.mTxtName.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                }else{
                    viewHolder.imgGroupHost.setVisibility(View.GONE);
                    viewHolder.mTxtName.setTextColor(mContext.getResources().getColor(R.color.text_black));
                }
            }
        }
    }

    /**
     * Invalidating makes the attached list rebuild its rows, so the badge and orange name move to
     * the new host straight away.
     */
    public void setGroupHostId(String cGuardianId) {
        mGroupHostId = cGuardianId;
        notifyDataSetInvalidated();
    }

}
