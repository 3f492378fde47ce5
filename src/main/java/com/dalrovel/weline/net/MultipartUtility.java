/*
 * Builds the request body part by part, straight into the connection's output stream. The
 * constructor opens the connection and its stream. Each addFilePart writes a header block and then
 * the raw file bytes. finish writes the closing boundary and reads the reply. The order must be
 * the constructor, then addFilePart any number of times, then finish once; nothing can be added
 * after finish, because it closes the writer.
 */
package com.dalrovel.weline.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends a multipart/form-data POST over HttpURLConnection to a full URL (its path and query are
 * kept). Parts are written as they are added; finish ends the body and returns the reply.
 */
public class MultipartUtility {

    /**
     * Multipart header lines and boundaries are separated by CRLF.
     */
    private static final String LINE_FEED = "\r\n";

    /**
     * Made of a fixed prefix plus the current time in milliseconds, so it changes from one request
     * to the next.
     */
    private final String boundary;
    /**
     * Used both to encode the header text and to decode the reply in finish.
     */
    private final String charset;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "----WelineBoundary" + System.currentTimeMillis();

        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the stream connects, so every request property has to be set above this line.
        outputStream = connection.getOutputStream();
        // Autoflush covers only println-style calls and append does not flush, so the methods call
        // flush themselves.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // Guessed from the file name's extension; when no type is known, octet-stream is used.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null)
            contentType = "application/octet-stream";

        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers must reach the stream before the raw bytes, which are written past the
        // writer.
        writer.flush();

        InputStream inputStream = new FileInputStream(uploadFile);
        try {
            // Copies in 4096-byte chunks, so the file is never held in memory whole.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        // The CRLF after the data ends the part before the next boundary.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Closes the body and returns the reply text; a status other than 200 throws.
     */
    public String finish() throws IOException {
        // The final boundary carries a trailing "--" that marks the end of the body.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes outputStream, which completes the request body.
        writer.close();

        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Server returned status " + status);

            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, and '\n' is added only between lines, so
                    // "a\r\nb\r\n" comes back as "a\nb".
                    if (response.length() > 0)
                        response.append('\n');
                    response.append(line);
                }
            } finally {
                reader.close();
            }
            return response.toString();
        } finally {
            // Runs in finally, so the connection is released also when a non-200 status throws.
            connection.disconnect();
        }
    }
}
