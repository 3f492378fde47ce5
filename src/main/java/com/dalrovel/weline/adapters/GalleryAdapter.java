/*
 * A pager adapter that shows one full-screen image view for each Image, sized to the screen width
 * and 60% of its height. Each page tags its view with TAG_PREFIX plus the position, fetches the
 * small image on a worker thread and then loads the full image on the UI thread. A long press
 * opens the save dialog for the full image, and a like button flips the item's like value and
 * sends a like request.
 */
package com.dalrovel.weline.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimplePagerAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.TouchImageView;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class GalleryAdapter extends SimplePagerAdapter<Image> {
    public static final String TAG_PREFIX = "t";

    /**
     * Both bounds are computed once, when the adapter is built. On a 1080x1920 screen the height
     * is 1920 * 6 / 10 = 1152, so images fit inside 1080x1152.
     */
    private int width = Utils.width();
    private int height = Utils.height() * 6 / 10;

    public GalleryAdapter(Context c, List<Image> data) {
        super(c, data);
    }

    @Override
    public Object instantiateItem(final ViewGroup vp, int position) {
        View viewLayout = View.inflate(context, R.layout.fullscreen_image, null);
        final TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
        // For example, the view on page 3 is tagged "t3".
        imgDisplay.setTag(TAG_PREFIX + position);
        final Image image = items.get(position);
        imgDisplay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Utils.showSaveDialog(context, image.image);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        // The small image is fetched with a blocking get off the UI thread, then used as a
        // placeholder while the full image loads on the UI thread. When the small image fails,
        // the full image loads without it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap small = null;
                try {
                    // get() is Picasso's blocking fetch, which is why it runs on a separate
                    // thread; on failure small stays null.
                    small = PicassoLoader.load(image.image_small).resize(width, height).centerInside().get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap b = small;
                if (context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RequestCreator full = PicassoLoader.load(image.image).resize(width, height).centerInside();
                            if (b != null) full.placeholder(new BitmapDrawable(context.getResources(), b));
                            full.into(imgDisplay);
                        }
                    });
                }
            }
        }).start();
        final Button btnLike = (Button) viewLayout.findViewById(R.id.btnLike);
        // A like value of 1 means liked; any other value shows the button unselected.
        btnLike.setSelected(image.like == 1);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local value and the button change at once, before the request is sent. The
                // same like call is made whether the image is being liked or unliked.
                image.like = image.like == 1 ? 0 : 1;
                btnLike.setSelected(image.like == 1);
                API.getInstance().images().like(image.image_id, new RetrofitTextCallback<>());
            }
        });
        vp.addView(viewLayout);
        return viewLayout;
    }
}
