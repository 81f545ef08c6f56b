package com.melnevan.tianshui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.text.TextUtils;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.ActiveTrackItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.AvatarTransformer;
import com.melnevan.tianshui.ui.GetMarkerIcon;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TopBannerActivity implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter,
        LocationSource, AMapLocationListener, AMapNaviListener, GeocodeSearch.OnGeocodeSearchListener,
        SensorEventListener {

    private AMap mAMap;
    private boolean isMapLoaded;

    /**
     * These fields are static, so their state is shared by every instance of this activity.
     * displayMarkerOnMap locks on the class while using them.
     */
    private static List<CacheUserInfo> mGroupMemberListFromCache = new ArrayList<>();
    private static List<Marker> mMarkerList = new ArrayList<>();
    private static Marker mTagMarker;
    private static Marker curFriendMarker;
    private static CacheUserInfo curFriendInfo = new CacheUserInfo();
    private static List<String> curGroupMemberIds = new ArrayList<>();

    private String calculatingId;
    private int calcState;

    /**
     * Shows the single followed friend as curFriendMarker. The first call creates it and later
     * calls update that same marker. Track coordinates are WGS-84 and are converted to GCJ-02
     * before being placed on the AMap.
     */
    private void showOnMap(final ActiveTrackItem activeTrackItem) {
        LatLng oPoint = new LatLng(activeTrackItem.getILat(), activeTrackItem.getILon());
        final LatLng gcjLatLng = Utils.wgs84ToGcj02(oPoint);
        activeTrackItem.getCGpsFlag();
        L.i("gcjLatLng:" + gcjLatLng.latitude + " " + gcjLatLng.longitude);
        if (curFriendMarker == null) {
            Bundle extraInfo = new Bundle();
            extraInfo.putString("id",activeTrackItem.getId());
            extraInfo.putInt("btsNum",activeTrackItem.getBtsNum());
            extraInfo.putString("cGpsFlag",activeTrackItem.getCGpsFlag());
            extraInfo.putString("dRcvTime",activeTrackItem.getDRcvTime());
            // Here iLon/iLat hold the track coordinates as received, not gcjLatLng.
            extraInfo.putDouble("iLon",activeTrackItem.getILon());
            extraInfo.putDouble("iLat",activeTrackItem.getILat());
            extraInfo.putInt("iBattery",activeTrackItem.getIBattery());
            // Null or empty strings are stored as "". The equals checks on "avatar" and "cGpsFlag"
            // call a method on the stored value, so that value must not be null.
            extraInfo.putString("cNickName", (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ? ""
                    : curFriendInfo.getFriendNickname()));
            extraInfo.putString("cName", TextUtils.isEmpty(curFriendInfo.getCName()) ? "" : curFriendInfo.getCName());
            extraInfo.putInt("regType", curFriendInfo.getIRegType());
            extraInfo.putString("alarmType", TextUtils.isEmpty(curFriendInfo.getAlarmType()) ? ""
                    : curFriendInfo.getAlarmType());
            extraInfo.putString("avatar", TextUtils.isEmpty(curFriendInfo.getCAvatar()) ? ""
                    : curFriendInfo.getCAvatar());

            Drawable drawableBg;
            // regType 5 always gets the default green pin. Other types get a green pin for flag
            // "A" and a red pin otherwise. A null cGpsFlag throws here.
            if (curFriendInfo.getIRegType() == 5) {
                drawableBg = getResources().getDrawable(R.drawable.marker_green_default);
            } else {
                if (activeTrackItem.getCGpsFlag().equals("A")) {
                    drawableBg = getResources().getDrawable(R.drawable.marker_green_device);
                } else {
                    drawableBg = getResources().getDrawable(R.drawable.marker_red_device);
                }
            }
            // getIntrinsicWidth/Height return -1 when the drawable has no intrinsic size, and
            // Bitmap.createBitmap throws on a width or height of 0 or less. Clamping to 1 keeps
            // the call valid.
            int width = drawableBg.getIntrinsicWidth();
            width = width <= 0 ? 1 : width;
            int height = drawableBg.getIntrinsicHeight();
            height = height <= 0 ? 1 : height;
            // The pin drawable is drawn into a bitmap because BitmapDescriptorFactory.fromBitmap
            // needs one. This plain pin shows until the avatar load replaces the icon.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawableBg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawableBg.draw(canvas);

            // The anchor (0.5, 1.0) puts the bottom centre of the icon on the position, so the tip
            // of the pin marks the location.
            MarkerOptions myMarkerOption = new MarkerOptions()
                    .anchor(0.5F, 1.0F).position(gcjLatLng).title(TextUtils.isEmpty(curFriendInfo.getFriendNickname())
                            ? curFriendInfo.getCName() : curFriendInfo.getFriendNickname())
                    .snippet(Utils.getLocation(activeTrackItem.getCRoad()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .perspective(true).draggable(false);
            curFriendMarker = mAMap.addMarker(myMarkerOption);
            curFriendMarker.setObject(extraInfo);
            // The avatar is requested as a square that is as wide as the pin. For example, a 96 px
            // wide pin asks for and resizes to 96×96.
            Picasso.with(MainActivity.this)
                    .load(HomeClient.getImageUrl()
                            + Utils.addLitSuffix(curFriendInfo.getCAvatar(),
                                width, width))
                    .resize(width, width)
                    .centerCrop()
                    .transform(new AvatarTransformer(MainActivity.this,
                            curFriendInfo.getIRegType(), extraInfo.getString("cGpsFlag")))
                    .into(new GetMarkerIcon(activeTrackItem.getId(), curFriendMarker));
        } else {
            boolean isGpsFlagChanged = false;
            boolean isAvatarChanged = false;
            // The info window is hidden before the title, snippet and position change. It is shown
            // again once the camera has moved.
            if (curFriendMarker.isInfoWindowShown()) {
                curFriendMarker.hideInfoWindow();
            }
            // This assumes the object is the Bundle attached when the marker was created.
            Bundle eInfo = (Bundle) curFriendMarker.getObject();
            // Both change checks read the old Bundle values before the puts below overwrite them.
            if (!eInfo.getString("cGpsFlag").equals(activeTrackItem.getCGpsFlag())) {
                isGpsFlagChanged = true;
            }
            String newAvatar = TextUtils.isEmpty(curFriendInfo.getCAvatar()) ? "" : curFriendInfo.getCAvatar();
            if (!eInfo.getString("avatar").equals(newAvatar)) {
                isAvatarChanged = true;
            }
            eInfo.putString("id",activeTrackItem.getId());
            eInfo.putInt("btsNum",activeTrackItem.getBtsNum());
            eInfo.putString("cGpsFlag",activeTrackItem.getCGpsFlag());
            eInfo.putString("dRcvTime",activeTrackItem.getDRcvTime());
            eInfo.putDouble("iLon",activeTrackItem.getILon());
            eInfo.putDouble("iLat",activeTrackItem.getILat());
            eInfo.putInt("iBattery",activeTrackItem.getIBattery());
            eInfo.putString("cNickName", (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ? ""
                    : curFriendInfo.getFriendNickname()));
            eInfo.putString("cName", TextUtils.isEmpty(curFriendInfo.getCName()) ? "" : curFriendInfo.getCName());
            eInfo.putInt("regType", curFriendInfo.getIRegType());
            eInfo.putString("alarmType", TextUtils.isEmpty(curFriendInfo.getAlarmType()) ? ""
                    : curFriendInfo.getAlarmType());
            eInfo.putString("avatar", newAvatar);

            if (isGpsFlagChanged || isAvatarChanged) {
                // On update, the avatar size always comes from marker_red_device, whatever pin was
                // used when the marker was created.
                Drawable drawable = getResources().getDrawable(R.drawable.marker_red_device);
                Picasso.with(MainActivity.this)
                        .load(HomeClient.getImageUrl()
                                + Utils.addLitSuffix(newAvatar,
                                drawable.getIntrinsicWidth(), drawable.getIntrinsicWidth()))
                        .resize(drawable.getIntrinsicWidth(), drawable.getIntrinsicWidth())
                        .centerCrop().transform(new AvatarTransformer(MainActivity.this,
                        curFriendInfo.getIRegType(), eInfo.getString("cGpsFlag")))
                        .into(new GetMarkerIcon(activeTrackItem.getId(), curFriendMarker));
            }
            curFriendMarker.setTitle(TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ? curFriendInfo.getCName()
                    : curFriendInfo.getFriendNickname());
            curFriendMarker.setSnippet(Utils.getLocation(activeTrackItem.getCRoad()));
            curFriendMarker.setPosition(gcjLatLng);
            curFriendMarker.setObject(eInfo);
        }
        // Camera and info-window calls wait until the map has loaded. The deferred path moves the
        // camera without animation and sets isMapLoaded, so later calls animate at once.
        if (isMapLoaded) {
            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18.0F));
            curFriendMarker.showInfoWindow();
        } else {
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18.0F));
                    curFriendMarker.showInfoWindow();
                }
            });
        }
    }
    
    /**
     * Asks for a driving route from the tapped marker to the tag marker. It does this only when
     * the tag marker exists and is visible and the marker has no "timeToTag" yet.
     */
    private void startCalculate(Marker item) {
        if (mTagMarker != null
                && mTagMarker.isVisible()
                && TextUtils.isEmpty(((Bundle) item.getObject()).getString("timeToTag"))) {
            // The state and the id are recorded before the calculation starts, because the route
            // result arrives asynchronously.
            calcState = 1;
            calculatingId = ((Bundle) item.getObject()).getString("id");
            ArrayList<NaviLatLng> mStartPoints = new ArrayList<>();
            ArrayList<NaviLatLng> mEndPoints = new ArrayList<>();
            NaviLatLng markerNavi = new NaviLatLng(item.getPosition().latitude,item.getPosition().longitude);
            NaviLatLng tagNavi = new NaviLatLng(mTagMarker.getPosition().latitude,mTagMarker.getPosition().longitude);
            mEndPoints.add(tagNavi);
            mStartPoints.add(markerNavi);
            // There are no waypoints and the strategy is AMapNavi.DrivingDefault.
            AMapNavi.getInstance(this).calculateDriveRoute(mStartPoints, mEndPoints, null, AMapNavi.DrivingDefault);
        }
    }

    /**
     * Keeps mMarkerList in step with trackList. An empty list removes every marker. Otherwise it
     * drops markers whose id is no longer in curGroupMemberIds, updates the ones that stay, and
     * adds markers for member ids not yet shown. Every marker's object must be a Bundle with an
     * "id" key.
     */
    private synchronized void displayMarkerOnMap(List<ActiveTrackItem> trackList) {
        // the marker lists are static, so lock on the class as well
        synchronized (MainActivity.class) {
            // Each marker's info window is hidden, then the marker is removed from the map and
            // destroyed before the list is cleared.
            if (trackList.size() == 0) {
                for (Marker item : mMarkerList) {
                    if (item.isInfoWindowShown()) {
                        item.hideInfoWindow();
                    }
                    item.remove();
                    item.destroy();
                }
                mMarkerList.clear();
            } else {
                List<Marker> delMarkerList = new ArrayList<>();
                List<String> updateIds = new ArrayList<>();
                // 删除curGroupMemberIds中没有包含的点
                for (Marker item : mMarkerList) {
                    // Every info window is hidden on each refresh, including those of markers that
                    // are kept.
                    if (item.isInfoWindowShown()) {
                        item.hideInfoWindow();
                    }
                    String id = ((Bundle) item.getObject()).getString("id");
                    // Whether a marker is kept depends only on curGroupMemberIds, not on
                    // trackList. A member with no track item this round keeps its marker
                    // unchanged.
                    if (curGroupMemberIds.contains(id)) {
                        updateIds.add(id);
                    } else {
                        item.remove();
                        item.destroy();
                        delMarkerList.add(item);
                    }
                }
                // Removal waits until the loop ends because removing from mMarkerList inside its
                // own for-each loop would throw ConcurrentModificationException.
                mMarkerList.removeAll(delMarkerList);

                //对于已经改变的marker选择更新
                for (Marker mk : mMarkerList) {
                    Bundle ex = (Bundle) mk.getObject();
                    String id = ex.getString("id");
                    // This is a nested scan over markers × tracks. The break below stops at the
                    // first track item with a matching id.
                    for (ActiveTrackItem at : trackList) {
                        if (id.equals(at.getId())) {
                            LatLng oPoint = new LatLng(at.getILat(), at.getILon());
                            final LatLng gcjLatLng = Utils.wgs84ToGcj02(oPoint);
                            boolean isGpsFlagChanged = false;
                            boolean isAvatarChanged = false;
                            if (!ex.getString("cGpsFlag").equals(at.getCGpsFlag())) {
                                isGpsFlagChanged = true;
                            }
                            ex.putInt("btsNum", at.getBtsNum());
                            ex.putString("cGpsFlag", at.getCGpsFlag());
                            ex.putString("dRcvTime", at.getDRcvTime());
                            // Stored iLon/iLat here are the converted GCJ-02 values.
                            ex.putDouble("iLon", gcjLatLng.longitude);
                            ex.putDouble("iLat", gcjLatLng.latitude);
                            ex.putInt("iBattery", at.getIBattery());
                            String avatar = "";
                            String name = "";
                            // With no matching cache entry, name and avatar stay empty, so the
                            // marker's title becomes "" and no avatar is requested.
                            int regType = 5;
                            // The first cache entry with the same id wins. A group nickname is
                            // preferred over cName.
                            for (CacheUserInfo ci : MainActivity.mGroupMemberListFromCache) {
                                if (ci.getId().equals(id)) {
                                    if (TextUtils.isEmpty(ci.getGroupNickname())) {
                                        name = ci.getCName();
                                    } else {
                                        name = ci.getGroupNickname();
                                    }
                                    ex.putString("cName", name);
                                    ex.putString("alarmType", TextUtils.isEmpty(ci.getAlarmType())
                                            ? "" : ci.getAlarmType());
                                    avatar = TextUtils.isEmpty(ci.getCAvatar()) ? "" : ci.getCAvatar();
                                    // This comparison must run before the put on the next line.
                                    // Otherwise it would compare the avatar with itself and always
                                    // be false.
                                    isAvatarChanged = !ex.getString("avatar").equals(avatar);
                                    ex.putString("avatar",avatar);
                                    regType = ci.getIRegType();
                                    ex.putInt("regType", regType);
                                    break;
                                }
                            }
                            mk.setTitle(name);
                            mk.setSnippet(Utils.getLocation(at.getCRoad()));
                            mk.setObject(ex);
                            mk.setPosition(gcjLatLng);
                            // Your own marker is hidden, not removed. It stays in mMarkerList, so
                            // it is updated rather than re-added on later refreshes.
                            if (id.equals(getMyInfo().getId())) {
                                mk.setVisible(false);
                            } else {
                                mk.setVisible(true);
                            }
                            // A Bundle without "isAvatarLoaded" reads as false, so such a marker
                            // reloads its avatar on every refresh. An empty avatar never triggers
                            // a load.
                            if (!TextUtils.isEmpty(avatar) && (!ex.getBoolean("isAvatarLoaded", false)
                                || isGpsFlagChanged || isAvatarChanged)) {
                                final String fid = id;
                                final int ftype = regType;
                                int w = getResources().getDrawable(R.drawable.marker_red_device).getIntrinsicWidth();
                                // The receive time decides online or offline. An offline member
                                // gets the gray-suffixed image and a transformer built with false.
                                if (Utils.isOnline(at.getDRcvTime())) {
                                    Picasso.with(MainActivity.this)
                                            .load(HomeClient.getImageUrl()
                                                    + Utils.addLitSuffix(avatar, w, w))
                                            .resize(w, w).centerCrop()
                                            .transform(new AvatarTransformer(MainActivity.this, ftype,
                                                    ex.getString("cGpsFlag")))
                                            .into(new GetMarkerIcon(fid, mk));
                                } else {
                                    Picasso.with(MainActivity.this)
                                            .load(HomeClient.getImageUrl()
                                                    + Utils.addLitGraySuffix(avatar, w, w))
                                            .resize(w, w).centerCrop()
                                            .transform(new AvatarTransformer(MainActivity.this, ftype,
                                                    ex.getString("cGpsFlag"), false))
                                            .into(new GetMarkerIcon(fid, mk));
                                }
                            }
                            break;
                        }
                    }
                }
                // 增加没有打印过的点
                for (ActiveTrackItem at : trackList) {
                    String id = at.getId();
                    // New markers are added only for ids that were not just updated, that have a
                    // receive time and that are current group members.
                    if (!updateIds.contains(id)) {
                        if (TextUtils.isEmpty(at.getDRcvTime())) {
                            continue;
                        }
                        if (!curGroupMemberIds.contains(id)) continue;
                        LatLng oPoint = new LatLng(at.getILat(), at.getILon());
                        final LatLng gcjLatLng = Utils.wgs84ToGcj02(oPoint);
                        Bundle extraInfo = new Bundle();
                        extraInfo.putInt("markerType", 0);
                        extraInfo.putString("id", at.getId());
                        extraInfo.putInt("btsNum", at.getBtsNum());
                        extraInfo.putString("cGpsFlag", at.getCGpsFlag());
                        extraInfo.putString("dRcvTime", at.getDRcvTime());
                        extraInfo.putDouble("iLon", gcjLatLng.longitude);
                        extraInfo.putDouble("iLat", gcjLatLng.latitude);
                        extraInfo.putInt("iBattery", at.getIBattery());
                        extraInfo.putBoolean("isOnline", Utils.isOnline(at.getDRcvTime()));
                        String avatar = "";
                        String name = "";
                        int regType = 5;
                        // This is set only when a cache entry with this id is found.
                        boolean isCacheFull = false;
                        for (CacheUserInfo ci : MainActivity.mGroupMemberListFromCache) {
                            if (ci.getId().equals(id)) {
                                isCacheFull = true;
                                if (TextUtils.isEmpty(ci.getGroupNickname())) {
                                    name = ci.getCName();
                                } else {
                                    name = ci.getGroupNickname();
                                }
                                extraInfo.putString("cName", name);
                                extraInfo.putString("alarmType", TextUtils.isEmpty(ci.getAlarmType())
                                        ? "" : ci.getAlarmType());
                                regType = ci.getIRegType();
                                extraInfo.putInt("regType", regType);
                                avatar = TextUtils.isEmpty(ci.getCAvatar()) ? "" : ci.getCAvatar();
                                extraInfo.putString("avatar", avatar);
                                break;
                            }
                        }
                        if (!isCacheFull) {
                            L.i("CANT FIND " + name +" in cache");
                            break;
                        }
                        Drawable drawableBg;
                        final int ftype = regType;
                        final String fid = at.getId();
                        if (ftype == 5) {
                            drawableBg = getResources().getDrawable(R.drawable.marker_green_default);
                        } else {
                            if (at.getCGpsFlag().equals("A")) {
                                drawableBg = getResources().getDrawable(R.drawable.marker_green_device);
                            } else {
                                drawableBg = getResources().getDrawable(R.drawable.marker_red_device);
                            }
                        }
                        int width = drawableBg.getIntrinsicWidth();
                        width = width <= 0 ? 1 : width;
                        int height = drawableBg.getIntrinsicHeight();
                        height = height <= 0 ? 1 : height;
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawableBg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawableBg.draw(canvas);
                        MarkerOptions myMarkerOption = new MarkerOptions()
                                .anchor(0.5F, 1.0F).position(gcjLatLng).title(name)
                                .snippet(Utils.getLocation(at.getCRoad()))
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .draggable(false);
                        Marker marker = mAMap.addMarker(myMarkerOption);

                        marker.setObject(extraInfo);
                        mMarkerList.add(marker);
                        L.i("add marker " + marker.getId());
                        if (id.equals(getMyInfo().getId())) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }

                        if (!TextUtils.isEmpty(avatar)) {
                            if (Utils.isOnline(at.getDRcvTime())) {
                                Picasso.with(MainActivity.this)
                                        .load(HomeClient.getImageUrl()
                                                + Utils.addLitSuffix(avatar, width, width))
                                        .resize(width, width).centerCrop()
                                        .transform(new AvatarTransformer(MainActivity.this, ftype,
                                                extraInfo.getString("cGpsFlag")))
                                        .into(new GetMarkerIcon(fid, marker));
                            } else {
                                Picasso.with(MainActivity.this)
                                .load(HomeClient.getImageUrl()
                                        + Utils.addLitGraySuffix(avatar, width, width))
                                .resize(width, width).centerCrop()
                                .transform(new AvatarTransformer(MainActivity.this, ftype,
                                        extraInfo.getString("cGpsFlag"), false))
                                .into(new GetMarkerIcon(fid, marker));
                            }
                        }
                    }
                }
                // Logs each marker as "trackId,markerId|" for debugging.
                String s = "";
                for (Marker m : mMarkerList) {
                    s += ((Bundle) m.getObject()).getString("id") + "," + m.getId() + "|";
                }
                L.i("markerlist size = " + mMarkerList.size() + "  " + s);
            }
        }
    }

}
