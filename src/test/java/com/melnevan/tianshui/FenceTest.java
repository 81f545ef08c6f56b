/*
 * Tests the fence screens for my watch and for me against the backend. Each test first calls
 * signInWithMyWatch, which fills me and watch with a new account and a watch whose first contact
 * is that account's number. The tests tap rows, menus, wheels and popups, then check the backend's
 * fences and messages rows and the parameters of its last fence requests. Lists and popups are
 * searched by their visible text. AMap overlays are read through private fields by reflection.
 * Coordinates are stored in WGS-84 and shown in GCJ-02, so each position check converts with Utils
 * before comparing.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.igexin.sdk.PushManager;
import com.melnevan.tianshui.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fences of me and of my watch: list, rename, delete, add, edit, the automatic fence map, fence alarms. */
public class FenceTest extends AppTestBase {

    private static final String PWD = "secret";
    /**
     * The value is appended to the phone prefix and then incremented: 0 gives 13800000010 and 1
     * gives 13800000011.
     */
    private static int accounts;

    /**
     * Both ids are set by signInWithMyWatch and stay null until it runs. The open and assert
     * helpers read them.
     */
    private String me;
    private String watch;

    /** Signs in as AppTestBase.signIn does, with a watch of mine (registered with my number) among my friends. */
    private void signInWithMyWatch() {
        String phone = "1380000001" + accounts++;
        me = backend.addAccount(phone, PWD, "Alice");
        // The serial is built from the account id, so each account's watch gets a distinct one.
        watch = backend.addDevice("SN" + me, "Grandpa", 1, me);
        // Setting the first contact to my number is what makes the watch count as registered with
        // my number.
        backend.setUserField(watch, "cFirstConTel", phone);
        signInAs(phone, PWD);
    }

    /** My watch's profile → its fences. */
    private SmartFenceListActivity openWatchFences() {
        Activity profile = start(DeviceDetailActivity.class, new Intent().putExtra("friendId", watch).putExtra("regType", 1));
        // The profile's actions wait for it to load, as the user does.
        waitFor(() -> ((TextView) profile.findViewById(R.id.txt_name)).getText().length() > 0);
        profile.findViewById(R.id.rl_device_fence).performClick();
        return (SmartFenceListActivity) next(profile);
    }

    /** My own fences: nothing on my screens opens them, so the list starts from its intent. */
    private ActivityController<SmartFenceListActivity> openMyFences() {
        // setup() runs the whole start-up up to visible. The controller is returned so a test can
        // pause and resume the list to reload it.
        return Robolectric.buildActivity(SmartFenceListActivity.class,
                new Intent().putExtra("id", me).putExtra("viewType", "1")).setup();
    }

    @Test
    public void myWatchsFencesAreListedRenamedAndDeletedBySwipe() {
        signInWithMyWatch();
        String home = backend.addFence(watch, "Home", 500, 30.2, 120.2);
        String school = backend.addFence(watch, "School", 300, 30.25, 120.15);
        // This fence belongs to me, not to the watch, so the watch's list must not show it.
        backend.addFence(me, "Office", 400, 30.3, 120.3);
        final SmartFenceListActivity list = openWatchFences();
        waitForText(list, "School");
        assertTrue(texts(list).contains("Home"));
        assertFalse(texts(list).contains("Office"));

        // row builds the row view anew through the adapter, so the tap runs the click handler that
        // getView attached to its Rename text.
        tap(row(list.lvFence, "Home"), "Rename");
        View edit = popup();
        ((EditText) edit.findViewById(R.id.edt_popup_input)).setText("Grandma's");
        edit.findViewById(R.id.bt_confirm).performClick();
        waitForText(list, "Grandma's");
        // The name is checked in the stored row as well as on screen.
        assertEquals("Grandma's", fence(home).getString("cName"));

        tap(row(list.lvFence, "School"), "Del");
        popup().findViewById(R.id.bt_confirm).performClick();
        // The wait is on the backend row. settle then lets the list's refresh run before the
        // screen is checked.
        waitFor(() -> fence(school) == null);
        settle();
        assertFalse(texts(list).contains("School"));
        // The delete request carries the owner's id, here the watch, under "id".
        assertEquals(watch, backend.lastParams("/superapp/fence/deleteUserFence.action").get("id"));
    }

