/*
 * Lists up to five white-listed numbers, followed by an add row while fewer than five are stored.
 * getCount and getItemViewType decide the rows together: positions below the list size are type 0
 * number rows, bound through WhiteListViewHolder, and the extra position is a type 1 add row with
 * no bound content. Declaring two view types keeps a recycled number row from being handed to the
 * add row, and the reverse.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;

import java.util.List;

public class WhiteListAdapter extends BaseAdapter {

    /**
     * Upper bound on the rows shown, and the size at which the add row disappears.
     */
    static final int MAX_WHITE_LIST = 5;
    private Context mContext;
    private List<String> mInformationList;
    private LayoutInflater mLayoutInflater;
    private String toSave;

    public WhiteListAdapter(Context context, List<String> informationList) {
        mContext = context;
        mInformationList = informationList;

        if (mLayoutInflater == null)
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // With 2 numbers this gives 3 rows, two numbers plus add; with 4 it gives 5, four plus
        // add; with 5 or more it gives 5 rows, all numbers.
        return mInformationList.size() >= 4 ? 5 : (mInformationList != null ? mInformationList.size() + 1 : 1);
    }

    @Override
    public Object getItem(int position) {
        // Returns null at the add row's position.
        return (position < mInformationList.size() && mInformationList != null) ? mInformationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            WhiteListViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_white_list, null);
                viewHolder = new WhiteListViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (WhiteListViewHolder) convertView.getTag();
            }
            setContentView(viewHolder, position);
        } else {
            // The add row is inflated anew on each call and convertView is not reused; it carries
            // no tag or holder.
            convertView = mLayoutInflater.inflate(R.layout.item_add_white_list, null);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 numbers, position 3 is type 1. With 5 numbers every position is type 0, so no add
        // row exists.
        return (mInformationList.size() < MAX_WHITE_LIST && position >= mInformationList.size()) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Both the number row and the add row types may appear over the adapter's lifetime.
        return 2;
    }

    private void setContentView(WhiteListViewHolder viewHolder, int position) {
        // Guards only the empty list; position must otherwise be below the list size, which type 0
        // guarantees.
        if (mInformationList == null || mInformationList.size() <= 0)
            return;

        String information = mInformationList.get(position);
        viewHolder.edtTel.setText(information);
    }

    public class WhiteListViewHolder {
        @InjectView(R.id.edt_tel)
        public TextView edtTel;

        public WhiteListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
