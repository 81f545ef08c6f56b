/*
 * Lists map search results, showing each PoiItem's title and snippet in an item_poi_list row.
 * Holders are built by hand with findViewById rather than by injection, then cached in the row's
 * tag. Scrolling therefore rebinds the text without looking the views up again.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.melnevan.tianshui.R;

import java.util.List;

public class POIListViewAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<PoiItem> mInformationList;

    public POIListViewAdapter(Context context, List<PoiItem> informationList){
        this.mContext = context;
        this.mInformationList = informationList;
        if(this.mLayoutInflater == null){
            this.mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the ListView asks for no positions until a list is
        // supplied.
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
        POIListViewHolder holder = null;
        if(view == null){
            view = mLayoutInflater.inflate(R.layout.item_poi_list, null);
            holder = getListViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (POIListViewHolder)view.getTag();
        }
        setContentView(holder, pos);
        return view;
    }

    private void setContentView(POIListViewHolder holder, int index){
        // The guard covers a null or empty list. index is taken as in range because the ListView
        // asks only for positions below getCount.
        if(mInformationList != null && mInformationList.size() > 0){
            PoiItem information = mInformationList.get(index);
            // The title goes into the name view and the snippet into the detail address view.
            holder.mTextName.setText(information.getTitle());
            holder.mTextDetailAddr.setText(information.getSnippet());
        }
    }

    private POIListViewHolder getListViewHolder(View view){
        // Runs once per inflated row. The holder keeps the two text views, and getView stores it
        // in the row's tag.
        POIListViewHolder holder = new POIListViewHolder();
        holder.mTextName = (TextView)view.findViewById(R.id.txt_poi_name);
        holder.mTextDetailAddr = (TextView)view.findViewById(R.id.txt_poi_detail_addr);
        return holder;
    }

    public class POIListViewHolder{
        public TextView mTextName;
        public TextView mTextDetailAddr;
    }
}