    @Test
    public void aFenceIsAddedWithANameACentrePickedOnTheMapAndARadius() {
        signInWithMyWatch();
        ActivityController<SmartFenceListActivity> listCtl = openMyFences();
        SmartFenceListActivity list = listCtl.get();
        // The visible empty-list image means the empty load has finished before the banner is
        // tapped.
        waitFor(() -> list.imgNull.getVisibility() == View.VISIBLE);
        list.findViewById(R.id.banner_right_text).performClick();
        AddSmartFenceActivity add = (AddSmartFenceActivity) next(list);
        settle();

        ((EditText) add.findViewById(R.id.edt_fence_name)).setText("Park");
        MapView map = (MapView) add.findViewById(R.id.map);
        LatLng before = map.getMap().getCameraPosition().target;
        // The drag moves the camera. Both coordinates must differ from the starting target, or the
        // picked centre would match the default.
        drag(map, -200, 150);
        LatLng centre = map.getMap().getCameraPosition().target;
        assertTrue(centre.latitude != before.latitude && centre.longitude != before.longitude);
        add.findViewById(R.id.txt_radius).performClick();
        View wheel = popup();
        // The label after confirm must show the last item tapped, 500, not the earlier 700.
        tap(wheel.findViewById(R.id.radius), "700");
        tap(wheel.findViewById(R.id.radius), "500");
        wheel.findViewById(R.id.txt_confirm).performClick();
        assertEquals("500 m", ((TextView) add.findViewById(R.id.txt_radius)).getText().toString());

        add.findViewById(R.id.txt_confirm).performClick();
        // Confirm on the screen opens a two-button popup, and its confirm sends the request.
        popup().findViewById(R.id.bt_confirm).performClick();
        waitFor(add::isFinishing);
        List<JSONObject> mine = fencesOf(me);
        assertEquals(1, mine.size());
        JSONObject park = mine.get(0);
        // The camera target is GCJ-02 and the backend keeps WGS-84, so the expected stored values
        // are the converted centre, within 1e-6.
        LatLng wgs = Utils.gcj02ToWgs84(centre);
        assertEquals("Park", park.getString("cName"));
        assertEquals(500, park.getIntValue("iRadius"));
        assertEquals(wgs.latitude, park.getDoubleValue("latitude"), 1e-6);
        assertEquals(wgs.longitude, park.getDoubleValue("longitude"), 1e-6);
        // A new fence is created with no "id" parameter.
        assertNull(backend.lastParams("/superapp/fence/createUserFence.action").get("id"));

        // Pausing and resuming the list makes it load again and show the new fence.
        listCtl.pause().resume();
        waitForText(list, "Park");
    }

