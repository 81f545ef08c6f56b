/*
 * Shows the user's devices in a list, one row per FriendListItem with an avatar, a display name
 * and the SIM service validity. getView inflates item_my_device_list only when no recycled row is
 * offered and keeps the ButterKnife-bound holder in the view tag. setContentView then refills that
 * holder for the requested position.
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
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyDeviceListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<FriendListItem> mInformationList;

    public MyDeviceListAdapter(Context context, List<FriendListItem> informationList){
        this.mContext = context;
        this.mInformationList = informationList;
        if(this.mLayoutInflater == null){
            this.mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return mInformationList != null ? mInformationList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mInformationList != null ? mInformationList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        MyDeviceListItemViewHolder holder = null;
        if(view == null){
            view = mLayoutInflater.inflate(R.layout.item_my_device_list, null);
            holder = new MyDeviceListItemViewHolder(view);
            view.setTag(holder);
        }else{
            // A recycled view already carries its holder in the tag, so view lookups run only for
            // newly inflated rows.
            holder = (MyDeviceListItemViewHolder)view.getTag();
        }
        setContentView(holder, pos);
        return view;
    }

    private void setContentView(MyDeviceListItemViewHolder holder, int index){
        if(mInformationList != null && mInformationList.size() > 0){
            FriendListItem information = mInformationList.get(index);
            // A non-empty nickname wins; otherwise the plain name shows. For example, nickname ""
            // and name "Watch" display "Watch".
            holder.txtDeviceName.setText(TextUtils.isEmpty(information.getCNickname()) ? information.getCName() : information.getCNickname());
            // The validity value is appended directly after the localized label, with no
            // separator.
            holder.txtValid.setText(mContext.getString(R.string.device_sim_service_valid) + information.getSimValid());
            // Rows without an avatar path load the bundled default, so a recycled row does not
            // keep the previous device's picture.
            if(!TextUtils.isEmpty(information.getCAvatar())){
                // Requests a 40dp thumbnail, using the same pixel size in the URL suffix and in
                // the resize. The image is then center-cropped and clipped to a circle, with the
                // default avatar shown while loading and on error.
                Picasso.with(mContext)
                        .load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCAvatar(), Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40)))
                        .resize(Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40))
                        .centerCrop()
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                        .transform(new CircleTransformation())
                        .into(holder.imgAvatar);
            }else{
                Picasso.with(mContext).load(R.drawable.avatar_default).into(holder.imgAvatar);
            }

        }
    }

    /**
     * The fields are package-private so the injector in this package can assign them.
     */
    public class MyDeviceListItemViewHolder {
        @InjectView(R.id.img_avatar)
        ImageView imgAvatar;
        @InjectView(R.id.txt_device_name)
        TextView txtDeviceName;
        @InjectView(R.id.txt_valid)
        TextView txtValid;

        public MyDeviceListItemViewHolder(View view){
            ButterKnife.inject(this, view);
        }
    }
}
