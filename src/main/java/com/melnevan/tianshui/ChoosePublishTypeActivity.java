/*
 * Shows the message types fetched from the server in a grid and lets the user pick one before
 * moving on to PublishActivity. The list is reloaded on every resume and its first type is
 * preselected. Tapping a cell moves the selected flag to that type. The top bar's next button
 * passes the flagged type's id as the msgType extra and closes this screen.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.GridMsgTypeAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MsgType;
import com.melnevan.tianshui.ui.TopBannerActivity;

import java.util.List;

public class ChoosePublishTypeActivity extends TopBannerActivity {

  @InjectView(R.id.grid_tag)
  GridView gridTag;
  private GridMsgTypeAdapter mTagsAdapter;
  /**
   * Null until the first successful reply; an iDefaultFlag of 1 marks the chosen type.
   */
  private List<MsgType> mMsgType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setActivityView(R.layout.activity_choose_publish_type, R.string.title_activity_choose_publish_type);
    super.onCreate(savedInstanceState);
    ButterKnife.inject(this);
    initView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getMsgTypeList();
  }

  private void getMsgTypeList() {
    showProgressPopup();
    // Called from onResume, so each return to the screen rebuilds the list and resets the choice
    // to the first type.
    executeRequest("msgType/findList.action", new ApiParams(), -1,
            new Response.Listener<APIResult>() {

              @Override
              public void onResponse(APIResult apiResult) {
                hideProgressPopup();
                if(apiResult == null)
                {
                  SafeCloudApp.toast(R.string.data_null);
                }else {
                  // States 1 and 0 both show the server message in a popup; only other states are
                  // treated as success.
                  if (apiResult.state == 1) {

                    showInfoPopup(apiResult.message, null);

                  } else if (apiResult.state == 0) {

                    showInfoPopup(apiResult.message, null);

                  } else {
                    SafeCloudApp.toast(apiResult.message);

                    // Every flag is cleared before the first one is set, so exactly one type is
                    // chosen after a non-empty reply.
                    mMsgType = JSONArray.parseArray(apiResult.result, MsgType.class);
                    for (MsgType tagItem : mMsgType) {
                      tagItem.setIDefaultFlag(0);
                    }
                    // An empty list finishes the screen, since there is nothing to choose.
                    if(mMsgType.size() > 0) {
                      mMsgType.get(0).setIDefaultFlag(1);
                    }else{
                      finish();
                    }
                    // The adapter holds the same list object, so flag changes made on clicks show
                    // after notifyDataSetChanged.
                    mTagsAdapter = new GridMsgTypeAdapter(activity, mMsgType);
                    gridTag.setAdapter(mTagsAdapter);
                  }
                }
              }
            });
  }

  private void initView() {
    showLeftButton();
    setLeftButtonImage(R.drawable.back);
    setLeftClick(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    showRightText();
    setRightText(R.string.next_step);
    setRightClick(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // the type list may not be loaded yet
        if (mMsgType == null)
        {
          return;
        }
        // Starts PublishActivity with the id of the flagged type; with no list loaded the tap has
        // no effect.
        for(MsgType item:mMsgType)
        {
          if(item.getIDefaultFlag() == 1)
          {
            startActivity(new Intent(activity, PublishActivity.class).putExtra("msgType",item.getId()));
            finish();
          }
        }
      }
    });

    gridTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mMsgType != null) {
          for (MsgType item : mMsgType) {
            item.setIDefaultFlag(0);
          }

          // The grid position is used directly as an index, which matches the adapter's list
          // order.
          mMsgType.get(position).setIDefaultFlag(1);
          mTagsAdapter.notifyDataSetChanged();
        }
      }
    });
  }

}
