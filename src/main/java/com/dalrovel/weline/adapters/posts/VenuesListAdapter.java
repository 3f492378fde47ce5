/*
 * Lists venues as rows with a rounded icon, name and address, and reports a tapped row's venue to
 * an OnVenueListener. Two lists are kept: items, which getView draws, and all, the full list that
 * filterVenues searches, so narrowing the text never loses venues. getFilter runs filterVenues on
 * the Filter's worker thread, and publishResults then swaps items for the matches. setVenues
 * replaces both lists at once, so any filter result in place is dropped.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimpleListAdapter;
import com.dalrovel.weline.net.model.common.Venue;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.RoundedTransformation;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

public class VenuesListAdapter extends SimpleListAdapter<Venue> implements Filterable {


    protected int size;
    protected Transformation ts;
    private OnVenueListener listener;
    /**
     * The full list as last given; every filter searches this one, not the narrowed list shown.
     */
    private List<Venue> all;

    public VenuesListAdapter(Context c, List<Venue> data) {
        super(c, data);
        all = data;
        // getView resizes icons to size by size pixels, and ts is built with half that size as its
        // first argument.
        size = context.getResources().getDimensionPixelSize(R.dimen.venue_image_size);
        ts = new RoundedTransformation(size / 2, 0);
    }

    /**
     * Resets the filter source along with the shown list, so a filter run before this call no
     * longer applies.
     */
    public void setVenues(List<Venue> data) {
        this.items = data;
        all = data;
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VenuesListAdapter.Holder h;
        // Child views are looked up only when a row is first inflated; recycled rows carry them in
        // the Holder tag.
        if (convertView == null) {
            h = new VenuesListAdapter.Holder();
            convertView = mInflater.inflate(R.layout.item_venue, null);
            h.ivImage = (ImageView) convertView.findViewById(R.id.item_venue_iv_image);
            h.tvName = (TextView) convertView.findViewById(R.id.item_venue_tv_name);
            h.tvAddress = (TextView) convertView.findViewById(R.id.item_venue_tv_address);
            convertView.setTag(h);
        } else {
            h = (VenuesListAdapter.Holder) convertView.getTag();
        }
        final Venue current = items.get(position);
        PicassoLoader.load(current.icon)
                .resize(size, size)
                .transform(ts)
                .placeholder(R.drawable.location_place)
                .error(R.drawable.location_place)
                .into(h.ivImage);
        h.tvName.setText(Formatter.string(current.name));
        h.tvAddress.setText(Formatter.string(current.address));
        // The click listener is set again on every bind, so a recycled row reports the venue bound
        // now. The listener field is read at click time, so calling setListener after binding
        // still takes effect.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onVenue(current);
                }
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Swaps the shown items for the filtered list; a later filter still searches the
                // full list.
                setItems((List<Venue>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread while reading the full list, which the UI
                // thread may replace.
                List<Venue> filteredResults = filterVenues(constraint);
                FilterResults results = new FilterResults();
                results.values = filteredResults;
                return results;
            }
        };
    }

    /**
     * Matches names by substring, ignoring case. Venues with a null name never match, and an empty
     * constraint matches every named venue because contains("") is true. For example, "caf"
     * matches "Café Rio" but not "Bakery".
     */
    private List<Venue> filterVenues(CharSequence name) {
        List<Venue> filtered = new ArrayList<>();
        for (Venue v : all) {
            if (v.name != null && v.name.toLowerCase().contains(name.toString().toLowerCase())) {
                filtered.add(v);
            }
        }
        return filtered;
    }

    public interface OnVenueListener {
        void onVenue(Venue v);
    }

    private class Holder {
        ImageView ivImage;
        TextView tvName;
        TextView tvAddress;
    }


    public OnVenueListener getListener() {
        return listener;
    }

    public void setListener(OnVenueListener listener) {
        this.listener = listener;
    }
}
