/*
 * Shows a volunteer a map of people asking for help. Each time the activity resumes it fetches the
 * help list, downloads voice clips not yet on disk, refreshes cached user info for those users
 * plus the user's own id, and then asks LocationRefresher for their positions. Positions that
 * arrive through onLocationReceived rebuild the markers, and only the first batch moves the camera
 * to fit them all. Each marker carries a Bundle whose markerType chooses a text or a voice info
 * window. A weakly referenced handler repeats the position refresh every 60 seconds. The location
 * source and the orientation sensor, which drive the blue dot and its rotation, run only between
 * onResume and onPause.
 */
package com.melnevan.tianshui;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.MicroPowerPopVoicePlayClickListener;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.cache.LocationRefresher;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.ActiveTrackItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.MyLocation;
import com.melnevan.tianshui.model.NeedHelpItem;
import com.melnevan.tianshui.ui.AvatarTransformer;
import com.melnevan.tianshui.ui.GetMarkerIcon;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 志愿者的地图
 */
public class MicroPowerMapForVolunteerActivity extends TopBannerActivity
		implements AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
		LocationSource, AMapLocationListener, SensorEventListener {

	public static MyLocation myBaiduLocation = new MyLocation();
	public final static int MODE_GROUP = 0;
	public final static int MODE_FRIEND = 1;
	/**
	 * User info for the ids in curDisableIds, stored when the refresh succeeds; displayMarkerOnMap
	 * reads names and avatars from it.
	 */
	private List<CacheUserInfo> mDisableCacheUserInfo;

	@InjectView(R.id.amap_view)
	MapView mMapView;

	LatLng startMyLoc;

	@InjectView(R.id.img_zoom_in)
	ImageView imgZoomIn;

	@InjectView(R.id.img_zoom_out)
	ImageView imgZoomOut;

	/**
	 * Static, so it outlives a single activity instance; onCreate removes whatever markers an
	 * earlier instance left in it.
	 */
	private static List<Marker> mMarkerList = new ArrayList<Marker>();

	// Picasso holds its targets weakly; each marker's icon target is kept here by its id.
	private final Map<String, GetMarkerIcon> mMarkerIconTargets = new HashMap<String, GetMarkerIcon>();

	/**
	 * Help-seeker ids plus the user's own id, rebuilt on each non-empty fetch; the refresh handler
	 * reads it through getDisableIds.
	 */
	private static List<String> curDisableIds = new ArrayList<String>();

	public List<String> getDisableIds() {
		return curDisableIds;
	}

	// 文字
	private final static int TXT = 1;
	// 语音
	private final static int VOICE = 2;

	/**
	 * True until the first batch of positions has been drawn, so the camera is fitted to the
	 * markers once and not on every refresh.
	 */
	private boolean isShowAllMarker;

	/**
	 * Latest help list; displayMarkerOnMap matches each location item to an entry here by user id.
	 */
	private List<NeedHelpItem> mNeedHelpList;

	private PopupWindow mpopupMenu;

	private AMap mAMap;
	/**
	 * Set by onMapLoaded; the zoom buttons do nothing until it is true, and showAllMarker defers
	 * its camera move until then.
	 */
	private boolean isMapLoaded;

	/**
	 * Last heading applied to the location dot, kept in -180..180 degrees.
	 */
	private float mAngle;
	private Sensor mSensor;
	private SensorManager mSensorManager;
	/**
	 * After a rotation is applied, sensor events arriving within TIME_SENSOR (20 ms) of lastTime
	 * are ignored.
	 */
	private long lastTime = 0;
	private final int TIME_SENSOR = 20;
	/**
	 * 定位类
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Created in activate and destroyed in deactivate; null means no location updates are running.
	 */
	private LocationManagerProxy mAMapLocationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_micro_power_map_for_volunteer,
				R.string.micro_power);
		super.onCreate(savedInstanceState);

		// Fills mMapView and the zoom buttons; initMap dereferences mMapView, so this must come
		// first.
		ButterKnife.inject(this);

		initView();
		initMap(savedInstanceState);

		// Clears markers a previous instance left in the static list before new positions arrive.
		for (Marker item : mMarkerList) {
			item.remove();
			item.destroy();
		}
		mMarkerList.clear();

		isShowAllMarker = true;
	}

	/**
	 * MapView.onCreate receives the saved state before getMap, then listeners, the location style
	 * and the orientation sensor are set up.
	 */
	private void initMap(Bundle savedInstanceState) {
		mMapView.onCreate(savedInstanceState);
		if (mAMap == null) {
			mAMap = mMapView.getMap();
		}

		mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				isMapLoaded = true;
				// The first camera position is the last saved location at zoom 18, or a fixed
				// coordinate when none has been saved.
				if (PrefsUtils.getMyLastLocation() != null) {
					mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(),
									18.0f));
				} else {
					mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.266582,
											120.162392), 18.0f));
				}
			}
		});
		mAMap.setInfoWindowAdapter(this);
		mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Tapping empty map closes any open info window.
				for (Marker item : mMarkerList) {
					if (item.isInfoWindowShown()) {
						item.hideInfoWindow();
					}
				}
			}
		});
		mAMap.setOnMarkerClickListener(this);
		mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {

			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				// The exact float comparison works because onClick clamps destZoom to the limit
				// values. For example, with a maximum of 19, zooming in from 18.6 gives 19.6,
				// which is clamped to 19, and this then disables zoom-in.
				if (cameraPosition.zoom == mAMap.getMaxZoomLevel()) {
					imgZoomIn.setEnabled(false);
					imgZoomOut.setEnabled(true);
				} else if (cameraPosition.zoom == mAMap.getMinZoomLevel()) {
					imgZoomIn.setEnabled(true);
					imgZoomOut.setEnabled(false);
				} else {
					imgZoomIn.setEnabled(true);
					imgZoomOut.setEnabled(true);
				}
			}
		});
		// 自定义系统定位蓝点
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		// Replaces the default location icon and draws the accuracy circle in the app's blue
		// colours.
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
		myLocationStyle.strokeColor(getResources().getColor(R.color.stroke_blue));
		myLocationStyle.radiusFillColor(getResources().getColor(R.color.transparent_blue));
		myLocationStyle.strokeWidth(1f);
		mAMap.setMyLocationStyle(myLocationStyle);

		// 设置定位监听
		mAMap.setLocationSource(this);
		// 隐藏定位按钮
		mAMap.getUiSettings().setMyLocationButtonEnabled(false);
		// 隐藏缩放按钮
		mAMap.getUiSettings().setZoomControlsEnabled(false);
		// 禁止旋转
		mAMap.getUiSettings().setRotateGesturesEnabled(false);
		// 设置定位的类型
		mAMap.setMyLocationType(1);

		// 方向感应事件
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	/**
	 * The back button stops any voice playback before finishing, so audio does not continue after
	 * the map closes.
	 */
	private void initView() {
		// back button at top left corner
		showLeftButton();
		setLeftButtonImage(R.drawable.back);
		setLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MicroPowerPopVoicePlayClickListener.stopPlay();
				finish();
			}
		});
	}

	/**
	 * Each zoom button moves one level around the current camera target, clamped to the map's zoom
	 * range.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.img_zoom_in:
				if (isMapLoaded) {
					float curZoom = mAMap.getCameraPosition().zoom;
					float destZoom = (curZoom + 1f > mAMap.getMaxZoomLevel()) ? mAMap
									.getMaxZoomLevel() : (curZoom + 1);
					mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
									mAMap.getCameraPosition().target, destZoom));
				}
				break;
			case R.id.img_zoom_out:
				if (isMapLoaded) {
					float curZoom = mAMap.getCameraPosition().zoom;
					float destZoom = (curZoom - 1f < mAMap.getMinZoomLevel()) ? mAMap
									.getMinZoomLevel() : (curZoom - 1);
					mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
									mAMap.getCameraPosition().target, destZoom));
				}
				break;
		}
	}

	/**
	 * Fetches the list, resumes the map, starts the sensor, and enables my-location, which leads
	 * the map to call activate. The first timed refresh is scheduled 60 s later.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 获取需要帮助的人员列表
		getWeakList();
		if (mMapView != null) {
			mMapView.onResume();
		}

		// 注册监听函数
		registerSensorListener();

		mAMap.setMyLocationEnabled(true);

		// 定时刷新实时位置
		handler.sendEmptyMessageDelayed(LocationRefreshHandler.REFRESH, 60 * 1000);
	}

	/**
	 * 重新获取需要帮助的人员列表
	 */
	private void getWeakList() {
		showProgressPopup();
		executeRequest("microPower/needHelp.action", new ApiParams(),
						0, new Response.Listener<APIResult>() {
							@Override
							public void onResponse(APIResult response) {
								if (response == null) {
									SafeCloudApp.toast(R.string.data_null);
									hideProgressPopup();
								} else if (response.state == 1) {
									showInfoPopup(response.message, null);
									hideProgressPopup();
								} else if (response.state == 0) {
									hideProgressPopup();
									showInfoPopup(getString(R.string.no_data_yet), null,
													new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															finish();
														}
													}, false);
								} else {
									SafeCloudApp.toast(response.message);
									mNeedHelpList = JSONArray.parseArray(response.result,
													NeedHelpItem.class);

									// An empty list clears every marker and then offers only the
									// finishing no-data popup.
									if (mNeedHelpList.size() == 0) {
										// 清除
										hideProgressPopup();
										for (Marker item : mMarkerList) {
											if (item.isInfoWindowShown()) {
												item.hideInfoWindow();
											}
											item.remove();
											item.destroy();
										}

										mMarkerList.clear();

										showInfoPopup(getString(R.string.no_data_yet), null,
														new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																finish();
															}
														}, false);
									} else {
										// A new list replaces the old one, so ids from the
										// previous fetch do not linger.
										curDisableIds = new ArrayList<String>();
										// 下载语音文件
										for (NeedHelpItem item : mNeedHelpList) {
											curDisableIds.add(item.getUserId());

											// Type 2 is a voice request; its content is a file
											// name, fetched only when the local copy is missing.
											if (item.getIHelpContentType() == 2) {
												File file = new File(Utils.getVoiceLocalUrl(item.getCHelpContent()));
												if (!file.exists()) {
													startVoiceDownLoad(item.getCHelpContent());
												}
											}
										}
										// 添加自己
										curDisableIds.add(TopBannerActivity.getMyInfo().getId());

										// 更新微动力的用户信息
										SafeCloudApp
														.getmCache()
														.refreshUserInfoList(
																		activity,
																		curDisableIds,
																		-1,
																		new FileCache.UserInfoListener<List<CacheUserInfo>>() {
																			@Override
																			public void onResponse(
																							List<CacheUserInfo> cacheUserInfo) {

																				hideProgressPopup();

																				if (cacheUserInfo == null) {
																					SafeCloudApp.toast(R.string.data_null);
																				} else {
																					// Stored before the position refresh starts, because
																					// displayMarkerOnMap reads this list when the
																					// positions arrive.
																					mDisableCacheUserInfo = cacheUserInfo;
																					// 更新实时位置信息
																					LocationRefresher refresher = new LocationRefresher();
																					refresher.refreshLocationStatus(activity, curDisableIds);
																				}
																			}
																		});
									}
								}
							}
						});
	}

	/**
	 * Stops the map, location updates, the sensor and the pending refresh, so nothing runs while
	 * paused; onResume restarts each one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mMapView != null) {
			mMapView.onPause();
		}
		deactivate();

		// 注销
		unRegisterSensorListener();

		handler.removeMessages(LocationRefreshHandler.REFRESH);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// markerType 1 (TXT) gets the text window and any other value gets the voice window. A
		// Bundle without the key yields 0, the voice branch.
		int markerType = ((Bundle) marker.getObject()).getInt("markerType");
		return (markerType == 1) ? renderTxtInfoWindow(marker) : renderVoiceInfoWindow(marker);
	}

	/**
	 * Shows the help text kept in the snippet; tapping opens that request's detail by traitId and
	 * closes this map.
	 */
	private View renderTxtInfoWindow(Marker marker) {
		View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(
						R.layout.component_mp_txt_popinfo, null);

		TextView traitContent = (TextView) popView
						.findViewById(R.id.txt_content);
		traitContent.setText(marker.getSnippet());
		final String id = ((Bundle) marker.getObject()).getString("traitId");
		popView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, MicroPowerHelpDetailActivity.class).putExtra("id", id));
				finish();
			}
		});
		return popView;
	}

	/**
	 * Shows the clip length with a trailing quote mark, so "12" becomes 12". Tapping the voice
	 * area plays the file named in the snippet; tapping elsewhere stops playback and opens the
	 * request detail.
	 */
	private View renderVoiceInfoWindow(Marker marker) {
		View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_mp_voice_popinfo, null);

		RelativeLayout rlVoice = (RelativeLayout) popView.findViewById(R.id.rl_voice);
		TextView txtSecond = (TextView) popView.findViewById(R.id.txt_second);
		ImageView imgVoice = (ImageView) popView.findViewById(R.id.iv_voice);

		final Bundle bundle = (Bundle) marker.getObject();
		final String id = bundle.getString("traitId");
		txtSecond.setText(bundle.getString("voiceTime") + "\"");

		popView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MicroPowerPopVoicePlayClickListener.stopPlay();
				startActivity(new Intent(activity, MicroPowerHelpDetailActivity.class).putExtra("id", id));
				finish();
			}
		});

		marker.getSnippet();
		rlVoice.setOnClickListener(new MicroPowerPopVoicePlayClickListener(marker.getSnippet(), imgVoice, activity));

		return popView;
	}

	/**
	 * Returns null because getInfoWindow already supplies the whole window.
	 */
	@Override
	public View getInfoContents(Marker marker) {

		return null;
	}

	/**
	 * Stops any clip that is playing and raises the marker above the others. Returning false keeps
	 * the map's default click handling, which shows the info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		MicroPowerPopVoicePlayClickListener.stopPlay();
		marker.setToTop();
		return false;
	}

	// 定位相关操作  begin
	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			/*
			 * 参数依次为定位provider、时间间隔（毫秒）、距离间隔（米）、定位监听者
			 */
			mAMapLocationManager.requestLocationUpdates(
							"lbs", 15000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		}else return;

		float bearing = mAMap.getCameraPosition().bearing;
		mAMap.setMyLocationRotateAngle(bearing);
	}
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
	// 定位相关操作  end

	// 方向感应器事件改变的时候  start
	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = 0.0f;
		if (!(System.currentTimeMillis() - lastTime < TIME_SENSOR)) {

			switch (event.sensor.getType()) {

				case Sensor.TYPE_ORIENTATION:

					// get the angle around the z-axis rotated
					x = event.values[SensorManager.DATA_X];
					x = (x + getScreenRotationOnPhone(this)) % 360;

					if (x > 180.0f)
						x -= 360.0f;
					else if (x < -180.0f)
						x += 360.0f;

					// 如果小于3度就不再绘制了
					if (!(Math.abs(mAngle - x) < 3)) {
						mAngle = x;
						// 顺时针转
						mAMap.setMyLocationRotateAngle(-mAngle);
						lastTime = System.currentTimeMillis();
					}
					break;

				default:
					break;

			}

		}
	}

	/**
	 * ROTATION_270 is reported as -90, which is the same angle modulo 360. An unrecognised
	 * rotation counts as 0.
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
				return -90;
		}
		return 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Registered in onResume and unregistered in onPause, so no sensor events arrive while paused.
	 */
	public void registerSensorListener() {
		mSensorManager.registerListener(this, mSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unRegisterSensorListener() {
		mSensorManager.unregisterListener(this, mSensor);
	}

	// 方向感应器 end

	private void clearDisplayInfor() {
		// Each open info window is hidden before its marker is removed, and the list is then
		// emptied.
		for (Marker item : mMarkerList) {
			if (item.isInfoWindowShown()) {
				item.hideInfoWindow();
			}

			item.remove();
			item.destroy();
		}

		mMarkerList.clear();
	}

	private void showMenu() {
	}

	/**
	 * Markers are redrawn on every batch; the camera is fitted only after the first one.
	 */
	@Override
	protected void onLocationReceived(List<ActiveTrackItem> locationInfo) {
		super.onLocationReceived(locationInfo);

		displayMarkerOnMap(locationInfo);

		if (isShowAllMarker) {
			showAllMarker();
			isShowAllMarker = false;
		}
	}

	/**
	 * display markers of location on map.
	 * <li />Own location is added as an invisible marker.
	 * <li />People needing help get a marker with their help content.
	 *
	 * @param locationInfo
	 *            location result
	 */
	synchronized private void displayMarkerOnMap(List<ActiveTrackItem> locationInfo) {

		// A batch is applied only when it is non-empty and its first entry is not the user's own
		// id; otherwise the current markers stay.
		if (locationInfo.size() != 0 && !locationInfo.get(0).getId().equals(getMyInfo().getId())) {
			// 首先删除清除掉上次的Marker
			for (Marker item : mMarkerList) {
				if (item.isInfoWindowShown()) {
					item.hideInfoWindow();
				}

				item.remove();
				item.destroy();
			}

			mMarkerList.clear();

			for (final ActiveTrackItem item : locationInfo) {
				// Stored positions are WGS-84 and are converted to GCJ-02, the system the map
				// draws in.
				LatLng gcjCoordinate = Utils.wgs84ToGcj02(new LatLng(item.getILat(), item.getILon()));
				String id = item.getId();
				String cName = "";
				String avatar = "";

				// 加自己的Marker
				if (id.equals(getMyInfo().getId())) {
					MarkerOptions markerOption = new MarkerOptions()
									.anchor(0.5f, 1f).position(gcjCoordinate)
									.title(getMyInfo().getCName())
									.snippet(Utils.getLocation(item.getCRoad()))
									.draggable(false);
					final Marker marker = mAMap.addMarker(markerOption);
					marker.setVisible(false);

					Bundle bundle = new Bundle();
					bundle.putString("id", getMyInfo().getId());
					marker.setObject(bundle);
					mMarkerList.add(marker);
					continue;
				}

				// 获取当前的Item
				NeedHelpItem temp = null;
				// A location with no matching help entry gets no marker.
				for (NeedHelpItem itemHelp : mNeedHelpList) {
					if (itemHelp.getUserId().equals(id)) {
						temp = itemHelp;
						break;
					}
				}

				if (temp == null) {
					continue;
				}

				Bundle bundle = new Bundle();
				bundle.putInt("markerType", temp.getIHelpContentType());
				bundle.putString("id", item.getId());
				bundle.putString("traitId", temp.getId());
				bundle.putString("voiceTime", temp.getIVoiceTime());

				// A friend nickname wins over the real name. Without a matching user, cName stays
				// empty and no avatar is requested.
				for (CacheUserInfo itemUser : mDisableCacheUserInfo) {
					if (itemUser.getId().equals(id)) {
						if (TextUtils.isEmpty(itemUser.getFriendNickname())) {
							cName = itemUser.getCName();
						} else {
							cName = itemUser.getFriendNickname();
						}

						bundle.putString("cName", cName);

						if (TextUtils.isEmpty(itemUser.getCAvatar())) {
							avatar = "";
						} else {
							avatar = itemUser.getCAvatar();
						}

						bundle.putString("avatar", avatar);
						break;
					}
				}

				final String taskId = item.getId();

				// The green icon is drawn into a bitmap at its intrinsic size. The size is forced
				// to at least 1 because Bitmap.createBitmap rejects zero, and the same width sizes
				// the avatar request.
				Drawable drable = getResources().getDrawable(R.drawable.marker_green_default);
				// 以drawable的固有宽高作为bitmap的宽高，最小为1
				int width = drable.getIntrinsicWidth();
				width = width > 0 ? width : 1;
				int height = drable.getIntrinsicHeight();
				height = height > 0 ? height : 1;
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drable.draw(canvas);

				MarkerOptions markerOption = new MarkerOptions()
								.anchor(0.5f, 1f)
								.position(gcjCoordinate)
								.title(cName)
								.snippet(temp.getCHelpContent())
								.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
								.draggable(false);
				final Marker marker = mAMap.addMarker(markerOption);
				marker.setObject(bundle);
				mMarkerList.add(marker);

				L.i("add marker " + marker.getId());

				// Only markers with an avatar get a request. Targets are keyed by location id, so
				// a later batch for the same person replaces the earlier entry.
				if (!TextUtils.isEmpty(avatar)) {
					mMarkerIconTargets.put(taskId, new GetMarkerIcon(taskId, marker));
					Picasso.with(this)
									.load(HomeClient.getImageUrl()
													+ Utils.addLitSuffix(avatar, width, width))
									.transform(new AvatarTransformer(this, 5, "A"))
									.into(mMarkerIconTargets.get(taskId));
				}

			}

			// Debug log of id,markerId pairs separated by "|", such as "u1,m3|u2,m4|".
			String strlist = "";
			for (Marker item : mMarkerList) {
				strlist += ((Bundle)item.getObject()).getString("id") +"," + item.getId() + "|";
			}

			L.i("markerlist size = " + mMarkerList.size() + "  " + strlist);
		}
	}

	/**
	 * Fits the camera to the box around all markers, with 100 px padding. For example, markers at
	 * (30.1, 120.2) and (30.3, 120.1) give south-west (30.1, 120.1) and north-east (30.3, 120.2).
	 * If all latitudes or all longitudes are equal, the camera instead centres on the south-west
	 * corner at zoom 18. Before the map loads, this replaces the onMapLoaded listener from
	 * initMap, so the last-location move is skipped.
	 */
	private void showAllMarker() {
		if (mMarkerList.size() == 0) {
			return;
		}

		LatLng firstMarker = mMarkerList.get(0).getPosition();

		double topLeftLat = firstMarker.latitude;// 西南角坐标
		double topLeftLon = firstMarker.longitude;
		double bottomRightLat = firstMarker.latitude;// 东北角坐标
		double bottomRightLon = firstMarker.longitude;

		for (Marker item : mMarkerList) {
			LatLng pos = item.getPosition();
			topLeftLat = Math.min(topLeftLat, pos.latitude);
			bottomRightLat = Math.max(bottomRightLat, pos.latitude);
			topLeftLon = Math.min(topLeftLon, pos.longitude);
			bottomRightLon = Math.max(bottomRightLon, pos.longitude);
		}

		if (topLeftLat == bottomRightLat || topLeftLon == bottomRightLon) {
			if (isMapLoaded) {
				mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(topLeftLat, topLeftLon), 18));
			} else {
				final LatLng latLng = new LatLng(topLeftLat, topLeftLon);
				mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
					@Override
					public void onMapLoaded() {
						isMapLoaded = true;
						mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
					}
				});
			}
			return;
		}

		final LatLng southWest = new LatLng(topLeftLat, topLeftLon);
		final LatLng northEast = new LatLng(bottomRightLat, bottomRightLon);
		if (isMapLoaded) {
			mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
							new LatLngBounds(southWest, northEast), 100));
		} else {
			mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
				@Override
				public void onMapLoaded() {
					isMapLoaded = true;
					mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
									new LatLngBounds(southWest, northEast), 100));
				}
			});
		}
	}

	private void startVoiceDownLoad(String fileName) {
		DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		// The clip is fetched from the image host under its file name, and getWeakList later finds
		// the saved file and skips downloading it again.
		String url = HomeClient.getImageUrl() + fileName;

		DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(url));
		// The file goes where Utils.getVoiceLocalUrl looks; since Android 10 a public directory
		// must be a standard one, so the path is given as a file.
		request.setDestinationUri(Uri.fromFile(new File(Utils.getVoiceLocalUrl(fileName))));

		// 将下载请求放入队列
		downloadManager.enqueue(request);
	}

	// 定时刷新实时位置变化
	private LocationRefreshHandler handler = new LocationRefreshHandler(
			new WeakReference<MicroPowerMapForVolunteerActivity>(this));

	/**
	 * A static class holding only a weak reference, so delayed messages do not keep a destroyed
	 * activity reachable.
	 */
	private static class LocationRefreshHandler extends Handler {

		public static final int REFRESH = 1;

		private WeakReference<MicroPowerMapForVolunteerActivity> weakReference;

		public LocationRefreshHandler(
				WeakReference<MicroPowerMapForVolunteerActivity> wk) {
			this.weakReference = wk;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// If the activity is gone, the message is dropped and the refresh chain ends.
			MicroPowerMapForVolunteerActivity act = weakReference.get();
			if (act != null) {
				// Clears other queued refreshes so only one 60-second chain runs; onPause removes
				// the pending message to stop it.
				if (act.handler.hasMessages(REFRESH)) {
					act.handler.removeMessages(REFRESH);
				}

				switch (msg.what) {
					case REFRESH:
						LocationRefresher refresher = new LocationRefresher();
						refresher.refreshLocationStatus(act, act.getDisableIds());

						act.handler.sendEmptyMessageDelayed(REFRESH, 60 * 1000);
						break;

					default:
						break;
				}
			}
		}
	}
}
