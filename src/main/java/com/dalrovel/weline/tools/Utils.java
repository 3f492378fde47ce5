/*
 * Each helper is a standalone static method, with no state shared beyond three constants. The size
 * helpers come in pairs: the overloads without a context read Resources.getSystem(), and the
 * others read the given context's resources. The extension checks pass a uri through getExtension
 * and look up the lowercased result in a list. showSaveDialog asks first, then runs SDUtils.save
 * on an AsyncTask and reports the outcome with WelineApp.toast. animateMarker reposts one Runnable
 * on a Handler until 500 ms have passed, and setupImageInsideLinear fits an image's layout params
 * to an item's aspect.
 */
package com.dalrovel.weline.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.net.model.common.ExpandedItem;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for screen sizes, the soft keyboard, connectivity, GPS, file types and bitmaps.
 */
public class Utils {

    /**
     * Entries must be lowercase, because getExtension lowercases what it finds before these lists
     * are searched.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3");
    /**
     * Length of animateMarker's run; with a frame every 16 ms that is about 31 position updates.
     */
    private static final long MARKER_ANIMATION_MS = 500;

    /**
     * False when there is no active network at all, because getActiveNetworkInfo then returns
     * null, and also when a network exists but is not connected.
     */
    public static boolean checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Null and empty strings come back unchanged. Only the first character is uppercased and the
     * rest is kept as is, so "hello World" becomes "Hello World".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Uses the system display metrics, so it works without a context (static initialisers).
     */
    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Same rounding, but the density comes from the context's resources and so follows that
     * context's configuration.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int width() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int width(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int height() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * True below API level 16.
     */
    public static boolean isOldAndroid() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view's token is used so the keyboard can still be
        // hidden.
        IBinder token = focus != null ? focus.getWindowToken() : activity.getWindow().getDecorView().getWindowToken();
        hideKeyboard(activity, token);
    }

    public static void hideKeyboard(Context context, IBinder token) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        // Focus is requested first, because the input method is shown for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * When GPS is off, offers to open the system location settings.
     */
    public static void checkGPSEnabled(final Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with only network location on still gets
        // the dialog.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setIcon(R.drawable.ic_weline);
        alert.setTitle(R.string.alert_gps_disabled_title);
        alert.setMessage(R.string.alert_gps_disabled_msg);
        alert.setPositiveButton(R.string.alert_gps_disabled_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        // A null listener means the negative button just dismisses the dialog.
        alert.setNegativeButton(R.string.alert_gps_disabled_cancel, null);
        alert.show();
    }

    public static boolean checkImageExtension(Context context, Uri uri) {
        // A uri whose extension can't be found gives null, and the list never contains null, so
        // the answer is false.
        return IMAGE_EXTENSIONS.contains(getExtension(context, uri));
    }

    public static boolean checkAudioExtension(Context context, Uri uri) {
        return AUDIO_EXTENSIONS.contains(getExtension(context, uri));
    }

    /**
     * The extension comes from the content type the resolver reports, else from the uri's path.
     */
    private static String getExtension(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String ext = null;
        // The reported content type wins: "image/jpeg" maps through MimeTypeMap to an extension.
        // Only when there is no type or no mapping is the path's text after the last dot used.
        String type = context.getContentResolver().getType(uri);
        if (type != null) {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        if (ext == null) {
            String path = uri.getPath();
            if (path != null && path.lastIndexOf('.') >= 0) {
                ext = path.substring(path.lastIndexOf('.') + 1);
            }
        }
        // Locale.US keeps the lowercasing independent of the device language, so "JPG" always
        // becomes "jpg".
        return ext != null ? ext.toLowerCase(Locale.US) : null;
    }

    /**
     * Asks before saving the image at url; the download runs off the main thread and ends with a
     * toast.
     */
    public static void showSaveDialog(final Context context, final String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setIcon(R.drawable.ic_weline);
        alert.setTitle(R.string.alert_save_image_title);
        alert.setMessage(R.string.alert_save_image_msg);
        alert.setPositiveButton(R.string.alert_save_image_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The download blocks, so it runs in doInBackground on a worker thread, and
                // onPostExecute shows the toast back on the main thread.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return SDUtils.save(context, url);
                    }

                    @Override
                    protected void onPostExecute(Boolean ok) {
                        WelineApp.toast(ok ? R.string.toast_image_save_ok : R.string.toast_image_save_err);
                    }
                }.execute();
            }
        });
        alert.setNegativeButton(R.string.alert_save_image_cancel, null);
        alert.show();
    }

    public static Bitmap toGrayscale(Bitmap src) {
        // The result is a new bitmap of the same size; src is left as it is and stays the caller's
        // to recycle.
        Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(gray);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(src, 0, 0, paint);
        return gray;
    }

    /**
     * Draws the drawable res (a nine-patch stretches) into a new bitmap of width x height.
     */
    public static Bitmap getNinepatch(Context context, int res, int width, int height) {
        Drawable d = context.getResources().getDrawable(res);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds must be set before draw, because a drawable paints into its bounds, and a
        // nine-patch stretches to fill them.
        d.setBounds(0, 0, width, height);
        d.draw(new Canvas(b));
        return b;
    }

    /**
     * Moves the marker to toPosition in small steps; hideMarker takes it off the map at the end.
     * The projection turns both ends into screen points, so the marker travels a straight line on
     * the map.
     */
    public static void animateMarker(final Projection projection, final Marker marker, final LatLng toPosition,
                                     final boolean hideMarker) {
        // The Handler binds to the calling thread's looper, so this must be called on a looper
        // thread; every frame runs there.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        // Both ends are turned into screen points once, with the projection as it is now.
        final android.graphics.Point from = projection.toScreenLocation(marker.getPosition());
        final android.graphics.Point to = projection.toScreenLocation(toPosition);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // LinearInterpolator returns its input unchanged, so 250 ms in gives t = 0.5 and
                // the marker sits halfway between from and to.
                float t = interpolator.getInterpolation((float) (SystemClock.uptimeMillis() - start) / MARKER_ANIMATION_MS);
                if (t < 1) {
                    marker.setPosition(projection.fromScreenLocation(new android.graphics.Point(
                            Math.round(from.x + (to.x - from.x) * t),
                            Math.round(from.y + (to.y - from.y) * t))));
                    // Reposts itself about every 16 ms, which is roughly 60 frames a second.
                    handler.postDelayed(this, 16);
                } else {
                    // The last step sets the exact target LatLng rather than a projected point, so
                    // no screen rounding is left in the final position.
                    marker.setPosition(toPosition);
                    if (hideMarker) {
                        marker.remove();
                    }
                }
            }
        });
    }

    /**
     * Sizes a row image from the item's aspect (width / height): as high as maxHeight, narrowed to
     * the screen width. Without an aspect the image gets the full width and maxHeight.
     */
    public static void setupImageInsideLinear(Context context, ImageView iv, String url, int maxHeight, ExpandedItem item) {
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // A null item is treated the same as an item with no aspect.
        double aspect = item != null ? item.getAspect() : 0;
        int maxWidth = width(context);
        if (aspect > 0) {
            // With maxHeight 300 and aspect 1.5 the image is 450 x 300. On a 400 px screen it
            // becomes 400 wide and 400 / 1.5 = 266 high.
            int w = (int) (maxHeight * aspect);
            int h = maxHeight;
            if (w > maxWidth) {
                w = maxWidth;
                h = (int) (maxWidth / aspect);
            }
            lp.width = w;
            lp.height = h;
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = maxHeight;
        }
        iv.setLayoutParams(lp);
    }
}
