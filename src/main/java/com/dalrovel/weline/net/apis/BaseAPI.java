/*
 * Supplies the shared plumbing for every request helper: two Retrofit adapters, the session key
 * and uid, request signing, a one-second debounce for queries and lookups of the hosts that take
 * audio and image files. A lookup asks the main endpoint for a server address, splits it into
 * endpoint and script path and rebuilds the file adapter for that host. It then hands control to a
 * callback or returns the adapter. The image lookup also stores the script and hash that the
 * upload step reads right after, so each image upload on an instance is preceded by a lookup.
 */
package com.dalrovel.weline.net.apis;

import android.net.Uri;

import com.dalrovel.weline.net.RetrofitHttpClient;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.ImageUploadResponse;
import com.dalrovel.weline.net.model.ServerResponse;
import com.dalrovel.weline.net.services.audio.AudioGetServerService;
import com.dalrovel.weline.net.services.images.ImageGetServerService;
import com.dalrovel.weline.net.services.images.ImageUploadService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class BaseAPI {

    /**
     * Read once at class load from a system property, with a fixed fallback; both adapters start
     * aimed at it.
     */
    public static final String BASE_URL = System.getProperty("weline.api", "http://api.sample-host.example");
    private static final String HASH_SALT = "HASH_SALT_PLACEHOLDER";

    /**
     * Main adapter for API calls. fileRestAdapter starts on the same endpoint and is replaced by
     * each successful server lookup, so it points at the last host looked up.
     */
    protected RestAdapter restAdapter;
    protected RestAdapter fileRestAdapter;
    /**
     * One timer per instance, shared by every debounced query of that helper.
     */
    protected Timer queryTimer;
    protected String key;
    protected int uid;

    /**
     * Set by the image server lookups and read by uploadImage. The script has its leading slash
     * removed, and the hash comes from the address's hash query parameter, which is null when that
     * parameter is absent.
     */
    protected String imageScript;
    protected String imageHash;

    public BaseAPI (String key, int uid) {
        this();
        this.key = key;
        this.uid = uid;
    }

    public BaseAPI () {
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(BASE_URL)
                .setClient(new RetrofitHttpClient())
                .build();

        fileRestAdapter = new RestAdapter.Builder()
                .setEndpoint(BASE_URL)
                .setClient(new RetrofitHttpClient())
                .build();
    }

    public void setup (String key, int uid) {
        this.key = key;
        this.uid = uid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public RestAdapter getRestAdapter() {
        return restAdapter;
    }

    public void setRestAdapter(RestAdapter restAdapter) {
        this.restAdapter = restAdapter;
    }

    /**
     * getServer receives the freshly built file adapter and the script path; failure receives
     * either a transport error or a non-OK reply wrapped by notOk.
     */
    public interface GetServerCallback {
        public void getServer (RestAdapter adapter, String script);
        public void failure (RetrofitError error);
    }

    public String getAudioServerName() {
        ServerResponse resp = restAdapter
                .create(AudioGetServerService.class)
                .getServer();

        return resp.response.name;
    }

    protected void getAudioServer (final GetServerCallback callback) {
        restAdapter.create(AudioGetServerService.class)
                .getServer(new Callback<ServerResponse>() {
                    @Override
                    public void success(ServerResponse serverResponse, Response response) {
                        if (serverResponse.isOK()) {
                            Uri uri = Uri.parse(serverResponse.response.name);
                            String endpoint = uri.getScheme() + "://" + uri.getAuthority();
                            String script = uri.getPath();
                            fileRestAdapter = new RestAdapter.Builder()
                                    .setEndpoint(endpoint)
                                    .setClient(new RetrofitHttpClient())
                                    .build();
                            callback.getServer(fileRestAdapter, script);
                        } else {
                            callback.failure(notOk(response, serverResponse));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                });
    }

    protected void getImageServer (final GetServerCallback callback) {
        restAdapter.create(ImageGetServerService.class)
                .getServer(new Callback<ServerResponse>() {
                    @Override
                    public void success(ServerResponse serverResponse, Response response) {
                        if (serverResponse.isOK()) {
                            Uri uri = Uri.parse(serverResponse.response.name);
                            String endpoint = uri.getScheme() + "://" + uri.getAuthority();
                            // Same split as the audio lookup, plus the hash query parameter; the
                            // strip below turns "/up/img" into "up/img".
                            imageScript = uri.getPath();
                            imageHash = uri.getQueryParameter("hash");
                            if (imageScript.startsWith("/")) {
                                imageScript = imageScript.substring(1);
                            }
                            fileRestAdapter = new RestAdapter.Builder()
                                    .setEndpoint(endpoint)
                                    .setClient(new RetrofitHttpClient())
                                    .build();
                            callback.getServer(fileRestAdapter, imageScript);
                        } else {
                            callback.failure(notOk(response, serverResponse));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * Blocking lookup. A null or non-OK reply changes nothing and returns the previous file
     * adapter, which still points at the main endpoint before any lookup. imageScript and
     * imageHash then keep the values of the last successful lookup, or null.
     */
    protected RestAdapter getImageServer () {
        ServerResponse serverResponse = restAdapter
                .create(ImageGetServerService.class)
                .getServer();

        if (serverResponse != null) {
            if (serverResponse.isOK()) {
                Uri uri = Uri.parse(serverResponse.response.name);
                String endpoint = uri.getScheme() + "://" + uri.getAuthority();
                imageScript = uri.getPath();
                imageHash = uri.getQueryParameter("hash");
                if (imageScript.startsWith("/")) {
                    imageScript = imageScript.substring(1);
                }
                fileRestAdapter = new RestAdapter.Builder()
                        .setEndpoint(endpoint)
                        .setClient(new RetrofitHttpClient())
                        .build();
            }
        }

        return fileRestAdapter;
    }

    protected void uploadImage (final TypedFile image,
                                final Callback<ImageUploadResponse> callback) {
        getImageServer(new GetServerCallback() {
            @Override
            public void getServer(RestAdapter adapter, String script) {
                // imageHash comes from the field the lookup set just before calling back, not from
                // the callback's arguments.
                adapter.create(ImageUploadService.class).upload(script, imageHash,
                        image, callback);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Runs the lookup and the upload back to back on the caller's thread, reading imageScript and
     * imageHash as the lookup left them.
     */
    protected ImageUploadResponse uploadImage (final TypedFile image) {
        final RestAdapter server = getImageServer();
        return server.create(ImageUploadService.class).upload(imageScript,
                        imageHash, image);
    }

    /** A reply that arrived but is not OK, handed to a failure path with the server's message. */
    protected static RetrofitError notOk(Response response, BaseResponse data) {
        // Uses the server's error object if there is one, otherwise the status: a status of 5 with
        // no error gives "status 5".
        String message = data.error != null ? data.error.toString() : "status " + data.status;
        return RetrofitError.unexpectedError(response.getUrl(), new RuntimeException(message));
    }

    protected void sendQueryRequest( final Runnable runnable) {
        // A cancelled Timer cannot schedule again, so the old one is cancelled, which drops its
        // pending run, and a new timer replaces it. Calls less than a second apart therefore run
        // only the last runnable.
        if (queryTimer != null) { queryTimer.cancel(); }
        queryTimer = new Timer();
        // Runs after 1000 ms on the timer's own background thread, not on the caller's.
        queryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        }, 1000);
    }

    public void cancelQueryRequest () {
        if (queryTimer != null) { queryTimer.cancel(); }
    }

    /**
     * Signs a request: the string forms of the non-null arguments are joined in the given order,
     * the salt is appended and the result goes through md5. Example: getHash(20, "abc", 0) hashes
     * "20abc0" followed by the salt. Because nulls are skipped, a null search gives the same hash
     * as leaving it out. If nothing is left, the result is null.
     */
    protected String getHash (Object ... args) {
        String hash;
        StringBuilder b = new StringBuilder();
        for (Object arg : args) {
            if (arg != null) b.append(arg.toString());
        }
        if (b.length() == 0) {
            hash = null;
        } else {
            b.append(HASH_SALT);
            hash = md5(b.toString());
        }
        return hash;
    }

    /**
     * Returns the lowercase 32-character hex MD5 digest. If MD5 is unavailable, the stack trace is
     * printed and an empty string is returned.
     */
    public String md5(String s) {
        String hex = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a byte of -1 into 255 ("ff"), and the loop pads short
                // values, so 10 becomes "0a" and each byte gives two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hex = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hex;
    }
}
