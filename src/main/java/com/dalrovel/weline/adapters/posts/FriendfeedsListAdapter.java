/*
 * Renders a friend activity feed as a list, using one row layout for three kinds of entry: a
 * single post, a set of posts a user liked, and a photo a user added. getView recycles rows
 * through a Holder, picks a filler by the entry's type, and then warms the image cache for the
 * next two entries. Because every kind shares one layout, each filler sets visibility and click
 * handlers on the sections it uses, so a recycled row does not show leftovers from its last entry.
 * All taps go through the optional PostListener. updateItems lets callers refresh the data in
 * place or replace it.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.UserinfoListAdapter;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.net.model.common.Friendfeed;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.Tags;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.LikesWidget;
import com.dalrovel.weline.widgets.PlayerMiniWidget;

import java.util.Collections;
import java.util.List;

public class FriendfeedsListAdapter extends UserinfoListAdapter<Friendfeed> {

    /**
     * Every click handler reads this field at tap time and checks it for null. A listener set
     * later through setListener therefore also applies to rows already on screen.
     */
    private PostListener listener;

    /**
     * Thumbnail size for the liked-posts strip, in pixels: a 60dp square with 10dp margins,
     * converted once in the constructor for the device's density.
     */
    private int likedPostWidth = 0;
    private int likedPostHeight = 0;
    private int likedPostMargin = 0;

    public FriendfeedsListAdapter(Context c, List<Friendfeed> data, PostListener listener) {
        super(c, data);

        this.listener = listener;

        likedPostWidth = Utils.dpToPx(c, 60);
        likedPostHeight = likedPostWidth;
        likedPostMargin = Utils.dpToPx(c, 10);
    }

    // если первые элементы совпадают по дате, заменяет элементы с той же датой и возвращает true, иначе заменяет весь список
    public boolean updateItems(List<Friendfeed> feed) {
        boolean updated = false;
        if (items != null && feed != null) {
            // Only the dates of the first entries decide the branch. With items dated 5,4,3 and a
            // feed dated 5,4, the entries dated 5 and 4 are swapped in place and true is returned.
            // A feed dated 6,5 takes the else branch instead. In the in-place case, feed entries
            // whose date is not already in items are not added.
            if (items.size() > 0 && feed.size() > 0 && items.get(0).date == feed.get(0).date) {
                updated = true;
                for (Friendfeed f : feed) {
                    for (int i=0; i<items.size(); i++) {
                        Friendfeed item = items.get(i);
                        if (item.date == f.date) {
                            items.set(i, f);
                        }
                    }
                }
            } else {
                // The adapter now holds the caller's list object itself, not a copy of it.
                items = feed;
            }
        }
        // This runs even when either list is null; nothing changes then and false is returned.
        notifyDataSetChanged();
        return updated;
    }

    @Override
    public boolean isEmpty() {
        // Always false, so an attached AdapterView never treats the feed as empty, even when it
        // has no items.
        return false;
    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups; it is stored
     * as the row's tag.
     */
    private class Holder {
        View panelUser;
        ImageView ivAvatar;
        TextView tvName;
        TextView tvInfo;
        TextView tvDate;
        TextView tvLocation;

        TextView tvAction;
        LinearLayout llPost;
        TextView tvPostText;
        ImageView ivImage;
        LinearLayout llPosts;
        LikesWidget lwLikes;
        PlayerMiniWidget pmwPlayer;

        ImageView ivAvatarAuthor;
        TextView tvNameAuthor;
        TextView tvInfoAuthor;
        TextView tvDateAuthor;
        TextView tvLocationAuthor;
        View panelAuthor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;
        if (convertView == null) {
            h = new Holder();
            // Inflated without a parent, with one layout for all entry types; the fillers below
            // switch its sections on and off.
            convertView = mInflater.inflate(R.layout.item_firendfeed, null);

            h.panelUser = convertView.findViewById(R.id.item_post_panel_user);
            h.ivAvatar = (ImageView)convertView.findViewById(R.id.part_user_iv_avatar);
            h.tvName = (TextView)convertView.findViewById(R.id.part_user_tv_author);
            h.tvInfo = (TextView)convertView.findViewById(R.id.part_user_tv_info);
            h.tvDate = (TextView)convertView.findViewById(R.id.part_user_tv_date);
            h.tvLocation = (TextView)convertView.findViewById(R.id.part_user_tv_location);

            h.tvAction = (TextView)convertView.findViewById(R.id.item_post_tv_action);
            h.llPost = (LinearLayout)convertView.findViewById(R.id.item_post_ll_post);
            h.tvPostText = (TextView)convertView.findViewById(R.id.item_post_tv_text);
            h.ivImage = (ImageView) convertView.findViewById(R.id.item_post_iv_image);
            h.llPosts = (LinearLayout)convertView.findViewById(R.id.item_post_ll_posts);
            h.lwLikes = (LikesWidget)convertView.findViewById(R.id.item_post_lw_likes);
            h.pmwPlayer = (PlayerMiniWidget)convertView.findViewById(R.id.item_post_pmw_player);
            h.ivAvatarAuthor = (ImageView)convertView.findViewById(R.id.item_post_iv_avatar_author);
            h.tvNameAuthor = (TextView)convertView.findViewById(R.id.item_post_tv_name_author);
            h.tvInfoAuthor = (TextView)convertView.findViewById(R.id.item_post_tv_info_author);
            h.tvDateAuthor = (TextView)convertView.findViewById(R.id.item_post_tv_date_author);
            h.tvLocationAuthor = (TextView)convertView.findViewById(R.id.item_post_tv_location_author);
            h.panelAuthor = convertView.findViewById(R.id.item_post_panel_author);

            convertView.setTag(h);
        } else {
            h = (Holder)convertView.getTag();
        }

        final Friendfeed current = items.get(position);
        // A type other than 0, 1 or 2 leaves the row showing whatever the recycled view last held.
        switch (current.type) {
            case 0:
                // обычный пост
                setPost(h, current);
                break;
            case 1:
                // пользователю понравились посты
                setLikedContent(h, current);
                break;
            case 2:
                // пользователь добавил фото
                setPhoto(h, current);
                break;
        }

        // preload images of the next two items
        if (getCount() > position + 1) {
            cacheImages(position+1);
        }
        if (getCount() > position + 2) {
            cacheImages(position+2);
        }

        return convertView;
    }

    /**
     * Requests the same images each filler will display for the entry at this position, so they
     * are already cached when that row binds.
     */
    private void cacheImages(int position) {
        final Friendfeed item = items.get(position);
        switch (item.type) {
            case 0: {
                if (item.post.user.isAvatar()) {
                    PicassoLoader.load(item.post.user.getAvatarSmall()).fetch();
                }
                if (item.post.isImage()) {
                    PicassoLoader.load(item.post.image_small).fetch();
                }
                break;
            }
            case 1: {
                if (item.user.isAvatar()) {
                    PicassoLoader.load(item.user.getAvatarSmall()).fetch();
                }
                // For a posts-only entry the thumbnail falls back to the author's avatar, which
                // matches what addLikedPost shows; like setLikedContent, no posts means nothing to
                // fetch.
                for (Post post : item.posts != null ? item.posts : Collections.<Post>emptyList()) {
                    if (post.isImage()) {
                        PicassoLoader.load(post.image_small).fetch();
                    } else {
                        if (post.user != null && post.user.isAvatar()) {
                            PicassoLoader.load(post.user.getAvatarSmall()).fetch();
                        }
                    }
                }
                break;
            }
            case 2: {
                if (item.user.isAvatar()) {
                    PicassoLoader.load(item.user.getAvatarSmall()).fetch();
                }
                if (!item.image.image_small.equals("")) {
                    PicassoLoader.load(item.image.image_small).fetch();
                }
                break;
            }
        }
    }

    /**
     * Fills the top user panel: the avatar and name open the profile, and the location opens the
     * user's place. When the entry has no user, the panel's visibility is left as it was. The date
     * is set either way.
     */
    private void setCommonData(Holder h, final Friendfeed current) {
        if (current.user != null) {
            h.panelUser.setVisibility(View.VISIBLE);
            setAuthor(h.tvName, current.user);
            setUserInfo(h.tvInfo, current.user);
            setAvatar(current.user.getAvatarSmall(), h.ivAvatar);
            h.ivAvatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onProfile(current.user);
                    }
                }
            });
            h.tvName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onProfile(current.user);
                    }
                }
            });
            setLocation(h.tvLocation, current.user.lat, current.user.lon, null, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onLocationUser(current.user);
                    }
                }
            });
        }

        // дата
        h.tvDate.setText(Formatter.relativeDateCorrected(current.date));
    }

    /**
     * Fills the shared post section from one post. When showAuthor is set, the author panel reads
     * post.user, so the post needs a user. Each handler captures this post, so a recycled row
     * opens the post it now shows.
     */
    private void setPostContent(Holder h, final Post post, boolean showAuthor) {
        h.llPost.setVisibility(View.VISIBLE);
        h.llPost.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPost(post);
                }
            }
        });

        // текст
        if (!TextUtils.isEmpty(post.text)) {
            h.tvPostText.setText(post.text);
            h.tvPostText.setVisibility(View.VISIBLE);
            Tags.addLinks(h.tvPostText, post.getMentions());
        } else {
            h.tvPostText.setVisibility(View.GONE);
        }

        // картинка
        setImage(h.ivImage, post.image_small, post, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPost(post);
                }
            }
        });

        // установка музла
        setPlayer(h.pmwPlayer, post.audio);

        // лайки
        setLikes(h.lwLikes, post);

        // авторство
        h.panelAuthor.setVisibility(showAuthor ? View.VISIBLE : View.GONE);
        if (showAuthor) {
            setAuthor(h.tvNameAuthor, post.user);
            setUserInfo(h.tvInfoAuthor, post.user);
            setAvatar(post.user.getAvatarSmall(), h.ivAvatarAuthor);
            h.ivAvatarAuthor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onProfile(post.user);
                    }
                }
            });
            h.tvNameAuthor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onProfile(post.user);
                    }
                }
            });
            h.tvDateAuthor.setText(Formatter.relativeDateCorrected(post.date));
            setLocation(h.tvLocationAuthor, post.lat, post.lon, post.venue, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onLocation(post);
                    }
                }
            });
        }
    }

    /**
     * For a plain post, the post's own author panel replaces the user panel, and the action line
     * and thumbnail strip are hidden.
     */
    private void setPost(Holder h, final Friendfeed current) {
        h.panelUser.setVisibility(View.GONE);
        h.tvAction.setVisibility(View.GONE);
        setPostContent(h, current.post, true);
        h.llPosts.setVisibility(View.GONE);
        // Called after setPostContent so this row's likes widget gets a listener. Only onComments
        // acts, opening the post; the other callbacks do nothing.
        setLikes(h.lwLikes, current.post, new LikesWidget.OnLikesListener() {
            @Override
            public void onLiked() {

            }

            @Override
            public void onDisliked() {

            }

            @Override
            public void onComplainted() {

            }

            @Override
            public void onComments() {
                if (listener != null) {
                    listener.onPost(current.post);
                }
            }
        });
    }

    private void setLikedContent(Holder h, final Friendfeed current) {
        setCommonData(h, current);

        h.tvAction.setVisibility(View.VISIBLE);
        h.llPost.setVisibility(View.GONE);

        // A null or empty list hides the action line. With posts, the count picks the layout: one
        // post is shown in full, while more become a strip of thumbnails.
        if (current.posts != null && current.posts.size() > 0) {
            int count = current.posts.size();
            // With three posts, getQuantityString(R.plurals.posts, 3, 3) gives the plural phrase
            // for 3, which friendfeed_like wraps into the action text.
            h.tvAction.setText(context.getString(R.string.friendfeed_like, pr.getQuantityString(R.plurals.posts, count, count)));
            Drawable img = context.getResources().getDrawable(R.drawable.like);
            h.tvAction.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

            if (count == 1) {
                setPostContent(h, current.posts.get(0), true);
                h.llPosts.setVisibility(View.GONE);
                h.lwLikes.setVisibility(View.VISIBLE);
            } else {
                h.llPosts.setVisibility(View.VISIBLE);
                // A recycled row may still hold an earlier entry's thumbnails; without this they
                // would pile up.
                h.llPosts.removeAllViews();
                for (Post p : current.posts) {
                    addLikedPost(h.llPosts, p);
                }
                // Likes belong to single posts, so the widget is hidden when several posts are
                // shown.
                h.lwLikes.setVisibility(View.GONE);
            }
        } else {
            h.tvAction.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one clickable thumbnail: the post image if the post has one, otherwise the author's
     * avatar, transformed by ts and falling back to the default avatar on error. A post with
     * neither keeps an empty view that still opens the post.
     */
    private void addLikedPost(LinearLayout container, final Post post) {
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(likedPostWidth, likedPostHeight);
        lp.setMargins(likedPostMargin, likedPostMargin, likedPostMargin, likedPostMargin);
        iv.setLayoutParams(lp);
        if (post.isImage()) {
            PicassoLoader.load(post.image_small).resize(likedPostWidth, likedPostHeight)
                    .placeholder(R.color.placeholder).into(iv);
        } else if (post.user != null) {
            PicassoLoader.load(post.user.getAvatarSmall()).resize(likedPostWidth, likedPostHeight)
                    .transform(ts)
                    .placeholder(R.color.placeholder).error(R.drawable.ava_default).into(iv);
        }
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPost(post);
                }
            }
        });
        container.addView(iv);
    }

    /**
     * Photo entries reuse the post section for the image alone. The action icon is cleared because
     * a recycled liked-posts row may still carry the like drawable. The author panel is hidden
     * because the user panel already shows who added the photo.
     */
    private void setPhoto(Holder h, final Friendfeed current) {
        setCommonData(h, current);
        h.tvAction.setVisibility(View.VISIBLE);
        h.tvAction.setText(R.string.friendfeed_photo_add);
        h.tvAction.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        setOnlyPhotoPostContent(h, current);
        h.llPosts.setVisibility(View.GONE);
        h.panelAuthor.setVisibility(View.GONE);
    }

    private void setOnlyPhotoPostContent(Holder h, final Friendfeed friendfeed) {
        h.llPost.setVisibility(View.VISIBLE);
        // A recycled post row must not open its old post; the photo opens by its image below.
        h.llPost.setOnClickListener(null);
        h.tvPostText.setVisibility(View.GONE);

        // картинка
        setImage(h.ivImage, friendfeed.image.image_small, friendfeed.image, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserImage(friendfeed.image);
                }
            }
        });

        // установка музла
        setPlayer(h.pmwPlayer, null);

        // лайки
        setLikes(h.lwLikes, friendfeed.image);
    }

    public PostListener getListener() {
        return listener;
    }

    public void setListener(PostListener listener) {
        this.listener = listener;
    }
}
