package com.dalrovel.weline.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalrovel.weline.MainActivity;
import com.dalrovel.weline.R;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Push;
import com.dalrovel.weline.net.model.common.UserNotification;
import com.dalrovel.weline.net.model.profile.UserNotificationsResponse;
import com.dalrovel.weline.xmmp.XMPPClient;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.client.Response;

/**
 * Static helper that turns push payloads into system notifications and keeps the cached unread
 * counters plus the launcher badge in step. init must be called before any other method, since
 * every call reads the static context.
 */
public class NotificationMgr {
	private static Context context;
    public static final String TAG = "NotificationMgr";
	/**
	 * Fixed ids so every new message or friend push replaces the previous one instead of stacking;
	 * clearMessagesNotification and clearUserNotification cancel by these same ids.
	 */
	public static final int NID_MESSAGES = 4378;
    public static final int NID_FRIENDS  = 4379;
    private static UserNotification notification;
    /**
     * Ids for the post push types, POST_LIKE to POST_MENTION, are handed out from here, so each
     * one gets its own notification; starting at 4400 keeps them clear of the two fixed ids above.
     */
    private static AtomicInteger gen = new AtomicInteger(4400);
    
    public static void init(Context ctx){
    	context = ctx;
    }

	/**
	 * push.nid must already be set by addNotificationId; for any type it leaves unmapped the field
	 * keeps whatever value it had.
	 */
	private static void doNotify(Notification notification, Push push){
        Log.d(TAG, "notify:" + push.toString());
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(push.nid, notification);
	}
	
	private static NotificationCompat.Builder createInfo(Push push){
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_weline)
                .setContentText(push.getMessage())
                .setTicker(push.message)
                .setLights(Color.BLUE, 1000, 2000)
                .setAutoCancel(true);
        if(push.getTitle() != null){
            mBuilder.setContentTitle(push.getTitle());
        }else{
            mBuilder.setContentTitle(context.getString(R.string.app_name));
        }
        if(push.badge != 0){
            mBuilder.setContentInfo(String.valueOf(push.badge)).setNumber(push.badge);
        }

        long vibrationPattern[] = {200, 200, 200};
        mBuilder.setVibrate(vibrationPattern);

