package com.dalrovel.weline.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.aviary.android.feather.FeatherActivity;
import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Runs a pick or capture step, then Aviary editing, and reports the edited image. The owning
 * activity must forward its onActivityResult calls here.
 */
public class PhotoMgr {

    /**
     * Fixed request codes. genCodes can replace them with random ints, and results are matched
     * only against the current values.
     */
    private int REQ_CODE_TAKE_IMAGE = 101;
    private int REQ_CODE_PICK_IMAGE = 102;
    private int REQ_CODE_AVIARY = 103;

    private final String EXT = ".jpg";
    private Activity act;
    private Uri photoUri;
    private OnPhotoListener listener;
    private boolean isAvatarMode = false;

    public interface OnPhotoListener{
        void onPhotoProcessed(Uri photoUri, boolean isAvatarMode);
    }

    public PhotoMgr(Activity act, OnPhotoListener listener) {
        this.act = act;
        this.listener = listener;
    }

    /**
     * Instance method, so it needs an existing PhotoMgr. The returned manager has no listener and
     * never reports results.
     */
    public PhotoMgr getInstance(Activity act) {
        return new PhotoMgr(act, null);
    }

    public static PhotoMgr getInstance(Activity act, OnPhotoListener listener) {
        return new PhotoMgr(act, listener);
    }

    private void genCodes(){
        Random r = new Random();
        REQ_CODE_TAKE_IMAGE = r.nextInt();
        REQ_CODE_PICK_IMAGE = r.nextInt();
        REQ_CODE_AVIARY = r.nextInt();
    }

    private String getDefaultName(){
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "camera_" + timeStamp;
    }

    /**
     * createTempFile adds a random suffix, so repeated names never collide. It needs at least 3
     * prefix characters, and the default name is long enough.
     */
    private File createImageFile(String filename) throws IOException {
        String imageFileName = TextUtils.isEmpty(filename) ? getDefaultName() : filename;
        File storageDir =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,  EXT, storageDir);
    }

    /**
     * isAvatarMode is saved now and echoed back to the listener after editing. Dialog index 0
     * means camera and 1 means gallery, following the order of the image_sources array.
     */
    public void showAvatarChooser(){
        isAvatarMode = true;
        AlertDialog.Builder ab = new AlertDialog.Builder(act);
        ab.setTitle(R.string.alert_avatar_image_title);

        String[] sources = act.getResources().getStringArray(R.array.image_sources);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, sources);

        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        startGallery();
                        break;
                }
            }
        });

        ab.show();
    }

    public void showSourceChooser(){
        isAvatarMode = false;
        AlertDialog.Builder ab = new AlertDialog.Builder(act);
        ab.setTitle(R.string.alert_get_image_title);

        String[] sources = act.getResources().getStringArray(R.array.image_sources);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, sources);

        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        startGallery();
                        break;
                }
            }
        });

        ab.show();
    }

    public void takePhoto(String filename) {
        File photoFile = null;
        try {
            photoFile = createImageFile(filename);
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }

        // If the file could not be created, the camera is never launched and nothing is reported.
        if (photoFile != null) {
            photoUri = Uri.fromFile(photoFile);
            startCamera();
        }
    }

    public void takePhoto(){
        takePhoto(null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (Utils.checkImageExtension(act, uri)) {
                photoUri = data.getData();
                startAviary(photoUri);
            }else{
                WelineApp.toast(R.string.toast_extension_not_supported);
            }
        }

        // This step is the only one that reaches the listener; the pick and capture steps only
        // feed Aviary.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_CODE_AVIARY && data != null) {
            photoUri = data.getData();
            if(listener != null) listener.onPhotoProcessed(photoUri, isAvatarMode);
        }

        // The camera writes to the URI passed in EXTRA_OUTPUT, so photoUri must survive until this
        // result; the data intent is not read here.
        if (requestCode == REQ_CODE_TAKE_IMAGE && resultCode == Activity.RESULT_OK) {
            startAviary(photoUri);
        }
    }

    private void startAviary(Uri uri){
        Intent newIntent = new Intent(act, FeatherActivity.class);
        newIntent.setData(uri);
        newIntent.putExtra("app-id", "YOUR_AVIARY_APP_ID");
        // Limits the size of the edited output image.
        newIntent.putExtra("max-image-size", 1024);
        act.startActivityForResult(newIntent, REQ_CODE_AVIARY);
    }

    private void startGallery(){
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Always show the chooser (if there are multiple options available)
        act.startActivityForResult(Intent.createChooser(intent, act.getString(R.string.player_choose_file_dlg)), REQ_CODE_PICK_IMAGE);
    }

    private void startCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        act.startActivityForResult(intent, REQ_CODE_TAKE_IMAGE);
    }

}
