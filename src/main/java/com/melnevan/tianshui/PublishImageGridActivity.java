/*
 * Shows the pictures of one album folder in a grid for selection and returns the chosen paths to
 * the caller under "imagelist" with RESULT_OK when bt is pressed. ImageGridAdapter gets the
 * folder's list, this activity's Handler and the count already chosen on the publish screen. It
 * reports the selection count through TextCallback, which relabels the button. A message with what
 * 0 posted to the Handler shows the nine-picture limit toast. The back button finishes without
 * setting a result, so PublishActivity ignores it as not RESULT_OK.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.adapter.ImageGridAdapter;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.album.AlbumHelper;
import com.melnevan.tianshui.ui.album.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class PublishImageGridActivity extends TopBannerActivity implements android.os.Handler.Callback {

    @InjectView(R.id.gridview)
    GridView gridView;
    @InjectView(R.id.bt)
    Button bt;
    AlbumHelper helper;
    List<ImageItem> dataList;
    ImageGridAdapter adapter; // 自定义的适配器
    int alreadySelected;
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_publish_image_grid, R.string.title_activity_publish_image_grid);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        // The Handler is created on the main thread with this activity as its Callback, so
        // messages from the adapter reach handleMessage on the UI thread.
        mHandler = new Handler(this);
        // The folder's pictures chosen in AlbumActivity, passed on unchanged by PublishActivity.
        dataList = (List<ImageItem>) getIntent().getSerializableExtra("imagelist");
        // Defaults to 0 when PublishActivity did not send a count.
        alreadySelected = getIntent().getIntExtra(PublishActivity.EXTRA_ALREADY_SELECTED, 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        adapter = new ImageGridAdapter(this, dataList, mHandler, alreadySelected);
        gridView.setAdapter(adapter);
        adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
            public void onListen(int count) {
                bt.setText("完成" + "(" + count + ")");
            }
        });
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<String> list = new ArrayList<String>();
                // The empty list built on the line above is replaced at once by the adapter's
                // selection.
                list = adapter.getList();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("imagelist", list);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                SafeCloudApp.toast("最多选择9张图片");
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }
}
