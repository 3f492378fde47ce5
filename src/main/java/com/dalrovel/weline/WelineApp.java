/*
 * An Application subclass that keeps a static reference to itself, so static helpers anywhere in
 * the app can reach a Context, and that caches the connection state, the device's ANDROID_ID and
 * the current locale. onCreate fills these caches and registers one receiver that keeps the
 * connection state and locale current from broadcasts. It also installs a crash handler that logs
 * to external storage and initialises the formatter and notification helpers. Every static helper
 * calls getContext(), so none may run before onCreate sets instance. The helpers cover styled
 * toasts, media thumbnails, handing files to UploadService, notification sounds, device naming and
 * relaunching the app.
 */
package com.dalrovel.weline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.tools.CustomExceptionHandler;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.NotificationMgr;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.SDUtils;
import com.dalrovel.weline.tools.UploadService;
import com.dalrovel.weline.tools.Utils;

import java.io.File;
import java.util.Locale;

import retrofit.RestAdapter;

public class WelineApp extends Application {
    public final static String TAG = "Weline";
    /**
     * Read only in onCreate, so setting it true later does not enable the Picasso debug flags or
     * run setTestData.
     */
    public static boolean TESTMODE = false;
    public static boolean TESTBUTTON = false;
    public static RestAdapter.LogLevel LOG = RestAdapter.LogLevel.BASIC;
    /**
     * Set in onCreate and cleared in onTerminate, so getContext and getInstance return null before
     * the first and after the second.
     */
    private static WelineApp instance;
    /**
     * Every toast overload applies these values: the toast is centred and moved up by 10 pixels,
     * because the y offset is negative.
     */
    private static int toastGravity = Gravity.CENTER;
    private static int toastOffsetY = -10;
    /**
     * Read eagerly in onCreate; getAndroidId reads it again whenever it is null or empty.
     */
    private static String deviceId;
    /**
     * Replaced on each locale broadcast; getLocale and getCountry return null while it is null.
     */
    private static Locale locale;
    private IntentFilter filter;
    /**
     * Stays true until onCreate runs the first check, and then changes only when the receiver gets
     * a connectivity broadcast.
     */
    private boolean hasConnection = true;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The two actions are tested in separate if blocks, and an intent carries a single
            // action, so at most one block runs per broadcast.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean hasConn = Utils.checkConnection(WelineApp.getContext());
                Log.d(TAG, "connection.changed to = " + hasConn);
                hasConnection = hasConn;
            }
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                // The field is refreshed before changeLocale so that getLocale, which changeLocale
                // sends to the server, returns the new language.
                locale = getResources().getConfiguration().locale;
                changeLocale();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because checkConnection and the later init calls receive
        // getContext(), which is null until this line runs.
        instance = this;
        hasConnection = Utils.checkConnection(getContext());
        deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        locale = getResources().getConfiguration().locale;
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // The same receiver instance is unregistered in onTerminate.
        registerReceiver(receiver, filter);
        //register crash debug
        String url = System.getProperty("weline.crashlog", "http://logs.example/android_log/upload.php");
        File localPath = new File(Environment.getExternalStorageDirectory(), "weline_log");
        if (!localPath.isDirectory()) {
            localPath.mkdirs();
        }
        CustomExceptionHandler exHandler = new CustomExceptionHandler(this, localPath.getAbsolutePath(), url);
        // This replaces the default handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(exHandler);
        Formatter.init(getContext());
        NotificationMgr.init(getContext());
        if (TESTMODE) {
            //for show when debug
            PicassoLoader.get().setIndicatorsEnabled(true);
            PicassoLoader.get().setLoggingEnabled(true);
            setTestData();
        }
    }

    private void setTestData() {

    }

    /**
     * The language is sent to the server only when it is non-empty; for example, a null locale
     * gives a null language and no request. After that, the resources' current configuration is
     * applied again with the base context's display metrics.
     */
    private void changeLocale() {
        String language = null;
        if (locale != null) {
            language = locale.getLanguage();
        }
        Log.d(TAG, "locale changed to " + language);
        if (!TextUtils.isEmpty(language)) {
            API.getInstance().profile().updateLang(getLocale(), new RetrofitTextCallback<>(true));
        }
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
        resources.updateConfiguration(configuration, dm);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Removes the receiver registered in onCreate.
        unregisterReceiver(receiver);
        instance = null;
    }

    public static Context getContext() {
        return instance;
    }

    public static WelineApp getInstance() {
        return instance;
    }

    /**
     * Returns the last value stored by onCreate or by the receiver, not the result of a fresh
     * check.
     */
    public boolean hasConnection() {
        return hasConnection;
    }

    /**
     * 显示消息提示
     *
     * @param text 消息文本
     */
    public static void toast(String text) {
        toast(text, false);
    }

    /**
     * 显示消息提示
     *
     * @param textId 消息资源ID
     */
    public static void toast(int textId) {
        toast(textId, false);
    }

    /**
     * Null or empty text shows nothing; isLong chooses LENGTH_LONG instead of LENGTH_SHORT.
     */
    public static void toast(String text, boolean isLong) {
        if (!TextUtils.isEmpty(text)) {
            Toast t = Toast.makeText(getContext(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            t.setGravity(toastGravity, 0, toastOffsetY);
            t.show();
        }
    }

    public static void toast(int textId, boolean isLong) {
        // Id 0 is skipped, so callers can pass 0 to mean no message.
        if (textId != 0) {
            Toast t = Toast.makeText(getContext(), textId, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            t.setGravity(toastGravity, 0, toastOffsetY);
            t.show();
        }
    }

    /**
     * Queries only the _ID column of the uri, takes the id from the first row and asks MediaStore
     * for its MINI_KIND thumbnail. loadInBackground runs on the calling thread. Any failure is
     * caught and returns null, such as an empty result, where getLong after moveToFirst throws.
     */
    public static Bitmap getThumbnail(Uri uri) {
        Bitmap thumbnail = null;
        try {
            String[] proj = {MediaStore.Images.Media._ID};
            CursorLoader cursorLoader = new CursorLoader(getContext(), uri, proj, null, null, null);
            Cursor cursor = cursorLoader.loadInBackground();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            cursor.moveToFirst();
            long imageId = cursor.getLong(column_index);
            cursor.close();
            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                    getContext().getContentResolver(), imageId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbnail;
    }

    /**
     * The content Uri is turned into a file path through resolve before the service starts, so
     * UploadService receives a path string rather than the Uri.
     */
    public static void uploadImage(Uri uri, boolean isAvatar) {
        Intent intent = new Intent(getContext(), UploadService.class);
        intent.putExtra(UploadService.EXTRA, resolve(uri));
        // UploadService.TYPE is TYPE_IMAGE for images and TYPE_AUDIO for audio (see uploadAudio);
        // the avatar flag is sent only with images.
        intent.putExtra(UploadService.TYPE, UploadService.TYPE_IMAGE);
        intent.putExtra(UploadService.AVATAR, isAvatar);
        getContext().startService(intent);
    }

    public static void uploadImage(Uri uri) {
        uploadImage(uri, false);
    }

    public static void uploadAudio(Uri uri) {
        Intent intent = new Intent(getContext(), UploadService.class);
        intent.putExtra(UploadService.EXTRA, resolve(uri));
        intent.putExtra(UploadService.TYPE, UploadService.TYPE_AUDIO);
        getContext().startService(intent);
    }

    public static String resolve(Uri contentUri) {
        Log.d(TAG, "resolving: " + contentUri);
        String resolved = SDUtils.getPath(getContext(), contentUri);
        Log.d(TAG, "resolved: " + resolved);
        return resolved;
    }

    /**
     * Plays the default notification sound once; any exception, including the one raised when
     * getRingtone returns null, is printed and ignored.
     */
    public static void sound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAndroidId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * The startsWith test is case-sensitive. With manufacturer "LGE" and model "LGE Nexus", only
     * the model goes through Utils.capitalize. With model "Nexus 5", the result is
     * capitalize("LGE") + " Nexus 5".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return Utils.capitalize(model);
        } else {
            return Utils.capitalize(manufacturer) + " " + model;
        }
    }

    public static String getLocale() {
        // Returns the language code only, for example "en" for an English locale with any country.
        return locale != null ? locale.getLanguage() : null;
    }

    public static String getCountry() {
        return locale != null ? locale.getCountry() : null;
    }

    /**
     * Starts the package's launcher activity with FLAG_ACTIVITY_CLEAR_TOP; when no launch intent
     * exists, nothing happens.
     */
    public static void restart() {
        String pkg = getContext().getPackageName();
        PackageManager pm = getContext().getPackageManager();
        if (pm != null) {
            Intent intent = pm.getLaunchIntentForPackage(pkg);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(intent);
            }
        }
    }
}
