/*
 * Shows the device's image buckets in a grid and returns the tapped bucket's image list as the
 * activity result. ButterKnife binds gridView in onCreate, and initView attaches an adapter over
 * dataList. onResume refills that same list from AlbumHelper and notifies the adapter, so the grid
 * refreshes each time the screen comes back to the front.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.adapter.ImageBucketAdapter;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.album.AlbumHelper;
import com.melnevan.tianshui.ui.album.ImageBucket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity  extends TopBannerActivity {
    /**
     * Key of the result extra that carries the chosen bucket's image list.
     */
    public static final String EXTRA_IMAGE_LIST = "imagelist";

    @InjectView(R.id.gridview) GridView gridView;
    AlbumHelper helper;
    List<ImageBucket> dataList = new ArrayList<>();
    ImageBucketAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_album, R.string.choose_album);
        super.onCreate(savedInstanceState);
        // Injection must come before initView, because initView uses gridView.
        ButterKnife.inject(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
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
        // The adapter keeps a reference to dataList. initData changes that list in place instead
        // of replacing it, so the adapter sees the new items.
        adapter=new ImageBucketAdapter(this, dataList);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result=new Intent();
                // The cast selects the Serializable overload of putExtra. At run time the list
                // must really be serializable, or the cast throws.
                result.putExtra(EXTRA_IMAGE_LIST, (Serializable) dataList.get(position).imageList);
                setResult(RESULT_OK,result);
                finish();
            }
        });
    }

    private void initData() {
        // The helper is fetched and initialised with the application context only once, on the
        // first resume.
        if (helper == null) {
            helper = AlbumHelper.getHelper();
            helper.init(getApplicationContext());
        }
        // The list is cleared before it is refilled, so repeated resumes do not pile up duplicate
        // buckets.
        dataList.clear();
        for(ImageBucket item:helper.getImagesBucketList(false)){
            dataList.add(item);
        }
        adapter.notifyDataSetChanged();
    }
}
