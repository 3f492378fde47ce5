package com.dalrovel.weline.tools;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Push;
import com.dalrovel.weline.net.model.common.UserNotification;

import org.jivesoftware.smack.packet.Message;

/**
 * Builds the in-process broadcasts that screens listen for. Each payload, if any, is stored under
 * EXTRA_CONTENT.
 */
public class Notifier {

    public static final String EVENT_POST_CREATED       = "EVENT_POST_CREATED";
    public static final String EVENT_POST_DELETED       = "EVENT_POST_DELETED";
    public static final String EVENT_IMAGE_UPLOADED     = "EVENT_IMAGE_UPLOADED";
    public static final String EVENT_AVATAR_UPLOADED    = "EVENT_AVATAR_UPLOADED";
    public static final String EVENT_AUDIO_UPLOADED     = "EVENT_AUDIO_UPLOADED";
    public static final String EVENT_AUDIO_ADDED        = "EVENT_AUDIO_ADDED";
    public static final String EVENT_AUDIO_CACHED       = "EVENT_AUDIO_CACHED";
    public static final String EVENT_TAG                = "EVENT_TAG";
    public static final String EVENT_PROFILE_UPDATE     = "EVENT_PROFILE_UPDATE";
    public static final String EVENT_USER_NOTIFICATION  = "EVENT_USER_NOTIFICATION";
    public static final String EVENT_RESEND_MESSAGE     = "EVENT_RESEND_MESSAGE";
    public static final String EVENT_FRIEND_ADDED       = "EVENT_FRIEND_ADDED";
    public static final String EVENT_FRIEND_REMOVED     = "EVENT_FRIEND_REMOVED";
    public static final String EVENT_FRIEND_DIALOG_READ = "EVENT_FRIEND_DIALOG_READ";
    public static final String EVENT_PUSH_CANCELED      = "EVENT_PUSH_CANCELED";
    public static final String EVENT_GIFT_SENT          = "EVENT_GIFT_SENT";

    /**
     * Receivers must know the value type for each event: Parcelable or Serializable models, or an
     * int id.
     */
    public static final String EXTRA_CONTENT = "EXTRA_CONTENT";

    public static void eventPostCreated() {
        Intent intent = new Intent(EVENT_POST_CREATED);
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventPostDeleted() {
        Intent intent = new Intent(EVENT_POST_DELETED);
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventImageUploaded(Image image) {
        Intent intent = new Intent(EVENT_IMAGE_UPLOADED);
        if (image != null) {
            intent.putExtra(EXTRA_CONTENT, image);
        }
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventAvatarUploaded(Image avatar) {
        Intent intent = new Intent(EVENT_AVATAR_UPLOADED);
        if (avatar != null) {
            intent.putExtra(EXTRA_CONTENT, avatar);
        }
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventAudioUploaded(Audio audio) {
        Intent intent = new Intent(EVENT_AUDIO_UPLOADED);
        if (audio != null) {
            intent.putExtra(EXTRA_CONTENT, audio);
        }
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    /**
     * Ids of 0 or less are left out, so receivers must handle a missing extra instead of reading
     * 0.
     */
    public static void eventAudioAdded(int id) {
        Intent intent = new Intent(EVENT_AUDIO_ADDED);
        if (id > 0) {
            intent.putExtra(EXTRA_CONTENT, id);
        }
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventAudioCached(int id) {
        Intent intent = new Intent(EVENT_AUDIO_CACHED);
        if (id > 0) {
            intent.putExtra(EXTRA_CONTENT, id);
        }
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventTag(TagSpan ts) {
        Intent intent = new Intent(EVENT_TAG);
        if (ts != null) {
            intent.putExtra(EXTRA_CONTENT, ts);
        }
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    /**
     * A null notification still broadcasts, only with no extra, so listeners must allow for that.
     */
    public static void eventUserNotification(UserNotification notification) {
        Intent intent = new Intent(EVENT_USER_NOTIFICATION);
        if (notification != null) {
            intent.putExtra(EXTRA_CONTENT, notification);
        }
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventProfileUpdate() {
        Intent intent = new Intent(EVENT_PROFILE_UPDATE);
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventResendMessage(Message message) {
        Intent intent = new Intent(EVENT_RESEND_MESSAGE);
        intent.putExtra(EXTRA_CONTENT, message);
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventFriendAdded(int friendUid){
        Intent intent = new Intent(EVENT_FRIEND_ADDED);
        intent.putExtra(EXTRA_CONTENT, friendUid);
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void eventFriendRemoved(int friendUid){
        Intent intent = new Intent(EVENT_FRIEND_REMOVED);
        intent.putExtra(EXTRA_CONTENT, friendUid);
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    /**
     * Returns the intent without sending it, so the caller can choose the delivery path.
     */
    public static Intent getIntentFriendAdded(int uid){
        Intent intent = new Intent(EVENT_FRIEND_ADDED);
        intent.putExtra(EXTRA_CONTENT, uid);
        return intent;
    }

    public static Intent getIntentFriendRemoved(int uid){
        Intent intent = new Intent(EVENT_FRIEND_REMOVED);
        intent.putExtra(EXTRA_CONTENT, uid);
        return intent;
    }

    public static Intent getIntentFriendDialogRead(int uid){
        Intent intent = new Intent(EVENT_FRIEND_DIALOG_READ);
        intent.putExtra(EXTRA_CONTENT, uid);
        return intent;
    }

    /**
     * Used as the delete intent of notifications. It goes out as a system broadcast rather than a
     * local one, so its receiver must be registered with the system.
     */
    public static Intent getIntentPushCanceled(Push data){
        Intent intent = new Intent(EVENT_PUSH_CANCELED);
        if (data != null) {
            intent.putExtra(EXTRA_CONTENT, data);
        }
        return intent;
    }

    public static void eventGiftSent(int giftId){
        Intent intent = new Intent(EVENT_GIFT_SENT);
        intent.putExtra(EXTRA_CONTENT, giftId);
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

}
