/*
 * One shared instance keeps a ContentResolver, set by init, and a map of buckets keyed by bucket
 * id. getImagesBucketList builds the map on first use or on refresh. The build first loads a map
 * from image id to thumbnail path, then walks all images newest-modified first and appends each
 * one to its bucket, creating the bucket on first sight. init must have been called before the
 * first build, because both queries go through cr.
 */
package com.melnevan.tianshui.ui.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.melnevan.tianshui.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the phone's images from MediaStore and groups them into buckets (album folders), each with
 * its name, count and images (id, file path and thumbnail path).
 */
public class AlbumHelper {

    /**
     * Created lazily by getHelper and shared by every caller.
     */
    private static AlbumHelper instance;

    private ContentResolver cr;
    /**
     * A LinkedHashMap keeps buckets in insertion order, so the returned list orders them by their
     * most recently modified image.
     */
    private final HashMap<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();
    /**
     * Set only when the image query finishes without an exception, so after a failure the next
     * call tries again; a null cursor still counts as built and gives an empty list.
     */
    private boolean hasBuildImagesBucketList = false;

    private AlbumHelper() {
    }

    public static AlbumHelper getHelper() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public void init(Context context) {
        // Only the first context's resolver is kept; later calls leave it unchanged.
        if (cr == null) {
            cr = context.getContentResolver();
        }
    }

    /**
     * The buckets found, built on the first call; refresh reads MediaStore again.
     */
    public List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (refresh || !hasBuildImagesBucketList) {
            buildImagesBucketList();
        }
        // A new list on each call, so callers can reorder or shorten it without touching
        // bucketList, though the buckets in it are the shared ones.
        return new ArrayList<ImageBucket>(bucketList.values());
    }

    /** Thumbnail file path of each image id that has one. */
    private HashMap<String, String> getThumbnails() {
        HashMap<String, String> thumbnails = new HashMap<String, String>();
        Cursor cur = null;
        try {
            cur = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA},
                    null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Keys are the image id as a string, so they match the string ids that
                    // buildImagesBucketList looks up; if two thumbnail rows name the same image,
                    // the later row wins.
                    thumbnails.put(String.valueOf(cur.getInt(0)), cur.getString(1));
                }
            }
        } catch (Exception e) {
            L.handleException(e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return thumbnails;
    }

    private void buildImagesBucketList() {
        // Cleared first so that a refresh rebuilds from scratch instead of adding every image a
        // second time.
        bucketList.clear();
        HashMap<String, String> thumbnails = getThumbnails();
        Cursor cur = null;
        try {
            cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cur != null) {
                while (cur.moveToNext()) {
                    String id = cur.getString(0);
                    String path = cur.getString(1);
                    String bucketId = cur.getString(2);
                    String bucketName = cur.getString(3);
                    // Rows without a file path are skipped and count toward no bucket.
                    if (path == null) {
                        continue;
                    }

                    ImageBucket bucket = bucketList.get(bucketId);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        bucket.bucketName = bucketName;
                        // An ArrayList, so AlbumActivity can pass it on as a Serializable extra.
                        bucket.imageList = new ArrayList<ImageItem>();
                        bucketList.put(bucketId, bucket);
                    }
                    ImageItem imageItem = new ImageItem();
                    imageItem.imageId = id;
                    imageItem.imagePath = path;
                    // Null when the image has no thumbnail row.
                    imageItem.thumbnailPath = thumbnails.get(id);
                    bucket.imageList.add(imageItem);
                    bucket.count++;
                }
            }
            hasBuildImagesBucketList = true;
        } catch (Exception e) {
            L.handleException(e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
}
