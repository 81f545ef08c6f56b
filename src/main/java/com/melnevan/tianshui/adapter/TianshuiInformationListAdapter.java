/*
 * Shows a feed of information posts inside a TopBannerActivity. Each row has an avatar, name,
 * time, text and type label, a delete control on the viewer's own posts, and up to nine images
 * laid out in rows of three. getView reuses a holder from the row's tag, and setContentView fills
 * it from the item at that position. Deleting goes through the activity's two-button popup: on
 * confirm, the item is removed from the caller's list and the list redrawn, then a delete request
 * is sent through the activity.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.android.volley.Response;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.TianshuiInfoListItem;
import com.melnevan.tianshui.model.URLItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.ShowImageListener;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TianshuiInformationListAdapter extends BaseAdapter {
    public static final int VIEW_TYPE_IMAGE = 0;
    public static final int VIEW_TYPE_ARTICLE = 1;
    private List<TianshuiInfoListItem> mInformationList;
    private LayoutInflater mLayoutInflater;
    /**
     * Typed as TopBannerActivity rather than Context because the delete handlers call its popup
     * and request methods.
     */
    private TopBannerActivity mContext;

    public TianshuiInformationListAdapter(TopBannerActivity context, List<TianshuiInfoListItem> informationList) {
        super();
        mContext = context;
        mInformationList = informationList;

        if (mLayoutInflater == null) {
            // mLayoutInflater is always null here, so the inflater is always fetched from the
            // activity.
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        FriendCircleListViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_information_list, null);
            viewHolder = new FriendCircleListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FriendCircleListViewHolder) convertView.getTag();
        }

        setContentView(viewHolder, position);
        return convertView;
    }

    private void setContentView(final FriendCircleListViewHolder viewHolder, final int position) {
        if (mInformationList != null && mInformationList.size() > 0) {
            final TianshuiInfoListItem information = mInformationList.get(position);

            // The avatar is loaded from the image host, shows the default drawable while loading
            // and on error, and is passed through CircleTransformation.
            if (!TextUtils.isEmpty(information.getStAvatar())) {
                Picasso.with(mContext)
                        .load(HomeClient.getImageUrl() + information.getStAvatar())
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                        .transform(new CircleTransformation(mContext, 45))
                        .into(viewHolder.imgAvatar);
            } else {
                // Without an avatar path the default drawable is loaded explicitly, which replaces
                // a recycled row's previous avatar.
                Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
            }

            if (!TextUtils.isEmpty(information.getStName())) {
                viewHolder.txtName.setText(information.getStName());
            } else {
                // The name is cleared so a recycled row does not show another post's name.
                viewHolder.txtName.setText("");
            }
            viewHolder.txtTime.setText(information.getCreated());
            viewHolder.txtContent.setText(information.getContent());

            // Visibility is set in both branches so recycled rows do not keep another post's
            // delete control. Each bind installs a new listener that captures this row's item.
            if (information.isOwner()) {
                viewHolder.txtDel.setVisibility(View.VISIBLE);
                viewHolder.txtDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.showInfoTwoBtnPopup(mContext.getString(R.string.pls_confirm_delete_this_info), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The item is removed by object rather than by position, so the
                                // captured post is the one removed even if positions have shifted
                                // since binding. Because this is the caller's list, the caller
                                // sees the removal too, and the row disappears before the request
                                // is sent.
                                mInformationList.remove(information);
                                notifyDataSetChanged();
                                mContext.hideInfoTwoBtnPopup();

                                // Sends the removed post's id as the "id" parameter to the
                                // deleteById action. The response listener does nothing with the
                                // result.
                                mContext.executeRequest("monitoryInfo/deleteById.action",
                                        new ApiParams().with("id", information.getId()),
                                        0, new Response.Listener<APIResult>() {
                                    @Override
                                    public void onResponse(APIResult response) {
                                    }
                                });
                            }
                        });

                    }
                });
            } else {
                viewHolder.txtDel.setVisibility(View.GONE);
            }

            viewHolder.txtMsgType.setText(information.getMsgTypeName());

            // Chooses how many rows of three to show from the image count. An empty or null list
            // hides all rows, 1 to 3 images show one row, 4 to 6 show two, and 7 or more show all
            // three. For example, 5 images show line1 and line2.
            if (information.getImages() == null || information.getImages().size() == 0) {
                viewHolder.line1.setVisibility(View.GONE);
                viewHolder.line2.setVisibility(View.GONE);
                viewHolder.line3.setVisibility(View.GONE);
            } else if (information.getImages().size() > 0 && information.getImages().size() <= 3) {
                viewHolder.line1.setVisibility(View.VISIBLE);
                viewHolder.line2.setVisibility(View.GONE);
                viewHolder.line3.setVisibility(View.GONE);
            } else if (information.getImages().size() > 3 && information.getImages().size() <= 6) {
                viewHolder.line1.setVisibility(View.VISIBLE);
                viewHolder.line2.setVisibility(View.VISIBLE);
                viewHolder.line3.setVisibility(View.GONE);
            } else {
                viewHolder.line1.setVisibility(View.VISIBLE);
                viewHolder.line2.setVisibility(View.VISIBLE);
                viewHolder.line3.setVisibility(View.VISIBLE);
            }

            if (information.getImages() != null) {
                // Walks all nine slots, so images past the ninth are never shown. Slots beyond the
                // image count become INVISIBLE rather than GONE and keep their space in a visible
                // row. With 5 images, slots 0 to 4 load and slots 5 to 8 hide, and slot 5 sits in
                // the visible second row. With a null image list the slots are left untouched, but
                // their rows were already hidden above.
                for (int i = 0; i < 9; i++) {
                    if (information.getImages().size() <= i) {
                        viewHolder.imgArray[i].setVisibility(View.INVISIBLE);
                    } else {
                        URLItem imageUrl = information.getImages().get(i);
                        viewHolder.imgArray[i].setVisibility(View.VISIBLE);
                        // Each image is resized to 200 by 200 pixels and center-cropped, with a
                        // grey placeholder while loading and on error. Picasso gets the full host
                        // URL, while the click listener below gets only the item's path.
                        Picasso.with(mContext)
                                .load(HomeClient.getImageUrl() + imageUrl.getUrl())
                                .resize(200, 200)
                                .centerCrop()
                                .placeholder(R.drawable.bg_grey_1_1)
                                .error(R.drawable.bg_grey_1_1)
                                .into(viewHolder.imgArray[i]);
                        viewHolder.imgArray[i].setOnClickListener(new ShowImageListener(mContext, imageUrl.getUrl()));
                    }
                }
            }
        }
    }

    /**
     * Holds one feed row's views, including the nine image slots, the three rows that contain them
     * and the optional delete and type texts.
     */
    public static class FriendCircleListViewHolder {

        @InjectView(R.id.img_1)
        @Optional
        ImageView img1;
        @InjectView(R.id.img_2)
        @Optional
        ImageView img2;
        @InjectView(R.id.img_3)
        @Optional
        ImageView img3;
        @InjectView(R.id.img_4)
        @Optional
        ImageView img4;
        @InjectView(R.id.img_5)
        @Optional
        ImageView img5;
        @InjectView(R.id.img_6)
        @Optional
        ImageView img6;
        @InjectView(R.id.img_7)
        @Optional
        ImageView img7;
        @InjectView(R.id.img_8)
        @Optional
        ImageView img8;
        @InjectView(R.id.img_9)
        @Optional
        ImageView img9;
        @InjectView(R.id.txt_del)
        @Optional
        TextView txtDel;
        @InjectView(R.id.txt_type)
        @Optional
        TextView txtMsgType;
        ImageView[] imgArray;
        @InjectView(R.id.img_avatar)
        ImageView imgAvatar;
        @InjectView(R.id.txt_name)
        TextView txtName;
        @InjectView(R.id.txt_time)
        TextView txtTime;
        @InjectView(R.id.txt_content)
        TextView txtContent;
        @InjectView(R.id.ll_line_1)
        @Optional
        LinearLayout line1;
        @InjectView(R.id.ll_line_2)
        @Optional
        LinearLayout line2;
        @InjectView(R.id.ll_line_3)
        @Optional
        LinearLayout line3;

        public FriendCircleListViewHolder(View view) {
            ButterKnife.inject(this, view);
            // The array must be built after inject, because it copies the field values at this
            // moment. Index i holds img(i+1), and a slot is null if the layout lacks it.
            imgArray = new ImageView[]{img1, img2, img3, img4, img5, img6, img7, img8, img9};
        }
    }

}
