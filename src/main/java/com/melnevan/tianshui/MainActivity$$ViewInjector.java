package com.melnevan.tianshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amap.api.maps.MapView;
import com.melnevan.tianshui.ui.dragLayout.DragLayout;
import com.capricorn.ArcRayMenu;

import it.sephiroth.android.library.widget.HListView;

/**
 * Binds MainActivity's view fields by id. Every lookup except img_menu is required, so a missing
 * id makes injection fail with the quoted field name in the error.
 */
public class MainActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final MainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.left_drawer, "field 'mDrawerList'");
    target.mDrawerList = (ListView) view;
    view = finder.findRequiredView(source, R.id.dl, "field 'dragLayout'");
    target.dragLayout = (DragLayout) view;
    view = finder.findRequiredView(source, R.id.img_drawer, "field 'img_drawer'");
    target.img_drawer = (ImageView) view;
    // img_menu is the only optional lookup. A layout without it leaves the field null, so any use
    // of img_menu must check for null.
    view = finder.findOptionalView(source, R.id.img_menu);
    target.img_menu = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_user_avatar, "field 'img_avatar'");
    target.img_avatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_user_name, "field 'txtUserName'");
    target.txtUserName = (TextView) view;
    view = finder.findRequiredView(source, R.id.h_lv_avatar, "field 'hListView'");
    target.hListView = (HListView) view;
    view = finder.findRequiredView(source, R.id.amap_view, "field 'mMapView'");
    target.mMapView = (MapView) view;
    view = finder.findRequiredView(source, R.id.img_hx, "field 'imgHx'");
    target.imgHx = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_locating, "field 'imgLocating'");
    target.imgLocating = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_info, "field 'imgInfo'");
    target.imgInfo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_tag, "field 'imgTag'");
    target.imgTag = (ImageView) view;
    view = finder.findRequiredView(source, R.id.banner_title, "field 'txtTitle'");
    target.txtTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_triangle, "field 'imgTriangle'");
    target.imgTriangle = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_stealth, "field 'imgStealth'");
    target.imgStealth = (ImageView) view;
    // The view under unread_msg_number is cast to ImageView, so that id must stay on an ImageView
    // or the cast throws.
    view = finder.findRequiredView(source, R.id.unread_msg_number, "field 'unreadLabel'");
    target.unreadLabel = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_zoom_in, "field 'imgZoomIn'");
    target.imgZoomIn = (ImageView) view;
    view = finder.findRequiredView(source, R.id.img_zoom_out, "field 'imgZoomOut'");
    target.imgZoomOut = (ImageView) view;
    view = finder.findRequiredView(source, R.id.ll_mp_checkin, "field 'llMpCheckin'");
    target.llMpCheckin = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ll_checkin, "field 'llCheckin'");
    target.llCheckin = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.arc_menu, "field 'arcRayMenu'");
    target.arcRayMenu = (ArcRayMenu) view;
    view = finder.findRequiredView(source, R.id.dialog_bg, "field 'bgMenu'");
    target.bgMenu = (ImageView) view;
  }

  /**
   * Nulls every field that inject sets, including the optional img_menu, so the activity holds no
   * stale view references. Keep this list in step with inject.
   */
  public static void reset(MainActivity target) {
    target.mDrawerList = null;
    target.dragLayout = null;
    target.img_drawer = null;
    target.img_menu = null;
    target.img_avatar = null;
    target.txtUserName = null;
    target.hListView = null;
    target.mMapView = null;
    target.imgHx = null;
    target.imgLocating = null;
    target.imgInfo = null;
    target.imgTag = null;
    target.txtTitle = null;
    target.imgTriangle = null;
    target.imgStealth = null;
    target.unreadLabel = null;
    target.imgZoomIn = null;
    target.imgZoomOut = null;
    target.llMpCheckin = null;
    target.llCheckin = null;
    target.arcRayMenu = null;
    target.bgMenu = null;
  }
}
