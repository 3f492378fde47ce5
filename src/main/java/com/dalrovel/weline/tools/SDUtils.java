package com.dalrovel.weline.tools;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalrovel.weline.net.model.common.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Files on the device's storage: saving images from the server, turning picked uris into file
 * paths, and the stub file sent in place of a missing post image.
 */
public class SDUtils {
    public static final String TAG = "SDUtils";
    private static final String DIR = "Weline";
    private static final String STUB = "stub";

    /**
     * A file uri gives its path. A content uri gives the file the media store names; when it names
     * none, the content is copied into the cache and that copy's path is returned. Null when
     * nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        String path = null;
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (data >= 0) path = cursor.getString(data);
                if (display >= 0) name = cursor.getString(display);
            }
        } catch (Exception e) {
            Log.e(TAG, "query " + uri, e);
        } finally {
            if (cursor != null) cursor.close();
        }

        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            path = copyToCache(context, uri, TextUtils.isEmpty(name) ? uri.getLastPathSegment() : name);
        }
        return path;
    }

    private static String copyToCache(Context context, Uri uri, String name) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            File file = new File(context.getCacheDir(), new File(name != null ? name : "picked").getName());
            copy(in, new FileOutputStream(file));
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "copy " + uri, e);
            return null;
        }
    }

    /**
     * Downloads url into Pictures/Weline and lets the gallery know. Blocking: call it off the main
     * thread.
     */
    public static boolean save(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            String name = Uri.parse(url).getLastPathSegment();
            if (TextUtils.isEmpty(name)) {
                name = "weline_" + System.currentTimeMillis() + ".jpg";
            }
            File file = new File(dir, name);

            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            copy(conn.getInputStream(), new FileOutputStream(file));

            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "save " + url, e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static boolean save(Context context, Image image) {
        return save(context, image.image);
    }

    /**
     * An empty file in the cache, sent as the "fake" part of a post or comment without an image.
     */
    public static File createStub(Activity activity) {
        File stub = new File(activity.getCacheDir(), STUB);
        try {
            stub.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "createStub", e);
        }
        return stub;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
