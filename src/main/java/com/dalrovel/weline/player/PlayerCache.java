/*
 * Keeps an on-disk cache of audio files under the app's external cache directory, with a JSON
 * index file that lists the finished entries. put queues a download on a single background thread,
 * and Loader runs load and then posts the result to dispatcher. On success the handler adds the
 * entry to content, rewrites the index and fires a cached event. requests holds queued and running
 * items, so an id that is cached or in flight is not fetched twice. The constructor must call
 * createCache before restoreMetadata, because createCache sets the music and metadata files that
 * restoring reads.
 */
package com.dalrovel.weline.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.tools.Notifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerCache {
    public static final String TAG = "PlayerCache";
    /**
     * Single shared instance built by the first getInstance call, which keeps that caller's
     * Context.
     */
    private static PlayerCache mInstance;
    private final String EXT = ".mp3";
    /**
     * Entries whose files finished downloading. Each change made through the handler or through
     * remove is written back to the index file.
     */
    private List<CacheItem> content = new ArrayList<>();
    private int BUFFER_SIZE = 4096;
    private File dir;
    private Context mContext;
    private File music;
    private final String METADATA = "/metadata.json";
    private final String FILES = "/music";
    private File metadata;
    private final int CACHE_SUCCESS = 1;
    private final int CACHE_ERROR = 2;
    /**
     * Items queued or downloading. isDownloading looks them up with a CacheItem built from the id
     * alone, so the lookup depends on how CacheItem defines equality.
     */
    private ConcurrentLinkedQueue<CacheItem> requests;
    private ExecutorService executor;
    // Receives download results from the loader thread and applies them to the cache
    private Handler dispatcher = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CACHE_SUCCESS:
                    CacheItem item = (CacheItem) msg.obj;
                    // An item joins content only here, after a successful download, and the index
                    // is rewritten straight away.
                    content.add(item);
                    saveMetadata();
                    Notifier.eventAudioCached(item.getItemId());
                    break;

                case CACHE_ERROR:
                    item = (CacheItem) msg.obj;
                    Log.d(TAG, "Dowloading:ERR #" + item.getItemId());
                    break;
            }
        }
    };

    private PlayerCache(Context context) {
        mContext = context;
        dir = context.getExternalCacheDir();
        createCache();
        requests = new ConcurrentLinkedQueue<>();
        executor = Executors.newSingleThreadExecutor();
        restoreMetadata();
    }

    public static PlayerCache getInstance(Context context) {
        if (mInstance == null)
            mInstance = new PlayerCache(context);
        return mInstance;
    }

    public void put(Audio audio) {
        // Ids already cached or already queued are skipped, so repeated calls for one id start
        // only one download.
        if (!isContains(audio.audio_id)) {
            // The target path is fixed now from the id, e.g. id 42 gives <music dir>/42.mp3.
            CacheItem request = new CacheItem(audio.audio_id, audio.name, getPathForAudio(audio), audio.getIntDuration(), audio.file);
            requests.add(request);
            executor.submit(new Loader(request));
        }
    }

    /**
     * Drops every entry with the id and deletes its file. The result comes from the last deletion,
     * and is false if no entry matched. The index is rewritten even when nothing was removed.
     */
    public boolean remove(int id) {

        boolean result = false;
        for (Iterator<CacheItem> it = content.iterator(); it.hasNext(); ) {
            CacheItem ci = it.next();
            if (ci.getItemId() == id) {
                it.remove();
                File file = new File(ci.getFileName());
                result = file.delete();
            }
        }
        saveMetadata();
        return result;
    }

    private String getPathForAudio(Audio audio) {
        return music + "/" + audio.audio_id + EXT;
    }

    /**
     * Builds new Audio objects from the entries and returns them sorted by name, so changing the
     * returned list does not change the cache.
     */
    public List<Audio> getCache() {


        List<Audio> list = new ArrayList<>();
        for (CacheItem item : content) {
            list.add(new Audio(item));
        }
        sort(list);
        return list;
    }

    private void sort(List<Audio> audios) {
        if (audios != null && audios.size() > 0) {
            Collections.sort(audios, new Comparator<Audio>() {
                @Override
                public int compare(Audio audio, Audio audio2) {
                    // String.compareTo makes the order case-sensitive, with uppercase names before
                    // lowercase ones.
                    return audio.name.compareTo(audio2.name);
                }
            });
        }

    }

    /**
     * An empty list is written out too, so removing the last entry empties the index.
     */
    private void saveMetadata() {
        if (content != null) {
            Log.d(TAG, "saveMetadata");
            try {
                FileOutputStream outputStream = new FileOutputStream(metadata);
                outputStream.write(new Gson().toJson(content).getBytes());
                outputStream.close();
                Log.d(TAG, "saved :" + content.size());

            } catch (Exception e) {
                Log.d(TAG, "saving error");
                e.printStackTrace();
            }
        }

    }

    /**
     * Replaces content with the list read from the index. A newly created empty index makes Gson
     * return null, and any read or parse error leaves content null too. Both cases fall back to an
     * empty list below.
     */
    private void restoreMetadata() {
        Log.d(TAG, "restoreMetadata");
        FileInputStream fis;
        try {
            fis = new FileInputStream(metadata);
            InputStreamReader isr = new InputStreamReader(fis);
            content = new Gson().fromJson(isr, new TypeToken<List<CacheItem>>() {
            }.getType());
            Log.d(TAG, "restored:" + (content != null ? content.size() : 0));
        } catch (Exception e) {
            Log.d(TAG, "restoring error");
            e.printStackTrace();
        }
        if (content == null)
            content = new ArrayList<>();

    }

    private boolean isDownloading(int id) {
        return requests.contains(new CacheItem(id));
    }

    private boolean isContains(int id) {
        boolean flag = false;
        for (CacheItem ci : content) {
            if (ci.getItemId() == id) {
                flag = true;
                break;
            }
        }
        if (!flag)
            flag = isDownloading(id);
        return flag;
    }

    /**
     * Runs on the loader thread. It reports failure to Loader by clearing the item's file name,
     * both on a non-200 response and on any exception.
     */
    private void load(CacheItem cacheItem) {
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(cacheItem.getUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP err " + connection.getResponseCode() + " " + connection.getResponseMessage());
                cacheItem.setFileName(null);
                return;
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(cacheItem.getFileName());

            if (!file.exists()) {
                file.createNewFile();
            }

            input = connection.getInputStream();
            output = new FileOutputStream(file);

            byte data[] = new byte[BUFFER_SIZE];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cacheItem.setFileName(null);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sets the music folder and metadata file paths and creates either one if it is missing.
     * Returns false if a mkdir or createNewFile fails or throws.
     */
    private boolean createCache() {
        boolean success = true;
        Log.d(TAG, "createCache: dir=" + dir.getAbsolutePath());
        try {
            music = new File(dir + FILES);
            if (!music.exists()) {
                success &= music.mkdir();
            }
            metadata = new File(music + METADATA);
            if (!metadata.exists()) {
                success &= metadata.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        Log.d(TAG, "createCache:" + (success ? "ok" : "error"));
        return success;
    }


    /**
     * Runs one download on the executor and reports it through dispatcher. A download counts as
     * successful when load leaves a non-empty file name.
     */
    class Loader implements Runnable {
        CacheItem cacheItem;

        public Loader(CacheItem cacheItem) {
            this.cacheItem = cacheItem;
        }

        @Override
        public void run() {
            Log.d(TAG, "Started:" + cacheItem);
            PlayerCache.this.load(cacheItem);
            boolean ok = !TextUtils.isEmpty(cacheItem.getFileName());
            Log.d(TAG, "Finished:" + cacheItem);
            Log.d(TAG, "Status:" + (ok ? "ok" : "failed"));
            Message m = new Message();
            m.what = ok ? CACHE_SUCCESS : CACHE_ERROR;
            // The message carries the same CacheItem that load worked on, so the handler sees the
            // file name that load left.
            m.obj = cacheItem;
            PlayerCache.this.dispatcher.sendMessage(m);
            PlayerCache.this.requests.remove(cacheItem);
        }
    }

}
