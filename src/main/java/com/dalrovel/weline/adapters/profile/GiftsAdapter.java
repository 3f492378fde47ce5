/*
 * Splits a gift list into ViewPager pages of countElements gifts each, every page a GridView
 * backed by GridGiftsAdapter over a subList of items. A grid click maps its cell back to the index
 * in the full list and hands that gift to the GiftListener.
 */
package com.dalrovel.weline.adapters.profile;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimplePagerAdapter;
import com.dalrovel.weline.logic.listeners.GiftListener;
import com.dalrovel.weline.net.model.common.Gift;

import java.util.List;

/**
 * adapter for gifts list (pager of  gridviews with gifts)
 */
public class GiftsAdapter extends SimplePagerAdapter<Gift> {

    /**
     * Must be above zero, since getCount divides by it and the page maths multiplies by it.
     */
    private int countElements = 9;//gifts on page
    private GiftListener giftListener;


    public GiftsAdapter(Context c, List<Gift> data, int countElements, GiftListener listener) {
        super(c, data);
        this.giftListener = listener;
        this.countElements = countElements;
    }

    //create page with gifts
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // With 9 per page and 22 gifts, page 2 gets startPos 18 and endPos min(27, 22) = 22, so it
        // shows indexes 18 to 21.
        int startPos = countElements * position;
        int endPos = Math.min(startPos + countElements, items.size());
        List<Gift> partGifts = items.subList(startPos, endPos);

        View v = View.inflate(context, R.layout.gift_page, null);

        GridView gv = (GridView) v.findViewById(R.id.grid);
        gv.setAdapter(new GridGiftsAdapter(context, partGifts));

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int gridPosition, long id) {
                // With 9 per page, cell 3 on page 2 resolves to items index 21.
                if (giftListener != null)
                    giftListener.onGift(items.get(position * countElements + gridPosition));

            }
        });

        ((ViewPager) container).addView(v, 0);
        // The page view itself is the key object, which destroyItem casts back to a View to remove
        // it.
        return v;
    }


    private GridView getGridView() {
        return (GridView) View.inflate(context, R.layout.gift_page, null);
    }

    //destroy page
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    //get count of pages
    @Override
    public int getCount() {
        // Rounds up so a partial last page counts: 22 gifts at 9 per page give 3 pages, and no
        // gifts give 0.
        return (int) Math.ceil((double) items.size() / countElements);
    }
}
