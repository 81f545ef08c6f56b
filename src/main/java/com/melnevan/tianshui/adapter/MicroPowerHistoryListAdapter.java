/*
 * Feeds a ListView with MicroHelpItem rows showing an avatar, the help content and the help time.
 * getView inflates item_mp_helped_list only when no row is recycled and keeps a
 * FenceListViewHolder in the view's tag. setContentView then fills that holder for the position.
 * Avatars load through Picasso with a size suffix and a circle crop, falling back to a default
 * image. Text content is shown as it is, and any other content type shows a fixed voice label
 * instead.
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

public class MicroPowerHistoryListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private int viewType;
    private List<MicroHelpItem> mInformationList;

    public MicroPowerHistoryListAdapter(Context context, List<MicroHelpItem> informationList) {
        this.mContext = context;
        this.mInformationList = informationList;

        if(mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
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
        // Every row returns the type given to setItemViewType, which must be 0 or 1 to fit
        // getViewTypeCount.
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
            convertView = mLayoutInflater.inflate(R.layout.item_mp_helped_list, null);
            viewHolder = new FenceListViewHolder(convertView);
            // The holder kept in the tag is what lets recycled rows skip the id lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FenceListViewHolder) convertView.getTag();
        }
        setContentView(viewHolder, position);
        return convertView;
    }

    private void setContentView(FenceListViewHolder viewHolder, int position) {
        // Guards null and empty lists only; the position is assumed to be in range.
        if(mInformationList != null && mInformationList.size() > 0) {
            MicroHelpItem information = mInformationList.get(position);
            if(!TextUtils.isEmpty(information.getCAvatar())) {
                // Both suffix dimensions come from Utils.dp2px for 40, and the result is appended
                // to the image base URL.
                Picasso.with(mContext)
                        .load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCAvatar(), Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40)))
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                        .transform(new CircleTransformation())
                        .into(viewHolder.imgAvatar);
            } else {
                // The default goes through Picasso so that a recycled view's earlier request is
                // replaced.
                Picasso.with(mContext)
                        .load(R.drawable.avatar_default)
                        .into(viewHolder.imgAvatar);
            }
            // Only type 1 shows getCHelpContent. Every other value shows the this_is_voice string
            // and never the content.
            if(information.getIHelpContentType() == 1) {
                viewHolder.txtContent.setText(information.getCHelpContent());
            } else {
                viewHolder.txtContent.setText(mContext.getString(R.string.this_is_voice));
            }
            // Shows hours and minutes as well, unlike the day-only date of the helping list.
            viewHolder.txtDate.setText(Utils.getStringDate("yyyy-MM-dd HH:mm", information.getHelpTime()));
        }
    }

    /**
     * Its fields are package-visible so the generated injector can assign them.
     */
    public class FenceListViewHolder {
        @InjectView(R.id.img_avatar)
        ImageView imgAvatar;
        @InjectView(R.id.txt_content)
        TextView txtContent;
        @InjectView(R.id.txt_date)
        TextView txtDate;

        public FenceListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
