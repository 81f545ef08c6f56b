/*
 * Lists sign-in records grouped by day. Each row shows the sign-in time as a sentence, and a date
 * header appears only on the first record of each calendar day. getView reuses a holder stored in
 * the row's tag, and setContentView fills it by comparing the record's created day with that of
 * the previous record. The grouping works only when records of the same day sit next to each other
 * in the list.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.model.SignInListItem;
import com.melnevan.tianshui.utils.Utils;

import java.util.List;

public class SignInListAdapter extends BaseAdapter {
    private List<SignInListItem> mInformationList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public SignInListAdapter(Context context, List<SignInListItem> informationList) {
        super();
        mContext = context;
        mInformationList = informationList;

        if (mLayoutInflater == null) {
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
        ContactListViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_signin_list, null);
            viewHolder = new ContactListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactListViewHolder) convertView.getTag();
        }

        setContentView(viewHolder, position);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are split into two types by whether the item's id is empty, which matches the count
        // of two below. Both types inflate the same layout.
        return TextUtils.isEmpty(mInformationList.get(position).getId()) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private void setContentView(final ContactListViewHolder viewHolder, final int position) {
        if (mInformationList != null && mInformationList.size() > 0) {
            SignInListItem information = mInformationList.get(position);

            // The header is hidden when the previous record falls on the same yyyy-MM-dd day. For
            // example, two records on one day at 08:00 and 17:30 show the date only above the
            // first. Position 0 always shows it.
            if (position != 0 && Utils.getStringDate("yyyy-MM-dd", information.getCreated()).equals(Utils.getStringDate("yyyy-MM-dd", mInformationList.get(position - 1).getCreated()))) {
                viewHolder.mTxtDate.setVisibility(View.GONE);
            } else {
                // Visibility is set in both branches, so a recycled view whose header was hidden
                // gets it back.
                viewHolder.mTxtDate.setVisibility(View.VISIBLE);
                viewHolder.mTxtDate.setText(Utils.getStringDate("yyyy-MM-dd", information.getCreated()));
            }

            // The record's HH:mm time is passed as the argument of the you_signed_at string
            // resource.
            viewHolder.mTxtMsgTitle.setText(mContext.getString(R.string.you_signed_at, Utils.getStringDate("HH:mm", information.getCreated())));
        }
    }

    public class ContactListViewHolder {
        @InjectView(R.id.txt_msg_title)
        public TextView mTxtMsgTitle;
        @InjectView(R.id.txt_date)
        TextView mTxtDate;

        public ContactListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
