/*
 * Pages through a fixed set of guide texts in a ViewPager, one centred TextView per string in
 * PAGES, with a single button whose label and action follow the current page. A page change, by
 * swipe or by the button, relabels the button through updateButton. On the last page the button
 * opens LoginActivity and finishes this screen.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnevan.tianshui.ui.TopBannerActivity;

/**
 * First-run guide: a few pages introducing the app, shown once by StartActivity. The button turns
 * the pages and on the last one leads to LoginActivity.
 */
public class GuideActivity extends TopBannerActivity {

    /**
     * Its length sets both the page count and the last index: with three entries, positions 0 and
     * 1 are followed by another page and position 2 is the last.
     */
    private static final int[] PAGES = {R.string.h6_guide_page_1, R.string.h6_guide_page_2,
            R.string.h6_guide_page_3};

    private ViewPager mPager;
    private Button mBtnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_guide, R.string.h6_title_guide);
        super.onCreate(savedInstanceState);

        mPager = (ViewPager) findViewById(R.id.guide_pager);
        mBtnNext = (Button) findViewById(R.id.btn_guide_next);
        mPager.setAdapter(new GuidePagerAdapter());
        // Swipes and setCurrentItem both end up here, so the label stays in step with the page
        // however it was reached.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton(position);
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = mPager.getCurrentItem();
                if (current < PAGES.length - 1) {
                    mPager.setCurrentItem(current + 1);
                } else {
                    startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                    // Finishing takes the guide off the back stack, so Back from the login screen
                    // does not return to it.
                    finish();
                }
            }
        });
        // The listener only fires on a change of page, so the first page's label has to be set
        // here.
        updateButton(0);
    }

    private void updateButton(int position) {
        mBtnNext.setText(position < PAGES.length - 1 ? R.string.h6_guide_next : R.string.h6_guide_start);
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so the key and the view are
            // the same object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(GuideActivity.this);
            page.setGravity(Gravity.CENTER);
            // Padding is in pixels and the text size in scaled pixels, the units these TextView
            // setters take.
            page.setPadding(48, 48, 48, 48);
            page.setTextSize(20);
            page.setText(PAGES[position]);
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
