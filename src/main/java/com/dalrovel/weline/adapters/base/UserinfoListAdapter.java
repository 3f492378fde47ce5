/*
 * Shared binding helpers for list adapters whose rows show a user's avatar, name and info line,
 * plus an optional attached image, audio track, likes widget and location. Subclasses call these
 * setters while binding rows. The setters for optional parts show their view when given data and
 * hide it with GONE otherwise. Avatar size, its transformation and the attached image height are
 * read from dimension resources once per adapter and reused for every row. Audio rows read the
 * static WelinePlayer state when bound; a press drives PlayerControls and refreshes the list so
 * the play and pause icons follow the player.
 */
package com.dalrovel.weline.adapters.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.AudioAddCallback;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.net.model.common.Comment;
import com.dalrovel.weline.net.model.common.ExpandedItem;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.common.Venue;
import com.dalrovel.weline.player.PlayerControls;
import com.dalrovel.weline.player.TrackList;
import com.dalrovel.weline.player.WelinePlayer;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.RoundedTransformation;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.LikesWidget;
import com.dalrovel.weline.widgets.PlayerMiniWidget;
import com.seppius.i18n.plurals.PluralResources;
import com.squareup.picasso.Transformation;

import java.util.List;

public abstract class UserinfoListAdapter<T> extends SimpleListAdapter<T> {
    protected PluralResources pr;
    /**
     * Field initializers run right after super(c, data) returns, so context here is whatever the
     * superclass constructor stored; avatars are requested as a square of this side in pixels.
     */
    protected int width  = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_size);
    protected int height = width;

    protected int imageHeight;
    /**
     * Built from half the avatar side, e.g. 48 for a 96-pixel avatar, and shared by every
     * setAvatar call of this adapter.
     */
    protected Transformation ts = new RoundedTransformation(width / 2, 0);

	public UserinfoListAdapter(Context c, List<T> data) {
		super(c, data);
        // A failure is only printed, so the adapter is still created and pr stays null, which any
        // subclass use of pr must allow for.
        try {
            pr = new PluralResources(context.getResources());
        } catch (Exception e) {e.printStackTrace();}
		// Height handed to Utils.setupImageInsideLinear for every attached image that setImage
		// shows.
		imageHeight = c.getResources().getDimensionPixelSize(R.dimen.image_height);

	}

    protected String getInfo(long birthday, String city) {
        return Formatter.info(birthday, city);
    }

    protected void setImage(ImageView iv, String url, View.OnClickListener listener) {
        setImage(iv, url, null, listener);
    }
    /**
     * A null or empty url hides the view; otherwise the image loads over a placeholder colour, is
     * shown and laid out through Utils with imageHeight and the optional item, and gets the click
     * listener only when one is passed.
     */
    protected void setImage(ImageView iv, String url, ExpandedItem item, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(url)) {
            PicassoLoader.load(url)
                    .placeholder(R.color.placeholder)
                    .into(iv);
            iv.setVisibility(View.VISIBLE);
            Utils.setupImageInsideLinear(context, iv, url, imageHeight, item);

            if (listener != null)
                iv.setOnClickListener(listener);
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    protected void setImage(ImageView iv, String url) {
        setImage(iv, url, null);
    }

    /**
     * A null audio hides the widget. Otherwise the widget shows STATE_PAUSE only when this exact
     * track is the one playing.
     */
    protected void setPlayer(final PlayerMiniWidget pmw, final Audio audio) {
        if (audio != null) {
            pmw.setVisibility(View.VISIBLE);
            pmw.setTitle(Formatter.string(audio.name));
            pmw.showAdd(audio.added == 0);
            pmw.setState(
                    WelinePlayer.isPlaying() &&
                            WelinePlayer.getCurrentTrackId() == audio.audio_id
                            ? PlayerMiniWidget.STATE_PAUSE : PlayerMiniWidget.STATE_PLAY
            );
            // The listener is replaced on each bind, so it always refers to the audio of the row
            // it was last bound to.
            pmw.setListener(new PlayerMiniWidget.OnAudioListener() {
                @Override
                public void onAudioStateChanged(int newState) {
                    // Whatever is playing is paused first and the list refreshed, whether the
                    // pressed track is that one or another.
                    if (WelinePlayer.isPlaying()) {
                        PlayerControls.pause();
                        notifyDataSetChanged();
                        // pressing the track that is already playing only pauses it
                        if (audio.audio_id == WelinePlayer.getCurrentTrackId()) {
                            return;
                        }
                    }
                    // In every other case a one-track list is built from this audio, handed to the
                    // player and started by id, then the list is refreshed so rows recompute their
                    // icon from WelinePlayer.
                    TrackList tl = new TrackList(audio, true);
                    PlayerControls.sendPlaylist(tl);
                    PlayerControls.play(audio.audio_id);
                    notifyDataSetChanged();
                }

                @Override
                public void onAdd() {
                    // Requests adding this track by id; the reply goes to AudioAddCallback, which
                    // is given both the widget and the audio.
                    API.getInstance().audio().add(audio.audio_id, new AudioAddCallback(pmw, audio));
                }
            });
        } else {
            pmw.setVisibility(View.GONE);
        }
    }

    /**
     * Post, Comment and Image each get this same pair of overloads: a null item hides the widget,
     * otherwise it is shown, set up from the item and given the listener, which the short form
     * passes as null.
     */
    protected void setLikes(LikesWidget lw, Post post, LikesWidget.OnLikesListener likesListener) {
        if (post != null) {
            lw.setVisibility(View.VISIBLE);
            lw.setup(post);
            lw.setListener(likesListener);
        } else {
            lw.setVisibility(View.GONE);
        }
    }

    protected void setLikes(LikesWidget lw, Post post) {
        setLikes(lw, post, null);
    }

    protected void setLikes(LikesWidget lw, Comment comment, LikesWidget.OnLikesListener likesListener) {
        if (comment != null) {
            lw.setVisibility(View.VISIBLE);
            lw.setup(comment);
            lw.setListener(likesListener);
        } else {
            lw.setVisibility(View.GONE);
        }
    }

    protected void setLikes(LikesWidget lw, Comment comment) {
        setLikes(lw, comment, null);
    }

    protected void setLikes(LikesWidget lw, Image image, LikesWidget.OnLikesListener likesListener) {
        if (image != null) {
            lw.setVisibility(View.VISIBLE);
            lw.setup(image);
            lw.setListener(likesListener);
        } else {
            lw.setVisibility(View.GONE);
        }
    }

    protected void setLikes(LikesWidget lw, Image image) {
        setLikes(lw, image, null);
    }

    protected void setAvatar(String url, ImageView iv) {
        setAvatar(url, iv, null);
    }
    /**
     * The result is resized to width by height, passed through ts, and falls back to the default
     * avatar drawable both while loading and on error.
     */
    protected void setAvatar(String url, ImageView iv, View.OnClickListener listener) {
        PicassoLoader.load(url)
                .resize(width, height)
                .transform(ts)
                .placeholder(R.drawable.ava_default)
                .error(R.drawable.ava_default)
                .into(iv);
        if (iv != null && listener != null)
            iv.setOnClickListener(listener);
    }

    /**
     * A venue wins over coordinates; without one, the news_show_on_map text appears only when both
     * lat and lon are non-zero, so a point with either coordinate exactly 0 hides the view.
     */
    protected void setLocation(TextView tv, double lat, double lon, Venue venue, View.OnClickListener listener) {
        tv.setVisibility(View.VISIBLE);
        // getDimension already returns screen pixels, so the size is applied in COMPLEX_UNIT_PX to
        // avoid scaling it twice; setAuthor and setUserInfo do the same.
        tv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.post_location_text_size)
        );

        if (venue != null) {
            tv.setText(Formatter.string(venue.name));
            tv.setOnClickListener(listener);
        } else {
            if (lat != 0 && lon != 0) {
                tv.setText(R.string.news_show_on_map);
                tv.setOnClickListener(listener);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * user must not be null, since its name fields are read directly.
     */
    protected void setAuthor(TextView tvAuthor, User user) {
        tvAuthor.setText(Formatter.author(user.name, user.surname));
        tvAuthor.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.post_name_text_size)
        );
    }

    protected void setUserInfo(TextView tvInfo, User user) {
        // Unlike getInfo, this form also passes the country name.
        tvInfo.setText(Formatter.info(user.birthday, user.city_name, user.country_name));
        tvInfo.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.post_info_text_size)
        );
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
