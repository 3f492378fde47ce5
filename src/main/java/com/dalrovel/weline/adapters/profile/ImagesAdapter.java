/*
 * Shows a user's images in ViewPager pages of square thumbnails sized to fit three across,
 * fetching more from the API in chunks of chunkSize as pages are selected. Fetching runs only if
 * the caller attaches getPageListener to the ViewPager: onPageSelected sends the request and
 * imagesResponseCallback appends the reply. Both share offset, all and loading, which hold the
 * fetch position, the total and whether a request is pending.
 */
package com.dalrovel.weline.adapters.profile;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.MultiPagerAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.images.ImagesResponse;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.Utils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ImagesAdapter extends MultiPagerAdapter<Image> {


    public static final String TAG = "ImagesAdapter";
    public static final int WIDTH_OFFSET = Utils.dpToPx(30);
    /**
     * Three thumbnails fit across the screen less 30 dp. With a 1080-pixel width and a 90-pixel
     * offset, ceil(990 / 3) = 330. Both values are fixed once, when the class loads.
     */
    public static final int SIZE_IMAGE = (int) Math.ceil((Utils.width() - WIDTH_OFFSET) / 3f);
    /**
     * Number of images fetched so far, sent as the server offset. It starts at the initial list's
     * size and grows only by the images a response returns.
     */
    protected int offset = 0;
    protected int chunkSize = 20;


    /**
     * Total image count from the constructor; no fetch starts once offset reaches it.
     */
    protected int all = 0;
    /**
     * True while a chunk request is out, so a second page change cannot ask for the same offset.
     */
    private boolean loading = false;
    protected int uid;
    protected boolean isMy;

    private ImageAdapterListener listener;

    public ImagesAdapter(Context c, List<Image> data, int count, int uid, boolean isMy) {
        super(c, data);
        this.all = count;
        this.uid = uid;
        this.isMy = isMy;
        offset = data.size();
    }

    /**
     * Local edits here and in addToStart leave offset alone, so the next chunk still starts after
     * the images fetched so far.
     */
    public void removeImage(Image img) {
        items.remove(img);
        notifyDataSetChanged();
    }

    public void addToStart(Image img) {
        items.add(0, img);
        notifyDataSetChanged();
    }

    @Override
    protected View getContentView(final Image current, final int position) {
        ImageView content = new ImageView(context);
        content.setLayoutParams(new LinearLayout.LayoutParams(SIZE_IMAGE, SIZE_IMAGE));
        content.setScaleType(ImageView.ScaleType.CENTER_CROP);
        content.setBackgroundResource(R.color.white);
        PicassoLoader.load(current.image_small)
                .into(content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick(current, position);
                }
            }
        });
        // Returns true only when a listener took the long click; otherwise the event is left
        // unconsumed.
        content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean result = false;
                if (listener != null) {
                    listener.onImageLongClick(current);
                    result = true;
                }
                return result;
            }
        });
        return content;
    }

    @Override
    protected ViewGroup getContainerView() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.LEFT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        return container;
    }


    /**
     * Returns the index of the first image with this id, or 0 when none matches, which looks the
     * same as a match at index 0.
     */
    public int getPosImageById(int id) {
        int pos = 0;
        for (int i = 0; i < items.size(); i++) {
            Image image = items.get(i);
            if (image.image_id == id) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return String.valueOf(position + 1);
    }


    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            Log.d(TAG, "page=:" + position + ",all=" + all);
            // Fetches when the selected page reaches or passes the last loaded item and more
            // remain, unless a request is still pending.
            if (((position + 1) * countPerPage) >= items.size() && all > offset && !loading) {
                Log.d(TAG, "loading 20 images from:" + offset);
                // Set before the asynchronous call, so further page changes wait for the reply.
                // For example, with 20 of 45 loaded, reaching item 20 asks for 20 images from
                // offset 20.
                loading = true;
                API.getInstance().images().get(chunkSize, offset, uid, imagesResponseCallback);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }


    };

    private Callback<ImagesResponse> imagesResponseCallback = new Callback<ImagesResponse>() {
        @Override
        public void success(ImagesResponse imagesResponse, Response response) {
            // Cleared before checking the reply, so a later page change can retry. On an empty or
            // not-OK reply, offset stays put and the same chunk is asked for again.
            loading = false;
            if (imagesResponse.isOK() && imagesResponse.response != null && imagesResponse.response.size() > 0) {
                addAll(imagesResponse.response);
                notifyDataSetChanged();
                // Advances by the number of images received rather than by chunkSize, so a short
                // last chunk of 7 still leaves offset equal to the images fetched.
                offset += imagesResponse.response.size();
            }


        }

        @Override
        public void failure(RetrofitError error) {
            loading = false;
            error.printStackTrace();
        }
    };


    public ViewPager.OnPageChangeListener getPageListener() {
        return pageListener;
    }

    public void setPageListener(ViewPager.OnPageChangeListener pageListener) {
        this.pageListener = pageListener;
    }

    public interface ImageAdapterListener {
        void onImageClick(Image image, int pos);

        void onImageLongClick(Image image);
    }

    public ImageAdapterListener getListener() {
        return listener;
    }

    public void setListener(ImageAdapterListener listener) {
        this.listener = listener;
    }
}
