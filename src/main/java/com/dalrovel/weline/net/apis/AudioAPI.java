/*
 * Wraps the audio endpoints: uploading a file or registering an uploaded track, adding, removing,
 * listing, fetching by id and searching. Each call builds a service proxy from the inherited
 * adapter and signs it with getHash over its values in alphabetical order of their names. File
 * uploads first ask the main server where to send the bytes and then use the file adapter that
 * lookup builds. Searches with a callback are delayed through the shared query timer.
 */
package com.dalrovel.weline.net.apis;

import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.audio.AddAudioResponse;
import com.dalrovel.weline.net.model.audio.AudioResponse;
import com.dalrovel.weline.net.model.audio.AudiosResponse;
import com.dalrovel.weline.net.services.audio.AudioAddService;
import com.dalrovel.weline.net.services.audio.AudioGetService;
import com.dalrovel.weline.net.services.audio.AudioRemoveService;
import com.dalrovel.weline.net.services.audio.AudioSearchService;
import com.dalrovel.weline.net.services.audio.AudioUploadService;

import java.io.File;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

public class AudioAPI extends BaseAPI {

    public static final String MIME = "application/octet-stream";

    public AudioAPI () {
        super();
    }

    public AudioAPI(String key, int uid) {
        super(key, uid);
    }

    /**
     * Runs in two steps: getAudioServer resolves the upload host and rebuilds the file adapter,
     * then the file goes there as a raw byte stream. The hash covers only the key. Any lookup
     * failure, whether a transport error or a non-OK reply, goes straight to cb.
     */
    public void upload (File audio, final Callback<AddAudioResponse> cb) {
        getAudioServer(new GetServerCallback() {

            @Override
            public void getServer(RestAdapter adapter, String script) {
                adapter.create(AudioUploadService.class).upload(key,
                        new TypedFile(MIME, audio), getHash(key), cb);
            }

            @Override
            public void failure(RetrofitError error) {
                cb.failure(error);
            }
        });
    }

    /**
     * Blocking call on the main adapter; a float duration of 3.5 adds "3.5" to the hash ahead of
     * the key.
     */
    public AddAudioResponse upload (String url, String name, float duration) {
        return restAdapter.create(AudioUploadService.class).upload(key,
                url, name, duration, getHash(duration, key, name, url));
    }

    public void add (int audio_id, Callback<SimpleResponse> cb) {
        restAdapter.create(AudioAddService.class).add(key, audio_id,
                getHash(audio_id, key), cb);
    }

    public void remove (int audio_id, Callback<SimpleResponse> cb) {
        restAdapter.create(AudioRemoveService.class).remove(key, audio_id,
                getHash(audio_id, key), cb);
    }

    public void get (int count, int offset, Callback<AudiosResponse> cb) {
        restAdapter.create(AudioGetService.class).get(key, count, offset,
                getHash(count, key, offset), cb);
    }

    public AudiosResponse get (int count, int offset) {
        return restAdapter.create(AudioGetService.class).get(key, count, offset,
                getHash(count, key, offset));
    }

    public void getById (int id, Callback<AudioResponse> cb) {
        restAdapter.create(AudioGetService.class).getById(key, id,
                getHash(id, key), cb);
    }

    public void search (final int count, final int offset, final String query,
                        final Callback<AudiosResponse> cb) {
        // Debounced: a new search, or any other query on this instance's timer, within one second
        // cancels this one, and the request runs on the timer thread.
        sendQueryRequest(new Runnable() {
            @Override
            public void run() {
                restAdapter.create(AudioSearchService.class).search(key, count, offset, query,
                        getHash(count, key, offset, query), cb);
            }
        });

    }

    /**
     * Blocking variant with no delay, run on the caller's thread.
     */
    public AudiosResponse search (int count, int offset, String query) {
        return restAdapter.create(AudioSearchService.class).search(key, count, offset, query,
                getHash(count, key, offset, query));
    }
}
