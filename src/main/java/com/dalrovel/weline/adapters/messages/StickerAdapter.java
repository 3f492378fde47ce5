/*
 * Shows stickers, each with its image and, unless bought, its price with an icon chosen by price
 * type. A null list is replaced by an empty one, so getCount and getView never see null.
 */
package com.dalrovel.weline.adapters.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.model.stickers.Sticker;
import com.dalrovel.weline.tools.PicassoLoader;

import java.util.ArrayList;
import java.util.List;

public class StickerAdapter extends BaseAdapter {

	private Context mContext;
	private List<Sticker> items;

	public StickerAdapter(Context c, List<Sticker> data) {
		mContext = c;
		if (data == null) {
			items = new ArrayList<Sticker>();
		} else {
			items = data;
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Uses the sticker's own id as the row id.
		return items.get(position).sticker_id;
	}

	/**
	 * Returns the first sticker with a matching id, or null when none matches.
	 */
	public Sticker getSticker(final Long stickerId) {
		Sticker result = null;
		for (final Sticker item : items) {
			if (item.sticker_id == stickerId) {
				result = item;
				break;
			}

		}
		return result;
	}

	class Holder {
		ImageView sticker;
		TextView price;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Holder h;
		if (v == null) {
			h = new Holder();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.item_sticker, null);
			h.sticker = (ImageView) v.findViewById(R.id.item_sticker_st);
			h.price = (TextView) v.findViewById(R.id.item_sticker_price);
			v.setTag(h);
		} else {
			h = (Holder) v.getTag();
		}
		final Sticker item = items.get(position);
		// A buy value of 1 hides the price; any other value shows it.
		if (item.buy == 1) {
			h.price.setVisibility(View.GONE);
		} else {
			h.price.setVisibility(View.VISIBLE);
			// Joining the price with an empty string hands setText text rather than a number.
			h.price.setText("" + item.price);
			// A price_type of 1 puts the coin icon to the right of the price; any other value puts
			// the like icon there.
			h.price.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.price_type == 1 ? R.drawable.coin_money : R.drawable.like_mini, 0);
		}
		PicassoLoader.load(item.image).into(h.sticker);
		return v;
	}

}