        int defaults = 0;
        defaults |= Notification.DEFAULT_SOUND;
        mBuilder.setDefaults(defaults);
        return mBuilder;
	}
	
	public static void notificationMessages(String msg, int uid, String name, String avatar, int anonim) {
		// Before the counters have loaded, getNotification starts the load and gives a blank count.
		final Push newMessages = new Push(Push.Type.MESSAGE, msg, getNotification().getBadgeCount(), uid, -1);
		newMessages.name = name;
		newMessages.avatar = avatar;
		newMessages.anonim = anonim;
		if (!newMessages.isEmpty()) {
			// Runs on a worker thread because addIconAndPublish may block while Picasso downloads
			// the avatar with get().
			new Thread(new Runnable() {
				public void run() {
                    addIconAndPublish(construct(newMessages), newMessages);
				}
			}).start();
		}
	}

	/**
	 * Flips anonim between 1 and 2 and turns negatives into 0 before the event is posted, so
	 * postEvent and the notification both see the flipped value.
	 */
	public static void notification(Push push) {
		if (push.anonim == 1) {
			push.anonim = 2;
		} else if (push.anonim == 2) {
			push.anonim = 1;
		} else if (push.anonim < 0) {
			push.anonim = 0;
		}
		// Side effects run even when the push is empty and nothing is shown.
		postEvent(push);
		if (!push.isEmpty()) {
            addIconAndPublish(construct(push), push);
		}
	}

    /**
     * Order matters: the id has to be set first, because the content and delete intents carry the
     * push, and createInfo reads its fields.
     */
    private static NotificationCompat.Builder construct(Push push){
        addNotificationId(push);
        NotificationCompat.Builder builder = createInfo(push);
        addContentIntent(builder, push);
        addDeleteIntent(builder, push);
        return builder;
    }

    private static void addNotificationId(Push push){
        switch(push.type){
            case Push.Type.MESSAGE:
                push.nid = NotificationMgr.NID_MESSAGES;
                break;

            case Push.Type.FRIEND_ADD:
            case Push.Type.GUEST:
                push.nid = NotificationMgr.NID_FRIENDS;
                break;

            case Push.Type.POST_LIKE:
            case Push.Type.POST_COMMENT:
            case Push.Type.POST_FRIEND:
            case Push.Type.POST_MENTION:
                push.nid = gen.getAndIncrement();
                break;
        }
    }

    /**
     * Each notification id gets its own request code, so FLAG_CANCEL_CURRENT only replaces the
     * intent of the same notification and older ones on screen stay tappable.
     */
    private static void addContentIntent(NotificationCompat.Builder builder, Push push){
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra(MainActivity.EXTRA_PUSH, push);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, push.nid,
                resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(resultPendingIntent);
    }

    private static void addDeleteIntent(NotificationCompat.Builder builder, Push push){
        Intent delIntent = Notifier.getIntentPushCanceled(push);
        // Also request code 0 with no flags, so an existing matching PendingIntent is reused along
        // with its old extras.
        PendingIntent delPendingIntent =  PendingIntent.getBroadcast(context, 0, delIntent,  0);
        builder.setDeleteIntent(delPendingIntent);
    }

    /**
     * Must not run on the main thread when the push has an icon, because Picasso's get() is
     * synchronous. A failed download falls back to the default avatar.
     */
    private static void addIconAndPublish(NotificationCompat.Builder builder, Push push){
        Bitmap icon = null;
        if (push.hasIcon()) {
            try {
                icon = Picasso.with(context).load(push.avatar).resize(Utils.dpToPx(64), Utils.dpToPx(64)).get();
            } catch (Exception e) {   // also an avatar URL Picasso can't read: the default icon then
                e.printStackTrace();
            }
            if(icon != null){
                builder.setLargeIcon(icon);
                doNotify(builder.build(), push);
            }else{
                setDefaultIcon(builder);
                doNotify(builder.build(), push);
            }
        }else{
            doNotify(builder.build(), push);
        }
    }

    /**
     * A decode failure is ignored, and the notification is then shown without a large icon.
     */
    private static void setDefaultIcon(NotificationCompat.Builder builder){
        try {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ava_default);
            builder.setLargeIcon(icon);
        }catch(Exception e){}
    }

	private static void postEvent(Push push){
		switch(push.type){
            case Push.Type.MESSAGE:
                // A message push acknowledges delivery over XMPP, reconnecting if needed, and
                // copies the server badge to the launcher.
                XMPPClient.getInstance().sendDeliveredWithConnect(push.uid+"", (byte)push.anonim, push.date);
                NotificationMgr.setIconBadge(push.badge);
                break;
            case Push.Type.FRIEND_ADD:
                NotificationMgr.increaseFriends();
                break;
            case Push.Type.FRIEND_REMOVE:
                // A friend removal reloads every counter from the server rather than changing one
                // locally.
                NotificationMgr.load();
                break;
        }
	}

    public static void load() {
        API.getInstance().profile().getNotifications(new RetrofitTextCallback<UserNotificationsResponse>(true) {
            @Override
            public void onSuccess(UserNotificationsResponse data, Response response) {
                super.onSuccess(data, response);
                setNotification(data.response);
            }
        });
    }

    /**
     * Negative counters from the server are clamped to 0 before listeners and the badge see them.
     * A null argument leaves the cached value unchanged.
     */
    public static void setNotification(UserNotification unotification) {
        if (unotification != null) {
            notification = unotification;
            if(notification.notReadMessages < 0){
                notification.notReadMessages = 0;
            }
            if(notification.notConfirmedFriends < 0){
                notification.notConfirmedFriends = 0;
            }
            if(notification.notReadNotifications < 0){
                notification.notReadNotifications = 0;
            }
            Notifier.eventUserNotification(notification);
            setIconBadge(unotification.getBadgeCount());
        }
    }

    /**
     * Never returns null: on the first call it starts an async load and returns a blank
     * placeholder, which does not become the cache.
     */
    public static UserNotification getNotification() {
        if (notification == null) {
            load();
            return new UserNotification();
        }
        return notification;
    }

    public static void clearUserNotification(){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationMgr.NID_FRIENDS);
    }

    public static void clearMessagesNotification(){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationMgr.NID_MESSAGES);
    }

    public static void increaseMessages(){
        if (notification != null) {
            notification.notReadMessages++;
            Notifier.eventUserNotification(notification);
            setIconBadge(notification.getBadgeCount());
        }
    }

    /**
     * Unlike setNotification, nothing here stops the count from dropping below zero.
     */
    public static void decreaseMessages(int count){
        if (notification != null) {
            notification.notReadMessages -= count;
            Notifier.eventUserNotification(notification);
            setIconBadge(notification.getBadgeCount());
        }
    }

    public static void increaseFriends(){
        if (notification != null) {
            notification.notConfirmedFriends++;
            Notifier.eventUserNotification(notification);
            setIconBadge(notification.getBadgeCount());
        }
    }

    public static void decreaseFriends(){
        if (notification != null) {
            notification.notConfirmedFriends--;
            Notifier.eventUserNotification(notification);
            setIconBadge(notification.getBadgeCount());
        }
    }

    /**
     * Does not update the launcher badge, unlike the other setters.
     */
    public static void setNotificationsCount(int count){
        if (notification != null) {
            notification.notReadNotifications = count;
            Notifier.eventUserNotification(notification);
        }
    }

    /**
     * Sends a launcher broadcast by action name; launchers that do not listen for it simply ignore
     * it. Returns early if this package has no launcher activity.
     */
    public static void setIconBadge(int number) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", number);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the first launcher activity found for this package, compared without regard to case,
     * or null if there is none.
     */
    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }
}
