package com.dalrovel.weline.tools;

import android.content.Context;
import android.net.Uri;

import com.dalrovel.weline.WelineApp;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Single lazily built Picasso with an OkHttp downloader. Creation is not synchronized, so racing
 * first calls may each build one instance.
 */
public class PicassoLoader {
    public static final String TAG = "PicassoLoader";
    private static Picasso picasso;

    public static Picasso get(){
        if(picasso == null){
            Context context = WelineApp.getContext();
            picasso = new Picasso.Builder(context).downloader(new OkHttpDownloader(context)).build();
        }
        return picasso;
    }

    public static RequestCreator load(String path){
        return get().load(path);
    }

    public static RequestCreator load(File photoFile) {
        return get().load(photoFile);
    }

    public static RequestCreator load(Uri photoUri) {
        return get().load(photoUri);
    }

    public static RequestCreator load(int photoResId) {
        return get().load(photoResId);
    }
}
