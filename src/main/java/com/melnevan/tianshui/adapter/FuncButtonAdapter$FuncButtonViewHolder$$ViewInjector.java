/*
 * Binds the two child views of a function-button row onto its holder and unbinds them. inject
 * finds each id in the source through the finder and casts it into a holder field, and reset nulls
 * both fields.
 */
package com.melnevan.tianshui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnevan.tianshui.R;

public class FuncButtonAdapter$FuncButtonViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, FuncButtonAdapter.FuncButtonViewHolder target, Object source) {

        View view;
        ButterKnife.Finder injectTarget = finder;

        // The quoted field name is used in the finder's error if the row layout has no view with
        // this id.
        view = injectTarget.findRequiredView(source, R.id.img_btn, "field 'mImgBtn'");
        target.mImgBtn = (ImageView) view;
        view = injectTarget.findRequiredView(source, R.id.txt_btn, "field 'mTxtTitle'");
        target.mTxtTitle = (TextView) view;
    }

    public static void reset(FuncButtonAdapter.FuncButtonViewHolder target) {

        target.mImgBtn = null;
        target.mTxtTitle = null;
    }
}
