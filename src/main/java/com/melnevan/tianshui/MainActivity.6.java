package com.melnevan.tianshui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.AMapUtil;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TopBannerActivity implements AMap.InfoWindowAdapter,AMap.OnMarkerClickListener,LocationSource,AMapLocationListener,SensorEventListener, AMapNaviListener,GeocodeSearch.OnGeocodeSearchListener{
	private AMap mAMap;

	private static Marker mTagMarker;
	private static int pageMode = 0;
	private static List<Marker> mMarkerList = new ArrayList<Marker>();
	/**
	 * Searched by id when the add button in a bubble is tapped.
	 */
	private static List<CacheUserInfo> mGroupMemberListFromCache = new ArrayList<CacheUserInfo>();

	private OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;

	private float mAngle;
	private Sensor mSensor;
	private SensorManager mSensorManager;

	LatLng startMyLoc;

	private GeocodeSearch mGeoSearch = null;
	private String calculatingId; //线路规划中的联系人id
	/**
	 * Route calculation state: 0 idle; 1 time-to-tag for calculatingId; 2 navigate only to the
	 * tag; 3 navigate unless the end is the tag; 4 navigate when pageMode is 1.
	 */
	private int calcState;
	/**
	 * Indexed by battery percent divided by 10.
	 */
	protected int[] batterys = new int[]{
			R.drawable.battery_0,
			R.drawable.battery_10,
			R.drawable.battery_20,
			R.drawable.battery_30,
			R.drawable.battery_40,
			R.drawable.battery_50,
			R.drawable.battery_60,
			R.drawable.battery_70,
			R.drawable.battery_80,
			R.drawable.battery_90,
			R.drawable.battery_100
	};


	/**
	 * Builds the info bubble for a member marker from the Bundle stored as the marker's object,
	 * with distances measured from the user's position and from the tag marker.
	 */
	private View renderNoFriendGroupMember(final Marker marker) {
		View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_no_friend_popinfo, null);
		TextView bubbleNickName = (TextView) popView.findViewById(R.id.txt_nick_name);
		TextView bubbleAddr = (TextView) popView.findViewById(R.id.txt_location_addr);
		TextView bubbleKiloMeter = (TextView) popView.findViewById(R.id.txt_kilometer_num);
		TextView bubbleDistanceUnit = (TextView) popView.findViewById(R.id.txt_distance_unit);
		TextView bubbleRcvTime = (TextView) popView.findViewById(R.id.txt_rcv_time);
		ImageView bubbleWarning = (ImageView) popView.findViewById(R.id.img_warning);
		ImageView bubbleBattery = (ImageView) popView.findViewById(R.id.img_battery);

		LinearLayout llNavi = (LinearLayout) popView.findViewById(R.id.ll_navi);
		LinearLayout llAdd = (LinearLayout) popView.findViewById(R.id.ll_add);

		TextView txtToTag = (TextView) popView.findViewById(R.id.txt_time_to_tag);
		ImageView imgGpsFlag = (ImageView) popView.findViewById(R.id.img_gps_flag);
		Bundle bundle = (Bundle) marker.getObject();

		final int mType = bundle.getInt("regType");
		final String id = bundle.getString("id");
		String rcvTime = bundle.getString("dRcvTime");
		String nickName = bundle.getString("cNickName");
		String name = bundle.getString("cName");
		String time = Utils.getStringDate("MM-dd HH:mm:ss", bundle.getString("dRcvTime"));
		String timeToTag = bundle.getString("timeToTag");
		String alarmType = bundle.getString("alarmType");
		String gpsFlag = bundle.getString("cGpsFlag");
		int battery = bundle.getInt("iBattery", 100);

		if (TextUtils.isEmpty(alarmType)) {
			bubbleWarning.setVisibility(View.GONE);
		} else {
			bubbleWarning.setVisibility(View.VISIBLE);
		}

		LatLng myLatLng ;
		// Without a live fix, distances are measured from the last saved location.
		if (mAMap.getMyLocation() == null) {
			myLatLng = PrefsUtils.getMyLastLocation();
		} else {
			myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(), mAMap.getMyLocation().getLongitude());
		}
		final LatLng markerLatLng = marker.getPosition();

		// regType 5 shows neither battery nor location source.
		if (mType == 5) {
			bubbleBattery.setVisibility(View.GONE);
			imgGpsFlag.setVisibility(View.GONE);
		} else {
			bubbleBattery.setVisibility(View.VISIBLE);
			imgGpsFlag.setVisibility(View.VISIBLE);
			// Percent divided by 10 picks the icon, so 0–100 maps to indices 0–10; for example 47
			// gives index 4 (battery_40), and a missing value defaults to 100 (battery_100).
			bubbleBattery.setImageResource(batterys[battery / 10]);

			// "A" shows the GPS icon and "G" the base-station icon; any other flag shows the Wi-Fi
			// icon.
			if (gpsFlag.equals("A")){
				imgGpsFlag.setImageResource(R.drawable.icon_gps);
			} else if (gpsFlag.equals("G")){
				imgGpsFlag.setImageResource(R.drawable.icon_bts);
			} else {
				imgGpsFlag.setImageResource(R.drawable.icon_wifi);
			}
		}

		// A non-empty cName is shown in place of the nickname.
		if (!TextUtils.isEmpty(name)) {
			nickName = name;
		}

		bubbleNickName.setText(nickName);
		bubbleAddr.setText(marker.getSnippet());
		int distance = (int) AMapUtils.calculateLineDistance(myLatLng, markerLatLng);
		if (distance < 1000) {
			bubbleKiloMeter.setText(distance + "");
			bubbleDistanceUnit.setText(R.string.meter);
		} else if (distance < 20000) {
			// Kilometres with one truncated decimal; for example 12345 m gives "12.3". From 20000
			// m up, only whole kilometres are shown.
			bubbleKiloMeter.setText(distance / 1000 + "." + distance % 1000 / 100);
			bubbleDistanceUnit.setText(R.string.kilometer);
		} else {
			bubbleKiloMeter.setText(distance / 1000 + "");
			bubbleDistanceUnit.setText(R.string.kilometer);
		}

		// The distance to the tag is shown only while a tag marker exists and is visible;
		// otherwise the line is hidden.
		if (mTagMarker != null && mTagMarker.isVisible()){
			int distanceToTag = (int) AMapUtils.calculateLineDistance(mTagMarker.getPosition(), markerLatLng);
			StringBuffer strBf = new StringBuffer();
			strBf.append(getString(R.string.distance_to_tag));
			if (distanceToTag < 1000) {
				strBf.append(distanceToTag + getString(R.string.meter));
			} else if (distanceToTag < 20000) {
				strBf.append(
						distanceToTag / 1000 + "."
								+ distanceToTag % 1000 / 100 +
								getString(R.string.kilometer)
				);
			} else {
				strBf.append(
						distanceToTag / 1000 +
								getString(R.string.kilometer)
				);
			}
			if (TextUtils.isEmpty(timeToTag)){
				txtToTag.setText(strBf.toString());
			} else {
				txtToTag.setText(strBf.toString() + timeToTag);
			}
		} else {
			txtToTag.setVisibility(View.GONE);
		}

		llNavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// calcState 0 means no route calculation is pending. Any other value rejects the
				// tap. Setting 3 makes onCalculateRouteSuccess open navigation unless the route
				// ends at the tag marker.
				if (calcState != 0) {
					SafeCloudApp.toast(R.string.pls_try_later);
				} else {
					calcState = 3;
					double startLat, startLng;

					if (mAMap.getMyLocation() == null) {
						startLat = PrefsUtils.getMyLastLocation().latitude;
						startLng = PrefsUtils.getMyLastLocation().longitude;
					} else {
						startLat = mAMap.getMyLocation().getLatitude();
						startLng = mAMap.getMyLocation().getLongitude();
					}
					startMyLoc = new LatLng(startLat, startLng);
					startNaviCalc(startLat, startLng, markerLatLng.latitude, markerLatLng.longitude);
				}
			}
		});

		llAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the confirm screen once for each cached member whose id matches this
				// marker's id.
				for (CacheUserInfo item : mGroupMemberListFromCache) {
					if (item.getId().equals(id)) {
						Intent addIntent = new Intent(activity, FriendConfirmActivity.class);
						addIntent.putExtra("userInfo", JSON.toJSONString(item));
						addIntent.putExtra("type", "adddirectly");
						startActivity(addIntent);
					}
				}
			}
		});

		bubbleRcvTime.setText(time);
		return popView;
	}


	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// markerType 1 marks the tag marker. Its address is reverse-geocoded within 200 m only
		// while its snippet is empty, so the lookup runs once per address. Returning false leaves
		// the map's default click handling in place.
		if (((Bundle) marker.getObject()).getInt("markerType") == 1) {
			if (TextUtils.isEmpty(mTagMarker.getSnippet())) {
				RegeocodeQuery query = new RegeocodeQuery(AMapUtil.convertToLatLonPoint(marker.getPosition()), 200, GeocodeSearch.AMAP);
				mGeoSearch.getFromLocationAsyn(query);
			}

		} else {
			marker.setToTop();
		}

		return false;
	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		mListener = onLocationChangedListener;
		// The manager is created once per activation; a repeated activate only replaces the
		// listener.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);

			//每15秒或移动10米请求一次网络定位
			mAMapLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork,
					15000,
					10,
					this
			);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}

		// Cleared so the next activate builds a fresh manager.
		mAMapLocationManager = null;
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (mListener != null && aMapLocation != null) {
			mListener.onLocationChanged(aMapLocation);
			// The location arrow is aligned with the current camera bearing on each fix.
			float bearing = mAMap.getCameraPosition().bearing;
			mAMap.setMyLocationRotateAngle(bearing);

		}
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	private long lastTime = 0;
	@Override
	public void onSensorChanged(SensorEvent event) {
		//每20毫秒最多处理一次方向变化
		if (System.currentTimeMillis() - lastTime < 20) return;
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ORIENTATION:
				float x = event.values[0];

				// Adds the screen rotation, then wraps into -180..180. For example 350 + 90 = 440,
				// %360 gives 80; 300 + 0 gives 300, which becomes -60.
				x += getScreenRotationOnPhone(this);
				x %= 360.0F;
				if (x > 180.0F)
					x -= 360.0F;
				else if (x < -180.0F)
					x += 360.0F;
				// TODO: 旋转角度是以上北方向旋转，还是以手机方向为准
				if (!(Math.abs(mAngle - 90.0f + x) < 3.0f)) {
					mAngle = x;
					mAMap.setMyLocationRotateAngle(
							-mAngle
					);
					lastTime = System.currentTimeMillis();
				}

				break;
		}
	}

	/**
	 * 获取屏幕相对自然方向的旋转角度（度）。
	 */
	public static int getScreenRotationOnPhone(Context context) {
		final Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		switch (display.getRotation()) {
			case Surface.ROTATION_0:
				return 0;

			case Surface.ROTATION_90:
				return 90;

			case Surface.ROTATION_180:
				return 180;

			case Surface.ROTATION_270:
				// Returns -90 instead of 270; these are the same modulo 360, and onSensorChanged
				// wraps the sum anyway.
				return -90;
		}
		return 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	public void registerSensorListener() {
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unRegisterSensorListener() {
		mSensorManager.unregisterListener(this, mSensor);
	}


	@Override
	public void onInitNaviFailure() {

	}

	@Override
	public void onInitNaviSuccess() {

	}

	@Override
	public void onStartNavi(int i) {

	}

	@Override
	public void onTrafficStatusUpdate() {

	}

	@Override
	public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

	}


	@Override
	public void onGetNavigationText(int i, String s) {

	}

	@Override
	public void onEndEmulatorNavi() {

	}

	@Override
	public void onArriveDestination() {

	}

	@Override
	public void onCalculateRouteSuccess() {
		// The route is treated as ending at the tag marker only when its end latitude exactly
		// equals the tag's latitude.
		double targetLat = AMapNavi.getInstance(this).getNaviPath().getEndPoint().getLatitude();

		if (calcState == 3){
			if (mTagMarker != null && targetLat == mTagMarker.getPosition().latitude) {
				calcState = 0;
				hideProgressPopup();
			} else {
				calcState = 0;
				hideProgressPopup();
				Intent intent = new Intent(MainActivity.this, SimpleNaviActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle bundle = new Bundle();
				bundle.putInt("activityindex", 2);
				bundle.putBoolean("isemulator", false);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else if (calcState == 1) {
			if (mTagMarker != null && targetLat == mTagMarker.getPosition().latitude) {
				calcState = 0;
				StringBuffer strBf = new StringBuffer();
				strBf.append("\n预计");
				int seconds = AMapNavi.getInstance(this).getNaviPath().getAllTime();
				// Above 32400 s (9 h), only hours are shown, plus one; for example 33000 s gives 9
				// + 1 = 10 hours.
				if (seconds > 32400) {
					strBf.append(seconds / 3600 + 1 + getString(R.string.hour));
				} else if (seconds > 3600) {
					// Between 1 and 9 hours, hours and leftover minutes are shown; for example
					// 5000 s gives 1 hour 23 minutes.
					strBf.append(seconds / 3600 + getString(R.string.hour));
					strBf.append(seconds % 3600 / 60 + getString(R.string.minute));
				} else {
					// Up to an hour, only whole minutes are shown, so under 60 s gives 0 minutes.
					strBf.append(seconds / 60 + getString(R.string.minute));
				}
				strBf.append("后到达");
				// The estimate goes into every marker whose bundle id matches calculatingId. An
				// open bubble is hidden and reshown so it renders again and reads the new
				// timeToTag.
				for (Marker item : mMarkerList) {
					Bundle bundle = (Bundle) item.getObject();
					if (calculatingId.equals(bundle.getString("id"))) {
						bundle.putString("timeToTag", strBf.toString());
						item.setObject(bundle);
						if (item.isInfoWindowShown()) {
							item.hideInfoWindow();
							item.showInfoWindow();
						}
					}
				}
			} else {
				calcState = 0;
				hideProgressPopup();
			}
		} else if (calcState == 2) {
			if (mTagMarker != null && targetLat == mTagMarker.getPosition().latitude) {
				calcState = 0;
				hideProgressPopup();
				Intent intent = new Intent(MainActivity.this, SimpleNaviActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle bundle = new Bundle();
				bundle.putInt("activityindex", 2);
				bundle.putBoolean("isemulator", false);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				calcState = 0;
				hideProgressPopup();
			}
		} else if (calcState == 4) {
			if (pageMode == 1) {
				hideProgressPopup();
				Intent intent = new Intent(activity, SimpleNaviActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle bundle = new Bundle();
				bundle.putInt("activityindex", 2);
				bundle.putBoolean("isemulator", false);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				calcState = 0;
				hideProgressPopup();
			}
		} else {
			calcState = 0;
			hideProgressPopup();
		}
	}

	@Override
	public void onCalculateRouteFailure(int i) {
		hideProgressPopup();
		SafeCloudApp.toast(R.string.calc_route_failed_pls_try_again);
		calcState = 0;

	}

	@Override
	public void onReCalculateRouteForYaw() {

	}

	@Override
	public void onReCalculateRouteForTrafficJam() {

	}

	@Override
	public void onArrivedWayPoint(int i) {

	}

	@Override
	public void onGpsOpenStatus(boolean b) {

	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

	}


	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

		// Only code 0 is handled as a result; 27 and 21 show a network error, 32 a key error, and
		// any other code is appended to a generic message.
		if (rCode == 0) {
			if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
					&& regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
				// The number part gets the 号 suffix only when it is non-empty, so a missing number
				// adds nothing.
				String addressName = regeocodeResult.getRegeocodeAddress().getProvince() +
						regeocodeResult.getRegeocodeAddress().getCity() +
						regeocodeResult.getRegeocodeAddress().getDistrict() +
						regeocodeResult.getRegeocodeAddress().getStreetNumber().getStreet() +
						(TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getStreetNumber().getNumber()) ? "" : regeocodeResult.getRegeocodeAddress().getStreetNumber().getNumber() + "号") +
						regeocodeResult.getRegeocodeAddress().getNeighborhood();

				if (mTagMarker != null){
					mTagMarker.setSnippet(addressName);
					// Hiding and reshowing makes the open bubble render again with the new
					// snippet.
					mTagMarker.hideInfoWindow();
					mTagMarker.showInfoWindow();
				}
			} else {
				SafeCloudApp.toast(R.string.no_result);
			}
		} else if (rCode == 27) {
			SafeCloudApp.toast(R.string.error_network);
		} else if (rCode == 32) {
			SafeCloudApp.toast(R.string.error_key);
		} else if (rCode == 21) {
			SafeCloudApp.toast(R.string.error_network);
		} else {
			SafeCloudApp.toast(getString(R.string.error_other) + rCode);
		}

	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

	}
}
