/*
 * Pages a user's gifts as rows of square tiles. The first slot of page 0 holds an info tile: on
 * one's own profile it shows the gift count, and on anyone else's it asks the user to send a gift.
 * The constructor takes the gifts already fetched and sets offset to their count. Once a caller
 * registers pageListener on the ViewPager through getPageListener, reaching the last loaded page
 * asks the API for the next chunk. giftsCallback then appends that chunk, rebuilds the pages and
 * advances offset. The loading flag, shared by both, keeps requests to one at a time.
 */
package com.dalrovel.weline.adapters.profile;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimplePagerAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Gift;
import com.dalrovel.weline.net.model.gifts.GiftsResponse;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.SimpleOnPageListener;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileGiftsAdapter extends SimplePagerAdapter<Gift> {

    public static final String TAG = "ProfileGiftsAdapter";

    /**
     * Width of one page slot in pixels. Each tile plus its margins adds up to exactly this, and
     * the screen width divided by it gives countPerPage.
     */
    public static final int SIZE = Utils.dpToPx(100);
    public static final int MARGIN = Utils.dpToPx(20);

    protected int uid;
    protected boolean isMy;
    /**
     * Number of gifts already fetched and the offset of the next request. It starts at the
     * constructor's list size and grows only on a non-empty successful reply.
     */
    protected int offset = 0;
    protected int chunkSize = 20;
    /**
     * Total gift count given by the caller. Chunks are requested only while it exceeds offset, and
     * the info tile shows it.
     */
    protected int all = 0;
    /**
     * True while a chunk request is out, so coming back to the last page cannot ask for the same
     * offset again.
     */
    private boolean loading = false;
    private GiftAdapterListener listener;
    private SimpleOnPageListener pageListener = new SimpleOnPageListener() {
        @Override
        public void onPageSelected(int position) {

            // Load the next chunk once the last loaded page is reached
            if ((position + 1) * countPerPage + 1 >= items.size() && all > offset && !loading) {
                // With 3 per page and 20 items, page 5 gives 6*3+1 = 19, below 20, so nothing
                // loads. Page 6 gives 22 and requests chunkSize gifts at the current offset.
                loading = true;
                API.getInstance().gifts().get(chunkSize, offset, uid, giftsCallback);
            }

        }
    };

    private Callback<GiftsResponse> giftsCallback = new Callback<GiftsResponse>() {

        @Override
        public void success(GiftsResponse giftsResponse, Response response) {
            // Cleared first so that an error or an empty reply still lets the next page selection
            // retry. Such a reply leaves offset unchanged, so the retry asks for the same offset.
            loading = false;
            if (giftsResponse.isOK() && giftsResponse.response != null && giftsResponse.response.size() > 0) {
                addAll(giftsResponse.response);
                notifyDataSetChanged();
                // Grows by the number of gifts actually returned, which can be fewer than
                // chunkSize.
                offset += giftsResponse.response.size();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            loading = false;
            retrofitError.printStackTrace();
        }
    };

    public ProfileGiftsAdapter(Context c, List<Gift> data, int all, int uid, boolean isMy) {
        super(c, data);
        this.all = all;
        this.uid = uid;
        this.isMy = isMy;
        offset = data.size();
        // Integer division: a 1080-pixel-wide screen and a 300-pixel SIZE give 3 slots per page.
        countPerPage = Utils.width() / SIZE;
    }

    private View getInfoView() {

        LinearLayout llInfo = (LinearLayout) mInflater.inflate(R.layout.item_pager_info, null);
        TextView text = (TextView) llInfo.findViewById(R.id.item_blue_circle_tv_text);
        TextView count = (TextView) llInfo.findViewById(R.id.item_blue_circle_tv_count);

        // On one's own profile the tile shows a one-line count. Otherwise the count is hidden, the
        // text may wrap and a tap calls onSendGift.
        text.setText(isMy ? R.string.profile_tpl_gifts_count : R.string.profile_tpl_gifts_send);
        text.setSingleLine(isMy);
        count.setText(Formatter.readableCount(all));
        count.setVisibility(isMy ? View.VISIBLE : View.GONE);

        // The tile is SIZE - MARGIN/4 wide and has a MARGIN/4 left margin, which together fill
        // exactly one SIZE slot.
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(SIZE - MARGIN / 4, SIZE - MARGIN / 4);
        llInfo.setLayoutParams(lp);
        ((LinearLayout.LayoutParams) llInfo.getLayoutParams()).leftMargin = MARGIN / 4;

        if (!isMy) {
            llInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSendGift();
                    }
                }
            });
        }

        return llInfo;
    }

    @Override
    public Object instantiateItem(ViewGroup vp, int position) {
        LinearLayout container = getContainerView();
        int start;
        int end;

        // The first page holds the info view, so it shows one gift less
        if (position == 0) {
            View infoView = getInfoView();

            start = 0;
            // end is exclusive, so page 0 gets gifts 0 to countPerPage-2, for example 0 and 1 when
            // countPerPage is 3.
            end = countPerPage + start - 1;

            container.addView(infoView);
            addGifts(container, start, end);
        } else {
            // Subtracting one undoes the shift caused by the info tile. With 3 per page, page 1
            // shows gifts 2 to 4 and page 6 shows 17 to 19.
            start = countPerPage * position - 1;
            end = start + countPerPage;
            addGifts(container, start, end);
        }

        // PagerAdapter requires the page to be added to the pager and returned as its key.
        vp.addView(container);
        return container;
    }

    private LinearLayout getContainerView() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(params);
        return container;
    }

    private void addGifts(LinearLayout container, int start, int end) {
        for (int i = start; i < end; i++) {
            // Slots past the loaded items are skipped, so the last page can show fewer tiles until
            // a new chunk arrives.
            if (i < items.size()) {
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) iv.getLayoutParams()).leftMargin = MARGIN / 2;
                ((LinearLayout.LayoutParams) iv.getLayoutParams()).rightMargin = MARGIN / 2;
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setBackgroundResource(R.color.gray);

                // Final so that each tile's click listener reports its own gift.
                final Gift current = items.get(i);

                // The image is SIZE - MARGIN and has MARGIN/2 on each side, which again fills one
                // SIZE slot.
                PicassoLoader.load(current.image_small)
                        .resize(SIZE - MARGIN, SIZE - MARGIN)
                        .into(iv);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onGift(current);
                        }
                    }
                });

                container.addView(iv);
            }
        }
    }

    @Override
    public int getCount() {
        int realCount = super.getCount();

        // Pages needed for the items plus the info tile, rounded up. 20 items make 21 slots and 7
        // pages; 21 items make 22 slots and 8 pages.
        return (realCount + 1) % countPerPage == 0 ? (realCount + 1) / countPerPage : (realCount + 1) / countPerPage + 1;
    }

    public ViewPager.OnPageChangeListener getPageListener() {
        return pageListener;
    }

    /**
     * Replacing this listener also replaces chunk loading, and it only reaches pagers that call
     * getPageListener afterwards.
     */
    public void setPageListener(SimpleOnPageListener pageListener) {
        this.pageListener = pageListener;
    }

    public GiftAdapterListener getListener() {
        return listener;
    }

    public void setListener(GiftAdapterListener listener) {
        this.listener = listener;
    }

    public interface GiftAdapterListener {
        void onSendGift();

        void onGift(Gift gift);
    }

}
