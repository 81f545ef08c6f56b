/*
 * The header is a list header whose layout height is the visible pull distance, starting at 0; the
 * footer hint's bottom margin is the upward pull distance. onTouchEvent feeds each move's damped
 * raw-y change to updateHeaderHeight or updateFooterHeight, which switch the hint between normal
 * and ready at a threshold. On any other action it decides whether to start a refresh or a load
 * and then shrinks header and footer back. mPullRefreshing and mPullLoading stay set until
 * stopRefresh and stopLoadMore, and block a second start meanwhile.
 */
package com.melnevan.tianshui.ui.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevan.tianshui.R;

/**
 * ListView with pull-down-to-refresh and pull-up-to-load-more. The header and footer are built in
 * code. Pulling the header down past its height and releasing calls onRefresh; pulling the footer
 * up past its threshold and releasing, or tapping it, calls onLoadMore. stopRefresh and
 * stopLoadMore end the loading states.
 */
public class XListView extends ListView {

    /** The pull distance is damped by this factor, as with a rubber band. */
    private static final float OFFSET_RADIO = 1.8f;
    /** Pulling the footer up by this many dp or more starts a load. */
    private static final int PULL_LOAD_MORE_DELTA = 50;

    /**
     * Hint states for header and footer: normal, ready (a release now would trigger) and loading.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListViewListener;
    /**
     * Raw screen y of the previous event; -1 means no pull is being tracked.
     */
    private float mLastY = -1;

    private LinearLayout mHeaderView;
    private LinearLayout mHeaderContent;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    /**
     * Full header content height, 60dp; pulling the header taller than this makes it ready.
     */
    private int mHeaderViewHeight;
    /**
     * Only the header remembers its state, so setHeaderState can skip repeats; the footer text is
     * set on every call.
     */
    private int mHeaderState = STATE_NORMAL;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;

