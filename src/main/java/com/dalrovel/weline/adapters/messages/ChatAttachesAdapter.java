/*
 * Feeds a two-page ViewPager in the chat: page 0 is a sticker grid and every other position is an
 * AttachesWidget for images and audio. Each page view is inflated once, kept in a field and
 * re-added on later instantiations. The sticker list is static, so all instances share one fetch.
 * The constructor starts that fetch, and the grid adapter is built once the list arrives. Tapping
 * a bought sticker goes to OnStickersListener, while an unbought one opens BuyStickerDialog, and a
 * successful purchase clears and refetches the list.
 */
package com.dalrovel.weline.adapters.messages;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.dialogs.BuyStickerDialog;
import com.dalrovel.weline.fragments.messages.ChatFragment;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.stickers.Sticker;
import com.dalrovel.weline.net.model.stickers.StickersResponse;
import com.dalrovel.weline.widgets.AttachesWidget;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatAttachesAdapter extends PagerAdapter {

    private View vStickers;
    private View vAttaches;

    private AttachesWidget awAttaches;

    private FragmentActivity context;
    private AttachesWidget.OnAttachesListener attachesListener;
    private OnStickersListener stickersListener;
    private ChatFragment.ChatFragmentListener chatListener;
    private GridView gridview;

    /**
     * Static, so it outlives this adapter and is shared with every other instance. Null means it
     * has not been fetched yet or was cleared by reloadStickers.
     */
    private static List<Sticker> stickers;
    private StickerAdapter adapter;

    public ChatAttachesAdapter(FragmentActivity context,
                               AttachesWidget.OnAttachesListener attachesListener,
                               OnStickersListener stickersListener,
                               ChatFragment.ChatFragmentListener chatListener) {
        this.context = context;
        this.attachesListener = attachesListener;
        this.stickersListener = stickersListener;
        this.chatListener = chatListener;
        loadStickers(null);
    }

    private View initAttaches(View v) {
        awAttaches = (AttachesWidget) v.findViewById(R.id.select_attach_aw_attaches);
        awAttaches.setListener(attachesListener);
        awAttaches.refresh();
        return v;
    }

    private View initStickers(View v) {
        gridview = (GridView) v.findViewById(R.id.sticker_greeeed);
        gridview.setOnItemClickListener(onStickerClickListener);
        // A null adapter means the list had not arrived when this page was last shown.
        // loadStickers calls back at once if the static list is already there, or only after the
        // network call otherwise.
        if (adapter == null) {
            loadStickers(new OnLoadStickers() {
                @Override
                public void onLoadStickers() {
                    setStickersToAdapter();
                }
            });
        } else {
            gridview.setAdapter(adapter);
        }
        return v;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        if (position == 0) {
            if (vStickers == null) vStickers = LayoutInflater.from(context).inflate(R.layout.fragment_select_sticker, null);
            initStickers(vStickers);
            v = vStickers;
        } else {
            if (vAttaches == null) vAttaches = LayoutInflater.from(context).inflate(R.layout.fragment_select_attach, null);
            initAttaches(vAttaches);
            v = vAttaches;
        }
        // A kept page may still sit in the pager of the chat's previous view.
        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        container.addView(v);
        return v;
    }

    /**
     * Only detaches the view: vStickers and vAttaches still hold it, so instantiateItem reuses it
     * instead of inflating again. The container must be a ViewPager for this cast.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    public void loadStickers(final OnLoadStickers listener) {
        if (stickers == null) {
            // Asynchronously requests up to 100 stickers from offset 0. On failure or a non-OK
            // response, the listener is never called and stickers stays null, so the next
            // loadStickers call tries again.
            API.getInstance().stickers().getAll(100, 0, new Callback<StickersResponse>() {
                @Override
                public void success(StickersResponse stickersResponse, Response response) {
                    if (stickersResponse.isOK()) {
                        stickers = stickersResponse.response;
                        if (listener != null) listener.onLoadStickers();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    retrofitError.printStackTrace();
                }
            });
        } else {
            if (listener != null) listener.onLoadStickers();
        }
    }

    public void reloadStickers() {
        // Clearing both the static list and the adapter forces a new fetch, and the grid stays
        // empty until the new list arrives.
        stickers = null;
        adapter = null;
        if (gridview != null) gridview.setAdapter(null);
        loadStickers(new OnLoadStickers() {
            @Override
            public void onLoadStickers() {
                setStickersToAdapter();
            }
        });
    }

    public void clearAttaches() {
        if (awAttaches != null) awAttaches.clear();
    }

    public Image getUploadedImage() {
        return awAttaches != null ? awAttaches.getUploadedImage() : null;
    }

    public Audio getAudio() {
        return awAttaches != null ? awAttaches.getAudio() : null;
    }

    private void setStickersToAdapter() {
        // Built from whatever static list exists at call time. A later reloadStickers replaces it
        // with a new adapter rather than updating this one.
        adapter = new StickerAdapter(context, stickers);
        if (gridview != null) gridview.setAdapter(adapter);
    }

    private AdapterView.OnItemClickListener onStickerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Sticker current = (Sticker) parent.getAdapter().getItem(position);
            if (current.isBought()) {
                if (stickersListener != null) stickersListener.onSticker(current);
            } else {
                showBuyDialog(current);
            }
        }
    };

    private void showBuyDialog(Sticker st) {
        final String tag = "dialogBuy";
        // A dialog already showing under the same tag is removed in the same transaction, so
        // repeated taps leave a single purchase dialog. addToBackStack lets the back stack undo
        // the transaction.
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        BuyStickerDialog dialog = BuyStickerDialog.newInstance(st);
        dialog.setListener(dialogListener);
        dialog.show(ft, tag);
    }

    private BuyStickerDialog.OnStickerListener dialogListener = new BuyStickerDialog.OnStickerListener() {
        @Override
        public void onPurchases(int type) {
            if (chatListener != null) chatListener.onPurchases(type);
        }

        @Override
        public void onBuy(boolean success) {
            // The outcome is reported first, and only a success clears and refetches the shared
            // sticker list.
            if (stickersListener != null) stickersListener.onStickerBought(success);
            if (success) reloadStickers();
        }
    };

    public void setAudio(Audio audio) {
        // These setters need the attach page to have been instantiated, because awAttaches is
        // assigned only in initAttaches.
        awAttaches.setAudio(audio);
    }

    public void setImage(Uri uri, AttachesWidget.OnUploadListener listener) {
        awAttaches.upload(uri, listener);
    }

    public void setImage(Context cxt, Uri uri, AttachesWidget.OnUploadListener listener) {
        awAttaches.upload(cxt, uri, listener);
    }

    public void setImage(Uri uri) {
        awAttaches.upload(uri);
    }

    public Sticker getSticker(long id) {
        // Linear search of the shared list by sticker_id, returning null when nothing matches. The
        // list must already be loaded, since a null stickers fails the loop.
        Sticker result = null;

        for (Sticker sticker : stickers) {
            if (sticker.sticker_id == id) {
                result = sticker;
                break;
            }
        }

        return result;
    }

    public void onDestroy() {
        // Only the attach widget's image is erased. The static sticker list is kept for later
        // instances.
        if (awAttaches != null) awAttaches.eraseImage();
    }

    public interface OnStickersListener {
        void onSticker(Sticker sticker);
        void onStickerBought(boolean success);
    }

    public interface OnLoadStickers {
        void onLoadStickers();
    }
}
