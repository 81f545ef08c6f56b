/*
 * Binds the six child views of a member tile in the add-group grid onto its holder, and unbinds
 * them. inject looks up each view id in the source through the finder and casts it into the
 * matching holder field. reset sets every one of those fields back to null, so the holder no
 * longer refers to the tile's views.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class GridAddGroupAvatarAdapter$AvatarListViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, GridAddGroupAvatarAdapter.AvatarListViewHolder target,
            Object source) {

        View view;
        ButterKnife.Finder injectTarget = finder;

        // Each lookup is required, so the finder raises an error naming the field if the inflated
        // tile lacks that id.
        view = injectTarget.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
        target.imgAvatar = (ImageView) view;
        view = injectTarget.findRequiredView(source, R.id.txt_name, "field 'txtMemberName'");
        target.txtMemberName = (TextView) view;
        view = injectTarget.findRequiredView(source, R.id.img_device_indicator, "field 'imgIndicator'");
        target.imgIndicator = (ImageView) view;
        view = injectTarget.findRequiredView(source, R.id.img_alarm, "field 'imgAlarm'");
        target.imgAlarm = (ImageView) view;
        view = injectTarget.findRequiredView(source, R.id.img_group_host, "field 'imgGroupHost'");
        target.imgGroupHost = (ImageView) view;
        view = injectTarget.findRequiredView(source, R.id.img_del, "field 'imgDel'");
        target.imgDel = (ImageView) view;
    }

    /**
     * The fields are cleared in the same order they were bound, leaving the holder with no view
     * references.
     */
    public static void reset(GridAddGroupAvatarAdapter.AvatarListViewHolder target) {
        target.imgAvatar = null;
        target.txtMemberName = null;
        target.imgIndicator = null;
        target.imgAlarm = null;
        target.imgGroupHost = null;
        target.imgDel = null;
    }
}