    private LinearLayout mFooterView;
    private TextView mFooterHint;
    /**
     * Mirrors the hint's bottom margin so the touch code can test it without reading layout
     * params.
     */
    private int mFooterBottomMargin;
    /**
     * False by default, so pulling up does nothing until setPullLoadEnable(true).
     */
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    /**
     * Makes sure the footer is added only once, even when setAdapter is called again.
     */
    private boolean mIsFooterReady = false;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void initWithContext(Context context) {
        // Header: an outer box whose height follows the pull, holding the hint and the time.
        mHeaderView = new LinearLayout(context);
        // Bottom gravity keeps the content at the box's bottom, so a growing header uncovers it
        // from the bottom up.
        mHeaderView.setGravity(Gravity.BOTTOM);
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setOrientation(LinearLayout.VERTICAL);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderViewHeight = dp(60);
        mHeaderHint = new TextView(context);
        mHeaderHint.setText(R.string.h6_xlistview_header_hint_normal);
        mHeaderTime = new TextView(context);
        mHeaderTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mHeaderContent.addView(mHeaderHint);
        mHeaderContent.addView(mHeaderTime);
        mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mHeaderViewHeight));
        // Height 0 keeps the header hidden until it is pulled.
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // Added as not selectable, so it is not treated as a list item.
        addHeaderView(mHeaderView, null, false);

        // Footer: the hint, whose bottom margin follows the upward pull. Hidden until
        // setPullLoadEnable(true).
        mFooterView = new LinearLayout(context);
        mFooterView.setOrientation(LinearLayout.VERTICAL);
        mFooterHint = new TextView(context);
        mFooterHint.setGravity(Gravity.CENTER);
        mFooterHint.setText(R.string.h6_xlistview_footer_hint_normal);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        mFooterView.addView(mFooterHint, hintParams);
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        mFooterHint.setVisibility(View.GONE);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, as the last footer view.
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            // Added in the first call, before super.setAdapter runs.
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable) {
            // Collapses a header that is showing; mPullRefreshing is left as it is.
            setHeaderVisibleHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!mEnablePullLoad) {
            mFooterHint.setVisibility(View.GONE);
        } else {
            // Enabling clears any load in progress, so the next pull or tap can start a new one.
            mPullLoading = false;
            mFooterHint.setVisibility(View.VISIBLE);
            setFooterState(STATE_NORMAL);
        }
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            // The header collapses at once, without animation.
            setHeaderVisibleHeight(0);
            setHeaderState(STATE_NORMAL);
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
        // The time is placed into the resource's format string.
        mHeaderTime.setText(getContext().getString(R.string.h6_xlistview_header_last_time, time));
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    private void setHeaderVisibleHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView.getLayoutParams();
        lp.height = height;
        mHeaderView.setLayoutParams(lp);
    }

    private int getHeaderVisibleHeight() {
        return mHeaderView.getLayoutParams().height;
    }

    private void setHeaderState(int state) {
        // Repeated states are skipped, so the hint text changes only on a real change.
        if (state == mHeaderState) {
            return;
        }
        switch (state) {
            case STATE_NORMAL:
                mHeaderHint.setText(R.string.h6_xlistview_header_hint_normal);
                break;
            case STATE_READY:
                mHeaderHint.setText(R.string.h6_xlistview_header_hint_ready);
                break;
            case STATE_LOADING:
                mHeaderHint.setText(R.string.h6_xlistview_hint_loading);
                break;
        }
        mHeaderState = state;
    }

    private void setFooterState(int state) {
        switch (state) {
            case STATE_NORMAL:
                mFooterHint.setText(R.string.h6_xlistview_footer_hint_normal);
                break;
            case STATE_READY:
                mFooterHint.setText(R.string.h6_xlistview_footer_hint_ready);
                break;
            case STATE_LOADING:
                mFooterHint.setText(R.string.h6_xlistview_hint_loading);
                break;
        }
    }

    private void setFooterBottomMargin(int margin) {
        if (margin < 0) {
            margin = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterHint.getLayoutParams();
        lp.bottomMargin = margin;
        mFooterHint.setLayoutParams(lp);
        mFooterBottomMargin = margin;
    }

    private void updateHeaderHeight(float delta) {
        // The delta is negative when the finger moves up, so the same call also shrinks the
        // header; setHeaderVisibleHeight clamps it at 0.
        setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
        if (mEnablePullRefresh && !mPullRefreshing) {
            // With 60dp at density 2 (120 px), a height of 130 gives ready and 100 gives normal;
            // while refreshing the hint stays on loading.
            setHeaderState(getHeaderVisibleHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list at its top so the growing header stays in view.
        setSelection(0);
    }

    private void updateFooterHeight(float delta) {
        // The caller has already flipped the sign, so an upward pull arrives as a positive delta.
        int height = mFooterBottomMargin + (int) delta;
        if (mEnablePullLoad && !mPullLoading) {
            // The threshold is 50dp, e.g. 100 px at density 2.
            setFooterState(height > dp(PULL_LOAD_MORE_DELTA) ? STATE_READY : STATE_NORMAL);
        }
        setFooterBottomMargin(height);
    }

    /** After a release the header shrinks back: to its full height while refreshing, else away. */
    private void resetHeaderHeight() {
        // A hidden header needs nothing; while refreshing, a header at or below full height stays,
        // a taller one drops to full height, and otherwise it collapses to 0.
        int height = getHeaderVisibleHeight();
        if (height == 0) {
            return;
        }
        if (mPullRefreshing && height <= mHeaderViewHeight) {
            return;
        }
        setHeaderVisibleHeight(mPullRefreshing ? mHeaderViewHeight : 0);
    }

    private void startLoadMore() {
        // Shared by the footer tap and the pull release, so neither can call onLoadMore a second
        // time while loading or when disabled.
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        setFooterState(STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An event arriving with no tracked position takes its own y, so its delta starts at 0.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down.
                final float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header takes precedence; e.g. a 36 px move down adds 36 / 1.8 = 20 px of
                // header height.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    // At the top: the header follows the pull.
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
                        && (mFooterBottomMargin > 0 || deltaY < 0)) {
                    // At the bottom: the footer follows the upward pull.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // Every action other than DOWN and MOVE, such as UP or CANCEL, ends the pull here.
                mLastY = -1;
                if (getFirstVisiblePosition() == 0 && getHeaderVisibleHeight() > 0) {
                    // A refresh starts only when released above full header height and not already
                    // refreshing.
                    if (mEnablePullRefresh && !mPullRefreshing
                            && getHeaderVisibleHeight() > mHeaderViewHeight) {
                        mPullRefreshing = true;
                        setHeaderState(STATE_LOADING);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                if (mFooterBottomMargin > 0) {
                    // A release beyond 50dp of upward pull starts a load; the margin snaps back to
                    // 0 either way.
                    if (mEnablePullLoad && mFooterBottomMargin > dp(PULL_LOAD_MORE_DELTA)) {
                        startLoadMore();
                    }
                    setFooterBottomMargin(0);
                }
                break;
        }
        // Every event also goes to ListView, so ordinary scrolling and item clicks keep working.
        return super.onTouchEvent(ev);
    }
}
