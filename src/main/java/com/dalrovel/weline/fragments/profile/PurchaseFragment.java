/*
 * Loads the packs of one type from the server once and keeps them in a field, so a later resume
 * only rebuilds the list from that copy. Tapping a row starts a store purchase for that pack's id.
 * When the store reports the purchase as paid, its data and signature go to the server, and on
 * success the cached profile is reloaded and a profile update event is raised.
 */
package com.dalrovel.weline.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.profile.Purchase;
import com.dalrovel.weline.net.model.profile.PurchasesResponse;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.ProfileMgr;

import java.util.List;

import retrofit.client.Response;
import store.Store;

/**
 * Packs of coins (type 1) or rating (type 0) on sale. A picked pack is bought in the app store;
 * a paid purchase goes to the server, which checks it and credits the balance.
 */
public class PurchaseFragment extends BaseFragment {

    public static class ARGS {
        public static final String TYPE = "type";
    }

    /**
     * Purchase.TYPE_MONEY chooses coins for the title and icons; any other value is shown as
     * rating.
     */
    private int type;
    /**
     * Stays null until the first successful load. It is kept while the view is rebuilt, so
     * onResume loads only while it is still null.
     */
    private List<Purchase> purchases;

    private ListView lvItems;
    private TextView tvEmpty;
    private View pbLoading;

    public static PurchaseFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARGS.TYPE, type);
        PurchaseFragment fragment = new PurchaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt(ARGS.TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_purchase, container, false));
    }

    private View initUI(View v) {
        lvItems = (ListView) v.findViewById(R.id.purchase_lv_items);
        tvEmpty = (TextView) v.findViewById(R.id.purchase_tv_empty);
        pbLoading = v.findViewById(R.id.purchase_pb_loading);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from PurchasesAdapter, so each item is a Purchase.
                buy((Purchase) parent.getAdapter().getItem(position));
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(type == Purchase.TYPE_MONEY ? R.string.purchase_title_coins : R.string.purchase_title_rating);

        // A second resume reuses the loaded list, and setData attaches it to the current list
        // view.
        if (purchases == null) {
            load();
        } else {
            setData();
        }
    }

    private void load() {
        // Shows the spinner and hides the empty text for the request. onComplete turns the spinner
        // off and shows the empty text only on failure; after a success, setData decides.
        pbLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        API.getInstance().profile().getPurchases(type, new RetrofitTextCallback<PurchasesResponse>() {
            @Override
            public int getErrorMessage() {
                return R.string.purchase_err_load;
            }

            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                pbLoading.setVisibility(View.GONE);
                if (!success)
                    tvEmpty.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(PurchasesResponse body, Response response) {
                super.onSuccess(body, response);
                purchases = body.response;
                setData();
            }
        });
    }

    private void setData() {
        // A new adapter is set each time because the list view may be new after onCreateView; the
        // empty text shows for a null or empty list.
        lvItems.setAdapter(new PurchasesAdapter());
        tvEmpty.setVisibility(purchases == null || purchases.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void buy(Purchase purchase) {
        // The pack id is passed to the store as the product to buy.
        Store.buy(getActivity(), purchase.id, new Store.OnPurchaseListener() {
            @Override
            public void onPaid(String sku, String data, String signature) {
                // The store's data and signature are passed on to the server unchanged.
                sendPurchase(data, signature);
            }

            @Override
            public void onUnpaid(String sku) {
                showToast(R.string.purchase_toast_unpaid);
            }
        });
    }

    private void sendPurchase(String data, String signature) {
        showProgress();
        API.getInstance().profile().purchase(data, signature, new RetrofitTextCallback<SimpleResponse>() {
            @Override
            public int getSuccessMessage() {
                return R.string.purchase_toast_ok;
            }

            @Override
            public int getErrorMessage() {
                return R.string.purchase_toast_err;
            }

            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                hideProgress();
            }

            @Override
            public void onSuccess(SimpleResponse body, Response response) {
                super.onSuccess(body, response);
                // Reloads the cached profile with the new balance; open profiles reload on the event.
                ProfileMgr.refresh();
                Notifier.eventProfileUpdate();
            }
        });
    }

    /**
     * Reads the purchases field directly, so it shows whatever list setData last attached.
     */
    private class PurchasesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return purchases == null ? 0 : purchases.size();
        }

        @Override
        public Object getItem(int position) {
            return purchases.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused, so only new rows are inflated.
            if (v == null)
                v = LayoutInflater.from(cont).inflate(R.layout.item_purchase, parent, false);

            Purchase p = purchases.get(position);

            TextView tvValue = (TextView) v.findViewById(R.id.item_purchase_tv_value);
            TextView tvPrice = (TextView) v.findViewById(R.id.item_purchase_tv_price);

            tvValue.setText(String.valueOf(p.value));
            // Same icons as the gift prices: coins for money, a like for rating.
            int icon = type == Purchase.TYPE_MONEY ? R.drawable.coin_money : R.drawable.like_mini;
            // The icon goes in the right-hand slot, next to the value.
            tvValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
            // The price is put into a string template, not shown on its own.
            tvPrice.setText(getString(R.string.purchase_tpl_price, p.price));

            return v;
        }
    }
}
