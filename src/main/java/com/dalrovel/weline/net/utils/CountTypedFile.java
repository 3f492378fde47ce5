/*
 * Wraps a file upload body so that, while the body is streamed to the connection, a listener is
 * told what share of the file has been sent, as a whole percentage.
 */
package com.dalrovel.weline.net.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

public class CountTypedFile extends TypedFile {
    private final ProgressListener listener;
    private static final int BUFFER_SIZE = 4096;

    public CountTypedFile(String mimeType, File file, ProgressListener listener) {
        super(mimeType, file);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        long total = 0;
        long max = file().length();

        FileInputStream in = new FileInputStream(super.file());
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;

                Log.d("CountTypedFile", total + " " + max);
                // Progress is reported before the chunk is written, as a float ratio times 100 cut
                // to an int: 8192 of 16384 bytes gives 50.
                this.listener.onTransferUpdate((int) ((total / (float) max) * 100));
                try {
                    Thread.sleep(200);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
