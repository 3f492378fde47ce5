/*
 * Builds one report text from the package, version, device, thread name and stack trace. It then
 * writes the report to a file and posts it, skipping each step whose directory or URL is null. The
 * handler captured at construction is called last. The upload runs on its own thread, and this
 * handler waits at most UPLOAD_WAIT_MS for it before passing the crash on.
 */
package com.dalrovel.weline.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Crash reporter: writes the stack trace of an uncaught exception to a file in localDir, posts it
 * to url (form fields "filename" and "stacktrace"), then hands the exception to the handler that
 * was installed before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CustomExceptionHandler";
    /**
     * After this wait, crash handling goes on even if the upload thread has not finished.
     */
    private static final long UPLOAD_WAIT_MS = 5000;

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Context context;
    private final String localDir;
    private final String url;

    public CustomExceptionHandler(Context context, String localDir, String url) {
        this.context = context;
        this.localDir = localDir;
        this.url = url;
        // Reads whichever handler is installed at the moment of construction, so the instance must
        // be built before it replaces the default handler.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter trace = new StringWriter();
        PrintWriter pw = new PrintWriter(trace);
        // getVersion gives an empty string when the package is not found.
        pw.println("package: " + context.getPackageName() + " " + getVersion());
        pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        pw.println("thread: " + thread.getName());
        e.printStackTrace(pw);
        // Closing flushes everything into the StringWriter before toString reads it.
        pw.close();

        // The current millisecond count plus ".stacktrace" is used both as the local file name and
        // as the uploaded filename field.
        final String filename = System.currentTimeMillis() + ".stacktrace";
        // Both values are final so the anonymous Runnable can use them.
        final String stacktrace = trace.toString();

        if (localDir != null) {
            writeToFile(stacktrace, filename);
        }
        if (url != null) {
            // The crashing thread may be the main one, where network access is refused.
            Thread upload = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendToServer(stacktrace, filename);
                }
            });
            upload.start();
            try {
                // An interrupt ends the wait early and is ignored, so the default handler is still
                // called.
                upload.join(UPLOAD_WAIT_MS);
            } catch (InterruptedException ignored) {
            }
        }

        // When there was no previous handler, the exception is not passed on any further.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }

    private String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            FileWriter w = new FileWriter(new File(localDir, filename));
            w.write(stacktrace);
            w.close();
        } catch (IOException e) {
            // Failures are only logged, so a failed write does not stop the upload or the default
            // handler.
            Log.e(TAG, "writeToFile", e);
        }
    }

    private void sendToServer(String stacktrace, String filename) {
        HttpURLConnection conn = null;
        try {
            // Both fields are URL-encoded, so characters such as & and = in the trace cannot split
            // the form fields.
            byte[] body = ("filename=" + URLEncoder.encode(filename, "UTF-8")
                    + "&stacktrace=" + URLEncoder.encode(stacktrace, "UTF-8")).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Sends a Content-Length equal to the encoded byte count, without buffering the body.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Reading the response code waits for the reply; the status is only logged.
            Log.d(TAG, "upload: " + conn.getResponseCode());
        } catch (IOException e) {
            Log.e(TAG, "sendToServer", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