    @Test
    public void aFenceOpensFromTheListInTheEditorAndIsSaved() {
        signInWithMyWatch();
        String home = backend.addFence(watch, "Home", 600, 30.2, 120.2);
        SmartFenceListActivity list = openWatchFences();
        waitForText(list, "Home");
        click(list.lvFence, "Home");
        // The click only records the start intent. The editor is built from it with create()
        // alone, so its location label can be read before the map runs.
        ActivityController<AddSmartFenceActivity> ctl = Robolectric.buildActivity(AddSmartFenceActivity.class,
                shadowOf(list).getNextStartedActivity()).create();
        AddSmartFenceActivity editor = ctl.get();
        // The fence's place shows until the map names the place at its centre.
        assertEquals("30.20000,120.20000", editor.txtFenceLoc.getText().toString());
        ctl.start().postCreate(null).resume().visible();
        settle();
        assertEquals("Home", editor.edtFenceName.getText().toString());
        assertEquals("600 m", editor.txtRadius.getText().toString());
        assertEquals("Save", editor.txtConfirm.getText().toString());
        // Converting the GCJ-02 camera target back gives the stored centre within 1e-4.
        LatLng centre = Utils.gcj02ToWgs84(editor.mAMap.getCameraPosition().target);
        assertEquals(30.2, centre.latitude, 1e-4);
        assertEquals(120.2, centre.longitude, 1e-4);

        editor.txtRadius.performClick();
        View wheel = popup();
        // A 600 m fence opens the radius wheel at item 3.
        assertEquals(3, ((antistatic.spinnerwheel.WheelVerticalView) wheel.findViewById(R.id.radius)).getCurrentItem());
        tap(wheel.findViewById(R.id.radius), "800");
        wheel.findViewById(R.id.txt_confirm).performClick();
        editor.edtFenceName.setText("Home garden");
        editor.txtConfirm.performClick();
        popup().findViewById(R.id.bt_confirm).performClick();
        waitFor(editor::isFinishing);
        JSONObject saved = fence(home);
        assertEquals("Home garden", saved.getString("cName"));
        assertEquals(800, saved.getIntValue("iRadius"));
        assertEquals(30.2, saved.getDoubleValue("latitude"), 1e-4);
        // An edit of the watch's fence sends the watch's id as "id".
        assertEquals(watch, backend.lastParams("/superapp/fence/updateUserFence.action").get("id"));
    }

    @Test
    public void savingAFenceNeedsANameAndShowsTheBackendsRefusal() {
        signInWithMyWatch();
        String home = backend.addFence(me, "Home", 600, 30.2, 120.2);
        ActivityController<SmartFenceListActivity> listCtl = openMyFences();
        SmartFenceListActivity list = listCtl.get();
        waitForText(list, "Home");
        click(list.lvFence, "Home");
        AddSmartFenceActivity editor = (AddSmartFenceActivity) next(list);
        settle();

        editor.edtFenceName.setText("");
        editor.txtConfirm.performClick();
        // With an empty name, the confirmed save shows the name prompt in a popup and sends no
        // update request.
        popup().findViewById(R.id.bt_confirm).performClick();
        waitForPopupText(editor.getString(R.string.pls_input_fence_name));
        assertNull(backend.lastParams("/superapp/fence/updateUserFence.action"));
        // Dismisses the prompt so the popup helpers see later popups.
        popup().findViewById(R.id.bt_confirm).performClick();

        // Meanwhile the fence is deleted on another phone of mine: the backend refuses, and the editor stays.
        SmartFenceListActivity other = openMyFences().get();
        waitForText(other, "Home");
        tap(row(other.lvFence, "Home"), "Del");
        popup().findViewById(R.id.bt_confirm).performClick();
        waitFor(() -> fence(home) == null);
        editor.edtFenceName.setText("Home garden");
        editor.txtConfirm.performClick();
        popup().findViewById(R.id.bt_confirm).performClick();
        // The backend's refusal text reaches a popup and the editor stays open.
        waitForPopupText("This fence does not exist");
        assertFalse(editor.isFinishing());
    }

