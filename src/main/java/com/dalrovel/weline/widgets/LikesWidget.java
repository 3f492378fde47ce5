/*
 * Shows a like, dislike and comment counter row for a post, comment or image, and sends the user's
 * votes and complaints to the server. A setup call copies the item's id, counts and vote into the
 * widget, picks which counters are visible, maps the vote to a STATE and redraws through fill.
 * Taps go through onClick, which blocks votes while the state is SPAM. like and dislike then pick
 * an API request by type and update the item's counters and state at once, without waiting for the
 * response. The inner callbacks pick toast texts, and for complaints they switch the state only
 * after the server answers OK. The item, id, type and state fields are shared by all of these, so
 * setup must run before any tap is handled.
 */
package com.dalrovel.weline.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.enums.LikeTypes;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.Comment;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.LikedItem;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.posts.PostCommentLikeResponse;
import com.dalrovel.weline.net.model.posts.PostLikeResponse;
import com.dalrovel.weline.tools.Formatter;

import retrofit.client.Response;

public class LikesWidget extends LinearLayout implements View.OnClickListener {

    /**
     * Values for type. TYPE_IMAGE hides the dislike counter and sends likes to the image API. The
     * XML attribute type is read straight into this field, so it must hold one of these three
     * values.
     */
    public static final int TYPE_POST = 0;
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_IMAGE = 2;

    /**
     * Vote state of the shown item. The values match the integers kept in item.like: 1 is a like,
     * 0 is no vote and -1 is a dislike, which this widget names COMPLAINT. SPAM is reached when
     * setState sees a complaint flag of 1 or a complaint is accepted.
     */
    protected enum STATE {
        NONE(0),
        LIKE(1),
        COMPLAINT(-1),
        SPAM(3);

        int value;

        STATE(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * onLiked and onDisliked fire right after a vote is sent, onComplainted fires after a
     * complaint succeeds, and onComments fires on a tap on the comments counter.
     */
    public interface OnLikesListener {
        void onComments();

        void onLiked();

        void onDisliked();

        void onComplainted();
    }

    protected int textSize = 14;
    protected boolean showComments = true;
    protected boolean showDislikes = true;
    /**
     * Read by every callback when it is created, so changing it only affects requests made
     * afterwards.
     */
    protected boolean isSilent = true;
    protected int type = TYPE_POST;
    protected LikeTypes likeType = LikeTypes.POST;

    /**
     * Colour resource ids, turned into colours by setTextColor each time they are applied.
     */
    private int blue = R.color.blue;
    private int orange = R.color.orange;

    protected TextView tvLike;
    protected TextView tvDislike;
    protected TextView tvComments;

    protected OnLikesListener listener;
    protected LikedItem item;
    protected STATE state = STATE.NONE;
    /**
     * Server id of the item, sent with every request. It is set only by the setup methods.
     */
    protected int id;

    public LikesWidget(Context context) {
        super(context);
        init();
    }

    public LikesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LikesWidget, 0, 0);
            if (a != null) {
                textSize = a.getDimensionPixelSize(R.styleable.LikesWidget_textSize, textSize);
                showComments = a.getBoolean(R.styleable.LikesWidget_showComments, showComments);
                type = a.getInteger(R.styleable.LikesWidget_type, type);
            }
        } catch (Exception e) {
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        // init runs after the attributes are read, so setViews already sees the type and
        // showComments from XML.
        init();
    }

