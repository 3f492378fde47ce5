package com.dalrovel.weline.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.model.common.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Shows one user on a small map: the round avatar as the marker, the camera centred on it.
 */
public class MapUtils {
    private static final float ZOOM = 15;

    public interface onShowUserOnMap {
        void onShowUser();
    }

    /**
     * Picasso keeps targets weakly, so the one in flight is held here.
     */
    private static Target target;

    /**
     * A user with no known position (0, 0) is not shown and the listener is not called. size is
     * the avatar's side in pixels.
     */
    public static void show(final Activity act, final GoogleMap map, final User user, final int size,
                            final onShowUserOnMap listener) {
        if (user.lat == 0 && user.lon == 0) {
            return;
        }

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                place(map, user, bitmap, listener);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                place(map, user, Utils.getNinepatch(act, R.drawable.ava_default, size, size), listener);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        if (user.isAvatar() && user.anonim != 2) {
            PicassoLoader.load(user.getAvatarSmall())
                    .resize(size, size)
                    .transform(new RoundedTransformation(size / 2, 0))
                    .into(target);
        } else {
            target.onBitmapFailed(null);
        }
    }

    private static void place(GoogleMap map, User user, Bitmap avatar, onShowUserOnMap listener) {
        target = null;
        LatLng position = new LatLng(user.lat, user.lon);
        map.clear();
        map.addMarker(new MarkerOptions()
                .position(position)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(avatar)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
        if (listener != null) {
            listener.onShowUser();
        }
    }
}