    @Test
    public void anAutomaticFenceShowsAsAPolygonAndTheTitleSwitchesToAnotherFence() {
        signInWithMyWatch();
        // Radius 0 with a list of points makes an automatic fence: three corners here and four in
        // the next one.
        backend.addFence(watch, "Morning walk", 0, 30.20, 120.20, 30.21, 120.20, 30.21, 120.21);
        backend.addFence(watch, "Evening walk", 0, 30.30, 120.30, 30.31, 120.30, 30.31, 120.31, 30.30, 120.31);
        SmartFenceListActivity list = openWatchFences();
        waitForText(list, "Evening walk");
        click(list.lvFence, "Morning walk");
        SmartFenceMapActivity shown = (SmartFenceMapActivity) next(list);
        AMap map = shown.mAMap;
        // Exactly one polygon, the chosen fence, is drawn.
        waitFor(() -> polygons(map).size() == 1);
        settle();
        assertEquals("Morning walk", ((TextView) shown.findViewById(R.id.banner_title)).getText().toString());
        List<LatLng> points = points(polygons(map).get(0));
        assertEquals(3, points.size());
        // The third corner is compared after the same WGS-84 to GCJ-02 conversion, so the points
        // keep their stored order.
        assertEquals(Utils.wgs84ToGcj02(new LatLng(30.21, 120.21)).latitude, points.get(2).latitude, 1e-9);
        LatLng target = map.getCameraPosition().target;
        // The camera centres inside the fence's latitude span of 30.20 to 30.21, plus a margin up
        // to 30.22.
        assertTrue(target.latitude > 30.20 && target.latitude < 30.22);

        shown.findViewById(R.id.rl_title_txt).performClick();
        ListView fences = (ListView) popup().findViewById(R.id.lv_fence);
        click(fences, "Evening walk");
        // The switch replaces the polygon rather than adding one: still one polygon, now with the
        // second fence's four points.
        waitFor(() -> polygons(map).size() == 1 && points(polygons(map).get(0)).size() == 4);
        settle();
        assertEquals("Evening walk", ((TextView) shown.findViewById(R.id.banner_title)).getText().toString());
        target = map.getCameraPosition().target;
        assertTrue(target.latitude > 30.30 && target.latitude < 30.32);
    }

    @Test
    public void aFenceAlarmInTheMessageCentreShowsTheFenceOnTheMap() {
        signInWithMyWatch();
        String home = backend.addFence(watch, "Home", 400, 30.2, 120.2);
        backend.addPosition(watch, 30.21, 120.21, "Long Road", 80);
        backend.raiseAlarm(watch, "210_3", "Grandpa left Home", home);
        // Type "3" opens the alarm messages, which this alarm belongs to.
        MessageCenterActivity centre = start(MessageCenterActivity.class, new Intent().putExtra("type", "3"));
        ListView messages = (ListView) centre.findViewById(R.id.lv_message);
        // A message row reads the watch's name, ": " and the alarm content.
        waitForText(centre, "Grandpa: Grandpa left Home");
        click(messages, "Grandpa: Grandpa left Home");
        assertFenceShown((AlarmDisplayActivity) next(centre));
    }

    @Test
    public void aFenceAlarmInTheEmergencyBannerShowsTheFenceOnTheMap() {
        // 210_3 is in the emergency list, so this fence alarm is pushed as a banner.
        backend.setSystemValue("EXIGENCY_ALARM", "400_3,500_3,510_3,210_3");
        signInWithMyWatch();
        String home = backend.addFence(watch, "Home", 400, 30.2, 120.2);
        backend.addPosition(watch, 30.21, 120.21, "Long Road", 80);
        String messageId = backend.raiseAlarm(watch, "210_3", "Grandpa left Home", home);
        Activity menu = start(MenuActivity.class, new Intent());
        // The push server hands the alarm on to the phone.
        JSONObject m = backend.rows("messages").stream().filter(r -> r.getString("id").equals(messageId)).findFirst().get();
        JSONObject push = new JSONObject();
        push.put("title", m.getString("title"));
        push.put("content", m.getString("cContent"));
        push.put("messageType", m.getString("cOptType"));
        push.put("optId", m.getString("cOptId"));
        push.put("applyId", m.getString("applyId"));
        push.put("msgId", messageId);
        assertTrue(PushManager.deliver(menu, push.toJSONString().getBytes()) != null);
        // The banner is shown in a popup window, so it is found through popup() rather than the
        // activity's views.
        waitFor(() -> popup() != null && popup().findViewById(R.id.ll_emergency) != null);
        settle();
        assertEquals("Grandpa: Grandpa left Home", ((TextView) popup().findViewById(R.id.txt_content)).getText().toString());
        popup().findViewById(R.id.ll_emergency).performClick();
        assertFenceShown((AlarmDisplayActivity) next(menu));
    }

