/*
 * Static helpers whose only shared state is the app's own preferences file, which holds the
 * per-install id. The image path runs zipImageData or unzipImageData through toThumbnail, which
 * shrinks each image with ImageHelper.fit and THUMBNAIL_SIZE. The other methods stand alone:
 * joining strings, building paths, window and storage access, and snapshots.
 */
package com.evvemex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small helpers shared by the plugins: paths, ids, bytes and images.
 */
public class UtilHelper {

    /** The longest side of a thumbnail, in pixels. */
    public static final int THUMBNAIL_SIZE = 120;

    /**
     * Preference file name and key for the per-install id; changing either makes every install
     * create a new id.
     */
    private static final String PREFERENCES = "com.evvemex.util";
    private static final String APP_UUID = "app.uuid";

    public static String join(String separator, String... parts) {
        // A null array gives an empty string, while a null element is appended as the text null.
        if (parts == null) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) builder.append(separator);
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    public static String composePath(String path1, String path2) {
        return composePath(path1, path2, File.separator);
    }

    /**
     * Joins two parts of a path or url with exactly one separator between them.
     */
    public static String composePath(String path1, String path2, String separator) {
        // Empty or null parts are dropped. Example with "/": "a/" and "/b" give "a/b", "a" and "b"
        // also give "a/b", and only one separator is removed when both sides have one.
        if (StringHelper.isEmpty(path1)) return path2 == null ? "" : path2;
        if (StringHelper.isEmpty(path2)) return path1;
        boolean endsWith = path1.endsWith(separator);
        boolean startsWith = path2.startsWith(separator);
        if (endsWith && startsWith) return path1 + path2.substring(separator.length());
        if (endsWith || startsWith) return path1 + path2;
        return path1 + separator + path2;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * One id per install: made the first time and kept in the app's preferences.
     */
    public static synchronized String getAppUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uuid = preferences.getString(APP_UUID, null);
        // Being synchronized keeps two callers in this process from each making and storing a
        // different id; apply writes to disk later, but the in-memory value can be read at once.
        if (StringHelper.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(APP_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * Counts up from 0 and 1, so fibonacci(0) is 0, fibonacci(1) is 1 and fibonacci(6) is 8; the
     * int wraps around from n = 47.
     */
    public static int fibonacci(int n) {
        int a = 0, b = 1;
        for (int i = 0; i < n; i++) {
            int c = a + b;
            a = b;
            b = c;
        }
        return a;
    }

    public static int toHash(String text) {
        // The sign bit is masked off so the result is never negative; a hashCode of -1 gives
        // 2147483647.
        return text == null ? 0 : text.hashCode() & 0x7fffffff;
    }

    public static void fullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The directory for database files.
     *
     * @param isPrivate  the app's own database directory, else its files directory
     * @param isExternal on external storage when it is mounted
     * @param autoCreate create the directory when it is missing
     * @return the directory, or an empty string when it cannot be had
     */
    public static String getDBDir(Context context, boolean isPrivate, boolean isExternal, boolean autoCreate) {
        File dir;
        // External storage is used only when it is mounted and the app's external files directory
        // exists; otherwise the choice falls through to isPrivate.
        if (isExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalFilesDir(null) != null) {
            dir = new File(context.getExternalFilesDir(null), "databases");
        } else if (isPrivate) {
            // The path of a database named db lies inside the database directory, so its parent is
            // that directory.
            dir = context.getDatabasePath("db").getParentFile();
        } else {
            dir = new File(context.getFilesDir(), "databases");
        }
        if (dir == null) return "";
        if (autoCreate && !dir.exists() && !dir.mkdirs()) return "";
        return dir.getAbsolutePath();
    }

    /**
     * Draws the activity's window into a PNG file.
     *
     * @param markFileOrUrl the file to write (a path or a file url); null or empty for a new file
     *                      in the cache directory
     * @return the file's path, or an empty string when it fails
     */
    public static String getSnapshot(Activity activity, String markFileOrUrl) {
        try {
            View view = activity.getWindow().getDecorView().getRootView();
            // A view that has not been laid out yet has size 0, so the screen size is used
            // instead.
            int width = view.getWidth() > 0 ? view.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
            int height = view.getHeight() > 0 ? view.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file;
            if (StringHelper.isEmpty(markFileOrUrl)) {
                file = new File(activity.getCacheDir(), "snapshot_" + System.currentTimeMillis() + ".png");
            } else if (markFileOrUrl.startsWith("file:")) {
                file = new File(Uri.parse(markFileOrUrl).getPath());
            } else {
                file = new File(markFileOrUrl);
            }
            File parent = file.getParentFile();
            // Missing parent directories are created; the result of mkdirs is not checked, so a
            // failure shows up as an exception from FileOutputStream and an empty result.
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return "";
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] subBytes(byte[] bytes, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }

    /**
     * Packs image data strings (base64, with or without a data url prefix) into one string: a
     * gzipped JSON array in base64. With isThumbnail each image is first made a thumbnail.
     */
    public static String zipImageData(List<String> datas, boolean isThumbnail) throws IOException {
        JSONArray array = new JSONArray();
        // Thumbnails are made before packing, so only the smaller images are stored.
        for (String data : datas) array.put(isThumbnail ? toThumbnail(data) : data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of the try block writes its trailer, which is why the
        // bytes are encoded only after the block.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Unpacks what zipImageData packed; with isThumbnail each image comes back as a thumbnail.
     */
    public static List<String> unzipImageData(String zipData, boolean isThumbnail) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(zipData, Base64.NO_WRAP)))) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the data, and with a non-empty buffer it never returns
            // 0, so the loop ends only at the end.
            for (int n; (n = gzip.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        List<String> datas = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String data = array.getString(i);
            datas.add(isThumbnail ? toThumbnail(data) : data);
        }
        return datas;
    }

    private static String toThumbnail(String data) {
        // In a data url the base64 part starts after the first comma, so for
        // data:image/png;base64,XYZ decoding starts at XYZ.
        int comma = data.startsWith("data:") ? data.indexOf(',') + 1 : 0;
        byte[] image = Base64.decode(data.substring(comma), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        // Bytes that BitmapFactory cannot decode as an image are returned unchanged instead of
        // failing.
        if (bitmap == null) return data;
        Bitmap thumbnail = ImageHelper.fit(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // The thumbnail is always JPEG at quality 80; a data url gets a matching JPEG prefix,
        // while bare base64 stays bare.
        return (comma > 0 ? "data:image/jpeg;base64," : "") + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
