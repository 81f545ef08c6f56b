/*
 * Feeds a ListView with MicroHelpItem rows showing an avatar, a name, the help date and whether
 * the help has been commented on. getView inflates item_mp_helping_list only when no recycled row
 * is offered. It keeps a FenceListViewHolder in the view's tag and lets setContentView fill that
 * holder for the position. Avatars come through Picasso from the image base URL with a size suffix
 * and a circle crop, and a default picture is used when none is set. The list passed in is stored,
 * not copied, so the caller's later changes appear on the next redraw.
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
import com.melnevan.tianshui.model.MicroHelpItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MicroPowerHelpingListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private int viewType;
    private List<MicroHelpItem> mInformationList;

    public MicroPowerHelpingListAdapter(Context context, List<MicroHelpItem> informationList) {
        this.mContext = context;
        this.mInformationList = informationList;

        if(mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return mInformationList == null ? 0 : mInformationList.size();
    }

    @Override
    public Object getItem(int position) {
        return mInformationList == null ? null : mInformationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the single type set through setItemViewType. ListView requires it to
        // lie between 0 and getViewTypeCount minus one, here 0 or 1.
        return viewType;
    }

    public void setItemViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FenceListViewHolder viewHolder;
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_mp_helping_list, null);
            viewHolder = new FenceListViewHolder(convertView);
            // Keeping the holder in the tag lets a recycled row skip the id lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FenceListViewHolder) convertView.getTag();
        }
        setContentView(viewHolder, position);
        return convertView;
    }

    private void setContentView(FenceListViewHolder viewHolder, int position) {
        // The check guards only the null and empty cases; position must still be inside the list.
        if(mInformationList != null && mInformationList.size() > 0) {
            MicroHelpItem information = mInformationList.get(position);
            if(!TextUtils.isEmpty(information.getCAvatar())) {
                // The avatar path gets a suffix built from Utils.dp2px for 40 on both sides and is
                // appended to the image base URL.
                Picasso.with(mContext)
                        .load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCAvatar(), Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40)))
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                        .transform(new CircleTransformation())
                        .into(viewHolder.imgAvatar);
            } else {
                // Loading the default through Picasso too replaces any pending request on a
                // recycled view, so an earlier row's avatar cannot arrive late.
                Picasso.with(mContext)
                        .load(R.drawable.avatar_default)
                        .into(viewHolder.imgAvatar);
            }
            viewHolder.txtName.setText(information.getCName());
            viewHolder.txtDate.setText(Utils.getStringDate("yyyy-MM-dd", information.getHelpTime()));
            // Only the string "1" counts as commented, and any other value shows the not-yet text.
            // A null state would throw here.
            if(information.getAppraisalState().equals("1")) {
                viewHolder.txtComment.setText(R.string.commented);
            } else {
                viewHolder.txtComment.setText(R.string.not_yet_commented);
            }
        }
    }

    /**
     * The fields stay package-visible because the generated injector in this package assigns them
     * directly.
     */
    public class FenceListViewHolder {
        @InjectView(R.id.img_avatar)
        ImageView imgAvatar;
        @InjectView(R.id.txt_name)
        TextView txtName;
        @InjectView(R.id.txt_date)
        TextView txtDate;
        @InjectView(R.id.txt_comment)
        TextView txtComment;

        public FenceListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
