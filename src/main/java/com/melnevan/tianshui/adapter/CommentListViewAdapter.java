/*
 * Binds comment items to rows of item_comment_list for a list view. getCount and getItem read the
 * list given at construction, and getView fills one row per position. Rows are reused through a
 * ViewHolder kept in the view's tag, so each call must set every field again. Avatars load through
 * Picasso, either from the image server with a size suffix or as the default drawable.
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

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.CommentItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Comments of a group: the author's avatar and name, the text and the time.
 */
public class CommentListViewAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The adapter keeps this list itself, not a copy, so changes to it appear after
     * notifyDataSetChanged. A null list counts as empty.
     */
    private List<CommentItem> mCommentList;
    private LayoutInflater mLayoutInflater;

    public CommentListViewAdapter(Context context, List<CommentItem> commentList) {
        this.mContext = context;
        this.mCommentList = commentList;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mCommentList != null ? mCommentList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mCommentList != null ? mCommentList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id is not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its child views are looked up once. A reused row gets its
        // holder back from the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_comment_list, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CommentItem item = mCommentList.get(position);
        viewHolder.txtName.setText(item.getCName());
        viewHolder.txtContent.setText(item.getCContent());
        viewHolder.txtTime.setText(item.getDCreated());

        // The avatar edge in pixels, from 40 dp. It is used both in the URL suffix and in resize,
        // so the image fetched and the image shown have the same size.
        int size = Utils.dp2px(mContext, 40);
        if (!TextUtils.isEmpty(item.getCAvatar())) {
            Picasso.with(mContext).load(HomeClient.getImageUrl() + Utils.addLitSuffix(item.getCAvatar(), size, size))
                    .resize(size, size).centerCrop().placeholder(R.drawable.avatar_default)
                    .error(R.drawable.avatar_default).transform(new CircleTransformation()).into(viewHolder.imgAvatar);
        } else {
            // Loading the default through Picasso, rather than setting it directly, also cancels
            // any avatar request still pending for this reused ImageView. An earlier row's picture
            // therefore cannot land here later.
            Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView imgAvatar;
        TextView txtName;
        TextView txtContent;
        TextView txtTime;

        ViewHolder(View view) {
            imgAvatar = (ImageView) view.findViewById(R.id.img_comment_avatar);
            txtName = (TextView) view.findViewById(R.id.txt_comment_name);
            txtContent = (TextView) view.findViewById(R.id.txt_comment_content);
            txtTime = (TextView) view.findViewById(R.id.txt_comment_time);
        }
    }
}
