/*
 * Exercises posting: paging lists of own and all posts, publishing text of a chosen type,
 * attaching album photos with a nine-photo cap, and passing a picked or captured photo to the
 * cropper. Other accounts sign in and post through plain HTTP form posts to the backend, done by
 * akOf and post. MediaProvider, registered at the MediaStore authority, serves image rows for
 * files the tests write to external storage. Screens started for a result are started by hand from
 * the recorded intent and their result is handed back with receiveResult, so each flow chains
 * start, act and receiveResult. posts and post read the list past its header views.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.model.TianshuiInfoListItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostTest extends AppTestBase {

    private static final String LIST_PATH = "/superapp/monitoryInfo/findList.action";

    @Test
    public void postsPageMineOrAll() throws Exception {
        signIn("13800000041", "secret", "Alice");
        String mine = SafeCloudApp.getMyLoginInfo().getCAk();
        String bobs = akOf(backend.addAccount("13800000042", "secret", "Bob"), "13800000042");
        // 22 own posts plus 3 of Bob's make 25, more than one page of 20.
        for (int i = 1; i <= 22; i++) post("monitoryInfo/saveMonitoryInfo.action", mine, "stId=1&msgType=1&content=Mine+" + i);
        for (int i = 1; i <= 3; i++) post("monitoryInfo/saveMonitoryInfo.action", bobs, "stId=1&msgType=2&content=Bobs+" + i);

        InformationActivity all = start(InformationActivity.class, new Intent().putExtra("type", InformationActivity.ALL));
        ListView lv = posts(all, 20);
        // The all list is newest first, so Bob's last post leads it.
        assertEquals("Bobs 3", post(lv, 0).getContent());
        all.onLoadMore();
        waitFor(rows(lv, 25));
        // Loading more asks for history with historyOrNewest "1".
        assertEquals("1", backend.lastParams(LIST_PATH).get("historyOrNewest"));
        // Row 24 of 25 is the oldest post, the first one Alice made.
        assertEquals("Mine 1", post(lv, 24).getContent());

        InformationActivity my = start(InformationActivity.class, new Intent().putExtra("type", InformationActivity.SPECIFY));
        // The specify list holds only Alice's posts: 20, then 22 after one load more.
        lv = posts(my, 20);
        my.onLoadMore();
        waitFor(rows(lv, 22));
        for (int i = 0; i < 22; i++) {
            assertEquals("Alice", post(lv, i).getStName());
        }
        // A short page ends the paging.
        my.onLoadMore();
        ShadowLooper.idleMainLooper();
        // Still 22 after the last load.
        assertEquals(22, count(lv));
    }

    @Test
    public void publishTextOfAChosenType() {
        final String me = signIn("13800000043", "secret", "Alice");
        ChoosePublishTypeActivity choose = start(ChoosePublishTypeActivity.class, new Intent());
        final GridView tags = (GridView) choose.findViewById(R.id.grid_tag);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return tags.getAdapter() != null && tags.getAdapter().getCount() == 2;
            }
        });
        // The second type is expected to reach the publish screen as msgType "2".
        tags.performItemClick(tags.getAdapter().getView(1, null, tags), 1, 1);
        choose.findViewById(R.id.banner_right_text).performClick();
        PublishActivity publish = (PublishActivity) next(choose);
        assertEquals("2", publish.getIntent().getStringExtra("msgType"));

        publish.findViewById(R.id.banner_right_text).performClick();
        ShadowLooper.idleMainLooper();
        // Sending with no content shows the input prompt.
        assertEquals(publish.getString(R.string.pls_input_msg_content), popupText(publish));

        ((EditText) publish.findViewById(R.id.edt_publish_content)).setText("Lost cat near the park");
        publish.findViewById(R.id.banner_right_text).performClick();
        final PublishActivity p = publish;
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return p.isFinishing();
            }
        });
        JSONObject post = postsOf(me).get(0);
        assertEquals("Lost cat near the park", post.getString("content"));
        assertEquals("2", post.getString("msgType"));
        // A post without photos stores imgs as an empty string.
        assertEquals("", post.getString("imgs"));
    }

    @Test
    public void publishPhotosFromAnAlbumAndViewOne() throws Exception {
        final String me = signIn("13800000044", "secret", "Alice");
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (int i = 0; i < 3; i++) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            // Each image differs by one red pixel at (i, i).
            img.setRGB(i, i, 0xFF0000);
            ImageIO.write(img, "jpg", new File(camera, "p" + i + ".jpg"));
        }
        // Columns follow the order of all in query: id, path, bucket id, bucket name; one shared
        // bucket makes the album show a single entry.
        MediaProvider.rows = new Object[][]{
                {"1", new File(camera, "p0.jpg").getPath(), "b1", "Camera"},
                {"2", new File(camera, "p1.jpg").getPath(), "b1", "Camera"},
                {"3", new File(camera, "p2.jpg").getPath(), "b1", "Camera"}};
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        InformationActivity info = start(InformationActivity.class, new Intent().putExtra("type", InformationActivity.SPECIFY));
        info.findViewById(R.id.banner_right_text).performClick();
        PublishActivity publish = (PublishActivity) next(info);
        GridView grid = (GridView) publish.findViewById(R.id.grid_img);
        // Tapping the first tile of the photo grid opens the chooser popup.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        View chooser = latestPopup(publish).getContentView();
        chooser.findViewById(R.id.item_popupwindows_Photo).performClick();

        Intent albumRequest = shadowOf(publish).getNextStartedActivityForResult().intent;
        AlbumActivity album = start(AlbumActivity.class, albumRequest);
        GridView buckets = (GridView) album.findViewById(R.id.gridview);
        assertEquals(1, buckets.getAdapter().getCount());
        buckets.performItemClick(buckets.getAdapter().getView(0, null, buckets), 0, 0);
        shadowOf(publish).receiveResult(albumRequest, Activity.RESULT_OK, shadowOf(album).getResultIntent());

        Intent gridRequest = shadowOf(publish).getNextStartedActivityForResult().intent;
        PublishImageGridActivity pick = start(PublishImageGridActivity.class, gridRequest);
        GridView images = (GridView) pick.findViewById(R.id.gridview);
        assertEquals(3, images.getAdapter().getCount());
        // Ticks the first and third images.
        images.getAdapter().getView(0, null, images).findViewById(R.id.image).performClick();
        images.getAdapter().getView(2, null, images).findViewById(R.id.image).performClick();
        pick.findViewById(R.id.bt).performClick();
        shadowOf(publish).receiveResult(gridRequest, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // Two chosen photos plus one further tile.
        assertEquals(3, grid.getAdapter().getCount());

        ((EditText) publish.findViewById(R.id.edt_publish_content)).setText("Two photos");
        publish.findViewById(R.id.banner_right_text).performClick();
        final PublishActivity p = publish;
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return p.isFinishing();
            }
        });
        // imgs holds the uploaded names joined by commas, each stored on the backend.
        String[] names = postsOf(me).get(0).getString("imgs").split(",");
        assertEquals(2, names.length);
        for (String name : names) assertNotNull(name, backend.file(name));

        InformationActivity again = start(InformationActivity.class, new Intent().putExtra("type", InformationActivity.SPECIFY));
        ListView lv = posts(again, 1);
        assertEquals(2, post(lv, 0).getImages().size());
        // The first post row sits after the header views.
        View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        row.findViewById(R.id.img_2).performClick();
        Activity viewer = next(again);
        assertTrue(viewer instanceof ImageViewActivity);
        // img_2 opens the second photo, so the viewer gets names[1].
        assertEquals(names[1], viewer.getIntent().getStringExtra("imagePath"));
        final ImageView full = (ImageView) viewer.findViewById(R.id.img_full);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Picasso hands its results over in batches, 200 ms apart on the clock.
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                return full.getDrawable() instanceof BitmapDrawable
                        && shadowOf(full.getDrawable()).getCreatedFromResId() == -1;
            }
        });
        // The viewer fetched the photo from the image server path.
        assertTrue(backend.paths().contains("/imageServer/imgService/" + names[1]));
    }

    @Test
    public void aPostTakesAtMostNinePhotos() {
        signIn("13800000046", "secret", "Alice");
        ArrayList<com.melnevan.tianshui.ui.album.ImageItem> album = new ArrayList<com.melnevan.tianshui.ui.album.ImageItem>();
        for (int i = 0; i < 3; i++) {
            com.melnevan.tianshui.ui.album.ImageItem item = new com.melnevan.tianshui.ui.album.ImageItem();
            item.imageId = String.valueOf(i);
            item.imagePath = "/sdcard/DCIM/Camera/p" + i + ".jpg";
            album.add(item);
        }
        PublishImageGridActivity pick = start(PublishImageGridActivity.class, new Intent()
                .putExtra("imagelist", album).putExtra(PublishActivity.EXTRA_ALREADY_SELECTED, 7));
        GridView images = (GridView) pick.findViewById(R.id.gridview);
        for (int i = 0; i < 3; i++) {
            images.getAdapter().getView(i, null, images).findViewById(R.id.image).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertEquals("最多选择9张图片", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("完成(9)", ((android.widget.Button) pick.findViewById(R.id.bt)).getText().toString());
        pick.findViewById(R.id.bt).performClick();
        assertEquals(java.util.Arrays.asList("/sdcard/DCIM/Camera/p0.jpg", "/sdcard/DCIM/Camera/p1.jpg"),
                shadowOf(pick).getResultIntent().getSerializableExtra("imagelist"));
    }

    @Test
    public void aPickedOrTakenPhotoReachesTheCropperWithItsPathAndTurn() throws Exception {
        signIn("13800000045", "secret", "Alice");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        File picked = new File(camera, "picked.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // A single image, so the gallery shows the camera tile plus one photo.
        MediaProvider.rows = new Object[][]{{"1", picked.getPath(), "b1", "Camera"}};
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        PersonalInfoActivity profile = start(PersonalInfoActivity.class, new Intent());

        // A photo from the gallery.
        Intent crop = pickInGallery(profile, 1, null);
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked.getPath(), crop.getStringExtra("uri"));
        assertEquals(0, crop.getIntExtra("degree", -1));

        // A photo taken turned a quarter: the cropper is told to turn it back.
        crop = pickInGallery(profile, 0, "6");
        assertTrue(crop.getStringExtra("uri").endsWith(".jpg"));
        assertEquals(90, crop.getIntExtra("degree", -1));
    }

    /**
     * Opens the gallery from the profile's avatar, taps a tile (0 = the camera, whose shot gets the
     * given EXIF orientation), hands its result back, and returns what the profile starts next.
     */
    private static Intent pickInGallery(PersonalInfoActivity profile, int tile, String orientation) throws Exception {
        profile.findViewById(R.id.rl_avatar).performClick();
        Intent galleryRequest = shadowOf(profile).getNextStartedActivityForResult().intent;
        final ImageGalleryActivity gallery = start(ImageGalleryActivity.class, galleryRequest);
        final GridView grid = (GridView) gallery.findViewById(R.id.grid);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Two tiles: the camera and the one image.
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
            }
        });
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
        // Tile 0 asks for a capture; a JPEG with the given orientation is written to the
        // EXTRA_OUTPUT path before the camera result is handed back.
        if (orientation != null) {
            Intent shot = shadowOf(gallery).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
            File out = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            android.media.ExifInterface exif = new android.media.ExifInterface(out.getPath());
            exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
            shadowOf(gallery).receiveResult(shot, Activity.RESULT_OK, new Intent());
        }
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        shadowOf(profile).receiveResult(galleryRequest, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        // What the profile starts after the gallery result is expected to be the cropper.
        return shadowOf(profile).getNextStartedActivityForResult().intent;
    }

    // ------------------------------------------------------------------ helpers

    /** The phone's image store: MediaStore rows for the images that the test put on the card. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by each test before registering the provider.
         */
        static Object[][] rows = new Object[0][];

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] all = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            // Other URIs get an empty cursor with every column.
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) return new MatrixCursor(all);
            String[] columns = projection == null ? all : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] r : rows) {
                Object[] out = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Each requested column is looked up by name in all, so values follow the
                    // projection's order; for {DATA, _ID} a row gives the path, then the id.
                    out[i] = r[java.util.Arrays.asList(all).indexOf(columns[i])];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        /**
         * Read-only: the remaining operations do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static ListView posts(Activity activity, int n) {
        ListView lv = (ListView) activity.findViewById(R.id.lv_info);
        waitFor(rows(lv, n));
        return lv;
    }

    private static TianshuiInfoListItem post(ListView lv, int index) {
        // Adapter positions count the header views, so index 0 is the first post.
        return (TianshuiInfoListItem) lv.getAdapter().getItem(lv.getHeaderViewsCount() + index);
    }

    private static List<JSONObject> postsOf(String userId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : backend.rows("posts")) {
            // Inserting at the front reverses the backend order, so index 0 is the newest post.
            if (userId.equals(r.getString("_user"))) out.add(0, r);
        }
        return out;
    }

    /** Signs in another account on the backend (as its own phone would) and returns its ak. */
    private static String akOf(String userId, String phone) throws Exception {
        // The form is not encoded here, so the phone number and password go as given.
        String answer = post("account/login.action", null, "loginname=" + phone + "&password=secret");
        return JSONObject.parseObject(JSONObject.parseObject(answer).getString("result")).getString("cAk");
    }

    /**
     * Posts a form that the caller has already encoded (e.g. "content=Mine+1"), prefixed by the
     * url-encoded ak when one is given; fails unless the answer is HTTP 200 without "state":1.
     */
    private static String post(String action, String ak, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "superapp/" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(((ak == null ? "" : "ak=" + URLEncoder.encode(ak, "UTF-8") + "&") + form).getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
        java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        // An empty body gives an empty string, since Scanner then has no token.
        String body = s.hasNext() ? s.next() : "";
        c.getInputStream().close();
        assertFalse(body, body.contains("\"state\":1"));
        return body;
    }

    private static PopupWindow latestPopup(Activity activity) {
        // Idles first so a popup opened by the last click is already shown.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup;
    }

    private static String popupText(Activity activity) {
        try {
            java.lang.reflect.Field f = com.melnevan.tianshui.ui.TopBannerActivity.class.getDeclaredField("mpopupInfoWindow");
            f.setAccessible(true);
            PopupWindow popup = (PopupWindow) f.get(activity);
            // Returns an empty string when no info popup is showing.
            if (popup == null || !popup.isShowing()) return "";
            return ((android.widget.TextView) popup.getContentView().findViewById(R.id.dialog_body)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
