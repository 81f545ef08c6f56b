/*
 * Feeds an adapter view with group members held as GroupMemberListItem, drawing each as a round
 * avatar with a name and status icons. getView inflates item_gallery, caches an
 * AvatarListViewHolder in the item's tag and calls setContentView. Position 0 is drawn as a
 * check-all tile and any later item with an empty guardian id as an add tile. Every other item is
 * a member whose avatar is in colour or grey. setGroupType copies the type and host id from a
 * GroupListItem and redraws, and the host id decides which member shows the host badge.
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

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.GroupMemberListItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HlvAvatarAdapter extends BaseAdapter{

    Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<GroupMemberListItem> mInformationList;
    private int groupType;
    /**
     * Compared with each member's guardian id in setContentView; set only through setGroupType.
     */
    private String groupHostId = "";

    public HlvAvatarAdapter(Context ctx, List<GroupMemberListItem> informationList) {
        mContext = ctx;
        mInformationList = informationList;

        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Both values come from the one GroupListItem passed last. Invalidating makes the view rebuild
     * its items with the new host id.
     */
    public void setGroupType(GroupListItem groupInfo){
        groupType = groupInfo.getIType();
        groupHostId = groupInfo.getCGuardianId();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mInformationList != null ? mInformationList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mInformationList != null ? mInformationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new item is inflated only when none is recycled. Every path rewrites the holder
        // through setContentView, so no state from an earlier position survives.
        AvatarListViewHolder cachedViewHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_gallery,null);
            cachedViewHolder = new AvatarListViewHolder(convertView);
            convertView.setTag(cachedViewHolder);
        } else {
            cachedViewHolder = (AvatarListViewHolder) convertView.getTag();
        }
        setContentView(cachedViewHolder, position);
        return convertView;
    }

    private void setContentView(AvatarListViewHolder viewHolder, int position){
        if(mInformationList != null && mInformationList.size() > 0){
            GroupMemberListItem information = mInformationList.get(position);
            // Position 0 is always the check-all tile, whatever item sits there. Its label text is
            // set but kept INVISIBLE, which keeps the label's space in the layout while hiding it,
            // and all three status icons are hidden.
            if(position == 0){
                viewHolder.txtMemberName.setText(R.string.check_all);
                viewHolder.txtMemberName.setVisibility(View.INVISIBLE);
                Picasso.with(mContext).load(R.drawable.icon_all_group_big).into(viewHolder.imgAvatar);
                viewHolder.imgIndicator.setVisibility(View.GONE);
                viewHolder.imgAlarm.setVisibility(View.GONE);
                viewHolder.imgGroupHost.setVisibility(View.GONE);
            }else if(TextUtils.isEmpty(information.getCGuardianId())){
                viewHolder.txtMemberName.setText(R.string.add);
                viewHolder.txtMemberName.setVisibility(View.INVISIBLE);
                Picasso.with(mContext).load(R.drawable.icon_add_circle).into(viewHolder.imgAvatar);
                viewHolder.imgIndicator.setVisibility(View.GONE);
                viewHolder.imgAlarm.setVisibility(View.GONE);
                viewHolder.imgGroupHost.setVisibility(View.GONE);
            }else{
                // Making the name visible again is needed because a recycled item may come from
                // one of the special tiles that hid it.
                viewHolder.txtMemberName.setVisibility(View.VISIBLE);
                // 图标
                if(information.getCGuardianId().equals(SafeCloudApp.getMyInfo().getId())){
                    if(SafeCloudApp.getMyInfo().getIShowFlag() == 1 ) {
                        // Only a null avatar falls back to the default drawable here; any other
                        // value, even an empty one, is appended to the image base to form the URL.
                        if(information.getCAvatar() != null) {
                            // The suffix asks for a 50 dp image, and the result is resized to the
                            // same 50 dp and centre-cropped before the circle transform; a failed
                            // load shows the default avatar.
                            Picasso.with(mContext).load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCAvatar(), Utils.dp2px(mContext, 50), Utils.dp2px(mContext, 50)))
                                    .resize(Utils.dp2px(mContext, 50), Utils.dp2px(mContext, 50))
                                    .centerCrop()
                                    .placeholder(R.drawable.avatar_default)
                                    .error(R.drawable.avatar_default)
                                    .transform(new CircleTransformation())
                                    .into(viewHolder.imgAvatar);
                        }else{
                            Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
                        }
                    }else{
                        if(information.getCAvatar() != null) {
                            Picasso.with(mContext).load(HomeClient.getImageUrl() + Utils.addLitGraySuffix(information.getCAvatar(), Utils.dp2px(mContext, 50), Utils.dp2px(mContext,50)))
                                    .placeholder(R.drawable.avatar_default)
                                    .resize(Utils.dp2px(mContext, 50), Utils.dp2px(mContext, 50))
                                    .centerCrop()
                                    .error(R.drawable.avatar_default)
                                    .transform(new CircleTransformation())
                                    .into(viewHolder.imgAvatar);
                        }else{
                            Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
                        }
                    }
                }else{
                    if(information.isOnLine()){
                        if(information.getCAvatar() != null) {
                            Picasso.with(mContext).load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCAvatar(), Utils.dp2px(mContext, 50), Utils.dp2px(mContext, 50)))
                                    .resize(Utils.dp2px(mContext, 50), Utils.dp2px(mContext, 50))
                                    .centerCrop()
                                    .placeholder(R.drawable.avatar_default)
                                    .error(R.drawable.avatar_default)
                                    .transform(new CircleTransformation())
                                    .into(viewHolder.imgAvatar);
                        }else{
                            Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
                        }
                    }else{
                        if(information.getCAvatar() != null) {
                            Picasso.with(mContext).load(HomeClient.getImageUrl() + Utils.addLitGraySuffix(information.getCAvatar(), Utils.dp2px(mContext, 50), Utils.dp2px(mContext,50)))
                                    .placeholder(R.drawable.avatar_default)
                                    .resize(Utils.dp2px(mContext, 50), Utils.dp2px(mContext, 50))
                                    .centerCrop()
                                    .error(R.drawable.avatar_default)
                                    .transform(new CircleTransformation())
                                    .into(viewHolder.imgAvatar);
                        }else{
                            Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
                        }
                    }
                }
                // 名称
                viewHolder.txtMemberName.setText(information.getCNickname());
                // 指示图
                if(information.getIRegType() == 5){
                    viewHolder.imgIndicator.setVisibility(View.GONE);
                }else{
                    viewHolder.imgIndicator.setVisibility(View.VISIBLE);
                }
                // Before setGroupType runs, the host id is empty and never equals the non-empty
                // guardian id reached here, so no badge shows.
                viewHolder.imgGroupHost.setVisibility(information.getCGuardianId().equals(groupHostId) ? View.VISIBLE : View.GONE);
                // 报警指示
                if(TextUtils.isEmpty(information.getAlarmType())){
                    viewHolder.imgAlarm.setVisibility(View.GONE);
                }else{
                    viewHolder.imgAlarm.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Inner class whose package-private fields are filled by the injector in the same package.
     */
    public class AvatarListViewHolder {

        @InjectView(R.id.img_avatar) ImageView imgAvatar;
        @InjectView(R.id.txt_name) TextView txtMemberName;
        @InjectView(R.id.img_device_indicator) ImageView imgIndicator;
        @InjectView(R.id.img_alarm) ImageView imgAlarm;
        @InjectView(R.id.img_group_host) ImageView imgGroupHost;

        public AvatarListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
