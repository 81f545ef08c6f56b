/*
 * Runs the settings screen: it opens sub-screens on row taps, marks a pending new version,
 * switches visibility through a toggle, and checks the server for a newer build. onCreate sets up
 * the layout through the base class, binds views with ButterKnife and then wires listeners in
 * initView. onResume syncs the toggle from the cached profile's show flag. Toggling writes the
 * flag to the cached profile, sends it to the server and saves the cache.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.VersionResponse;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class SettingActivity extends TopBannerActivity {

    @InjectView(R.id.txt_pattern_lock_state)
    TextView txtPatternLockState;

    @InjectView(R.id.img_new_version)
    ImageView imgNewVersion;

    @InjectView(R.id.toggle_steal)
    ToggleButton tgl_steal;
    
     @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout and title go to the base class before super.onCreate; ButterKnife.inject must
        // follow so the bound views exist.
        setActivityView(R.layout.activity_setting,R.string.title_activity_setting);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        initView();
    }
     
     @Override
     protected void onResume() {
    	 super.onResume();
    	 L.i("show flag:"+getMyInfo().getIShowFlag());
    	 // Show flag 1 maps to an unchecked toggle; any other value, including 2, maps to checked.
    	 if (getMyInfo().getIShowFlag()==1) {
    		 tgl_steal.setChecked(false);
    	} else {
			tgl_steal.setChecked(true);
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
        
        // The new-version marker reflects a stored flag that is read once, when the screen is
        // created.
        if (PrefsUtils.getboolean(PrefsUtils.NEW_VERSION_NAME, false)){
        	imgNewVersion.setVisibility(View.VISIBLE);
        } else {
        	imgNewVersion.setVisibility(View.INVISIBLE);
        }
 
        // These rows use this activity's onClick, which first passes the click to the base class.
        findViewById(R.id.rl_personal_info).setOnClickListener(this);
        findViewById(R.id.rl_about_safe_cloud).setOnClickListener(this);
        findViewById(R.id.rl_feedback).setOnClickListener(this);
        findViewById(R.id.rl_map_setting).setOnClickListener(this);
        findViewById(R.id.rl_check_new_version).setOnClickListener(this);
        tgl_steal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSteal(isChecked);
			}
		});
    }
    
    /**
     * Unchecked means flag 1 and request type "1"; checked means flag 2 and type "2". The cached
     * profile is updated and saved without waiting for the request's result.
     */
    private void setSteal(boolean isChecked) {
    	if (!isChecked) {
    		getMyInfo().setIShowFlag(1);
    		executeRequest("user/setInvisible.action", new ApiParams().with("type", "1"), 0, null);
		} else{
			getMyInfo().setIShowFlag(2);
			executeRequest("user/setInvisible.action", new ApiParams().with("type", "2"), 0, null);
		}
    	 SafeCloudApp.getmCache().saveCacheUserInfo();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_about_safe_cloud:
                startActivity(new Intent(this,AboutActivity.class));
                break;
            case R.id.rl_personal_info:
                // Visitors get a popup offering to complete registration instead of the personal
                // info screen.
                if (isVisitor()) {
                	showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
						
					@Override
					public void onClick(View v) {
						hideInfoTwoBtnPopup();
						startActivity(new Intent(activity,VisitorCompleteActivity.class));
					}
				});
				} else {
					startActivity(new Intent(this,PersonalInfoActivity.class));
				}

                break;
            case R.id.rl_map_setting:
                startActivity(new Intent(this,OfflineMap.class));
                break;
            case R.id.rl_check_new_version:
            	versionNameCheck();
                break;
            case R.id.rl_introduction:
                startActivity(new Intent(this,ReadmeActivity.class));
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(this,FeedbackActivity.class));
                break;
        }
    }
    /**
     * Fetches version info with its own AsyncHttpClient and empty params. A JSON parse error is
     * logged and ends the check; otherwise a non-empty upgrade URL is saved in HomeClient. The
     * server's versioncode is then compared with this package's installed versionCode: server 32
     * over installed 31 opens the upgrade popup, while 31 or lower shows the already-newest toast.
     */
    private void versionNameCheck() {		
    	RequestParams param = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(HomeClient.getHttpVersionCheck(), param, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String content=new String(response);
                L.i(content);
                // 得到程序当前版本的版本号
                final PackageManager packageManager = SettingActivity.this.getPackageManager();
                final VersionResponse res;
                try {
                    res= JSONObject.parseObject(content, VersionResponse.class);
                } catch (RuntimeException e) {
                    L.handleException(e);
                    return;
                }
                if (res!=null) {
					if (!TextUtils.isEmpty(res.getUpgradeApp())) {
						HomeClient.setUpgradeApp(res.getUpgradeApp());
					}
					try {
						// The installed version is read from this app's package.
						PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
						if (res.getVersioncode() > packageInfo.versionCode) {
							// The popup's button hands the download URL and version name to
							// UpgradeActivity.
							showLeftInfoPopup(res.getDescription(), getString(R.string.discovered_new_version), new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									hideLeftInfoPopup();
									Intent intent = new Intent(activity,UpgradeActivity.class);
		                    		intent.putExtra("download", res.getUpgradeApp());
		                    		intent.putExtra("verName", res.getVersion());
		                    		startActivity(intent);
		                    		overridePendingTransition(R.anim.qrcode_activity_open,R.anim.qrcode_activity_close);
								}
							},true);
						} else {
							SafeCloudApp.toast(R.string.alreadyNewestVer);
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}	
				}
			
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network failures are only logged, and the user sees no message.
                L.handleException( e);
            }
        });
	}
}
