/*
 * Drives the member grid of a group's detail screen from CacheUserInfo entries, plus "add" and
 * "del" control tiles, preferring a member's group nickname over the name. In edit mode, tapping a
 * member's delete button removes its tile at once. It then asks the server, through the host
 * activity's executeRequest, to delete that member from groupId. If the server accepts, the member
 * is also deleted from the app cache. If the server refuses or the network fails, restoreMember
 * puts the member back. The host id and the edit flag are shared state that every bind reads.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GridGroupDetailAvatarAdapter extends BaseAdapter {

    Context mContext;
    /**
     * The activity is used only to send the delete request.
     */
    TopBannerActivity activity;
    /**
     * Identifies the group for both the server request and the cache removal.
     */
    String groupId;
    private List<CacheUserInfo> mInformationList;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts empty, so no member with a non-empty id is treated as host until setGroupHostId runs.
     */
    private String groupHostId = "";

    public boolean isEditable() {
        return isEditable;
    }

    private boolean isEditable = false;

    /**
     * The list is kept by reference; deletes and restores edit the caller's list directly.
     */
    public GridGroupDetailAvatarAdapter(TopBannerActivity act, String id, Context ctx, List<CacheUserInfo> informationList) {
        this.mContext = ctx;
        this.activity = act;
        this.groupId = id;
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
            final CacheUserInfo information = mInformationList.get(position);

            // The color is reset to black first, since a recycled tile may still be orange from a
            // control or host entry.
            viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_black));

            // getId must be non-null, or equals throws here and in the checks below.
            if (information.getId().equals("add")) {
                viewHolder.txtMemberName.setText(R.string.add);
                viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                Picasso.with(mContext).load(R.drawable.icon_add_circle).into(viewHolder.imgAvatar);
                viewHolder.imgIndicator.setVisibility(View.GONE);
                viewHolder.imgAlarm.setVisibility(View.GONE);
                viewHolder.imgGroupHost.setVisibility(View.GONE);
                viewHolder.imgDel.setVisibility(View.GONE);
            } else if (information.getId().equals("del")) {
                viewHolder.txtMemberName.setText(R.string.del);
                viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                Picasso.with(mContext).load(R.drawable.icon_del_circle).into(viewHolder.imgAvatar);
                viewHolder.imgIndicator.setVisibility(View.GONE);
                viewHolder.imgAlarm.setVisibility(View.GONE);
                viewHolder.imgGroupHost.setVisibility(View.GONE);
                viewHolder.imgDel.setVisibility(View.GONE);
            } else {
                // The avatar path gets a 50dp square size through Utils.addLitSuffix and is
                // prefixed with HomeClient.getImageUrl(). It is then resized, center-cropped and
                // rounded, with the default avatar shown while loading and on error.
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
                    Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
                }

                // The signed-in user, matched by id against SafeCloudApp.getMyInfo(), is labelled
                // as myself and never by nickname.
                if (information.getId().equals(SafeCloudApp.getMyInfo().getId())) {
                    viewHolder.txtMemberName.setText(R.string.myself);
                } else {
                    // An empty group nickname falls back to the member's name; for example, a null
                    // nickname shows getCName().
                    viewHolder.txtMemberName.setText(TextUtils.isEmpty(information.getGroupNickname()) ?
                            information.getCName() : information.getGroupNickname());
                }

                // The device indicator is hidden only for registration type 5; every other value
                // shows it.
                if (information.getIRegType() == 5) {
                    viewHolder.imgIndicator.setVisibility(View.GONE);
                } else {
                    viewHolder.imgIndicator.setVisibility(View.VISIBLE);
                }

                // The alarm badge is visible only when the alarm type is non-empty.
                if (TextUtils.isEmpty(information.getAlarmType())) {
                    viewHolder.imgAlarm.setVisibility(View.GONE);
                } else {
                    viewHolder.imgAlarm.setVisibility(View.VISIBLE);
                }

                // The host tile never gets a delete button, so the host cannot be removed from
                // this grid.
                if (information.getId().equals(groupHostId)) {
                    viewHolder.imgGroupHost.setVisibility(View.VISIBLE);
                    viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                    viewHolder.imgDel.setVisibility(View.GONE);
                } else {
                    viewHolder.imgGroupHost.setVisibility(View.GONE);
                    viewHolder.txtMemberName.setTextColor(mContext.getResources().getColor(R.color.text_black));
                    if (isEditable) {
                        viewHolder.imgDel.setVisibility(View.VISIBLE);
                        // A new listener is attached on every bind, so a recycled button acts on
                        // the entry it currently shows.
                        viewHolder.imgDel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The local list changes before the request goes out. The entry is
                                // put back if the server refuses it or the call fails.
                                final int removedAt = mInformationList.indexOf(information);
                                // The index captured just before this is what restoreMember uses;
                                // it is -1 if the entry was already gone, which restoreMember
                                // clamps to 0.
                                mInformationList.remove(information);
                                CacheUserInfo dropped = null;
                                // Three entries left means the one at index 2 is dropped and edit
                                // mode ends; the dropped entry is kept so a rollback can add it
                                // back.
                                if (mInformationList.size() == 3) {
                                    dropped = mInformationList.remove(2);
                                    setEditable(false);
                                }
                                // A final copy is needed because the anonymous listeners below can
                                // only capture effectively final locals.
                                final CacheUserInfo droppedTile = dropped;

                                // Sends the group id and the member's id to the deleteMember
                                // endpoint; the outcome reaches one of the two listeners below.
                                activity.executeRequest("friendgroup/deleteMember.action",
                                        new ApiParams().with("groupId", groupId)
                                                .with("id", information.getId()),
                                        0,
                                        new Response.Listener<APIResult>() {
                                            @Override
                                            public void onResponse(APIResult response) {
                                                // A null response leaves the tile removed locally,
                                                // without a toast, a cache change or a restore.
                                                if (response != null) {
                                                    // States 0 and 2: the message is toasted, the member
                                                    // is removed from the cache, and the adapter is
                                                    // invalidated. Any other state toasts the message and
                                                    // puts the member (and a dropped tile) back in the grid.
                                                    if (response.state != 0 && response.state != 2) {
                                                        SafeCloudApp.toast(response.message);
                                                        // The restore does not turn edit mode back on if it
                                                        // was switched off by the three-entry rule.
                                                        restoreMember(removedAt, information, droppedTile);
                                                        if (response.state == 1) {
                                                        }
                                                    } else {
                                                        SafeCloudApp.toast(response.message);
                                                        // The cache entry is removed only after the server
                                                        // accepts, so a failed delete leaves the cache
                                                        // unchanged.
                                                        SafeCloudApp.getmCache().deleteGroupMemberListItem(groupId, information.getId());

                                                        // Invalidation tells the grid its current data is no
                                                        // longer valid.
                                                        notifyDataSetInvalidated();
                                                    }
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Network errors are logged, and the member (and a
                                                // dropped tile) is put back in the grid.
                                                L.handleException(error);
                                                // Uses the same index and dropped tile as a refusal,
                                                // so both failure paths leave the list in the same
                                                // shape.
                                                restoreMember(removedAt, information, droppedTile);
                                            }
                                        });

                                // Redraws the grid without the removed tile; a later rollback in
                                // the listeners redraws it again.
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
     * Puts a member back only if the list lacks it, so repeated rollbacks cannot add duplicates.
     * The index is clamped into 0 to size, and a dropped tile is appended at the end. For example,
     * deleting B from [A, B, C, D] leaves [A, C, D]; the three-entry rule then drops D, leaving
     * [A, C]. A rollback inserts B at 1 to give [A, B, C] and appends D to give [A, B, C, D].
     */
    private void restoreMember(int position, CacheUserInfo information, CacheUserInfo droppedTile) {
        if (mInformationList != null && !mInformationList.contains(information)) {
            // Clamping keeps add within range: an index of -1 becomes 0, and one past the current
            // size becomes the end.
            mInformationList.add(Math.max(0, Math.min(position, mInformationList.size())), information);
            if (droppedTile != null) {
                mInformationList.add(droppedTile);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the given id as the host id for the next bind, and redraws so the host badge and
     * color move.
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
