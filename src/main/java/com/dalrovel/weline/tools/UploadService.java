/*
 * Started service that uploads one audio or image file named in its starting intent and then stops
 * itself. onStartCommand reads the path, type and avatar flag and calls doUpload. Audio is sent
 * from a low-priority background thread as a multipart post followed by a registration call;
 * images go through an asynchronous API call with a callback. Each path ends by logging the
 * result, with a Notifier event and a cancelled notification on success, and then calls stopSelf.
 */
package com.dalrovel.weline.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.dalrovel.weline.HelloActivity;
import com.dalrovel.weline.R;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.MultipartUtility;
import com.dalrovel.weline.net.model.AudioUploadResponse;
import com.dalrovel.weline.net.model.audio.AddAudioResponse;
import com.dalrovel.weline.net.model.images.ImageAddResponse;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UploadService extends Service {

    public static final String TAG = "UploadService";

    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_IMAGE = 1;

    /**
     * Intent extra keys: EXTRA holds the file path, TYPE one of the TYPE_ constants, and AVATAR
     * whether an image is the user's avatar.
     */
    public static final String EXTRA = "UploadServiceExtra";
    public static final String TYPE = "UploadServiceType";
    public static final String AVATAR = "UploadServiceAvatar";

    private Callback<AddAudioResponse> uploadCallback = new Callback<AddAudioResponse>() {
        @Override
        public void success(AddAudioResponse r, Response response) {
            if (r.isOK()) {
                showUploadSuccess();
                Notifier.eventAudioUploaded(null);
            } else {
                showUploadError();
            }
            stopSelf();
        }

        @Override
        public void failure(RetrofitError error) {
            error.printStackTrace();
            Log.e(TAG, "UPLOAD_ERR");
            showUploadNotification(R.string.player_uploaded_fail, true);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filePath = intent.getStringExtra(EXTRA);
        // A missing type defaults to TYPE_AUDIO; any value other than TYPE_AUDIO is uploaded as an
        // image.
        int type = intent.getIntExtra(TYPE, TYPE_AUDIO);
        boolean isAvatar = intent.getBooleanExtra(AVATAR, false);

        // A null or empty path starts no upload and stops the service at once.
        if (!TextUtils.isEmpty(filePath))
            doUpload(filePath, type, isAvatar);
        else
            stopSelf();

        // START_NOT_STICKY means that if the process is killed mid-upload, the system does not
        // restart the service, so that upload is not retried.
        return START_NOT_STICKY;
    }

    private void doUpload(String filePath, int type, boolean isAvatar) {
        File file = new File(filePath);

        // Both branches return without waiting for the upload to finish, so showUploading runs
        // right after the upload has started.
        if (type == TYPE_AUDIO)
            uploadAudio(file);
        else
            uploadImage(file, isAvatar);

        showUploading();
    }

    private void uploadAudio(final File file) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Runs off the main thread because the multipart post and the registration call
                // below both block on the network.
                try {
                    String charset = "UTF-8";
                    String requestURL = API.getInstance().audio().getAudioServerName();
                    MultipartUtility multipart = new MultipartUtility(requestURL, charset);

                    multipart.addFilePart("audio", file);

                    String response = multipart.finish();

                    // Gson returns null for an empty body; the isOK call that follows then throws,
                    // and the catch reports an error, as it does for any I/O failure.
                    AudioUploadResponse uploadResponse = new Gson().fromJson(response, AudioUploadResponse.class);
                    boolean ok = uploadResponse.isOK();
                    if (ok) {
                        AudioUploadResponse.AudioUpload r = uploadResponse.response;

                        // The file is registered with the API only after the audio server accepts
                        // it, using the url, name and duration that server returned.
                        ok = API.getInstance().audio().upload(r.url, r.name, r.duration).isOK();
                    }

                    // Done only when both the audio server and the registration answered OK.
                    if (ok) {
                        showUploadSuccess();
                        Notifier.eventAudioUploaded(null); //refresh
                    } else {
                        showUploadError();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showUploadError();
                }
                // Reached after success, a failed check or a caught exception, so the service
                // stops once this thread's work ends.
                stopSelf();
            }
        });
        // Minimum priority keeps the upload thread from competing with the UI thread for CPU time.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void uploadImage(File file, boolean isAvatar) {
	    API.getInstance().images().upload(file, makeUploadImageCallback(isAvatar));
    }

	private Callback<ImageAddResponse> makeUploadImageCallback(final boolean isAvatar) {
		return new Callback<ImageAddResponse>() {
			@Override
			public void success(ImageAddResponse r, Response response) {
				if (r.isOK()) {
					showUploadSuccess();
	                // The avatar flag only chooses which Notifier event receives the server's
	                // response.
	                if (isAvatar) {
	                    Notifier.eventAvatarUploaded(r.response);
	                } else {
	                    Notifier.eventImageUploaded(r.response);
	                }
				} else {
					showUploadError();
				}
				stopSelf();
			}

			@Override
			public void failure(RetrofitError error) {
                error.printStackTrace();
				showUploadError();
				stopSelf();
			}
		};
	}

    /**
     * A single fixed id, so each upload notification replaces the previous one, and
     * cancelNotification removes it.
     */
    private int mNotificationId = 210;

    private void showUploading() {
    }

    private void showUploadSuccess() {
	    Log.d(TAG, "UPLOAD_OK");
        cancelNotification();
    }

    private void showUploadError() {
	    Log.e(TAG, "UPLOAD_ERR");
    }

    private void showUploadNotification(int stringId, boolean finished) {
        // Tapping the notification opens HelloActivity.
        Intent notificationIntent = new Intent(this, HelloActivity.class);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_weline)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(stringId))
                        .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
                        .setTicker(getString(stringId));
        // With max and progress both 0, passing indeterminate true shows a spinning bar while the
        // upload runs; a finished upload turns the bar off.
        mBuilder.setProgress(0, 0, !finished);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }

    private void cancelNotification() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(mNotificationId);
    }
}
