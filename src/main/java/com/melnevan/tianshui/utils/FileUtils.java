package com.melnevan.tianshui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading, shrinking, turning and writing the images the app uploads.
 */
public class FileUtils {

    /** Longest side of an image after revitionImageSize. */
    private static final int MAX_REVISION_SIZE = 1000;
    /** Longest side of an image written by saveResizedBitmap. */
    private static final int MAX_UPLOAD_SIZE = 1280;

    /** The rotation (0, 90, 180 or 270) that the image's EXIF orientation asks for. */
    public static int readPictureDegree(String path) {
        try {
            return degreeOf(new ExifInterface(path));
        } catch (IOException e) {
            L.handleException(e);
            return 0;
        }
    }

    private static int degreeOf(ExifInterface exif) {
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Decodes the image at path shrunk by powers of two until both sides are at most
     * MAX_REVISION_SIZE, and turns it by degree.
     */
    public static Bitmap revitionImageSize(Context context, String path, int degree) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(new FileInputStream(path), options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, MAX_REVISION_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(new FileInputStream(path), options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        return Utils.rotate(bitmap, degree);
    }

    /**
     * Writes the bitmap as a JPEG of the given quality to path, making its folder if needed.
     * With overwrite false an existing file is kept and false is returned.
     */
    public static boolean saveBitmapToSDCard(Bitmap bitmap, String path, boolean overwrite, int quality)
            throws IOException {
        File file = new File(path);
        if (file.exists() && !overwrite) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the image at uri (a file path, file:// or content:// address), shrunk to at most
     * MAX_UPLOAD_SIZE on its longest side and turned upright, as Utils.CACHE_FOLDER/name.
     */
    public static void saveResizedBitmap(Context context, Uri uri, String name) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(open(context, uri), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new FileNotFoundException("not an image: " + uri);
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, MAX_UPLOAD_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(open(context, uri), options);
        if (bitmap == null) {
            throw new FileNotFoundException("not an image: " + uri);
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            bitmap = Utils.rotate(bitmap, readPictureDegree(uri.getPath()));
        } else {
            bitmap = Utils.rotate(bitmap, readContentDegree(context, uri));
        }
        try {
            saveBitmapToSDCard(bitmap, Utils.CACHE_FOLDER + File.separator + name, true, 80);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private static int readContentDegree(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        InputStream in = null;
        try {
            in = open(context, uri);
            return degreeOf(new ExifInterface(in));
        } catch (IOException e) {
            L.handleException(e);
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    L.handleException(e);
                }
            }
        }
    }

    private static InputStream open(Context context, Uri uri) throws FileNotFoundException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }

    private static Bitmap decode(InputStream in, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                L.handleException(e);
            }
        }
    }

    private static int sampleSize(int width, int height, int maxSide) {
        int sample = 1;
        while (Math.max(width, height) / sample > maxSide) {
            sample *= 2;
        }
        return sample;
    }
}
