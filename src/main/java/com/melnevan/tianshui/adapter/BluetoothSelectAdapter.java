package com.melnevan.tianshui.adapter;

import android.bluetooth.BluetoothDevice;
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

public class BluetoothSelectAdapter extends BaseAdapter {

    private List<BluetoothDevice> mInformationList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public BluetoothSelectAdapter(Context context, List<BluetoothDevice> apkInfoList) {
        this.mContext = context;
        this.mInformationList = apkInfoList;
        // The inflater is taken once from the context and used for every new row.
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return this.mInformationList != null ? this.mInformationList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.mInformationList != null ? this.mInformationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * New rows inflate item_device_list and store their holder as the tag; recycled rows reuse
     * that holder, and the name is rewritten for the current position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactListViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = this.mLayoutInflater.inflate(R.layout.item_device_list, null);
            viewHolder = new ContactListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactListViewHolder) convertView.getTag();
        }
        setContentView(viewHolder, position);
        return convertView;
    }

    public class ContactListViewHolder {
        @InjectView(R.id.txt_device_md5)
        TextView mTxtMd5;

        public ContactListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }

    }

    private void setContentView(final ContactListViewHolder viewHolder, int pos) {
        if (mInformationList != null && mInformationList.size() > 0) {
            final BluetoothDevice information = mInformationList.get(pos);
            // Show the device name without its "melnevan://" prefix
            viewHolder.mTxtMd5.setText(information.getName().substring("melnevan://".length()));
        }
    }

}
