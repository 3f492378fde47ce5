/*
 * Horizontal strip that holds at most one image and one audio attachment. Each slot shows either a
 * tappable prompt text or a filled panel with a delete button. All state lives in imageUri, image,
 * uploadedImage and audio, and every mutator changes those fields and then calls refresh(), which
 * rebuilds both panels from them. Tapping a prompt only asks the OnAttachesListener to pick
 * something; the host then passes the result to setImage, upload or setAudio. An upload resolves
 * the Uri to a File through parseUri, sends it through a Retrofit callback or UploadImageTask, and
 * keeps the server's Image in uploadedImage, which eraseImage later uses to delete it on the
 * server.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.messages.UploadImageResponse;
import com.dalrovel.weline.net.utils.ProgressListener;
import com.dalrovel.weline.player.PlayerControls;
import com.dalrovel.weline.player.TrackList;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.SDUtils;

import java.io.File;

import retrofit.client.Response;

public class AttachesWidget extends LinearLayout implements View.OnClickListener {
    public final static String TAG = "AttachesWidget";



    private ImageView ivAttachImage;
    private ImageButton ibAttachImageDel;
    private RelativeLayout llAttachImage;
    private ProgressBar progressImage;
    private TextView tvAttachImage;

    private RelativeLayout llAttachAudio;
    private ImageButton ibAttachAudioPlay;
    private TextView tvAttachAudioTitle;
    private ImageButton ibAttachAudioDel;
    private TextView tvAttachAudio;

    /**
     * Sizes in pixels. The theme attributes of the same names override them when the widget is
     * inflated from XML, and the defaults stay when an attribute is absent.
     */
    protected int textSize = 14;
    protected int delIconSize = 40;
    protected int imageWidth = 0;
    protected int imageHeight = 0;
    /**
     * Toggled only by the play button's listener in setupAudio, and read by setPlay to pick the
     * play or stop icon.
     */
    protected boolean isPlaying = false;

    /**
     * Asked to open a picker when an empty slot's prompt is tapped; while it is null, those taps
     * do nothing.
     */
    protected OnAttachesListener listener;
    public interface OnAttachesListener {
        public void onAttachImage();
        public void onAttachAudio();
    }

    public AttachesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = null;
        try {
            // Any failure keeps the field defaults.
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AttachesWidget,0,0);
            if (a != null) {
                // getDimensionPixelSize returns its second argument when the attribute is missing,
                // so each field falls back to its own initial value.
                textSize = a.getDimensionPixelSize(R.styleable.AttachesWidget_textSize, textSize);
                delIconSize = a.getDimensionPixelSize(R.styleable.AttachesWidget_delIconSize, delIconSize);
                imageWidth = a.getDimensionPixelSize(R.styleable.AttachesWidget_imageWidth, imageWidth);
                imageHeight = a.getDimensionPixelSize(R.styleable.AttachesWidget_imageHeight, imageHeight);
            }
        } catch (Exception e) {

        } finally {
            // Recycled in finally because obtainStyledAttributes may have thrown, in which case a
            // is still null.
            if (a != null) a.recycle();
        }

        init();
    }

    /**
     * Built in code, so no attributes are read and every size keeps its field default.
     */
    public AttachesWidget(Context context) {
        super(context);
        init();
    }


    /**
     * imageUri is the picked content Uri, image is the local file it resolves to, and
     * uploadedImage is the server record after an upload succeeds. parseUri and clearImage set
     * image whenever imageUri is set, and imageUri alone decides whether the image panel shows.
     */
    protected Uri imageUri;
    protected File image;
    protected Audio audio;
    protected Image uploadedImage;

    private void init() {
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this as the root, so the layout's children become children of the widget
        // and the lookups below search its tree.
        View view = inflater.inflate(R.layout.part_attaches, this);
        llAttachImage = (RelativeLayout)view.findViewById(R.id.part_attaches_fl_image);
        tvAttachImage = (TextView)view.findViewById(R.id.part_attaches_tv_image);
        // Only the two prompts and the two delete buttons are routed to onClick; the play button
        // gets its own listener each time setupAudio runs.
        tvAttachImage.setOnClickListener(this);
        ivAttachImage = (ImageView)view.findViewById(R.id.part_attaches_iv_image);
        progressImage = (ProgressBar)view.findViewById(R.id.progressImage);
        ibAttachImageDel = (ImageButton)view.findViewById(R.id.part_attaches_ib_image_del);
        ibAttachImageDel.setOnClickListener(this);
        llAttachAudio = (RelativeLayout)view.findViewById(R.id.part_attaches_rl_audio);
        tvAttachAudio = (TextView)view.findViewById(R.id.part_attaches_tv_audio);
        tvAttachAudio.setOnClickListener(this);
        ibAttachAudioPlay = (ImageButton)view.findViewById(R.id.part_attaches_ib_audio_play);
        tvAttachAudioTitle = (TextView)view.findViewById(R.id.part_attaches_tv_audio_title);
        ibAttachAudioDel = (ImageButton)view.findViewById(R.id.part_attaches_ib_audio_del);
        ibAttachAudioDel.setOnClickListener(this);
    }


    private void setThumb() {
        // Decodes the whole file and then crops it. Needs image to be non-null, which setupImage
        // only reaches after finding imageUri set.
        Bitmap rawBitmap = BitmapFactory.decodeFile(image.getPath());
        // Scales until the 512x384 frame is filled, then centre-crops. For example, 2048x1536
        // becomes exactly 512x384, and 1000x1000 is scaled to 512x512 before its middle 384 rows
        // are kept.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(rawBitmap, 512, 384);

        ivAttachImage.setImageBitmap(bitmap);
    }

    private void setupImage() {
        if (imageUri != null) {
            tvAttachImage.setVisibility(View.GONE);
            llAttachImage.setVisibility(View.VISIBLE);
            setThumb();
        } else {
            tvAttachImage.setVisibility(View.VISIBLE);
            llAttachImage.setVisibility(View.GONE);
        }
    }

    private void setupAudio() {
        if (audio != null) {
            tvAttachAudio.setVisibility(View.GONE);
            llAttachAudio.setVisibility(View.VISIBLE);
            tvAttachAudioTitle.setText(Formatter.string(this.audio.name));
            setPlay();

            // Replaced on every refresh. It reads the audio field when clicked, so it always acts
            // on the current attachment.
            ibAttachAudioPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPlaying) {
                        PlayerControls.pause();
                        isPlaying = false;
                    } else {
                        // The player first gets a playlist holding only this track, and is then
                        // told to play it by its id.
                        PlayerControls.sendPlaylist(new TrackList(audio, true));
                        PlayerControls.play(audio.audio_id);
                        isPlaying = true;
                    }
                    setPlay();
                }
            });
        } else {
            tvAttachAudio.setVisibility(View.VISIBLE);
            llAttachAudio.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds both panels from the current fields; every method that changes imageUri or audio
     * calls it afterwards.
     */
    public void refresh() {
        setupImage();
        setupAudio();
    }

    private void setPlay() {
        ibAttachAudioPlay.setImageResource(isPlaying ? R.drawable.stop_button : R.drawable.play_button);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.part_attaches_ib_image_del: {
                // Must run before clearImage, because clearImage nulls uploadedImage, whose
                // image_id the server delete needs.
                eraseImage();
                clearImage();
                refresh();
                break;
            }
            case R.id.part_attaches_tv_image: {
                if (listener != null) listener.onAttachImage();
                break;
            }
            case R.id.part_attaches_ib_audio_del: {
                // Audio removal is local only; no server call is made.
                audio = null;
                refresh();
                break;
            }
            case R.id.part_attaches_tv_audio: {
                if (listener != null) listener.onAttachAudio();
                break;
            }
        }
    }

    public OnAttachesListener getListener() {
        return listener;
    }

    public void setListener(OnAttachesListener listener) {
        this.listener = listener;
    }

    public File getImage() {
        return image;
    }

    /**
     * Shows the picked image without uploading it. If the Uri cannot be resolved, parseUri nulls
     * it and refresh shows the prompt again.
     */
    public void setImage(Uri uri) {
        this.imageUri = uri;
        parseUri();
        refresh();
    }

    /**
     * Deletes only the server copy, and only after an upload has succeeded. Local fields are left
     * as they are; the delete button follows this call with clearImage.
     */
    public void eraseImage() {
        if (uploadedImage != null) {
            API.getInstance().chat().deleteImage(uploadedImage.image_id, new RetrofitTextCallback<>(true));
        }
    }

    private void clearImage() {
        this.imageUri = null;
        this.image = null;
        this.uploadedImage = null;
    }


    /**
     * Resolves the content Uri to a file path; on any failure both imageUri and image become null,
     * so no earlier file stands in for the new pick.
     */
    private void parseUri() {
        try {
            Log.d(TAG, "parseUri:uri=" + imageUri);
            String path = SDUtils.getPath(getContext(), imageUri);
            Log.d(TAG, "parseUri:path=" + path);
            // A null path makes new File throw NullPointerException, which lands in the catch
            // below.
            this.image = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
            this.imageUri = null;
            this.image = null;
        }
    }

    public void upload(Uri uri) {
        upload(uri, null);
    }

    /**
     * Sends the image through the Retrofit callback path. When the Uri cannot be resolved, nothing
     * is sent and the listener is not called.
     */
    public void upload(Uri uri, OnUploadListener listener) {
        this.imageUri = uri;
        parseUri();

        // Both fields are checked because parseUri clears both when it fails.
        if (imageUri != null && this.image != null) {
            API.getInstance().chat().uploadImage(image, makeUploadCallback(listener));
        }
    }

    public void upload(Context ctx, Uri uri, OnUploadListener listener) {
        this.imageUri = uri;
        parseUri();

        if (imageUri != null && this.image != null) {
            // Same upload run as an AsyncTask, so progressImage can show the transfer.
            new UploadImageTask(ctx, R.string.processing, image, listener).execute();
        }
    }

    /**
     * Runs the blocking upload off the UI thread, passes transfer progress to progressImage, and
     * stores the result on the UI thread.
     */
    private class UploadImageTask extends AsyncTask<String, Integer, UploadImageResponse> {
        private File image;
        private OnUploadListener listener;

        private UploadImageTask(Context ctx, int progressString, File image, OnUploadListener listener) {
            this.image = image;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background work, so the bar is visible
            // and at 0 before any bytes are sent.
            progressImage.setVisibility(View.VISIBLE);
            progressImage.setProgress(0);
        }

        @Override
        protected UploadImageResponse doInBackground(String... strings) {
            UploadImageResponse resp = null;
            try {
                ProgressListener progressListener = new ProgressListener() {
                    @Override
                    public void onTransferUpdate(int progress) {
                        // onTransferUpdate is called on the upload thread; publishProgress hands
                        // each value to onProgressUpdate on the UI thread.
                        publishProgress(progress);
                    }
                };
                resp = API.getInstance().chat().uploadImage(image, progressListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resp;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.d(TAG, String.format("progress[%d]", progress[0]));
            progressImage.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(UploadImageResponse uploadImageResponse) {
            super.onPostExecute(uploadImageResponse);

            progressImage.setVisibility(View.GONE);

            if (uploadImageResponse != null && uploadImageResponse.isOK()) {
                uploadedImage = uploadImageResponse.image;
            } else {
                Toast.makeText(getContext(), R.string.file_load_error, Toast.LENGTH_SHORT).show();

                // Clearing imageUri makes the refresh below hide the image panel and show the
                // prompt again.
                imageUri = null;
            }
            refresh();
            // Called on success and on failure alike, so the host cannot tell the two apart from
            // this call.
            if (listener != null) {
                listener.onUploaded();
            }
        }
    }


    public Image getUploadedImage() {
        return uploadedImage;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
        refresh();
    }

    /**
     * Resets both slots locally. Unlike the image delete button, it makes no server call.
     */
    public void clear() {
        clearImage();
        audio = null;
        refresh();
    }

    public interface OnUploadListener {
        public void onUploaded();
    }

    private RetrofitTextCallback<UploadImageResponse> makeUploadCallback(final OnUploadListener listener) {
        return new RetrofitTextCallback<UploadImageResponse>() {
            @Override
            public void onSuccess(UploadImageResponse data, Response response) {
                super.onSuccess(data, response);
                // data.image becomes the id that eraseImage later sends for deletion.
                uploadedImage = data.image;
                refresh();
            }

            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                // Notified from onComplete rather than onSuccess, and not told whether the upload
                // worked.
                if (listener != null) listener.onUploaded();
            }
        };
    }


}
