package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviPath;
import com.melnevan.tianshui.ui.TopBannerActivity;

/**
 * Navigation screen. The map and friend map screens open it once AMapNavi has calculated a driving
 * route (extras "activityindex" 2 and "isemulator" false, with REORDER_TO_FRONT), and it shows
 * that route: its length and its travel time. Back finishes.
 */
public class SimpleNaviActivity extends TopBannerActivity {

    private TextView txtNaviDistance;
    private TextView txtNaviTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_simple_navi, R.string.h9_title_activity_simple_navi);
        super.onCreate(savedInstanceState);
        txtNaviDistance = (TextView) findViewById(R.id.txt_navi_distance);
        txtNaviTime = (TextView) findViewById(R.id.txt_navi_time);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // REORDER_TO_FRONT brings this screen back for a newer route, so the route is read on
        // every resume.
        AMapNaviPath path = AMapNavi.getInstance(this).getNaviPath();
        if (path == null) {
            txtNaviDistance.setText("");
            txtNaviTime.setText("");
            return;
        }
        txtNaviDistance.setText(getString(R.string.h9_navi_distance, formatDistance(path.getAllLength())));
        txtNaviTime.setText(getString(R.string.h9_navi_time, formatTime(path.getAllTime())));
    }

    /** 850 m gives "850m", 12345 m gives "12.3km". */
    private String formatDistance(int metres) {
        if (metres < 1000) {
            return metres + "m";
        }
        return String.format("%.1fkm", metres / 1000.0);
    }

    /** Hours and minutes as the map screen writes them; under an hour only minutes. */
    private String formatTime(int seconds) {
        StringBuilder sb = new StringBuilder();
        if (seconds >= 3600) {
            sb.append(seconds / 3600).append(getString(R.string.hour));
        }
        sb.append(seconds % 3600 / 60).append(getString(R.string.minute));
        return sb.toString();
    }
}