    /**
     * Inflates part_likes into this layout and sends all three counters' taps to onClick. item is
     * still null here, so no values are filled until a setup call.
     */
    private void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.part_likes, this);

        tvLike = (TextView) view.findViewById(R.id.part_likes_tv_like);
        tvLike.setOnClickListener(this);

        tvDislike = (TextView) view.findViewById(R.id.part_likes_tv_dislike);
        tvDislike.setOnClickListener(this);

        tvComments = (TextView) view.findViewById(R.id.part_likes_tv_comments);
        tvComments.setOnClickListener(this);

        setViews();
    }

    private void setViews() {
        // Images never show the dislike counter, and doDislike has no image branch to go with it.
        tvDislike.setVisibility(type == TYPE_IMAGE ? GONE : VISIBLE);
        tvComments.setVisibility(!showComments ? GONE : VISIBLE);
    }

    /**
     * Needs item set by a setup call. The null checks guard the views, not item.
     */
    protected void fillValues() {
        if (tvLike != null) {
            tvLike.setText(Formatter.string(item.likes_count));
        }
        if (tvDislike != null) {
            tvDislike.setText(Formatter.string(item.dislikes_count));
        }
        if (tvComments != null) {
            tvComments.setText(Formatter.string(item.comment_count));
        }
    }

    protected void setTextColor(TextView tv, int colorId) {
        Resources r = getResources();
        if (r != null) {
            tv.setTextColor(r.getColor(colorId));
        }
    }

    /**
     * Counts are written first so that the COMPLAINT and SPAM case can then replace the dislike
     * count with the spam label. In NONE and LIKE only the like icon differs, and like_2 marks the
     * user's own like.
     */
    protected void fill() {
        fillValues();
        if (tvLike != null && tvDislike != null) {
            switch (state) {
                case NONE:
                    tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0, 0, 0);
                    tvDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unlike, 0, 0, 0);
                    setTextColor(tvDislike, blue);
                    break;
                case LIKE:
                    tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_2, 0, 0, 0);
                    tvDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unlike, 0, 0, 0);
                    setTextColor(tvDislike, blue);
                    break;
                case COMPLAINT:
                case SPAM:
                    tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0, 0, 0);
                    tvDislike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tvDislike.setText(R.string.part_likes_spam);
                    setTextColor(tvDislike, orange);
                    break;
            }
        }
    }

    /**
     * Each setup resets type, the visibility flags and state before fill, so a reused widget keeps
     * nothing from its previous item.
     */
    public void setup(Post post) {
        type = TYPE_POST;
        id = post.post_id;
        item = post;
        showComments = true;
        showDislikes = true;
        setViews();
        setState(post.like, post.complaint);
        fill();
    }

    public void setup(Comment comment) {
        type = TYPE_COMMENT;
        id = comment.comment_id;
        item = comment;
        showComments = false;
        showDislikes = true;
        setViews();
        setState(comment.like, comment.complaint);
        fill();
    }

    public void setup(Image image) {
        type = TYPE_IMAGE;
        id = image.image_id;
        item = image;
        showComments = false;
        showDislikes = false;
        setViews();
        // Images carry no complaint flag, so 0 is passed and SPAM cannot come up.
        setState(image.like, 0);
        fill();
    }

    /**
     * A complaint flag of 1 wins over any vote. A like value other than 1, 0 or -1 leaves state
     * unchanged. For example, setState(1, 1) gives SPAM and setState(-1, 0) gives COMPLAINT.
     */
    protected void setState(int like, int complaint) {
        if (complaint == 1) {
            state = STATE.SPAM;
        } else {
            switch (like) {
                case 1:
                    state = STATE.LIKE;
                    break;
                case 0:
                    state = STATE.NONE;
                    break;
                case -1:
                    state = STATE.COMPLAINT;
                    break;
            }
        }
    }

    /**
     * A repeat like does nothing. From COMPLAINT or NONE a like is sent. SPAM is listed, but
     * onClick stops taps in that state before they get here.
     */
    protected void like() {
        switch (state) {
            case LIKE:
                break;
            case COMPLAINT:
            case NONE:
            case SPAM:
                doLike();
                break;
        }
    }

    /**
     * Shows the repeat-complaint toast itself when blocked, so callers only need to check the
     * result.
     */
    protected boolean isLockedAsSpam() {
        boolean locked = state == STATE.SPAM;
        if (locked) {
            WelineApp.toast(isPost() ? R.string.toast_post_complaint_repeat : R.string.toast_comment_complaint_repeat);
        }
        return locked;
    }

    /**
     * The request is queued and the counters are updated right away, not from the response. The
     * callbacks' onSuccess methods do not change item.
     */
    protected void doLike() {
        switch (type) {
            case TYPE_POST:
                // 1 marks a like for the posts API, and doDislike sends -1 on the same call.
                API.getInstance().posts().like(id, 1, likeType.getType(), new LikeDislikeCallback(true));
                onLikeSuccess(true);
                break;
            case TYPE_IMAGE:
                API.getInstance().images().like(id, new ImageLikeCallback(true));
                onLikeImageSuccess(true);
                break;
            case TYPE_COMMENT:
                API.getInstance().posts().likeComment(id, 1, likeType.getType(), new CommentLikeDislikeCallback(true));
                onLikeSuccess(true);
                break;
        }
    }

    /**
     * From NONE or LIKE a dislike is sent. A tap when already disliked (COMPLAINT) asks to confirm
     * a complaint instead. SPAM is caught earlier by onClick.
     */
    protected void dislike() {
        switch (state) {
            case NONE:
            case LIKE:
                doDislike();
                break;
            case COMPLAINT:
                showComplaintConfirm();
                break;
        }
    }

    protected void doDislike() {
        switch (type) {
            case TYPE_POST:
                API.getInstance().posts().like(id, -1, likeType.getType(), new LikeDislikeCallback(false));
                onLikeSuccess(false);
                break;
            case TYPE_COMMENT:
                API.getInstance().posts().likeComment(id, -1, likeType.getType(), new CommentLikeDislikeCallback(false));
                onLikeSuccess(false);
                break;
        }
    }

    /**
     * Only posts and comments can get a complaint. The state changes in ComplaintCallback, once
     * the server answers OK.
     */
    protected void doComplaint() {
        switch (type) {
            case TYPE_POST:
                API.getInstance().posts().complaint(id, new ComplaintCallback());
                break;
            case TYPE_COMMENT:
                API.getInstance().posts().complaintComment(id, new ComplaintCallback());
                break;
        }
    }

    /**
     * Yes sends the complaint. No only closes the dialog, and nothing is sent.
     */
    private void showComplaintConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name)
                .setMessage(isPost() ?
                        R.string.likes_alert_send_complaint_post_title :
                        R.string.likes_alert_send_complaint_comment_title)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doComplaint();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean isPost() {
        return type == TYPE_POST;
    }

    /**
     * Like and dislike taps are dropped, with a toast, while state is SPAM. Comment taps go to the
     * listener whatever the state.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.part_likes_tv_like:
                if (!isLockedAsSpam()) {
                    like();
                }
                break;
            case R.id.part_likes_tv_dislike:
                if (!isLockedAsSpam()) {
                    dislike();
                }
                break;
            case R.id.part_likes_tv_comments:
                if (listener != null) {
                    listener.onComments();
                }
                break;
        }
    }

    public boolean isSilent() {
        return isSilent;
    }

    public void setSilent(boolean isSilent) {
        this.isSilent = isSilent;
    }

    public LikeTypes getLikeType() {
        return likeType;
    }

    public void setLikeType(LikeTypes type) {
        this.likeType = type;
    }

    public OnLikesListener getListener() {
        return listener;
    }

    public void setListener(OnLikesListener listener) {
        this.listener = listener;
    }

    /**
     * A non-static inner class, so it reads the widget's isSilent when created. isLike only picks
     * the toast texts, because onLikeSuccess has already updated the widget.
     */
    public class LikeDislikeCallback extends RetrofitTextCallback<PostLikeResponse> {
        private boolean isLike;

        public LikeDislikeCallback(boolean isLike) {
            super(isSilent);
            this.isLike = isLike;
        }

        @Override
        public void onSuccess(PostLikeResponse postLikeResponse, Response response) {
            super.onSuccess(postLikeResponse, response);
        }

        @Override
        public int getErrorMessage() {
            return isLike ? R.string.toast_post_like_err : R.string.toast_post_dislike_err;
        }

        @Override
        public int getSuccessMessage() {
            return isLike ? R.string.toast_post_like_ok : R.string.toast_post_dislike_ok;
        }
    }

    /**
     * Same as LikeDislikeCallback but for comment votes. Only its toast texts differ.
     */
    public class CommentLikeDislikeCallback extends RetrofitTextCallback<PostCommentLikeResponse> {
        private boolean isLike;

        public CommentLikeDislikeCallback(boolean isLike) {
            super(isSilent);
            this.isLike = isLike;
        }

        @Override
        public void onSuccess(PostCommentLikeResponse commentLikeResponse, Response response) {
            super.onSuccess(commentLikeResponse, response);
        }

        @Override
        public int getErrorMessage() {
            return isLike ? R.string.toast_comment_like_err : R.string.toast_comment_dislike_err;
        }

        @Override
        public int getSuccessMessage() {
            return isLike ? R.string.toast_comment_like_ok : R.string.toast_comment_dislike_ok;
        }
    }

    /**
     * Handles image likes, which get a SimpleResponse reply. isLike only picks the toast texts.
     */
    public class ImageLikeCallback extends RetrofitTextCallback<SimpleResponse> {
        private boolean isLike;

        public ImageLikeCallback(boolean isLike) {
            super(isSilent);
            this.isLike = isLike;
        }

        @Override
        public void onSuccess(SimpleResponse simpleResponse, Response response) {
            super.onSuccess(simpleResponse, response);
        }

        @Override
        public int getErrorMessage() {
            return isLike ? R.string.toast_image_like_err : R.string.toast_image_dislike_err;
        }

        @Override
        public int getSuccessMessage() {
            return isLike ? R.string.toast_image_like_ok : R.string.toast_image_dislike_ok;
        }
    }

    /**
     * On an OK reply it sets item.like to -1 and state to SPAM, which locks further votes. fill
     * then shows the spam label in orange, and the listener is told.
     */
    public class ComplaintCallback extends RetrofitTextCallback<SimpleResponse> {
        public ComplaintCallback() {
            super(isSilent);
        }

        @Override
        public void onSuccess(SimpleResponse simpleResponse, Response response) {
            super.onSuccess(simpleResponse, response);
            if (simpleResponse != null && simpleResponse.isOK()) {
                item.like = STATE.COMPLAINT.getValue();
                state = STATE.SPAM;
                fill();
                if (listener != null) {
                    listener.onComplainted();
                }
            }
        }

        @Override
        public int getErrorMessage() {
            // Any type other than TYPE_POST gets the comment texts.
            return type == TYPE_POST ?
                    R.string.toast_post_complaint_err : R.string.toast_comment_complaint_err;
        }

        @Override
        public int getSuccessMessage() {
            return type == TYPE_POST ?
                    R.string.toast_post_complaint_ok : R.string.toast_comment_complaint_ok;
        }
    }

    /**
     * Moves a vote from the other side when the user switches. For example, with 5 likes, 2
     * dislikes and like == -1, a like gives 6 likes and 1 dislike. A dislike from like == 1 with
     * the same counts gives 4 likes and 3 dislikes. From no vote, only one counter grows.
     */
    private void onLikeSuccess(boolean isLike) {
        if (isLike) {
            item.likes_count += 1;
            if (item.like == STATE.COMPLAINT.getValue()) {
                item.dislikes_count -= 1;
            }
        } else {
            item.dislikes_count += 1;
            if (item.like == STATE.LIKE.getValue()) {
                item.likes_count -= 1;
            }
        }

        item.like = isLike ? STATE.LIKE.getValue() : STATE.COMPLAINT.getValue();

        state = isLike ? STATE.LIKE : STATE.COMPLAINT;
        fill();
        if (listener != null) {
            if (isLike) {
                listener.onLiked();
            } else {
                listener.onDisliked();
            }
        }
    }

    /**
     * Images count only likes. A like adds 1 and sets LIKE, and the other path subtracts 1 and
     * goes back to NONE. For example, 4 likes becomes 5.
     */
    private void onLikeImageSuccess(boolean isLike) {
        item.likes_count += isLike ? 1 : -1;
        item.like = isLike ? STATE.LIKE.getValue() : STATE.NONE.getValue();
        state = isLike ? STATE.LIKE : STATE.NONE;
        fill();
        if (listener != null) {
            if (isLike) {
                listener.onLiked();
            } else {
                listener.onDisliked();
            }
        }
    }
}
