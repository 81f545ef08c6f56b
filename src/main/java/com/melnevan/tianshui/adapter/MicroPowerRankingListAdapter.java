/*
 * Feeds a ranking ListView with TopListOfHelp rows showing a rank, an avatar, a name and a help
 * count. The row flagged as the current user is drawn in orange with an extra label. getView
 * inflates item_mp_ranking_list only for new rows and keeps an MPRankingListViewHolder in the
 * view's tag. setContentView then fills that holder for the position. Because rows are recycled,
 * both branches of setContentView set colors, the name and the label's visibility, so no value
 * carries over from a reused row.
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
import com.melnevan.tianshui.model.TopListOfHelp;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MicroPowerRankingListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private int viewType;
    private List<TopListOfHelp> mInformationList;

    public MicroPowerRankingListAdapter(Context context, List<TopListOfHelp> informationList) {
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
        // Every row reports the type set by setItemViewType, which must be 0 or 1 to fit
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
        MPRankingListViewHolder viewHolder;
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_mp_ranking_list, null);
            viewHolder = new MPRankingListViewHolder(convertView);
            // The tag holds the holder so a recycled row skips the id lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MPRankingListViewHolder) convertView.getTag();
        }
        setContentView(viewHolder, position);
        return convertView;
    }

    private void setContentView(MPRankingListViewHolder viewHolder, int position) {
        // Only null and empty lists are guarded; the position must lie inside the list.
        if(mInformationList != null && mInformationList.size() > 0) {
            TopListOfHelp information = mInformationList.get(position);
            // Rank is shown as a hash sign before the value, so a top of 3 reads "#3".
            viewHolder.txtRanking.setText("#" + information.getTop());
            if(!TextUtils.isEmpty(information.getCAvatar())) {
                // The avatar path gets a suffix from Utils.dp2px for 40 on both sides before being
                // appended to the image base URL.
                Picasso.with(mContext)
                        .load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCAvatar(), Utils.dp2px(mContext, 40), Utils.dp2px(mContext, 40)))
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                        .transform(new CircleTransformation())
                        .into(viewHolder.imgAvatar);
            } else {
                // Going through Picasso for the default too replaces any pending load on a
                // recycled view.
                Picasso.with(mContext)
                        .load(R.drawable.avatar_default)
                        .into(viewHolder.imgAvatar);
            }
            // Only the flag "1" marks the user's own row, and a null flag would throw. On that row
            // the name becomes the me string and txtMyContribute is shown.
            if(information.getIsMeFlag().equals("1")) {
                viewHolder.txtRanking.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                viewHolder.txtMyContributeTimes.setTextColor(mContext.getResources().getColor(R.color.text_orange));

                viewHolder.txtName.setText(mContext.getString(R.string.me));
                viewHolder.txtMyContribute.setVisibility(View.VISIBLE);
                viewHolder.txtMyContributeTimes.setText(information.getHelpTimes());
            } else {
                // Black is set back explicitly because a recycled view may still be orange from
                // the user's row.
                viewHolder.txtRanking.setTextColor(mContext.getResources().getColor(R.color.text_black));
                viewHolder.txtMyContributeTimes.setTextColor(mContext.getResources().getColor(R.color.text_black));

                viewHolder.txtName.setText(information.getCName());
                // The label is hidden with GONE, so it takes no space on other users' rows.
                viewHolder.txtMyContribute.setVisibility(View.GONE);
                viewHolder.txtMyContributeTimes.setText(information.getHelpTimes());
            }
        }
    }

    /**
     * Its fields are package-visible because the generated injector in the same package assigns
     * them.
     */
    public class MPRankingListViewHolder {
        @InjectView(R.id.txt_ranking)
        TextView txtRanking;
        @InjectView(R.id.img_avatar)
        ImageView imgAvatar;
        @InjectView(R.id.txt_name)
        TextView txtName;
        @InjectView(R.id.txt_my_contribute)
        TextView txtMyContribute;
        @InjectView(R.id.txt_contribute_times)
        TextView txtMyContributeTimes;

        public MPRankingListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
