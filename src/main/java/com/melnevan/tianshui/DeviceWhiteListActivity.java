/*
 * Loads a guardian's white-listed phone numbers from the server, lets the user add numbers through
 * a popup and remove them by swiping, and posts the whole list back on save. The guardian id comes
 * from the caller's intent and goes with both requests. whiteList is the one list shared by the
 * adapter, the swipe delete handler and the popup, and each edit is followed by
 * notifyDataSetChanged. User edits set isChanged, so the back button asks before leaving. In both
 * response handlers, state 1 with code 100 forces a re-login.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.WhiteListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.WhiteListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceWhiteListActivity extends TopBannerActivity {

    WhiteListAdapter mAdapter;
    String id;
    /**
     * The single backing list for the adapter, the delete handler and the add popup; the shown
     * code only edits it in place, which keeps the adapter built on this instance in step.
     */
    List<String> whiteList = new ArrayList<String>();

    @InjectView(R.id.lv_white_num) SwipeMenuListView lvWhiteNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_device_white_list, R.string.title_activity_device_white_list);
        super.onCreate(savedInstanceState);
        // Injection must come before initView, which reads lvWhiteNo right away.
        ButterKnife.inject(this);

        // Guardian id from the caller; both the load and the save request send it as guardianId.
        id = getIntent().getStringExtra("id");

        initView();
        // Loaded after initView because the response handler calls mAdapter.notifyDataSetChanged,
        // and mAdapter is created there.
        getWhiteList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fetches the white list with no caching and shows a progress popup until the response
     * arrives; on success it replaces whiteList with the getCTel value of each parsed
     * WhiteListItem.
     */
    private void getWhiteList() {
        showProgressPopup();
        executeRequest("whitelist/findWhiteListById.action", new ApiParams().with("guardianId", id),
                CacheType.NO_CACHE, new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult rs) {
                        hideProgressPopup();

                        if (rs == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (rs.state == 0) {
                            showInfoPopup(rs.message, null);
                        } else if (rs.state == 2 && !TextUtils.isEmpty(rs.result)) {

                            SafeCloudApp.toast(rs.message);

                            // Reaching here needs state 2 and a non-empty result; a result of []
                            // parses to an empty list, so whiteList ends up cleared. State 2 with
                            // an empty result string falls through to the last branch instead.
                            List<WhiteListItem> list = JSONArray.parseArray(rs.result, WhiteListItem.class);

                            // Cleared before refilling so a reload does not duplicate numbers;
                            // isChanged is left alone because loading is not a user edit.
                            whiteList.clear();
                            for (WhiteListItem item : list) {
                                whiteList.add(item.getCTel());
                            }

                            mAdapter.notifyDataSetChanged();

                        } else if (rs.state == 1) {
                            // A response to a request made at or before the stored login time is
                            // dropped with no popup at all.
                            if (requestTime <= getMyLoginTime()) {
                                return;
                            }
                            if (rs.code == 100) {
                                showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                // The relogin popup stays up for 2000 ms, then the login info is
                                // cleared, LoginActivity opens and this screen finishes.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // clear
                                        MainActivity.clearLoginInfo();
                                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 2000);
                            } else {
                                showInfoPopup(rs.message, null);
                            }
                        } else {
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                });
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChanged is set only by a swipe delete or a confirmed add. The first listener
                // closes without saving; the second calls saveTheList, which closes the screen
                // only when the server returns state 0 or 2.
                if(isChanged) {
                    showInfoTwoBtnPopup(getString(R.string.you_have_modified_info_not_saved), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveTheList();
                        }
                    }, true);
                } else {
                    finish();
                }
            }
        });

        showRightText();
        setRightText(R.string.save);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTheList();
            }
        });

        // The adapter reads whiteList itself, so later edits only need notifyDataSetChanged.
        mAdapter = new WhiteListAdapter(activity, whiteList);
        lvWhiteNo.setAdapter(mAdapter);

        lvWhiteNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a row the adapter reports as view type 1 opens the add popup. Unless that
                // row is at position 0, the tap is refused when the number at index i - 1 is
                // empty. For example, with whiteList ["123", ""], a tap at position 2 does
                // nothing.
                if(adapterView.getAdapter().getItemViewType(i) == 1) {
                    if(i != 0 && TextUtils.isEmpty(whiteList.get(i - 1))){
                        return;
                    }

                    // The popup shows itself in its constructor, so the instance is not kept.
                    new PopupAddWhiteList(activity, getString(R.string.pls_input_tel), findViewById(R.id.root_content));
                }
            }
        });

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Only rows of view type 0 get the delete item; rows of any other type get no menu
                // items.
                switch (menu.getViewType()) {
                    case 0: {
                        SwipeMenuItem deleteItem = new SwipeMenuItem(
                                getApplicationContext());
                        // Orange background, rgb(255, 102, 0), and a width of 60 dp converted to
                        // pixels for this screen.
                        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF,
                                0x66, 0)));
                        // set item width
                        deleteItem.setWidth(Utils.dp2px(activity, 60));
                        // set a icon
                        deleteItem.setIcon(R.drawable.icon_delete);
                        // add to menu
                        menu.addMenuItem(deleteItem);
                    }
                }

            }
        };

        // set creator
        lvWhiteNo.setMenuCreator(creator);

        // step 2. listener item click event
        lvWhiteNo.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the delete item, the only item the creator adds. position is used
                // directly as the index into whiteList, and the removal marks the list as changed.
                switch (index) {
                    case 0: {
                        // delete
                        whiteList.remove(position);
                        mAdapter.notifyDataSetChanged();
                        isChanged = true;
                    }
                    break;
                }
                return false;
            }
        });
    }

    /**
     * Joins whiteList with | and posts it. For ["111", "222"] the loop builds |111|222, and
     * dropping the first character gives 111|222. An empty list sends an empty tels string.
     */
    private void saveTheList() {
        showProgressPopup();

        StringBuilder tels = new StringBuilder();
        for(String item : whiteList) {
            tels.append("|" + item);
        }
        if(tels.length() > 0) {
            tels.deleteCharAt(0);
        }

        executeRequest("whitelist/saveWhiteLists.action", new ApiParams().with("guardianId", id).with("tels", tels.toString()),
                CacheType.NO_CACHE, new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult rs) {
                        hideProgressPopup();

                        if (rs == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (rs.state == 0 || rs.state == 2) {
                            SafeCloudApp.toast(rs.message);
                            finish();
                        } else if (rs.state == 1) {
                            if (requestTime <= getMyLoginTime()) {
                                return;
                            }
                            if (rs.code == 100) {
                                showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // clear
                                        MainActivity.clearLoginInfo();
                                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 2000);
                            } else {
                                showInfoPopup(rs.message, null);
                            }
                        } else {
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                });
    }

    /**
     * Set by the swipe delete and by a confirmed add, and read by the back button; nothing shown
     * sets it back to false.
     */
    boolean isChanged = false;
    /**
     * An inner class, so its confirm button can append to whiteList, refresh mAdapter and set
     * isChanged directly.
     */
    public class PopupAddWhiteList extends PopupWindow {

        public PopupAddWhiteList(TopBannerActivity mContext, String title, View parent) {
            View view = View.inflate(mContext, R.layout.popup_edit_tel, null);

            final EditText edt = (EditText) view.findViewById(R.id.edt_popup_input);
            edt.setInputType(InputType.TYPE_CLASS_PHONE);

            // An empty title hides the title view instead of showing blank text.
            if (TextUtils.isEmpty(title)) {
                view.findViewById(R.id.dialog_title).setVisibility(View.GONE);
            } else {
                ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edt.requestFocus();
                    Utils.showInput(edt, activity);
                }
            });
            view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            view.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input closes the popup with no change. Any other input is appended as
                    // typed, with no trimming and no check for a number already in the list.
                    if (TextUtils.isEmpty(edt.getText().toString())) {
                        dismiss();
                    } else {
                        whiteList.add(edt.getText().toString());
                        mAdapter.notifyDataSetChanged();
                        isChanged = true;
                        dismiss();
                    }
                }
            });
            // Full-screen window over a black background with alpha 0x80, about half opaque, so
            // the screen behind shows through dimmed.
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new PaintDrawable(0x80000000));
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
            update();

            // Posted to the field's queue so the keyboard is requested after the just-shown popup
            // has been laid out.
            edt.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showInput(edt, activity);
                }
            });
        }
    }
}
