/*
 * AsyncTask base for uploads that shows a non-cancelable progress dialog on the UI thread and
 * updates its percentage text. The constructor builds a ProgressListener that feeds transfer
 * updates into publishProgress. onProgressUpdate writes each update into the dialog, and
 * onPostExecute dismisses it.
 */
package com.dalrovel.weline.net.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrovel.weline.net.utils.ProgressListener;

/**
 * AsyncTask with progress dialog for upload
 * @param <T> result type
 */
public class ProgressUploadTask<T> extends AsyncTask<String, Integer, T> {

    public static final String TAG = "ProgressUploadTask";
    protected Context ctx;
    protected String progressText;
    protected ProgressListener progressListener;
    protected ProgressDialog pd;

    public ProgressUploadTask(Context ctx, int progressStringId) {
        this.ctx = ctx;
        progressText = ctx.getString(progressStringId);
        // The listener may be called from the background thread. publishProgress hands the value
        // to onProgressUpdate on the UI thread, where the dialog can be touched.
        progressListener = new ProgressListener() {
            @Override
            public void onTransferUpdate(int progress) {
                ProgressUploadTask.this.publishProgress(progress);
            }
        };
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(ctx);
        // Indeterminate mode shows no bar, so the percentage appears only in the message text.
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setMessage(progressText + " 0%");
        pd.show();
    }

    @Override
    protected T doInBackground(String... strings) {
        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.d(TAG, String.format("progress[%d]", values[0]));
        // Only the first value is shown. For example, 42 yields the progress text, a space and
        // 42%.
        pd.setMessage(progressText + " " + values[0] + "%");
    }

    @Override
    protected void onPostExecute(T t) {
        super.onPostExecute(t);
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
