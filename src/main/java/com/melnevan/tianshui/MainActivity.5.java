package com.melnevan.tianshui;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends TopBannerActivity implements AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
		LocationSource, AMapLocationListener, SensorEventListener, AMapNaviListener,
		GeocodeSearch.OnGeocodeSearchListener {

	/**
	 * These fields are static, so every instance shares them and they outlive an activity
	 * recreation.
	 */
	private static Marker mTagMarker = null;
	private static int pageMode = 0;
	private static CacheUserInfo curFriendInfo = new CacheUserInfo();		
	private static GroupListItem mCurGroupInfo = new GroupListItem();
	private AMap mAMap;
	LatLng startMyLoc;
	/**
	 * Indexed by battery / 10, so entry i covers i*10 to i*10+9 percent, and 100 gets the last
	 * slot.
	 */
	protected int[] batterys = new int[] {
			R.drawable.battery_0, R.drawable.battery_10, R.drawable.battery_20,
			R.drawable.battery_30, R.drawable.battery_40, R.drawable.battery_50,
			R.drawable.battery_60, R.drawable.battery_70, R.drawable.battery_80,
			R.drawable.battery_90, R.drawable.battery_100 };

	private int calcState;    // 路径规划状态
	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = null;
		// In page mode 0 the bundle's markerType picks the bubble: 1 for a tag, 0 for a group
		// member. Every other page mode draws the friend bubble. Each marker's object must be a
		// Bundle.
		if (pageMode == 0) {
			int markerType = ((Bundle) marker.getObject()).getInt("markerType");
			if (markerType ==1)
			{
				infoWindow = renderTag(marker);
			}
			else if(markerType == 0) {
				startCalculate(marker);		
				String id = ((Bundle) marker.getObject()).getString("id");
				int regType = ((Bundle) marker.getObject()).getInt("regType");
				// A non-friend with reg type 5 gets the reduced bubble; friends and all other reg
				// types get the full member bubble.
				if(!Utils.isFriend(id) && regType == 5) {
					infoWindow = renderNoFriendGroupMember(marker);
				}
				else {
					infoWindow = renderFriendGroupMember(marker);
				}
			}
			else {
				L.i(getString(R.string.should_not_happen));
			}
		}
		else {
			infoWindow = renderFriendMarker(marker);
		}
		return infoWindow;
	}

	private View renderFriendMarker(Marker marker) {
		View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_friend_popinfo, null);
		TextView bubbleNickName = (TextView) popView.findViewById(R.id.txt_nick_name);
		TextView bubbleAddr = (TextView) popView.findViewById(R.id.txt_location_addr);
		TextView bubbleKiloMeter = (TextView) popView.findViewById(R.id.txt_kilometer_num);
		TextView bubbleDistanceUnit = (TextView) popView.findViewById(R.id.txt_distance_unit);
		TextView bubbleRcvTime = (TextView) popView.findViewById(R.id.txt_rcv_time);
		ImageView bubbleWarning = (ImageView) popView.findViewById(R.id.img_warning);
		ImageView bubbleBattery = (ImageView) popView.findViewById(R.id.img_battery);
		LinearLayout llStreetView = (LinearLayout) popView.findViewById(R.id.ll_street_view);
		LinearLayout llNavi = (LinearLayout) popView.findViewById(R.id.ll_navi);
		LinearLayout llDetail = (LinearLayout) popView.findViewById(R.id.ll_detail);
		ImageView imgGpsFlag = (ImageView) popView.findViewById(R.id.img_gps_flag);
		popView.findViewById(R.id.txt_time_to_tag).setVisibility(View.GONE);

		Bundle bundle = (Bundle) marker.getObject();
		final String nickName = bundle.getString("cNickName");
		final String name = bundle.getString("cName");
		// The track screen title falls back to cName when there is no nickname.
		final String trackName = TextUtils.isEmpty(nickName) ? name : nickName;
		String alarmType = bundle.getString("alarmType");
		// dRcvTime is shown in the shorter "MM-dd HH:mm:ss" form without the year.
		String time = Utils.getStringDate("MM-dd HH:mm:ss", bundle.getString("dRcvTime"));
		String gpsFlag = bundle.getString("cGpsFlag");
		int battery = bundle.getInt("iBattery", 100);

		if(TextUtils.isEmpty(alarmType)) {
			bubbleWarning.setVisibility(View.GONE);
		}
		else {
			bubbleWarning.setVisibility(View.VISIBLE);
		}
		LatLng myLatLng;
		// Uses the map's live fix when there is one, otherwise the last location stored in prefs.
		if(mAMap.getMyLocation() == null) {
			myLatLng = PrefsUtils.getMyLastLocation();
		}
		else {
			myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(),mAMap.getMyLocation().getLongitude());
		}
		final LatLng markerLatLng = marker.getPosition();

		// The battery and positioning icons depend on the reg type held in curFriendInfo, not the
		// marker's own bundle; reg type 5 shows neither.
		if(curFriendInfo.getIRegType() == 5) {
			bubbleBattery.setVisibility(View.GONE);
			imgGpsFlag.setVisibility(View.GONE);				
		}
		else {
			bubbleBattery.setVisibility(View.VISIBLE);
			// The index is battery / 10, so iBattery must lie in 0..109 to fit the 11-entry table;
			// a missing value defaults to 100 and shows battery_100. For example, 47 maps to index
			// 4, battery_40.
			bubbleBattery.setImageResource(batterys[battery / 10]);
			imgGpsFlag.setVisibility(View.VISIBLE);
			// "A" selects the GPS icon and "G" the base-station icon; any other value falls
			// through to wifi. cGpsFlag must be present for these reg types, since equals is
			// called on it.
			if (gpsFlag.equals("A")) {
				imgGpsFlag.setImageResource(R.drawable.icon_gps);
			} else if (gpsFlag.equals("G")) {
				imgGpsFlag.setImageResource(R.drawable.icon_bts);
			} else {
				imgGpsFlag.setImageResource(R.drawable.icon_wifi);
			}				
		}
		bubbleNickName.setText(marker.getTitle());
		bubbleAddr.setText(marker.getSnippet());
		// Straight-line distance, not route distance, cut to whole metres by the int cast.
		int distance = (int) AMapUtils.calculateLineDistance(myLatLng, markerLatLng);
		if (distance < 1000) {
			bubbleKiloMeter.setText(distance + "");
			bubbleDistanceUnit.setText(R.string.meter);
		}
		else if(distance < 20000) {
			// Between 1 km and 20 km one decimal is shown, truncated rather than rounded. For
			// example, 1999 m gives "1.9" and 12345 m gives "12.3".
			bubbleKiloMeter.setText(distance / 1000 + "."  + distance % 1000 / 100);
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		else{
			// From 20 km up only whole kilometres are shown. For example, 25678 m gives "25".
			bubbleKiloMeter.setText(distance / 1000 + "");
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		llNavi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Non-zero means a route calculation is already running, so a second tap only
				// shows a toast. The value stored records which bubble started it: 4 for a friend,
				// 2 for a tag, 3 for a group member.
				if(calcState != 0) {
					SafeCloudApp.toast(R.string.pls_try_later);
					return;
				}
				calcState = 4;

				double startLat;
				double startLng;
				if(mAMap.getMyLocation() == null) {
					startLat = PrefsUtils.getMyLastLocation().latitude;
					startLng = PrefsUtils.getMyLastLocation().longitude;
				}
				else {
					startLat = mAMap.getMyLocation().getLatitude();
					startLng = mAMap.getMyLocation().getLongitude();
				}
				startNaviCalc(startLat,startLng,markerLatLng.latitude,markerLatLng.longitude);
			}
		});
		llDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The detail screen is chosen from curFriendInfo's reg type: 5 opens the app
				// detail, anything else the device detail with the reg type passed along.
				if (curFriendInfo.getIRegType() == 5) {
					Intent intent = new Intent(activity, AppDetailActivity.class);
					intent.putExtra("friendId", bundle.getString("id"));
					startActivity(intent);
				} else {
					Intent intent = new Intent(activity, DeviceDetailActivity.class);
					intent.putExtra("regType", curFriendInfo.getIRegType());
					intent.putExtra("friendId", bundle.getString("id"));
					startActivity(intent);
				}
			}
		});
		llStreetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, TrackMapActivity.class);
				intent.putExtra("id", bundle.getString("id"));
				intent.putExtra("name", trackName);
				// The track screen receives the current moment as "yyyy-MM-dd HH:mm:ss", e.g.
				// 2000-01-31 08:05:09.
				intent.putExtra("date", Utils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date()));
				startActivity(intent);
			}
		});
		bubbleRcvTime.setText(time);
		return  popView;
	}

	private View renderTag(Marker marker) {
		//根据群组是否属于自己加载不同的pop布局
		View popView;
		// Only groups the user owns (isMine == 1) get the layout with the detail button. Every
		// other group uses the single-choice layout and keeps the detail button hidden.
		if(mCurGroupInfo.getIsMine() != 1){
			popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_single_choice_tagpopinfo, null);
		}
		else {
			popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_tagpopinfo, null);
		}
		TextView bubbleNickName = (TextView) popView
				.findViewById(R.id.txt_nick_name);
		TextView bubbleAddr = (TextView) popView
				.findViewById(R.id.txt_location_addr);
		TextView bubbleKiloMeter = (TextView) popView
				.findViewById(R.id.txt_kilometer_num);
		TextView bubbleDistanceUnit = (TextView) popView
				.findViewById(R.id.txt_distance_unit);
		TextView bubbleRcvTime = (TextView) popView
				.findViewById(R.id.txt_rcv_time);
		ImageView bubbleWarning = (ImageView) popView
				.findViewById(R.id.img_warning);
		ImageView bubbleBattery = (ImageView) popView
				.findViewById(R.id.img_battery);
		LinearLayout llNavi = (LinearLayout) popView.findViewById(R.id.ll_navi);
		LinearLayout llDetail = (LinearLayout) popView.findViewById(R.id.ll_detail);
		if(mCurGroupInfo.getIsMine() != 1) {
			llDetail.setVisibility(View.GONE);
		} else {
			llDetail.setVisibility(View.VISIBLE);
		}
		LatLng myLatLng;
		if (mAMap.getMyLocation() == null) {
			myLatLng = PrefsUtils.getMyLastLocation();
		} else {
			myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(),
					mAMap.getMyLocation().getLongitude());
		}
		final LatLng markerLatLng = marker.getPosition();

		bubbleNickName.setText(marker.getTitle());
		final String addr = Utils.getLocation(marker.getSnippet());
		bubbleAddr.setText(addr);
		int distance = (int) AMapUtils.calculateLineDistance(myLatLng,
				markerLatLng);
		if(distance < 1000) {
			bubbleKiloMeter.setText(distance + "");
			bubbleDistanceUnit.setText(R.string.meter);
		}
		else if(distance < 20000) {
			bubbleKiloMeter.setText(distance / 1000 + "."  + distance % 1000 / 100);
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		else{
			bubbleKiloMeter.setText(distance / 1000 + "");
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		bubbleBattery.setVisibility(View.GONE);

		llNavi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(calcState != 0) {
					SafeCloudApp.toast(R.string.pls_try_later);
					return;
				}
				calcState = 2;

				double startLat;
				double startLng;
				if(mAMap.getMyLocation() == null) {
					startLat = PrefsUtils.getMyLastLocation().latitude;
					startLng = PrefsUtils.getMyLastLocation().longitude;
				}
				else {
					startLat = mAMap.getMyLocation().getLatitude();
					startLng = mAMap.getMyLocation().getLongitude();
				}
				// The start point is kept in startMyLoc for use after the route result arrives;
				// the friend-marker path does not set it.
				startMyLoc = new LatLng(startLat, startLng);
				startNaviCalc(startLat,startLng,markerLatLng.latitude,markerLatLng.longitude);
			}
		});
		llDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isMine is checked again at click time because mCurGroupInfo is static and can
				// change after the bubble is drawn.
				if(mCurGroupInfo.getIsMine() == 1) {
					Intent startAddr = new Intent(MainActivity.this, PickAddrActivity.class);
					startAddr.putExtra("lon",markerLatLng.longitude);
					startAddr.putExtra("lat",markerLatLng.latitude);
					startAddr.putExtra("targetName", addr);
					// Request code 3 identifies the PickAddrActivity result when it comes back.
					startActivityForResult(startAddr, 3);
				}
			}
		});
		return popView;
	}

	private void startNaviCalc(double startLat, double startLng, double latitude, double longitude) {
		//路径规划
		NaviLatLng mNaviStart = new NaviLatLng(startLat, startLng);
		NaviLatLng mNaviEnd = new NaviLatLng(latitude, longitude);
		ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
		ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
		mStartPoints.add(mNaviStart);
		mEndPoints.add(mNaviEnd);
		// One start and one end point, with no waypoints, using the default driving strategy. The
		// result comes back through the AMapNaviListener callbacks this class implements.
		AMapNavi navi = AMapNavi.getInstance(MainActivity.this);
		navi.calculateDriveRoute(mStartPoints, mEndPoints, null, AMapNavi.DrivingDefault);
		// The progress popup opens after the request is issued, while the calculation runs.
		showProgressPopup();
	}

	private View renderFriendGroupMember(Marker marker) {
		 View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_friend_popinfo, null);
		TextView bubbleNickName = (TextView) popView.findViewById(R.id.txt_nick_name);
		TextView bubbleAddr = (TextView) popView.findViewById(R.id.txt_location_addr);
		TextView bubbleKiloMeter = (TextView) popView.findViewById(R.id.txt_kilometer_num);
		TextView bubbleDistanceUnit = (TextView) popView.findViewById(R.id.txt_distance_unit);
		TextView bubbleRcvTime = (TextView) popView.findViewById(R.id.txt_rcv_time);
		ImageView bubbleWarning = (ImageView) popView.findViewById(R.id.img_warning);
		ImageView bubbleBattery = (ImageView) popView.findViewById(R.id.img_battery);
		LinearLayout llStreetView = (LinearLayout) popView.findViewById(R.id.ll_street_view);
		LinearLayout llNavi = (LinearLayout) popView.findViewById(R.id.ll_navi);
		LinearLayout llDetail = (LinearLayout) popView.findViewById(R.id.ll_detail);
		TextView txtToTag = (TextView)popView.findViewById(R.id.txt_time_to_tag);
		ImageView imgGpsFlag = (ImageView) popView.findViewById(R.id.img_gps_flag);

		Bundle bundle = (Bundle) marker.getObject();
		final int mType = bundle.getInt("regType");
		final String id = bundle.getString("id");
		bundle.getString("dRcvTime");
		final String nickName = bundle.getString("cNickName");
		final String name = bundle.getString("cName");
		final String trackName = TextUtils.isEmpty(nickName) ? name : nickName;
		String time = Utils.getStringDate("MM-dd HH:mm:ss", bundle.getString("dRcvTime"));
		String timeToTag = bundle.getString("timeToTag");
		String alarmType = bundle.getString("alarmType");
		String gpsFlag = bundle.getString("cGpsFlag");
		int battery = bundle.getInt("iBattery", 100);

		if(TextUtils.isEmpty(alarmType)) {
			bubbleWarning.setVisibility(View.GONE);
		}
		else {
			bubbleWarning.setVisibility(View.VISIBLE);
		}
		LatLng myLatLng;
		if(mAMap.getMyLocation() == null) {
			myLatLng = PrefsUtils.getMyLastLocation();
		}
		else {
			myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(),mAMap.getMyLocation().getLongitude());
		}
		final LatLng markerLatLng = marker.getPosition();
		
		if(mType == 5) {
			bubbleBattery.setVisibility(View.GONE);
			imgGpsFlag.setVisibility(View.GONE);				
		}
		else {
			bubbleBattery.setVisibility(View.VISIBLE);
			// Same table lookup as the friend bubble: the value must stay in 0..109, and 100 or an
			// absent key selects the last entry.
			bubbleBattery.setImageResource(batterys[battery / 10]);
			imgGpsFlag.setVisibility(View.VISIBLE);
			if (gpsFlag.equals("A")) {
				imgGpsFlag.setImageResource(R.drawable.icon_gps);
			} else if (gpsFlag.equals("G")) {
				imgGpsFlag.setImageResource(R.drawable.icon_bts);
			} else {
				imgGpsFlag.setImageResource(R.drawable.icon_wifi);
			}				
		}
		// The member bubble prefers the real name, while trackName for the track screen prefers
		// the nickname.
		bubbleNickName.setText(!TextUtils.isEmpty(name) ? name : nickName);
		bubbleAddr.setText(marker.getSnippet());

		int distance = (int) AMapUtils.calculateLineDistance(myLatLng, markerLatLng);
		if (distance < 1000) {
			bubbleKiloMeter.setText(distance + "");
			bubbleDistanceUnit.setText(R.string.meter);
		}
		else if(distance < 20000) {
			bubbleKiloMeter.setText(distance / 1000 + "."  + distance % 1000 / 100);
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		else {
			bubbleKiloMeter.setText(distance / 1000 + "");
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		//距离围栏
		if(mTagMarker != null && mTagMarker.isVisible()) {
			int distanceToTag = (int) AMapUtils.calculateLineDistance(mTagMarker.getPosition(), markerLatLng);
			StringBuffer strBf = new StringBuffer();
			strBf.append(getString(R.string.distance_to_tag));
			if (distanceToTag < 1000) {
				strBf.append(distanceToTag + getString(R.string.meter));
			}
			else if(distanceToTag < 20000) {
				// Same truncated format as the main distance. For example, 3456 m gives "3.4" plus
				// the kilometre unit.
				strBf.append(distanceToTag / 1000 + "."  + distanceToTag % 1000 / 100 + getString(R.string.kilometer));
			}
			else {
				strBf.append(distanceToTag / 1000 + getString(R.string.kilometer));
			}
			// The time-to-tag text is appended only when the bundle carries one.
			if(TextUtils.isEmpty(timeToTag)) {
				txtToTag.setText(strBf.toString());
			}
			else {
				txtToTag.setText(strBf.toString() + timeToTag);
			}
		}
		else {
			txtToTag.setVisibility(View.GONE);	
		}
		llNavi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(calcState != 0) {
					SafeCloudApp.toast(R.string.pls_try_later);
					return;
				}
				calcState = 3;

				double startLat;
				double startLng;
				if(mAMap.getMyLocation() == null) {
					startLat = PrefsUtils.getMyLastLocation().latitude;
					startLng = PrefsUtils.getMyLastLocation().longitude;
				}
				else {
					startLat = mAMap.getMyLocation().getLatitude();
					startLng = mAMap.getMyLocation().getLongitude();
				}
				startMyLoc = new LatLng(startLat, startLng);
				startNaviCalc(startLat,startLng,markerLatLng.latitude,markerLatLng.longitude);
			}
		});
		llDetail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mType == 5) {
                    Intent intent = new Intent(MainActivity.this, AppDetailActivity.class);
                    intent.putExtra("friendId",id);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, DeviceDetailActivity.class);
                    intent.putExtra("regType",mType);
                    intent.putExtra("friendId",id);
                    startActivity(intent);
                }
            }
        });
		llStreetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, TrackMapActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("name", trackName);
				intent.putExtra("date", Utils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date()));
				startActivity(intent);
			}
		});
		bubbleRcvTime.setText(time);
		return popView;
	}

}
