/*
 * Feeds a list widget with rows that each show one function button's icon and label. The data
 * comes from a list the caller supplies and the adapter keeps by reference. getView inflates a row
 * only when no recycled view is offered. It stores a ButterKnife-bound holder in the view's tag,
 * then setContentView fills that holder from the list entry at the requested position. A null list
 * gives zero rows and a null item.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.model.FunctionButton;

import java.util.List;

public class FuncButtonAdapter extends BaseAdapter {

    private Context mContext;
    private List<FunctionButton> mInformationList;
    private LayoutInflater mLayoutInflater;

    /**
     * The context must be non-null, because the inflater is fetched from it immediately.
     */
    public FuncButtonAdapter(Context ctx, List<FunctionButton> informationList) {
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
        FuncButtonViewHolder viewHolder;
        // Without a recycled view, a fresh row is inflated and its holder is kept in the tag, so
        // later reuse skips the view lookups.
        if (convertView == null) {
            // With a null parent, the layout params declared on the row's root are not resolved
            // against the list.
            convertView = mLayoutInflater.inflate(R.layout.item_device_func_btn_list, null);
            viewHolder = new FuncButtonViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row must have been created by this method; otherwise the tag cast fails.
            viewHolder = (FuncButtonViewHolder) convertView.getTag();
        }
        // Binding runs on both paths, so a reused row always shows the entry for its new position.
        setContentView(viewHolder, position);

        return convertView;
    }

    private void setContentView(FuncButtonViewHolder viewHolder, int position) {
        // The position is expected to be below getCount; get throws for an index outside the list.
        if (mInformationList != null && mInformationList.size() > 0) {
            FunctionButton information = mInformationList.get(position);
            // Both getters supply resource ids: a drawable for the icon and a string for the
            // label.
            viewHolder.mImgBtn.setImageResource(information.getResId());

            viewHolder.mTxtTitle.setText(information.getTextId());
        }
    }

    //  使用butterknife处理ListView适配器(Adapter)的ViewHolder
    class FuncButtonViewHolder {
        @InjectView(R.id.img_btn)
        ImageView mImgBtn;
        @InjectView(R.id.txt_btn)
        TextView mTxtTitle;

        /**
         * Fills mImgBtn and mTxtTitle from the row by the ids in their annotations.
         */
        public FuncButtonViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
