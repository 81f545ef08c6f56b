/*
 * Drives a grid of member tiles built from FriendListItem entries, plus two control tiles whose
 * friend id is the literal "add" or "del". A member tile shows an avatar, a name (or the "myself"
 * label for the signed-in user), a device indicator, an alarm badge and a host badge, and in edit
 * mode a delete button. The host id and the edit flag are state shared by every bind and changed
 * through setGroupHostId and setEditable, and each setter redraws the grid. Deleting a tile edits
 * the caller's list in place; if three entries are left, the third is dropped and edit mode ends.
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
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GridAddGroupAvatarAdapter extends BaseAdapter {

    Context mContext;
    private List<FriendListItem> mInformationList;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts empty, so no member with a non-empty id is treated as host until setGroupHostId runs.
     */
    private String groupHostId = "";

    public boolean isEditable() {
        return isEditable;
    }

    /**
     * When true, delete buttons appear on every member tile except the host's.
     */
    private boolean isEditable = false;

    /**
     * The list is kept by reference, so the delete handler below changes the caller's own list.
     */
    public GridAddGroupAvatarAdapter(Context ctx, List<FriendListItem> informationList) {
        this.mContext = ctx;
        this.mInformationList = informationList;
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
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
        AvatarListViewHolder viewHolder;
        if (convertView == null) {
            // Rows are inflated from item_grid without a parent, and their holder is cached in the
            // tag for reuse.
            convertView = mLayoutInflater.inflate(R.layout.item_grid, null);
            viewHolder = new AvatarListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AvatarListViewHolder) convertView.getTag();
        }
        setContentView(viewHolder, position);

        return convertView;
    }

    /**
     * Every branch sets text, color, avatar and all four badge visibilities, because a recycled
     * tile may still carry another entry's state.
     */
    private void setContentView(AvatarListViewHolder viewHolder, int position) {
        if (mInformationList != null && mInformationList.size() > 0) {
            final FriendListItem information = mInformationList.get(position);

            // The color is reset to black first, since a recycled tile may still be orange from a
            // control or host entry.
            viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_black));

            // getCFriendId must be non-null, or equals throws here and in the checks below.
            if (information.getCFriendId().equals("add")) {
                viewHolder.txtMemberName.setText(R.string.add);
                viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                Picasso.with(mContext).load(R.drawable.icon_add_circle).into(viewHolder.imgAvatar);
                // Control tiles hide all four badges, so none leak over from a member tile that
                // used this view before.
                viewHolder.imgIndicator.setVisibility(View.GONE);
                viewHolder.imgAlarm.setVisibility(View.GONE);
                viewHolder.imgGroupHost.setVisibility(View.GONE);
                viewHolder.imgDel.setVisibility(View.GONE);
            } else if (information.getCFriendId().equals("del")) {
                viewHolder.txtMemberName.setText(R.string.del);
                viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                Picasso.with(mContext).load(R.drawable.icon_del_circle).into(viewHolder.imgAvatar);
                viewHolder.imgIndicator.setVisibility(View.GONE);
                viewHolder.imgAlarm.setVisibility(View.GONE);
                viewHolder.imgGroupHost.setVisibility(View.GONE);
                viewHolder.imgDel.setVisibility(View.GONE);
            } else {
                // The avatar path is passed with a 50dp edge, in pixels, for both sides through
                // Utils.addLitSuffix and prefixed with HomeClient.getImageUrl(). Picasso then
                // resizes to that square, center-crops and rounds it, showing the default avatar
                // while loading and on error.
                if (!TextUtils.isEmpty(information.getCAvatar())) {
                    Picasso.with(mContext)
                            .load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCAvatar(),
                                    Utils.dp2px(mContext, 50),
                                    Utils.dp2px(mContext, 50)))
                            .resize(Utils.dp2px(mContext, 50), Utils.dp2px(mContext, 50)).centerCrop()
                            .placeholder(R.drawable.avatar_default)
                            .error(R.drawable.avatar_default)
                            .transform(new CircleTransformation()).into(viewHolder.imgAvatar);
                } else {
                    // An empty avatar path shows the bundled default image without any network
                    // request.
                    Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
                }

                // The signed-in user is matched by id against SafeCloudApp.getMyInfo() and
                // labelled as myself instead of by name.
                if (information.getCFriendId().equals(SafeCloudApp.getMyInfo().getId())) {
                    viewHolder.txtMemberName.setText(R.string.myself);
                } else {
                    viewHolder.txtMemberName.setText(information.getCName());
                }

                // The device indicator is hidden only for registration type 5; every other value
                // shows it.
                if (information.getIRegType() == 5) {
                    viewHolder.imgIndicator.setVisibility(View.GONE);
                } else {
                    viewHolder.imgIndicator.setVisibility(View.VISIBLE);
                }

                // The alarm badge is visible only when the entry's alarm type is non-empty.
                if (TextUtils.isEmpty(information.getAlarmType())) {
                    viewHolder.imgAlarm.setVisibility(View.GONE);
                } else {
                    viewHolder.imgAlarm.setVisibility(View.VISIBLE);
                }

                // The host tile never gets a delete button, so the host cannot be removed from
                // this grid.
                if (information.getCFriendId().equals(groupHostId)) {
                    viewHolder.imgGroupHost.setVisibility(View.VISIBLE);
                    viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                    viewHolder.imgDel.setVisibility(View.GONE);
                } else {
                    viewHolder.imgGroupHost.setVisibility(View.GONE);
                    viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_black));
                    if (isEditable) {
                        viewHolder.imgDel.setVisibility(View.VISIBLE);
                        // A new listener is attached on every bind, so a recycled button always
                        // acts on the entry it currently shows.
                        viewHolder.imgDel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // remove(Object) drops the first entry equal to this one from the
                                // caller's list.
                                mInformationList.remove(information);
                                // For example, four entries become three after a delete; the one
                                // at index 2 is then removed too, leaving two, and edit mode is
                                // switched off.
                                if (mInformationList.size() == 3) {
                                    mInformationList.remove(2);
                                    setEditable(false);
                                }
                                // Redraws the grid so the removed tile disappears; when edit mode
                                // was ended above, setEditable has already requested one redraw.
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        viewHolder.imgDel.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Stores the given id as the host id used by the next bind, and redraws so the host badge and
     * color move to that member.
     */
    public void setGroupHostId(String cGuardianId) {
        groupHostId = cGuardianId;
        notifyDataSetChanged();
    }

    /**
     * Switching the flag redraws every tile, which shows or hides the delete buttons on non-host
     * members.
     */
    public void setEditable(boolean editable) {
        isEditable = editable;
        notifyDataSetChanged();
    }

    //  使用butterknife处理ListView适配器(Adapter)的ViewHolder
    public class AvatarListViewHolder {
        @InjectView(R.id.img_avatar)
        ImageView imgAvatar;
        @InjectView(R.id.txt_name)
        TextView txtMemberName;
        @InjectView(R.id.img_device_indicator)
        ImageView imgIndicator;
        @InjectView(R.id.img_alarm)
        ImageView imgAlarm;
        @InjectView(R.id.img_group_host)
        ImageView imgGroupHost;
        @InjectView(R.id.img_del)
        ImageView imgDel;

        /**
         * Binds the six annotated fields from the tile view by their ids.
         */
        public AvatarListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
