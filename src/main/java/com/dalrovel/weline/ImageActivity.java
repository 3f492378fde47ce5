/*
 * Shows a single image full-screen in a zoomable view, taken from the launching intent's IMAGE
 * extra, which may be a chat message image, a common Image model or a plain URL string with an
 * optional IMAGE_SMALL string. onCreate only records which form arrived; onResume turns it into a
 * big and a small URL and starts loading through PicassoLoader. When a small URL exists it is
 * fetched first into the target callback, which then loads the big image with the small bitmap as
 * its placeholder. A long press offers to save the big image, and the menu key is swallowed.
 */
package com.dalrovel.weline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Message;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.TouchImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImageActivity extends ActionBarActivity implements View.OnLongClickListener {

    public static class EXTRAS {

        public static final String IMAGE = "IMAGE";
        public static final String IMAGE_SMALL = "IMAGE_SMALL";
    }

    /**
     * At most one of chatImage, image or url is set by onCreate, chosen by the runtime type of the
     * extra; an extra of any other type leaves all three null and nothing is loaded.
     */
    private Message.Image chatImage;
    private Image image;
    private String url;
    private String urlSmall;

    private TouchImageView tivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this order must stay.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Object obj = intent.getExtras().get(EXTRAS.IMAGE);
            if (obj instanceof Message.Image) {
                chatImage = (Message.Image) obj;
            } else if (obj instanceof Image) {
                image = (Image) obj;
            } else if (obj instanceof String) {
                url = (String) obj;
                // A missing IMAGE_SMALL extra gives null here, which makes onResume load the big
                // image directly.
                urlSmall = (String) intent.getExtras().get(EXTRAS.IMAGE_SMALL);
            }
        }
        initUI();
    }

    private void initUI() {
        tivImage = (TouchImageView) findViewById(R.id.image);
        tivImage.setOnLongClickListener(this);
    }

    // Shows the small image first as a placeholder while the full image loads
    Target target = new Target() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // url is read when the callback runs, so it holds the value set in onResume rather
            // than the one from onCreate.
            PicassoLoader.load(url)
                    .placeholder(new BitmapDrawable(getResources(), bitmap))
                    .into(tivImage);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // If the small image fails, the big one still loads, just without a placeholder.
            PicassoLoader.load(url).into(tivImage);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (chatImage != null) {
            // Running this in onResume reloads the image each time the activity returns to the
            // foreground; chatImage wins over image when checked first.
            url = chatImage.bigUrl;
            urlSmall = chatImage.smallUrl;
        } else if (image != null) {
            url = image.image;
            urlSmall = image.image_small;
        }
        // Without a small URL there is no placeholder to wait for: the full image loads at once.
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(urlSmall))
                PicassoLoader.load(url).into(tivImage);
            else
                PicassoLoader.load(urlSmall).into(target);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Offer to save the shown image
        if (!TextUtils.isEmpty(url)) {
            Utils.showSaveDialog(this, url);
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consuming the menu key keeps any options menu from opening on this screen.
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

}
