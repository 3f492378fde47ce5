/*
 * Fills one gift page's grid: each cell shows a gift's small image as a square a sixth of the
 * screen width, its price, and an icon for the price type.
 */
package com.dalrovel.weline.adapters.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.model.common.Gift;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.Utils;

import java.util.List;

public class GridGiftsAdapter extends BaseAdapter {

    List<Gift> gifts;
    Context cont;

    public GridGiftsAdapter(Context cont, List<Gift> gifts) {
        this.cont = cont;
        this.gifts = gifts;
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return gifts.get(position).gift_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = View.inflate(cont, R.layout.gift_view, null);

        Gift g = (Gift) getItem(position);

        ImageView gift_image = (ImageView) v.findViewById(R.id.gift_image);
        TextView gift_price = (TextView) v.findViewById(R.id.gift_price);

        // The same size drives the view bounds and the Picasso resize, so the bitmap matches the
        // cell; a 1080-pixel width gives 180-pixel squares.
        int size = Utils.width(cont) / 6;
        gift_image.getLayoutParams().height = size;
        gift_image.getLayoutParams().width = size;
        gift_image.requestLayout();

        PicassoLoader.load(g.image_small)
                .resize(size, size)
                .placeholder(R.color.light_blue)
                .into(gift_image);

        // Appending "" makes a String, so the CharSequence overload of setText is the one used.
        gift_price.setText(g.price + "");

        // A price_type of 1 picks the coin icon and any other value picks the like icon, drawn to
        // the right of the price; the zeros leave the other sides empty.
        int drawableId = g.price_type == 1 ? R.drawable.coin_money : R.drawable.like_mini;
        gift_price.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);

        return v;
    }
}
