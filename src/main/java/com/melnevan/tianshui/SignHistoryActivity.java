/*
 * Shows the logged-in user's sign-in history as a paged list fetched from
 * "signIn/findList.action". On resume it loads from the newest entry when the list is empty, or
 * else continues after the last entry held; pulling up on the list repeats that continuation
 * request, keyed by tailId. A successful response either replaces the list and adapter (initial
 * load) or appends to the list (history load), then updates tailId, the empty-state image and
 * whether pull-up loading is enabled. The isLoading flag is set when a request starts and cleared
 * in stopLoad, and while it is set no new request starts. Tapping an entry opens
 * SignInDetailActivity with that entry serialized as JSON.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.MessageVoicePlayClickListener;
import com.melnevan.tianshui.adapter.SignInListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.RequestManager;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.SignInListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.xlistview.XListView;
import com.melnevan.tianshui.utils.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SignHistoryActivity extends TopBannerActivity implements XListView.IXListViewListener {
    /**
     * Sent as the "historyOrNewest" parameter, and used again in the response handler to choose
     * between appending to the list and replacing it.
     */
    private static final int HISTORY_MSG = 1;
    private static final int INITIAL_MSG = 2;

    /**
     * True from the start of getMessageList until stopLoad runs; onResume and onLoadMore start no
     * request while it is set.
     */
    private boolean isLoading;
    /**
     * Id of the last item in mMessageList, sent as "id" on history requests; when null or empty,
     * onLoadMore only ends the loading indicator.
     */
    private String tailId;

    public List<SignInListItem> mMessageList;

    private SignInListAdapter mMessageAdapter;
    private XListView mMessageListView;
    private ImageView imgNull;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_sign_history, R.string.title_activity_sign_history);
        super.onCreate(savedInstanceState);
        // initView runs after the layout is set and super.onCreate returns, because it looks views
        // up with findViewById.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a request is still in flight when the activity resumes, no new one is sent; stopLoad
        // only resets the list indicators and clears the flag.
        if (!isLoading) {
            // An empty or absent list gets a full load with a progress popup and grey "clean"
            // text; otherwise the cursor is set to the last held item and the list is extended
            // from there.
            if (mMessageList == null || mMessageList.size() == 0) {
                showProgressPopup();
                setRightText(getString(R.string.clean), R.color.text_grey);
                tailId = null;
                getMessageList(INITIAL_MSG);
            } else {
                setRightText(getString(R.string.clean), R.color.bg_white);
                tailId = mMessageList.get(mMessageList.size() - 1).getId();
                getMessageList(HISTORY_MSG);
            }
        } else {
            stopLoad();
        }
    }


    private void getMessageList(final int typeId) {
        isLoading = true;

        ApiParams params = new ApiParams();
        params.with("historyOrNewest", typeId);
        params.with("stId", getMyLoginInfo().getStId());
        // The "id" cursor is added only for history requests with a known tail, so an initial
        // request carries just the type and stId.
        if (typeId == HISTORY_MSG && tailId != null) {
            params.put("id", tailId);
        }
        executeRequest("signIn/findList.action", params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                stopLoad();
                hideProgressPopup();
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    // State 1 is acted on only when requestTime is later than the login time, so
                    // answers to requests sent before the current login are ignored.
                    if (requestTime > getMyLoginTime()) {
                        // display token error message
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);

                            // After 2000 ms the stored login is cleared, LoginActivity is opened
                            // and this screen finishes, so Back does not return to it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // clear current login token
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                } else if (response.state == 2 && !TextUtils.isEmpty(response.result)) {
                    SafeCloudApp.toast(response.message);
                    List<SignInListItem> resultList = JSONArray.parseArray(response.result, SignInListItem.class);
                    // For example, with 10 items held, a history response of 5 items makes 15, and
                    // tailId becomes the id of the 15th.
                    if (typeId == INITIAL_MSG) {
                        mMessageList = new ArrayList<SignInListItem>();
                        for (SignInListItem item : resultList) {
                            mMessageList.add(item);
                        }
                        mMessageAdapter = new SignInListAdapter(activity, mMessageList);
                        mMessageListView.setAdapter(mMessageAdapter);
                    } else if (typeId == HISTORY_MSG) {
                        for (SignInListItem item : resultList) {
                            mMessageList.add(item);
                        }
                        mMessageAdapter.notifyDataSetChanged();
                    }
                    if (mMessageList.size() > 0) {
                        tailId = mMessageList.get(mMessageList.size() - 1).getId();
                    } else {
                        tailId = null;
                    }
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
                // Runs after every branch above, including error popups: an empty list shows
                // imgNull and turns off pull-up loading.
                if (mMessageList == null || mMessageList.size() == 0) {
                    imgNull.setVisibility(View.VISIBLE);
                    mMessageListView.setPullLoadEnable(false);
                } else {
                    imgNull.setVisibility(View.GONE);
                    mMessageListView.setPullLoadEnable(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors leave the list as it was and clear isLoading, so the next resume
                // or pull-up can try again.
                L.handleException(error);
                hideProgressPopup();
                SafeCloudApp.toast(R.string.network_failed);
                stopLoad();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_title_txt:
                long nowTime = System.currentTimeMillis();
                // Two title taps within 400 ms scroll to the top, e.g. taps at 0 ms and 300 ms;
                // lastTitleClickMillis is updated on every tap.
                if (nowTime - lastTitleClickMillis < 400) {
                    if (mMessageListView != null) {
                        mMessageListView.smoothScrollToPosition(0);
                    }
                }
                lastTitleClickMillis = nowTime;
                break;
        }

    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitltClick();
        imgNull = (ImageView) findViewById(R.id.img_null);
        mMessageListView = (XListView) findViewById(R.id.lv_message);
        mMessageAdapter = new SignInListAdapter(this, mMessageList);
        mMessageListView.setAdapter(mMessageAdapter);
        mMessageListView.setXListViewListener(this);
        // Pull-down refresh is off, so onRefresh only ends the indicator; new pages come only
        // through pull-up loading.
        mMessageListView.setPullRefreshEnable(false);
        mMessageListView.setPullLoadEnable(true);
        mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items whose adapter entry is null are ignored; the others are passed whole in
                // the "signInDetail" extra that SignInDetailActivity parses back.
                if ((parent.getAdapter().getItem(position)) != null) {
                    SignInListItem item = (SignInListItem) parent.getAdapter().getItem(position);
                    startActivity(new Intent(activity, SignInDetailActivity.class).putExtra("signInDetail", JSON.toJSONString(item)));
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any voice playback started through MessageVoicePlayClickListener when this screen
        // is no longer visible.
        MessageVoicePlayClickListener.stopPlay();
    }

    @Override
    public void onRefresh() {
        stopLoad();
    }

    @Override
    public void onLoadMore() {
        // Loads more only with a cursor and no request in flight; RequestManager.cancelAll(this)
        // is called before the new request is issued.
        if (!TextUtils.isEmpty(tailId) && !isLoading) {
            RequestManager.cancelAll(this);
            getMessageList(HISTORY_MSG);
        } else
            stopLoad();

    }

    /**
     * Called on every completion path: ends both list indicators, stamps the current time as the
     * refresh time and clears isLoading.
     */
    private void stopLoad() {
        mMessageListView.stopRefresh();
        mMessageListView.stopLoadMore();
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        mMessageListView.setRefreshTime(date);
        isLoading = false;
    }
}
