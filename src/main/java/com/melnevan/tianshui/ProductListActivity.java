/*
 * Shows a list of products fetched from the server and opens an item's target when it is tapped.
 * initView builds the adapter over mProductList once. onResume requests the list again on every
 * resume, refills that same list in place and notifies the adapter. An empty result shows the
 * imgNull image instead of changing the list.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.ProductListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.ProductListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity extends TopBannerActivity {
    @InjectView(R.id.lv_product)
    ListView lvProduct;
    @InjectView(R.id.img_null)
    ImageView imgNull;

    private ProductListAdapter mProductAdapter;
    /**
     * The adapter is built over this list, and onResume refills it in place with clear and add
     * rather than assigning a new list.
     */
    private List<ProductListItem> mProductList = new ArrayList<ProductListItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_product_list, R.string.title_activity_shop_product_list);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched again each time the activity resumes, including the first time after
        // onCreate.
        showProgressPopup();
        executeRequest("product/productList.action", new ApiParams(), 2,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        hideProgressPopup();
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state == 0
                                || response.state == 2) {// 请求成功
                            SafeCloudApp
                                    .toast(response.message);
                            List<ProductListItem> list = JSONArray.parseArray(response.result,
                                    ProductListItem.class);
                            // A null or empty array only shows imgNull, and the items already in
                            // mProductList stay as they were.
                            if (list == null || list.size() == 0) {
                                imgNull.setVisibility(View.VISIBLE);
                            } else {
                                imgNull.setVisibility(View.GONE);
                                mProductList.clear();
                                for (ProductListItem item : list) {
                                    mProductList.add(item);
                                }
                                mProductAdapter.notifyDataSetInvalidated();
                            }
                        } else if (response.state == 1) {// 请求错误
                            // Errors are handled only when requestTime is later than
                            // getMyLoginTime(); for older requests nothing happens. Code 100 shows
                            // the relogin message, then after 2000 ms clears the login data and
                            // opens LoginActivity.
                            if (requestTime > getMyLoginTime()) {
                                if (response.code == 100) {
                                    showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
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
                            // else do nothing
                        } else {
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressPopup();
                        L.handleException(error);
                        SafeCloudApp
                                .toast(R.string.network_failed);
                    }
                });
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
        mProductAdapter = new ProductListAdapter(this, mProductList);
        lvProduct.setAdapter(mProductAdapter);
        lvProduct.setDividerHeight(0);
        lvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are skipped when the adapter returns null for the tapped position.
                if(parent.getAdapter().getItem(position) != null) {
                    ProductListItem item = (ProductListItem) parent.getAdapter().getItem(position);
                    // Type 1 opens the device list. Type 2 opens cOutUrl with an ACTION_VIEW
                    // intent, so the system chooses the app. Other types, and type 2 with an empty
                    // URL, do nothing.
                    if(item.getIOptType() == 1){// my device
                        startActivity(new Intent(activity, MyDeviceListActivity.class));
                    } else if(item.getIOptType() == 2 && !TextUtils.isEmpty(item.getCOutUrl())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(item.getCOutUrl()));
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            // Clicks on the title view scroll the list smoothly back to the first item.
            case R.id.rl_title_txt:
                lvProduct.smoothScrollToPosition(0);
                break;
        }
    }
}
