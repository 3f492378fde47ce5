/*
 * Shows a swipeable gallery of images that opens at a chosen index and fetches more images from
 * the API as the user reaches the end of what is loaded. newInstance packs the image list, server
 * total, start index and uid into arguments, and onCreate reads them back and sets offset to the
 * size of the list. On resume it sets the title from the total and passes the list to a new
 * adapter. The page listener asks for the next chunk at offset, and the callback appends it and
 * moves offset on. isLoading is shared between the two so that only one request is pending at a
 * time.
 */
package com.dalrovel.weline.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.GalleryAdapter;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.images.ImagesResponse;
import com.dalrovel.weline.widgets.TouchImageView;
import com.seppius.i18n.plurals.PluralResources;

import java.io.Serializable;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GalleryFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read by onCreate, so both must use the same keys.
     */
    public static class ARGS {
        public final static String IMAGES = "IMAGES";
        public final static String COUNT = "COUNT";
        public final static String POSITION = "POSITION";
        public final static String UID = "UID";
    }

    private ViewPager vpImages;
    private List<Image> images;
    private int imagesCount;
    private int position;
    private GalleryAdapter adapter;

    // Loading parameters
    private int CHUNK = 20;
    /**
     * Number of images already held, used as the start index of the next request.
     */
    private int offset = 0;
    /**
     * Passed unchanged with every chunk request.
     */
    private int uid;
    /**
     * Set before a request and cleared in both callback branches.
     */
    private boolean isLoading = false;

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Pages are found by the tag GalleryAdapter.TAG_PREFIX plus their index, so the adapter
            // must tag its views the same way.
            updateImage(vpImages.findViewWithTag(GalleryAdapter.TAG_PREFIX + position));
            // Fetch the next chunk only on the last loaded page and only while the server total
            // exceeds what is loaded. One chunk is asked for at a time, so a second swipe before
            // the reply arrives does not request the same offset again.
            if (position + 1 >= images.size() && imagesCount > offset && !isLoading) {
                isLoading = true;
                API.getInstance().images().get(CHUNK, offset, uid, imagesResponseCallback);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private Callback<ImagesResponse> imagesResponseCallback = new Callback<ImagesResponse>() {
        @Override
        public void success(ImagesResponse imagesResponse, Response response) {
            isLoading = false;
            // Offset moves on by the number of images received, not by CHUNK. For example, 20 + 15
            // gives 35. Once offset reaches imagesCount no more requests go out. A reply that is
            // not OK leaves offset unchanged, so the next swipe onto the last page asks for the
            // same offset again.
            if (imagesResponse.isOK()) {
                adapter.addAll(imagesResponse.response);
                adapter.notifyDataSetChanged();
                offset += imagesResponse.response.size();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Cleared on failure too, or no later swipe could ever start a request.
            isLoading = false;
            retrofitError.printStackTrace();
        }
    };

    public static GalleryFragment newInstance (List<Image> images, int count, int position, int uid) {
        Bundle args = new Bundle();
        args.putInt(ARGS.UID, uid);
        // The list must be a Serializable implementation such as ArrayList, or this cast throws
        // ClassCastException.
        args.putSerializable(ARGS.IMAGES, (Serializable)images);
        args.putInt(ARGS.COUNT, count);
        args.putInt(ARGS.POSITION, position);
        GalleryFragment inst = new GalleryFragment();
        inst.setArguments(args);
        return inst;
    }

    /**
     * Sets the same fields as onCreate except uid, which keeps its current value.
     */
    public void init(List<Image> images, int count, int position) {
        this.images = images;
        this.imagesCount = count;
        this.position = position;
        this.offset = images.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            images = (List<Image>) args.getSerializable(ARGS.IMAGES);
            imagesCount = args.getInt(ARGS.COUNT);
            position = args.getInt(ARGS.POSITION);
            uid = args.getInt(ARGS.UID);
            // The list must be non-null here, because its size seeds offset.
            offset = images.size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_gallery, container, false));
    }

    private View initUI(View v) {
        vpImages = (ViewPager) v;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setPhotoTitle(imagesCount);
        // Builds a fresh adapter on every resume and moves to the stored position. That field is
        // not updated by page changes, so a resume returns to the start page.
        setData();
    }

    private void setPhotoTitle(int photosCount) {
        // Negative totals are clamped so the plural lookup gets 0. For example, -3 becomes 0.
        if (photosCount < 1)
            photosCount = 0;

        try {
            PluralResources res = new PluralResources(getResources());
            setTitle(res.getQuantityString(R.plurals.photos, photosCount, photosCount));
        } catch (Exception e) {
            // Any failure in the plural lookup is printed and leaves the title unchanged.
            e.printStackTrace();
        }
    }

    private void setData() {
        adapter = new GalleryAdapter(getActivity(), images);
        vpImages.setAdapter(adapter);
        // The listener is set before setCurrentItem so a jump to a non-zero start page can reach
        // onPageSelected, where starting on the last loaded page already triggers a load.
        vpImages.setOnPageChangeListener(pageListener);
        vpImages.setCurrentItem(position);
    }

    /**
     * Resets the zoom on the newly shown page. v is null when no view carries that tag.
     */
    private void updateImage(View v) {
        if (v != null && v instanceof TouchImageView)
            ((TouchImageView)v).resetZoom();

    }
}
