/*
 * Lets the user pick a point on an AMap map, name it, and then either return it to the calling
 * activity or send it to the server for a group. The chosen point is always the camera centre,
 * which starts at the lat/lon extras or at the last stored location. Both the confirm button and a
 * POI search pick start a reverse geocode. onRegeocodeSearched turns the result into a short name
 * and a comma-separated targetAddress, and the isGettingAddr and isFinishing flags decide what
 * else that result does.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.AMapUtil;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;

public class PickAddrActivity extends TopBannerActivity implements
		GeocodeSearch.OnGeocodeSearchListener {
	private final static int POI_RESULT = 0;

	@InjectView(R.id.map)
	MapView mMapView;
	@InjectView(R.id.txt_search_window)
	TextView mSearchWindow;
	@InjectView(R.id.edt_addr_detail)
	EditText mEdtAddrDetail;
	@InjectView(R.id.btn_confirm)
	Button mBtnConfirm;

	private AMap mAMap;
	/**
	 * This is the point the camera centres on once the map has loaded, and onCreate sets it before
	 * initMap registers the listener that reads it.
	 */
	private LatLng myPoint;
	private GeocodeSearch mGeoSearch = null;
	private String groupId;
	/**
	 * Holds the comma-separated structured address from the latest successful reverse geocode. It
	 * is null until one succeeds and is reset to null after each POI pick.
	 */
	private String targetAddress;
	/**
	 * Set when confirm is pressed with an empty name, so that the next geocode result writes its
	 * short address into the name field; the flag is then cleared.
	 */
	private boolean isGettingAddr = false;
	/**
	 * Set when a name exists but no structured address. The next geocode result returns to the
	 * caller directly; a search pick clears it.
	 */
	private boolean isFinishing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_pick_addr,
				R.string.title_activity_pick_addr);
		super.onCreate(savedInstanceState);
		ButterKnife.inject(this);
		// getDoubleExtra returns 0 when an extra is missing. The point is used only if both values
		// are non-zero; otherwise it falls back to the last stored location.
		Double lat = getIntent().getDoubleExtra("lat", 0);
		Double lng = getIntent().getDoubleExtra("lon", 0);
		groupId = getIntent().getStringExtra("groupId");
		if (lat != 0.0 && lng != 0.0) {
			myPoint = new LatLng(lat, lng);
		} else {
			myPoint = PrefsUtils.getMyLastLocation();
		}
		initView();
		initMap(savedInstanceState);
	}

	private void initMap(Bundle savedInstanceState) {
		// The MapView must get onCreate before getMap is called. The lifecycle methods below
		// forward onResume, onPause, onDestroy and onSaveInstanceState to it in the same way.
		mMapView.onCreate(savedInstanceState);
		if (mAMap == null) {
			mAMap = mMapView.getMap();
		}
		mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPoint, 18));
			}
		});

		mGeoSearch = new GeocodeSearch(this);
		mGeoSearch.setOnGeocodeSearchListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMapView != null)
			mMapView.onResume();
		mBtnConfirm.setOnClickListener(this);
		mSearchWindow.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMapView != null)
			mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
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
		// Draws the pin drawable into a bitmap for the fixed img_target view. Width and height are
		// kept at least 1 because Bitmap.createBitmap rejects zero or negative sizes, and a
		// drawable with no intrinsic size reports -1.
		Drawable drawable = getResources().getDrawable(
				R.drawable.icon_tag_in_map);
		int width = drawable.getIntrinsicWidth();
		if (width <= 0)
			width = 1;
		int height = drawable.getIntrinsicHeight();
		if (height <= 0)
			height = 1;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		ImageView img_target = (ImageView) findViewById(R.id.img_target);
		img_target.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:
			// With no name, the camera centre is reverse geocoded with a radius of 200 so the
			// result can fill in the name. The user then presses confirm again.
			if (TextUtils.isEmpty(mEdtAddrDetail.getText().toString())) {
				isGettingAddr = true;
				showProgressPopup();
				RegeocodeQuery query = new RegeocodeQuery(
						AMapUtil.convertToLatLonPoint(mAMap.getCameraPosition().target),
						200, GeocodeSearch.AMAP);
				mGeoSearch.getFromLocationAsyn(query);
			} else if (TextUtils.isEmpty(targetAddress)) {
				showProgressPopup();
				isFinishing = true;
				RegeocodeQuery query = new RegeocodeQuery(
						AMapUtil.convertToLatLonPoint(mAMap.getCameraPosition().target),
						200, GeocodeSearch.AMAP);
				mGeoSearch.getFromLocationAsyn(query);
			} else {
				// With both a name and an address, the point goes back to the caller when there is
				// no groupId. With a groupId it is sent to the server, and the activity closes
				// only on success.
				LatLng mLocation = mAMap.getCameraPosition().target;
				if (TextUtils.isEmpty(groupId)) {
					Intent result = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("targetName", mEdtAddrDetail.getText()
							.toString());
					bundle.putDouble("lat", mLocation.latitude);
					bundle.putDouble("lon", mLocation.longitude);
					bundle.putString("cTargetAddress", targetAddress);
					result.putExtras(bundle);
					setResult(RESULT_OK, result);
					finish();
				} else {
					ApiParams params = new ApiParams();
					params.put("groupId", groupId);
					params.put("targetName", mEdtAddrDetail.getText()
							.toString());
					params.put("lat", "" + mLocation.latitude);
					params.put("lon", "" + mLocation.longitude);
					params.put("cTargetAddress", targetAddress);
					showProgressPopup();
					executeRequest("friendgroup/updateGroupInfo.action", params, 0,
							new Response.Listener<APIResult>() {

								@Override
								public void onResponse(APIResult response) {
									hideProgressPopup();
									if (response == null) {
										showInfoPopup(
												getString(R.string.data_null),
												null);
									} else if (response.state == 0
											|| response.state == 2) {// 请求成功
										SafeCloudApp
												.toast(response.message);
										finish();
									} else if (response.state == 1) {// 请求错误
										// Errors are acted on only when requestTime is later than
										// getMyLoginTime(), so a response to a request made before
										// the latest login is ignored.
										if (requestTime > getMyLoginTime()) {
											// Code 100 shows the relogin message, then after 2000
											// ms clears the login data and opens LoginActivity.
											if (response.code == 100) {
												showInfoPopup(
														getString(R.string.your_need_to_relogin),
														null);
												new Handler()
														.postDelayed(
																new Runnable() {
																	@Override
																	public void run() {
																		MainActivity
																				.clearLoginInfo();
																		Intent intent = new Intent(
																				getApplication(),
																				LoginActivity.class);
																		startActivity(intent);
																		finish();
																	}
																}, 2000);
											} else {
												showInfoPopup(response.message,
														null);
											}
										}// else do nothing
									} else {
										showInfoPopup(
												getString(R.string.data_null),
												null);
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									L.handleException(error);
									SafeCloudApp
											.toast(R.string.network_failed);
									hideProgressPopup();
								}
							});
				}
			}
			break;
		case R.id.txt_search_window:
			startActivityForResult(new Intent(this, POISearchActivity.class),
					POI_RESULT);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case POI_RESULT:
			if (resultCode == RESULT_OK) {
				// A POI pick fills the name and clears targetAddress, so the geocode below
				// recomputes it for the new point. Both flags are cleared, so the result only
				// sets the address.
				mEdtAddrDetail.setText(data.getExtras().getString("targetName"));
				final LatLng target = new LatLng(data.getExtras().getDouble(
						"lat"), data.getExtras().getDouble("lon"));
				L.i("got latlng", data.getExtras().getDouble("lat")
						+ "  " + data.getExtras().getDouble("lon"));
				// The camera move is posted to the main thread's queue, so it runs after
				// onActivityResult returns rather than inside it.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						mAMap.moveCamera(CameraUpdateFactory
								.newLatLngZoom(target, 18));
					}
				});
				targetAddress = null;
				isGettingAddr = false;
				isFinishing = false;
				// The query uses the picked point rather than the camera centre, because the
				// posted camera move has not run yet.
				RegeocodeQuery query = new RegeocodeQuery(
						AMapUtil.convertToLatLonPoint(target), 200, GeocodeSearch.AMAP);
				mGeoSearch.getFromLocationAsyn(query);
			}
			break;
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
		hideProgressPopup();
		if (rCode == 0) {
			if (regeocodeResult != null
					&& regeocodeResult.getRegeocodeAddress() != null
					&& regeocodeResult.getRegeocodeAddress()
							.getFormatAddress() != null) {
				// Builds the short address from district, street, number and neighborhood with no
				// separators. The number gets the 号 suffix unless it already contains it, so "12"
				// becomes "12号" and "12号" stays as it is.
				String address = regeocodeResult.getRegeocodeAddress()
						.getDistrict()
						+ regeocodeResult.getRegeocodeAddress()
								.getStreetNumber().getStreet()
						+ (TextUtils.isEmpty(regeocodeResult
								.getRegeocodeAddress().getStreetNumber()
								.getNumber()) ? "" : (regeocodeResult
								.getRegeocodeAddress().getStreetNumber()
								.getNumber() + (regeocodeResult
								.getRegeocodeAddress().getStreetNumber()
								.getNumber().contains("号") ? "" : "号")))
						+ regeocodeResult.getRegeocodeAddress()
								.getNeighborhood();
				// Builds the structured address from province, city, district, township and street
				// plus number, joined by commas, for example "P,C,D,T,Street12号". The number
				// follows the same suffix rule as above.
				targetAddress = regeocodeResult.getRegeocodeAddress()
						.getProvince()
						+ ","
						+ regeocodeResult.getRegeocodeAddress().getCity()
						+ ","
						+ regeocodeResult.getRegeocodeAddress().getDistrict()
						+ ","
						+ regeocodeResult.getRegeocodeAddress().getTownship()
						+ ","
						+ regeocodeResult.getRegeocodeAddress()
								.getStreetNumber().getStreet()
						+ (TextUtils.isEmpty(regeocodeResult
								.getRegeocodeAddress().getStreetNumber()
								.getNumber()) ? "" : (regeocodeResult
								.getRegeocodeAddress().getStreetNumber()
								.getNumber() + (regeocodeResult
								.getRegeocodeAddress().getStreetNumber()
								.getNumber().contains("号") ? "" : "号")));
				// The returned point is the current camera centre, read again here, and it uses
				// the same keys as the direct return in onClick.
				if (isFinishing) {
					LatLng mLocation = mAMap.getCameraPosition().target;
					Intent result = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("targetName", mEdtAddrDetail.getText()
							.toString());
					bundle.putDouble("lat", mLocation.latitude);
					bundle.putDouble("lon", mLocation.longitude);
					bundle.putString("cTargetAddress", targetAddress);
					result.putExtras(bundle);
					setResult(RESULT_OK, result);
					finish();
				} if (isGettingAddr) {
					isGettingAddr = false;
					mEdtAddrDetail.setText(address);
				}
			} else {
				// A successful call with no formatted address only shows a toast and leaves
				// targetAddress unchanged.
				SafeCloudApp.toast(R.string.no_result);
			}
		} else if (rCode == 27 || rCode == 21) {
			SafeCloudApp.toast(R.string.error_network);
		} else if (rCode == 32) {
			SafeCloudApp.toast(R.string.error_key);
		} else {
			SafeCloudApp.toast(getString(R.string.error_other) + rCode);
		}
	}
}
