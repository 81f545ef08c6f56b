/*
 * Binds a list of maps to rows of item_drawer_list, each row showing an icon and a title. getView
 * reads both values from the map at the position. Row views are reused through a ViewHolder held
 * in the tag.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevan.tianshui.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the side drawer. Each map holds "title" (String) and "img" (Integer drawable id).
 */
public class DrawerListViewAdapter extends BaseAdapter {

    /**
     * A null list counts as empty.
     */
    private List<Map<String, Object>> mList;
    private LayoutInflater mLayoutInflater;

    public DrawerListViewAdapter(Context context, List<Map<String, Object>> list) {
        this.mList = list;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_drawer_list, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> item = mList.get(position);
        // The casts make the map's contents a precondition. "title" must be a String, and "img" a
        // non-null Integer. Otherwise getView throws: a ClassCastException for a wrong type, or a
        // NullPointerException when "img" is missing.
        viewHolder.title.setText((String) item.get("title"));
        viewHolder.img.setImageResource((Integer) item.get("img"));
        return convertView;
    }

    private static class ViewHolder {
        ImageView img;
        TextView title;

        ViewHolder(View view) {
            img = (ImageView) view.findViewById(R.id.img_drawer_item);
            title = (TextView) view.findViewById(R.id.txt_drawer_item);
        }
    }
}