    private void assertFenceShown(AlarmDisplayActivity alarm) {
        AMap map = ((MapView) alarm.findViewById(R.id.AMapView)).getMap();
        // The alarm map must hold one circle for the fence and one marker.
        waitFor(() -> ((List<?>) field(map, "circles")).size() == 1 && ((List<?>) field(map, "markers")).size() == 1);
        Object circle = ((List<?>) field(map, "circles")).get(0);
        LatLng centre = (LatLng) field(circle, "center");
        // The circle's centre is the stored WGS-84 centre converted to GCJ-02, within 1e-9. The
        // radius must be exactly the stored 400.
        LatLng expected = Utils.wgs84ToGcj02(new LatLng(30.2, 120.2));
        assertEquals(expected.latitude, centre.latitude, 1e-9);
        assertEquals(expected.longitude, centre.longitude, 1e-9);
        assertEquals(400.0, (Double) field(circle, "radius"), 0);
        assertTrue(texts(alarm).contains("Grandpa left Home"));
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject fence(String id) {
        // Linear scan by id. Null means the fence has been deleted.
        for (JSONObject f : backend.rows("fences")) {
            if (f.getString("id").equals(id)) return f;
        }
        return null;
    }

    private List<JSONObject> fencesOf(String owner) {
        List<JSONObject> out = new java.util.ArrayList<>();
        for (JSONObject f : backend.rows("fences")) {
            // Rows are owned through their "_owner" column. Rows of other owners are skipped.
            if (owner.equals(f.getString("_owner"))) out.add(f);
        }
        return out;
    }

    private static void settle() {
        // Runs everything queued on the main looper, such as list refreshes and shown popups.
        ShadowLooper.idleMainLooper();
    }

    private static void waitForText(Activity activity, String text) {
        // On timeout the error is replaced by one that lists the screen's texts.
        try {
            waitFor(() -> texts(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + texts(activity));
        }
    }

    private static void waitForPopupText(String text) {
        try {
            waitFor(() -> popup() != null && textsOf(popup()).contains(text));
        } catch (AssertionError e) {
            // popup() may have closed by then, so a null list is reported instead.
            throw new AssertionError("no " + text + " in " + (popup() == null ? null : textsOf(popup())));
        }
    }

    /** The content of the popup shown last. */
    private static View popup() {
        // settle first, so a popup that was just posted is showing. A dismissed latest popup gives
        // null, which waitFor conditions treat as absent.
        settle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window == null || !window.isShowing() ? null : window.getContentView();
    }

    private static List<String> textsOf(View view) {
        List<String> out = new java.util.ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        // Empty texts are skipped. Children are visited depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The row of a list that shows the text. */
    private static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView builds a new row view each time, not the one on screen.
            View row = adapter.getView(i, null, list);
            if (textsOf(row).contains(text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of a list that shows the text. */
    private static void click(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (textsOf(row).contains(text)) {
                // The click goes through the list with the built row, its position and the
                // adapter's item id, as a real tap on the row would.
                list.performItemClick(row, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the view inside root that shows the text. */
    private static void tap(View root, String text) {
        View found = find(root, text);
        if (found == null) throw new AssertionError("nothing shows " + text);
        found.performClick();
        settle();
    }

    private static View find(View view, String text) {
        // Only an exact full-text match counts, and the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger drag across the map. */
    private static void drag(MapView map, float dx, float dy) {
        // The finger goes down at (300, 400), makes five moves 10 ms apart, each a fifth of the
        // way, and lifts at 60 ms. For (-200, 150) the moves pass (260, 430) and (220, 460), and
        // the finger lifts at (100, 550).
        long t = SystemClock.uptimeMillis();
        float x = 300, y = 400;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    private static List<?> polygons(AMap map) {
        // The map keeps its polygons in a private "polygons" list.
        return (List<?>) field(map, "polygons");
    }

    @SuppressWarnings("unchecked")
    private static List<LatLng> points(Object polygon) {
        // Each polygon keeps its corners in a private "points" list, in the order they were given.
        return (List<LatLng>) field(polygon, "points");
    }

    /** What the map stand-in keeps (it has no getters for its overlays). */
    private static Object field(Object target, String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses. Any
            // failure becomes an unchecked RuntimeException so callers need no throws clause.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
