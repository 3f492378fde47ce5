/*
 * Image view that shows a user's avatar as a resized, rounded bitmap loaded through PicassoLoader,
 * with the ava_default drawable for users who have none. setUser fills the view itself and takes
 * its size from the layout. loadAvatar instead hands the rounded bitmap to an OnLoadAvatar
 * callback through a Target kept in a field.
 */
package com.dalrovel.weline.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.RoundedTransformation;
import com.dalrovel.weline.tools.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class AvatarView extends ImageView {
    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAvatarDrawable(Drawable d) {
        this.setImageDrawable(d);
    }

    public void setUser(User user) {
        // Uses the layout height as the size, turned from pixels into the dp that setUser(User,
        // int) takes; without a fixed height (no layout params, match or wrap) the default
        // avatar's own size stands in.
        ViewGroup.LayoutParams params = getLayoutParams();
        int height = params != null && params.height > 0 ? params.height
                : getResources().getDrawable(R.drawable.ava_default).getIntrinsicHeight();
        // For example, a 96 px layout height at density 2.0 gives 48 dp, which setUser(User, int)
        // turns back into pixels with Utils.dpToPx.
        setUser(user, Math.round(height / getResources().getDisplayMetrics().density));
    }

    public void setUser(final User user, int size) {
        // Cleared first, with any load still pending for the previous user, so a recycled view
        // never shows the previous user's avatar; a null user leaves it empty.
        setImageBitmap(null);
        PicassoLoader.get().cancelRequest(this);
        if (user != null) {
            // Users without an avatar, and users whose anonim is 2, get the default drawable
            // without any network load.
            if (!user.isAvatar() || user.anonim == 2) {
                setImageResource(R.drawable.ava_default);
            } else {
                PicassoLoader.load(user.getAvatarSmall())
                        .resize(Utils.dpToPx(getContext(), size), Utils.dpToPx(getContext(), size))
                        .transform(new RoundedTransformation(Utils.dpToPx(getContext(), size/2), 0))
                        .placeholder(R.drawable.ava_default)
                        .error(R.drawable.ava_default)
                        .into(this);
            }
        }
    }

    public interface OnLoadAvatar {
        public void onLoad(Bitmap b);
    }

    /**
     * Here size is already in pixels, unlike setUser's dp, and user must be non-null. When there
     * is no avatar, the callback gets null at once.
     */
    public void loadAvatar(Context cont, User user, int size, OnLoadAvatar onLoad) {
        // A later call replaces this callback, so whichever callback was set last receives the
        // bitmap from the shared target.
        this.onLoad = onLoad;

        if (user.isAvatar()) {
            PicassoLoader.load(user.getAvatarSmall())
                    .resize(size, size)
                    .transform(new RoundedTransformation(size/2, 0))
                    .into(target);
        } else {
            if (onLoad != null) onLoad.onLoad(null);
        }
    }

    private OnLoadAvatar onLoadAvatar;


    private OnLoadAvatar onLoad;
    
    /**
     * Kept in a field because Picasso holds a Target only weakly; a local Target could be
     * collected before the load finishes.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            if (onLoad != null) onLoad.onLoad(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            if (onLoad != null) onLoad.onLoad(null);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    public OnLoadAvatar getOnLoadAvatar() {
        return onLoadAvatar;
    }

    public void setOnLoadAvatar(OnLoadAvatar onLoadAvatar) {
        this.onLoadAvatar = onLoadAvatar;
    }
}
