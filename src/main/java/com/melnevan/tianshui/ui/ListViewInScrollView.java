/*
 * A vertical LinearLayout that creates every adapter row as a real child view, with an optional
 * divider after each, for use inside a ScrollView. setAdapter builds the rows at once, and
 * notifyDataSetChanged either appends rows for newly added items or, when the count did not grow,
 * rebuilds them all.
 */
package com.melnevan.tianshui.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 可放在ScrollView中的列表LinearLayout
 * 
 */
public class ListViewInScrollView extends LinearLayout {

	private BaseAdapter adapter = null;
	// 默认没分割线
	private int defaultDividerId = -9999;
	// 分割线背景
	private int dividerDrawableId = defaultDividerId;
	// 之前添加的子元素
	private int preChildCount = 0;
	// 子项点击监听器
	private AdapterView.OnItemClickListener mOnItemClickListener = null;

	public ListViewInScrollView(Context context) {
		super(context);
		this.setOrientation(VERTICAL);
	}

	public ListViewInScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(VERTICAL);
	}

	/**
	 * 设置分割线背景,没有则不调用这个方法
	 * 
	 * @param resourceId
	 *            背景id
	 */
	public void setDividerDrawableId(int resourceId) {
		// Set this before setAdapter and keep it while rows exist, because the item count is read
		// back from the child count, which doubles with dividers.
		this.dividerDrawableId = resourceId;
	}

	public void notifyDataSetChanged() {
		if (adapter == null) {
			throw new RuntimeException("请先调用setAdapter方法，设置适配器！");
		}
		// 如果当前数据的数量不大于之前的数量，则清空原来的布局
		if (preChildCount >= adapter.getCount()) {
			this.removeAllViews();
		}
		int startIndex;
		if (dividerDrawableId == defaultDividerId) {
			// 判断是否已经有布局元素，如果有，则获取其数量,作为实际开始插入的索引。
			startIndex = this.getChildCount();
		} else {
			// With dividers the children alternate row, divider, so items = children / 2 and item
			// i goes to child 2i. Example: 3 items shown as 6 children and an adapter now at 5:
			// rows 3 and 4 go to children 6 and 8, dividers to 7 and 9, and preChildCount becomes
			// 5.
			startIndex = this.getChildCount() / 2;
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		for (int i = startIndex; i < adapter.getCount(); i++) {
			final int childIndex = i;
			// 有分割线时每个子项占两个位置
			int viewIndex = dividerDrawableId == defaultDividerId ? childIndex : childIndex * 2;
			View convertView = adapter.getView(i, null, this);
			convertView.setLayoutParams(layoutParams);
			this.addView(convertView, viewIndex);
			// The listener is attached only while building, so one set later reaches only rows
			// added afterwards; onItemClick gets a null parent, the item position and the view's
			// id.
			if (mOnItemClickListener != null) {
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 回调子项点击
						if (mOnItemClickListener != null)
							mOnItemClickListener.onItemClick(null, v,
									childIndex, v.getId());

					}
				});
			}
			if (dividerDrawableId != defaultDividerId) {
				ImageView imgDivider = new ImageView(getContext());
				imgDivider.setBackgroundResource(dividerDrawableId);
				imgDivider.setLayoutParams(layoutParams);
				this.addView(imgDivider, viewIndex + 1);
			}
		}
		this.preChildCount = dividerDrawableId == defaultDividerId ? this
				.getChildCount() : this.getChildCount() / 2;
	}

	public BaseAdapter getAdapter() {
		return this.adapter;
	}

	public void setAdapter(BaseAdapter adpater) {
		this.adapter = adpater;
		// 刷新数据
		notifyDataSetChanged();
	}

	/**
	 * 设置子项点击监听器
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}
}
