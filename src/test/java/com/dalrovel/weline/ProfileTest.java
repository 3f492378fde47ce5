/*
 * Robolectric tests drive the profile screens of MainActivity against a backend reached through
 * Backend: most tests first seed the server with Backend.get requests (sign-in, names, friends,
 * gifts, images, posts), then start the activity, click through the profile tab and its strips,
 * and check both the views and the server's replies. Helpers find the fragment in R.id.container,
 * wait on conditions through Backend.await, and read single fields out of JSON replies with a
 * regex. Other helpers feed PIN digits, picker choices and activity results back into the app. The
 * @After method resets shared state so every test starts from the same store answer and PIN
 * setting.
 */
package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.widget.*;
import android.view.*;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.dalrovel.weline.adapters.GalleryAdapter;
import com.dalrovel.weline.dialogs.PushSettingsDialog;
import com.dalrovel.weline.adapters.profile.ImagesAdapter;
import com.dalrovel.weline.fragments.GalleryFragment;
import com.dalrovel.weline.fragments.messages.ChatFragment;
import com.dalrovel.weline.fragments.profile.*;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Post;
import com.aviary.android.feather.FeatherActivity;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.tools.UploadService;
import com.dalrovel.weline.tools.PrefStorage;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric simulates Android views, dialogs, toasts, services and the main looper in the JVM,
 * and shadowOf reaches into them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The activity under test, set only by start(); tests that never call start(), such as the
     * server rule checks, leave it null.
     */
    private MainActivity main;

    /**
     * Runs after every test: Backend.closeAll, then the paid answer set by purchasesUnpaidThenPaid
     * is cleared so later purchases come back unpaid, and the PIN that settingsSaveAndPin enables
     * is switched off, since PrefStorage outlives the activity.
     */
    @After
    public void leave() {
        Backend.closeAll();
        store.Store.clearPaidAnswer();
        PrefStorage.getInstance(RuntimeEnvironment.getApplication()).setPinEnabled(false);
    }

    /**
     * Called only after seeding, so the activity's first loads already see the seeded profile,
     * friends and posts.
     */
    private void start() {
        main = Backend.startMain();
    }

    /**
     * Only meaningful after Backend.signInApp; used as the key parameter of direct server requests
     * made on the app user's behalf.
     */
    private String myKey() {
        return PrefStorage.getInstance(RuntimeEnvironment.getApplication()).getUserKey();
    }

    /**
     * Returns null while no fragment is attached, so callers check its type before using it.
     */
    private Object current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the tab shows a screen of this class and returns it. */
    private Object screen(final Class<?> type) throws Exception {
        // current() is read again on each poll, because a click replaces the fragment some time
        // after it returns.
        Backend.await(() -> type.isInstance(current()));
        return current();
    }

    /** The header view of the profile on screen, once its user (named as given) is shown. */
    private View profile(final String name) throws Exception {
        // ProfileFragment keeps its header in a private field, so it is read by reflection;
        // renaming that field breaks every profile lookup here.
        final java.lang.reflect.Field h = ProfileFragment.class.getDeclaredField("header");
        h.setAccessible(true);
        // A one-element array lets the lambda hand the header out, since a captured local must be
        // effectively final.
        final View[] header = new View[1];
        Backend.await(() -> {
            // The header is read again on each poll: the tab may still show another fragment, or
            // the previous profile until the new one binds.
            header[0] = current() instanceof ProfileFragment ? (View) h.get(current()) : null;
            // Matching the displayed name, not only the type, tells one profile from another, e.g.
            // Me Mine versus Olga Other after a strip tap.
            return header[0] != null && name.equals(text(header[0], R.id.profile_tv_name));
        });
        return header[0];
    }

    private static String text(Object root, int id) {
        // Assumes the id names a TextView under root; a missing view makes this throw a
        // NullPointerException.
        return ((TextView) ((View) root).findViewById(id)).getText().toString();
    }

    private void awaitToast(final int res) throws Exception {
        // Only the most recent toast is compared, so the expected toast must be the last one shown
        // when the condition is polled.
        Backend.await(() -> main.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog dialog() {
        // Returns null unless the latest dialog is a showing AlertDialog, so a dismissed dialog
        // from an earlier step is not reused; callers dereference the result directly.
        Dialog d = ShadowAlertDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The first page of a profile strip, once the pager has laid it out. */
    private static ViewGroup page(View header, int pagerId) throws Exception {
        // ViewPager adds page views only after layout, so the wait stops the child from being read
        // before any page exists.
        final ViewPager vp = (ViewPager) header.findViewById(pagerId);
        Backend.await(() -> vp.getChildCount() > 0);
        return (ViewGroup) vp.getChildAt(0);
    }

    private static String json(String reply, String field) {
        // The search starts at the response key, so same-named fields earlier in the reply are
        // skipped; a value matches only as a quoted string without inner quotes or a signed
        // integer, with one space after the colon. E.g. a coins field of 20 gives 20; a status of
        // On the road gives On the road. A reply without a response key makes substring throw
        // StringIndexOutOfBoundsException.
        Matcher m = Pattern.compile("\"" + field + "\": (\"[^\"]*\"|-?\\d+)")
                .matcher(reply.substring(reply.indexOf("\"response\"")));
        // Quotes are stripped from the first match; the result is null when the field is absent or
        // has another shape, such as a float or an object.
        return m.find() ? m.group(1).replace("\"", "") : null;
    }

    /** A field of the signed-in user's profile as the server has it. */
    private String mine(String field) throws Exception {
        // Without a uid the request returns the key owner's own profile, which is how tests check
        // what was saved.
        return json(Backend.get("/profile/get?key=" + myKey()), field);
    }

    /** Two users who are friends; the app signed in as the first. Returns {my uid, other key, other uid}. */
    private String[] friends(String mine, String others, String otherName) throws Exception {
        // signInApp binds the app to the account and returns its uid; signIn returns {key, uid} of
        // an account the app is not signed in as.
        int me = Backend.signInApp(mine);
        String[] other = Backend.signIn(others);
        // Both accounts add each other, so the friends strip lists the other user and the
        // friendship button reads friend.
        Backend.get("/profile/update?key=" + other[0] + "&name=" + otherName + "&surname=Other");
        Backend.get("/friends/add?key=" + other[0] + "&uid=" + me);
        Backend.get("/friends/add?key=" + myKey() + "&uid=" + other[1]);
        // The app user is named Me Mine last; profile() later waits for that exact name.
        Backend.get("/profile/update?key=" + myKey() + "&name=Me&surname=Mine");
        // Index 1 is the other account's key and index 2 its uid, both as strings.
        return new String[] {String.valueOf(me), other[0], other[1]};
    }

    /** Own profile tab, then the friend's profile from the friends strip. */
    private View openFriend(String otherName) throws Exception {
        // Requires start() first; the own profile opens before the friend's because the friend is
        // reached only through the own friends strip.
        main.findViewById(R.id.main_tabs_profile).performClick();
        View own = profile("Me Mine");
        // With one friend seeded, child 1 is that friend.
        page(own, R.id.profile_vp_friends).getChildAt(1).performClick();   // child 0 is the info tile
        return profile(otherName + " Other");
    }

    /** J21: own profile (posts paging, status edit, no actions), a friend's profile from the strip (map, social links, block, friendship, write). */
    @Test
    public void ownAndOtherProfile() throws Exception {
        // u holds {my uid, Olga's key, Olga's uid}.
        String[] u = friends("15557000001", "15557000002", "Olga");
        // A position for Olga lets her profile show the map snippet and a marker later.
        Backend.get("/map/set_position?key=" + u[1] + "&lat=55.75&lon=37.61");
        String[] sites = {"instagram", "twitter", "vk", "facebook"};   // accounts linked as the connect screen would
        // The connect reply's id echoes the token, so each site links as its name plus 7, e.g.
        // vk7, which the opened URLs later end with.
        for (String site : sites)
            assertEquals(site + "7", json(Backend.get("/profile/connect?key=" + u[1] + "&site=" + site
                    + "&access_token=" + site + "7&access_token_secret=&captcha_sid=&captcha_key="), "id"));
        // Linking and then unlinking one site on the own account must leave its button hidden; an
        // unknown site name gets an Unknown site error.
        Backend.get("/profile/connect?key=" + myKey() + "&site=vk&access_token=1");
        Backend.get("/profile/disconnect?key=" + myKey() + "&site=vk");
        assertTrue(Backend.get("/profile/connect?key=" + myKey() + "&site=icq&access_token=1").contains("Unknown site"));
        // The oldest post; ten newer ones follow after the pause, so First appears only once the
        // list has loaded a further page.
        Backend.get("/post/create?key=" + myKey() + "&text=First");
        Thread.sleep(1100);   // the next page starts before the tenth post's second
        for (int i = 0; i < 10; i++)
            Backend.get("/post/create?key=" + myKey() + "&text=Later");
        start();
        main.findViewById(R.id.main_tabs_profile).performClick();
        View own = profile("Me Mine");
        // Own profile: the action row with block, friendship and write is gone, and the add-image
        // button is shown instead.
        assertEquals(View.GONE, own.findViewById(R.id.profile_ll_actions).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.profile_btn_add_image).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.profile_ib_vk).getVisibility());   // unlinked again
        // A fresh account holds 20 coins; the purchase and gift tests count from the same figure.
        assertEquals("20", text(own, R.id.profile_info_coins_txt));
        // The header sits in the posts list, so its parent is that ListView.
        final ListView posts = (ListView) own.getParent();
        Backend.await(() -> {   // the profile gets ten posts, scrolling pages on
            posts.getAdapter().getView(posts.getCount() - 1, null, posts);   // the last row scrolled into view
            // Rows that are not Post, such as the header, are skipped; the wait ends once any
            // loaded row is the First post.
            for (int i = 0; i < posts.getCount(); i++)
                if (posts.getItemAtPosition(i) instanceof Post && "First".equals(((Post) posts.getItemAtPosition(i)).text))
                    return true;
            return false;
        });

        // Tapping the status opens an AlertDialog whose view is the text field; OK saves, and both
        // the header and the server must then hold the new text.
        own.findViewById(R.id.profile_tv_status).performClick();
        AlertDialog status = dialog();
        ((android.widget.EditText) shadowOf(status).getView()).setText("On the road");
        status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.toast_user_status_update_ok);
        assertEquals("On the road", text(own, R.id.profile_tv_status));
        assertEquals("On the road", mine("status"));

        page(own, R.id.profile_vp_friends).getChildAt(1).performClick();
        final View other = profile("Olga Other");
        // A friend's profile flips these: actions shown, add-image gone, and the coins label
        // INVISIBLE, keeping its space, rather than GONE.
        assertEquals(View.VISIBLE, other.findViewById(R.id.profile_ll_actions).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.profile_btn_add_image).getVisibility());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.profile_info_coins_txt).getVisibility());
        assertEquals(main.getString(R.string.profile_label_friendship_friend), text(other, R.id.profile_btn_friendship));
        Backend.await(() -> {   // the map snippet shows once the stand-in map has the user
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // its 1 s poll
            return other.findViewById(R.id.profile_map).getVisibility() == View.VISIBLE;
        });
        for (int i = 0; i < 2; i++) {   // the status shows her on the map; back, and the second time away at once
            other.findViewById(R.id.profile_tv_status).performClick();
            // Tapping a friend's status switches the tab to the map screen.
            screen(com.dalrovel.weline.fragments.map.GMapFragment.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // a poll left running would crash here
            main.findViewById(R.id.main_tabs_profile).performClick();
        }
        Backend.await(() -> {   // back again, her marker is on the profile's map
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (!(current() instanceof ProfileFragment) || other.findViewById(R.id.profile_map).getVisibility() != View.VISIBLE)
                return false;
            // The profile's first child fragment is taken to be its map.
            Fragment map = ((Fragment) current()).getChildFragmentManager().getFragments().get(0);
            // Exactly one marker, Olga's, even after the two trips to the map and back.
            return ((com.google.android.gms.maps.SupportMapFragment) map).getMap().getMarkers().size() == 1;
        });
        // Buttons and expected URL prefixes match by index; the fifth prefix is the app scheme
        // used once the app package is installed.
        int[] buttons = {R.id.profile_ib_instagram, R.id.profile_ib_twitter, R.id.profile_ib_vk, R.id.profile_ib_facebook};
        String[] opens = {"http://instagram.com/", "https://twitter.com/intent/user?user_id=", "http://vk.com/id",
                "https://www.facebook.com/", "fb://profile/"};   // the last with the Facebook app installed
        // A PackageInfo with only a package name is enough for the shadow package manager to list
        // the app as installed.
        PackageInfo fb = new PackageInfo();
        fb.packageName = "com.facebook.katana";
        for (int i = 0; i < 5; i++) {
            int k = Math.min(i, 3);   // 4: facebook again
            // The package is installed only before the fifth click, so the first four opens use
            // the web URLs.
            if (i == 4) shadowOf(main.getPackageManager()).installPackage(fb);
            assertEquals(View.VISIBLE, other.findViewById(buttons[k]).getVisibility());
            other.findViewById(buttons[k]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click's intent is
            // checked once; a click that started nothing gives null and fails on the next line.
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(opens[i] + sites[k] + "7", open.getDataString());
        }

        // Blocking changes the button's label and sets the block flag the server reports for Olga
        // when asked with my key.
        other.findViewById(R.id.profile_btn_block).performClick();
        awaitToast(R.string.toast_user_block_ok);
        assertEquals(main.getString(R.string.profile_actions_blocked), text(other, R.id.profile_btn_block));
        assertEquals("1", json(Backend.get("/profile/get?key=" + myKey() + "&uid=" + u[2]), "block"));

        other.findViewById(R.id.profile_btn_friendship).performClick();   // a friend: confirm, removed
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.toast_friend_remove_ok);
        assertEquals(main.getString(R.string.profile_label_friendship_add), text(other, R.id.profile_btn_friendship));
        other.findViewById(R.id.profile_btn_friendship).performClick();   // asked again: now a follower
        awaitToast(R.string.toast_friendship_send_ok);
        assertEquals(main.getString(R.string.profile_label_friendship_follower), text(other, R.id.profile_btn_friendship));
        // The server's is_friend value has to agree with the follower label shown.
        assertEquals("3", json(Backend.get("/profile/get?key=" + myKey() + "&uid=" + u[2]), "is_friend"));
        // Write switches the tab to a chat.
        other.findViewById(R.id.profile_btn_write).performClick();
        screen(ChatFragment.class);
    }

    /** J24: settings from the profile menu: fields, country and city pickers, push and GPS settings, save, banner gone, header refreshed; PIN on, change steps back on Back. */
    @Test
    public void settingsSaveAndPin() throws Exception {
        Backend.signInApp("15557000011");
        // Only name, surname and sex are set here; the settings screen fills the rest.
        Backend.get("/profile/update?key=" + myKey() + "&name=Ivan&surname=Petrov&sex=1");
        start();
        // The notification banner must be shown before saving and gone after, which the last line
        // checks.
        final View banner = main.findViewById(R.id.main_tv_notification);
        Backend.await(() -> banner.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.main_tabs_profile).performClick();
        profile("Ivan Petrov");
        // Settings open from the activity's options menu, not from a view in the header.
        shadowOf(main).clickMenuItem(R.id.menu_profile_settings);
        final Fragment settings = (Fragment) screen(ProfileSettingsFragment.class);
        View v = settings.getView();
        ((EditText) v.findViewById(R.id.profile_settings_et_surname)).setText("Sidorov");
        ((EditText) v.findViewById(R.id.profile_settings_et_growth)).setText("180");
        v.findViewById(R.id.profile_settings_tv_birthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May; the server's birthday only has to come
        // back positive.
        date.updateDate(1990, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each picker takes the first suggestion for the typed prefix; the saved profile later
        // reports city_id 1.
        pick((AutoCompleteTextView) v.findViewById(R.id.profile_settings_actv_country), "Rus");
        pick((AutoCompleteTextView) v.findViewById(R.id.profile_settings_actv_city), "Mos");

        CheckBox pin = (CheckBox) v.findViewById(R.id.profile_settings_cb_pin);
        pin.performClick();   // no PIN yet: set one, twice
        typePin("1234");
        typePin("1234");
        PrefStorage prefs = PrefStorage.getInstance(main);
        // Two matching entries store the PIN and enable it, and the checkbox must follow that
        // state.
        assertTrue(prefs.isPinEnabled() && "1234".equals(prefs.getPin()) && pin.isChecked());
        v.findViewById(R.id.profile_settings_btn_pin_change).performClick();
        typePin("1234");   // old PIN right: asks for the new one
        TextView label = (TextView) pinDialog().findViewById(R.id.pin_tv_label);
        assertEquals(main.getString(R.string.pin_label_enter_new), label.getText().toString());
        // Back is sent as a down then up event, as a real key press delivers it.
        pinDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pinDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(pinDialog().isShowing());   // Back stepped back to the old PIN's prompt
        assertEquals(main.getString(R.string.pin_label_enter), label.getText().toString());
        // Dismissed by hand so the PIN dialog does not cover the later steps.
        pinDialog().dismiss();

        v.findViewById(R.id.profile_settings_btn_push).performClick();
        // The push dialog is a DialogFragment added by tag, so it and its view exist only after
        // the transaction runs.
        Backend.await(() -> main.getSupportFragmentManager().findFragmentByTag(PushSettingsDialog.TAG) != null);
        View push = main.getSupportFragmentManager().findFragmentByTag(PushSettingsDialog.TAG).getView();
        ((ViewGroup) push.findViewById(R.id.push_settings_wrg_friendship)).getChildAt(0).performClick();   // bit 8 on
        push.findViewById(R.id.push_settings_btn_ok).performClick();
        ((CheckBox) v.findViewById(R.id.profile_settings_cb_gps_allow)).setChecked(false);

        // Cleared so the next started service seen is the one the save starts.
        shadowOf(main.getApplication()).clearStartedServices();
        shadowOf(main).clickMenuItem(R.id.save);
        awaitToast(R.string.profile_settings_saved);
        assertTrue(!prefs.getUserSettingsGpsAllow());
        assertEquals(com.dalrovel.weline.services.LocationTracker.class.getName(),   // restarted to apply them
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        String me = Backend.get("/profile/get?key=" + myKey());
        assertEquals("Sidorov", json(me, "surname"));
        assertEquals("180", json(me, "growth"));
        assertEquals("1", json(me, "city_id"));
        assertTrue(Integer.parseInt(json(me, "birthday")) > 0);
        // 256 is 1 shifted left 8, the bit turned on in the push dialog.
        assertEquals("256", json(me, "privacy_settings"));
        // Saving returns to the profile with the new surname, and the banner then goes away.
        profile("Ivan Sidorov");   // saved: back on the refreshed profile
        Backend.await(() -> banner.getVisibility() == View.GONE);
    }

    /**
     * Fills an AutoCompleteTextView and simulates choosing row 0: suggestions load asynchronously,
     * so it waits for a non-empty adapter, then calls the field's item listener with a throwaway
     * ListView over the same adapter. The field must have an item click listener set, or this
     * throws.
     */
    private void pick(final AutoCompleteTextView field, String typed) throws Exception {
        field.setText(typed);
        Backend.await(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        ListView list = new ListView(main);
        list.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(list, null, 0, 0);
    }

    private Dialog pinDialog() {
        // Assumes a PinFragment is attached under its tag; otherwise the lookup gives null and
        // getDialog throws.
        return ((PinFragment) main.getSupportFragmentManager().findFragmentByTag(PinFragment.TAG)).getDialog();
    }

    /**
     * Waits until the PIN fragment has its dialog, writes one character into each of the four
     * boxes in order, then idles the main looper so work queued by the text changes runs before
     * returning. pin needs at least four characters; 1234 puts 1, 2, 3, 4 into the boxes.
     */
    private void typePin(String pin) throws Exception {
        Backend.await(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(PinFragment.TAG);
            return f != null && ((PinFragment) f).getDialog() != null;
        });
        int[] boxes = {R.id.pin_et_1, R.id.pin_et_2, R.id.pin_et_3, R.id.pin_et_4};
        for (int i = 0; i < 4; i++)
            ((EditText) pinDialog().findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J26: coins tap -> packs; the store answers unpaid (nothing credited); a paid answer credits the pack. */
    @Test
    public void purchasesUnpaidThenPaid() throws Exception {
        Backend.signInApp("15557000021");
        Backend.get("/profile/update?key=" + myKey() + "&name=Me&surname=Mine");
        start();
        main.findViewById(R.id.main_tabs_profile).performClick();
        profile("Me Mine").findViewById(R.id.profile_info_coins_txt).performClick();
        // Tapping the coins label on the own profile opens the purchase screen.
        Fragment f = (Fragment) screen(PurchaseFragment.class);
        final ListView packs = (ListView) f.getView().findViewById(R.id.purchase_lv_items);
        // Two packs are expected; row 0 is the pack tapped both times.
        Backend.await(() -> packs.getAdapter() != null && packs.getAdapter().getCount() == 2);
        packs.performItemClick(null, 0, 0);
        awaitToast(R.string.purchase_toast_unpaid);
        // The unpaid answer credits nothing: the balance stays at 20.
        assertEquals("20", mine("coins"));

        // From here the store answers paid for coins_100, so the same tap credits 100: 20 + 100 =
        // 120.
        store.Store.setPaidAnswer("{\"productId\":\"coins_100\"}", "signature");
        packs.performItemClick(null, 0, 0);
        awaitToast(R.string.purchase_toast_ok);
        assertEquals("120", mine("coins"));
        // ProfileMgr's cached profile must reach 120 as well, not only the server.
        Backend.await(() -> ProfileMgr.get() != null && ProfileMgr.get().coins == 120);
        // Back returns to the own profile, whose coins label must show the refreshed 120.
        main.onBackPressed();
        final View own = profile("Me Mine");
        Backend.await(() -> "120".equals(text(own, R.id.profile_info_coins_txt)));
    }

    /** J25: a received gift's dialog; the catalogue from a friend's strip, send (charged, strip refreshed); short balance -> purchases. */
    @Test
    public void giftsSendAndShortBalance() throws Exception {
        String[] u = friends("15557000031", "15557000032", "Gena");
        // Gena sends me gift 3 with the text Hi; child 1 of my gifts strip is taken to be that
        // gift.
        Backend.get("/gift/send?key=" + u[1] + "&uid=" + u[0] + "&gift_id=3&text=Hi&anonim=0");
        start();
        main.findViewById(R.id.main_tabs_profile).performClick();
        View own = profile("Me Mine");
        page(own, R.id.profile_vp_gifts).getChildAt(1).performClick();
        // The gift dialog is found by its tag, and its Dialog exists only once the fragment has
        // shown.
        Backend.await(() -> main.getSupportFragmentManager().findFragmentByTag("UserGiftDialog") != null);
        DialogFragment gift = (DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("UserGiftDialog");
        Backend.await(() -> gift.getDialog() != null);
        assertEquals("Hi", ((TextView) gift.getDialog().findViewById(R.id.gift_text)).getText().toString());
        gift.dismiss();

        page(own, R.id.profile_vp_friends).getChildAt(1).performClick();
        View other = profile("Gena Other");
        page(other, R.id.profile_vp_gifts).getChildAt(0).performClick();   // "send a gift" tile
        pickGift(0);   // 10 coins of 20
        Fragment send = (Fragment) screen(SendGiftFragment.class);
        ((EditText) send.getView().findViewById(R.id.send_gift_et_text)).setText("For you");
        send.getView().findViewById(R.id.send_gift_btn_send).performClick();
        awaitToast(R.string.send_gift_toast_ok);
        // 20 - 10 leaves 10 on the server.
        assertEquals("10", mine("coins"));
        other = profile("Gena Other");
        final ViewPager gifts = (ViewPager) other.findViewById(R.id.profile_vp_gifts);
        // the gift-sent event refreshed the strip
        Backend.await(() -> gifts.getChildCount() > 0 && ((ViewGroup) gifts.getChildAt(0)).getChildCount() == 2);
        // The cached profile must agree with the server's 10.
        Backend.await(() -> ProfileMgr.get() != null && ProfileMgr.get().coins == 10);

        page(other, R.id.profile_vp_gifts).getChildAt(0).performClick();
        // 50 coins against 10 left opens purchases instead of the send screen.
        pickGift(1);   // 50 coins: too dear
        Fragment buy = (Fragment) screen(PurchaseFragment.class);
        // The purchase screen is given type 1 in its arguments on this path.
        assertEquals(1, buy.getArguments().getInt(PurchaseFragment.ARGS.TYPE));
    }

    /** J21: the followers and gifts strips load their next chunk once, though the last page is left and come back to. */
    @Test
    public void stripsLoadEachChunkOnce() throws Exception {
        int me = Backend.signInApp("15557000071");
        Backend.get("/profile/update?key=" + myKey() + "&name=Me&surname=Mine");
        // Eleven accounts, 15557000110 to 15557000120, each follow me and send gift 3.
        for (int i = 10; i < 21; i++) {   // 11 followers, a gift from each
            String[] u = Backend.signIn("155570001" + i);
            Backend.get("/friends/add?key=" + u[0] + "&uid=" + me);
            Backend.get("/gift/send?key=" + u[0] + "&uid=" + me + "&gift_id=3");
        }
        start();
        main.findViewById(R.id.main_tabs_profile).performClick();
        View own = profile("Me Mine");
        // For each strip the last page is reached twice, with a step back between; the following
        // chunk must still be requested only once.
        for (int id : new int[] {R.id.profile_vp_followers, R.id.profile_vp_gifts}) {
            ViewPager vp = (ViewPager) own.findViewById(id);
            page(own, id);
            int last = vp.getAdapter().getCount() - 1;
            vp.setCurrentItem(last);
            vp.setCurrentItem(last - 1);
            vp.setCurrentItem(last);
        }
        // Pending replies are handled before counting, so 11 means each follower or gift appears
        // once, with no duplicates from a repeated request.
        Backend.drain();
        for (int id : new int[] {R.id.profile_vp_followers, R.id.profile_vp_gifts})
            assertEquals(11, ((com.dalrovel.weline.adapters.base.SimplePagerAdapter<?>) ((ViewPager) own.findViewById(id)).getAdapter()).getItems().size());
    }

    /** J25: a gift tapped while the balance can't be had does nothing; the balance answered after the app closed. */
    @Test
    public void giftsWithoutBalance() throws Exception {
        friends("15557000035", "15557000036", "Gina");
        start();
        View other = openFriend("Gina");
        // With the cached profile cleared and a key the server won't accept, the gift screen has
        // no balance to use.
        ProfileMgr.set(null);
        API.getInstance().profile().setKey("signed-out");   // (17)
        page(other, R.id.profile_vp_gifts).getChildAt(0).performClick();
        final ViewPager vp = (ViewPager) ((Fragment) screen(GiftsFragment.class)).getView().findViewById(R.id.pager);
        Backend.await(() -> vp.getChildCount() > 0 && ((GridView) vp.getChildAt(0).findViewById(R.id.grid)).getCount() > 0);
        ((GridView) vp.getChildAt(0).findViewById(R.id.grid)).performItemClick(null, 0, 0);
        // The real key is restored only after the tap, so the tap itself ran without a balance.
        API.getInstance().profile().setKey(myKey());
        shadowOf(Looper.getMainLooper()).idle();
        // The tap did nothing: the gift screen is still on top.
        assertTrue(current() instanceof GiftsFragment);

        main.onBackPressed();
        page(profile("Gina Other"), R.id.profile_vp_gifts).getChildAt(0).performClick();
        screen(GiftsFragment.class);   // asks for the balance again (49)
        // Backend.closeAll runs right after the balance is asked for again; ProfileMgr must still
        // be filled by the late answer.
        Backend.closeAll();
        Backend.await(() -> ProfileMgr.get() != null);
    }

    /**
     * Waits for the gift grid's first page and a filled info label, then taps the given grid
     * position.
     */
    private void pickGift(int position) throws Exception {
        final Fragment f = (Fragment) screen(GiftsFragment.class);
        final ViewPager vp = (ViewPager) f.getView().findViewById(R.id.pager);
        Backend.await(() -> vp.getChildCount() > 0 && ((GridView) vp.getChildAt(0).findViewById(R.id.grid)).getCount() > 0
                && !text(f.getView(), R.id.info).isEmpty());
        ((GridView) vp.getChildAt(0).findViewById(R.id.grid)).performItemClick(null, position, 0);
    }

    /** J22: a photo and an avatar from the gallery, both through the editor stand-in and the upload; then make avatar, save, remove. */
    @Test
    public void addPhotoAndAvatarThenRemove() throws Exception {
        Backend.signInApp("15557000041");
        Backend.get("/profile/update?key=" + myKey() + "&name=Me&surname=Mine");
        start();
        main.findViewById(R.id.main_tabs_profile).performClick();
        View own = profile("Me Mine");

        own.findViewById(R.id.profile_btn_add_image).performClick();
        shadowOf(dialog()).clickOnItem(1);   // gallery
        // An 8 x 8 PNG in the cache serves as the gallery pick.
        File picked = png(new File(main.getCacheDir(), "picked.png"));
        // The gallery intent the app started is answered with RESULT_OK and the file's URI.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image then goes through the editor activity before the upload.
        editor();
        final ViewPager strip = (ViewPager) own.findViewById(R.id.profile_vp_images);
        // images_count 1 on the server marks the first upload done.
        Backend.await(() -> strip.getVisibility() == View.VISIBLE && strip.getAdapter() != null
                && "1".equals(mine("images_count")));

        // Edit with the gallery item again sets the avatar; it counts as a second image and gives
        // a non-zero avatar_id.
        own.findViewById(R.id.profile_btn_edit).performClick();
        shadowOf(dialog()).clickOnItem(1);   // avatar, from the gallery too
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(new File(main.getCacheDir(), "me.png")))));
        editor();
        Backend.await(() -> {
            String me = Backend.get("/profile/get?key=" + myKey());
            return "2".equals(json(me, "images_count")) && !"0".equals(json(me, "avatar_id"));
        });

        // the upload event has refreshed the profile
        Backend.await(() -> ProfileMgr.get() != null && ProfileMgr.get().images_count == 2);
        page(own, R.id.profile_vp_images).getChildAt(1).performLongClick();   // the older photo
        shadowOf(dialog()).clickOnItem(1);   // make it the avatar
        // Index 1 of the adapter is the older photo, the same one as strip child 1.
        final Image older = ((ImagesAdapter) strip.getAdapter()).getItems().get(1);
        Backend.await(() -> String.valueOf(older.image_id).equals(mine("avatar_id")));
        page(own, R.id.profile_vp_images).getChildAt(1).performLongClick();
        shadowOf(dialog()).clickOnItem(2);   // save
        awaitToast(R.string.toast_image_save_ok);
        page(own, R.id.profile_vp_images).getChildAt(1).performLongClick();
        shadowOf(dialog()).clickOnItem(0);   // remove
        // Removal must leave one image both on the server and in the strip.
        Backend.await(() -> "1".equals(mine("images_count")) && ((ImagesAdapter) strip.getAdapter()).getItems().size() == 1);
    }

    /** J21 avatar view: sized without layout params; rebound to a user without avatar, it drops the pending load. */
    @Test
    public void avatarViewSizeAndRebind() throws Exception {
        com.dalrovel.weline.net.model.common.User u = new com.dalrovel.weline.net.model.common.User();
        // Both views get the same avatar URL served by Backend.
        u.setAvatarSmall(Backend.start() + "/files/gift1.png");
        u.avatar_date = (int) System.nanoTime();
        com.dalrovel.weline.widgets.AvatarView a = new com.dalrovel.weline.widgets.AvatarView(RuntimeEnvironment.getApplication());
        final com.dalrovel.weline.widgets.AvatarView b = new com.dalrovel.weline.widgets.AvatarView(RuntimeEnvironment.getApplication());
        a.setUser(u);   // no layout params yet
        b.setUser(u);
        // a is rebound at once, before its load could finish, to a user without an avatar.
        a.setUser(new com.dalrovel.weline.net.model.common.User());
        android.graphics.drawable.Drawable shown = a.getDrawable();
        // Once b shows Picasso's drawable the shared load has completed; a must still show the
        // drawable it had right after the rebind, so its pending load was dropped.
        Backend.await(() -> b.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        assertTrue(shown == a.getDrawable());
    }

    /**
     * Writes an 8 x 8 ARGB bitmap to f as lossless PNG and returns f; the stream is closed only
     * when compress does not throw.
     */
    private static File png(File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /** Runs the photo-editor stand-in the app started and hands its answer back. */
    private void editor() {
        // Takes the next started-for-result intent, so it must be called right after the app
        // starts the editor; any other pending request would be taken instead.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(FeatherActivity.class, request).setup().get();
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** J23: a friend's photo strip pages on; the gallery pages that friend's photos, likes and saves one; the viewer shows a lone big image and saves it. */
    @Test
    public void galleryPagesTheOwnersPhotos() throws Exception {
        final String[] u = friends("15557000051", "15557000052", "Gala");
        // 31 images for Gala and one for me with a different file, so a gallery item from the
        // wrong owner would show gift2.png.
        for (int i = 0; i < 31; i++)
            Backend.get("/image/add?key=" + u[1] + "&image=gift1.png&aspect=1");
        Backend.get("/image/add?key=" + myKey() + "&image=gift2.png&aspect=1");
        start();
        View other = openFriend("Gala");
        final ViewPager strip = (ViewPager) other.findViewById(R.id.profile_vp_images);
        page(other, R.id.profile_vp_images);
        int last = strip.getAdapter().getCount() - 1;
        strip.setCurrentItem(last);   // the strip's last page loads more, once though left and come back to
        strip.setCurrentItem(last - 1);
        strip.setCurrentItem(last);
        // Waits for at least 30, drains pending replies, then requires exactly 30, so the repeated
        // visit to the last page added nothing.
        Backend.await(() -> ((ImagesAdapter) strip.getAdapter()).getItems().size() >= 30);
        Backend.drain();
        assertEquals(30, ((ImagesAdapter) strip.getAdapter()).getItems().size());

        page(other, R.id.profile_vp_images).getChildAt(0).performClick();
        // GalleryFragment's root view is the ViewPager itself.
        final ViewPager gallery = (ViewPager) ((Fragment) screen(GalleryFragment.class)).getView();
        Backend.await(() -> gallery.getAdapter() != null);
        ((GalleryAdapter) gallery.getAdapter()).getItems().get(28).image_small = "";   // no preview: the image shows still
        gallery.setCurrentItem(29);
        gallery.setCurrentItem(28);
        gallery.setCurrentItem(29);   // the last page again before the answer: its chunk is asked for once (12)
        // 31 means the gallery loaded the rest of Gala's photos beyond the strip's 30.
        Backend.await(() -> gallery.getAdapter().getCount() == 31);
        java.util.List<Image> images = ((GalleryAdapter) gallery.getAdapter()).getItems();
        assertTrue(images.get(30).image.endsWith("gift1.png"));   // the friend's, not mine
        // Gallery pages are tagged t plus their index, so t29 is the view of the image at index
        // 29.
        Backend.await(() -> gallery.findViewWithTag("t29") != null);
        Backend.await(() -> ((ImageView) gallery.findViewWithTag("t28")).getDrawable() != null);
        ((View) gallery.findViewWithTag("t29").getParent()).findViewById(R.id.btnLike).performClick();
        final int id = images.get(29).image_id;
        // The like shows in the server's list as like 1 for that image_id.
        Backend.await(() -> Pattern.compile("\"image_id\": " + id + ", [^}]*\"like\": 1,")
                .matcher(Backend.get("/image/get?key=" + myKey() + "&uid=" + u[2] + "&count=100")).find());
        gallery.findViewWithTag("t29").performLongClick();
        saved(images.get(29).image);
        awaitToast(R.string.toast_image_save_ok);
        // Liking and saving leave the gallery's list at 31.
        assertEquals(31, images.size());

        // ImageActivity is given a single image URL under the IMAGE extra.
        Intent big = new Intent(main, ImageActivity.class).putExtra("IMAGE", images.get(0).image);
        final ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, big).setup().get();
        Backend.await(() -> ((ImageView) viewer.findViewById(R.id.image)).getDrawable() != null);
        viewer.findViewById(R.id.image).performLongClick();
        saved(images.get(0).image);
    }

    /** Says OK in the save dialog; waits until the image at url is stored whole in Pictures/Weline (then drops it). */
    private void saved(String url) throws Exception {
        // The target is Pictures/Weline plus the URL's last path segment; it is deleted first so a
        // leftover file cannot pass.
        final File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Weline/" + Uri.parse(url).getLastPathSegment());
        f.delete();
        // Opening the connection asks the server for the image; the expected length is its
        // Content-Length, which is -1 when unknown.
        final long size = new java.net.URL(url).openConnection().getContentLengthLong();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // size > 0 stops an unknown or empty length from passing; the wait ends only when the file
        // is exactly that long.
        Backend.await(() -> size > 0 && f.length() == size);
        f.delete();
    }

    /** Rules: the server charges a gift in coins or rating and refuses one beyond the balance; the upload service stops on a refused upload. */
    @Test
    public void balanceRefusedAndUploadServiceStops() throws Exception {
        String[] a = Backend.signIn("15557000061");
        String[] b = Backend.signIn("15557000062");
        String gift = "/gift/send?key=" + a[0] + "&uid=" + b[1] + "&text=&anonim=0&gift_id=";
        // Gift 2 costs 50 coins against the 20 a new account holds, so it is refused.
        assertTrue(Backend.get(gift + 2).contains("Not enough coins"));   // 50 coins of 20
        // Gift 3 costs 5 rating: two succeed from 10 and the third is refused, leaving coins at 20
        // and rating at 0.
        assertTrue(Backend.get(gift + 3).contains("\"status\": 1"));   // 5 rating of 10, twice
        assertTrue(Backend.get(gift + 3).contains("\"status\": 1"));
        assertTrue(Backend.get(gift + 3).contains("Not enough rating"));
        String me = Backend.get("/profile/get?key=" + a[0]);
        assertEquals("20", json(me, "coins"));
        assertEquals("0", json(me, "rating"));

        // The API is given a key the server won't accept, so the upload is refused.
        API.getInstance().setup("no-such-key", Integer.parseInt(a[1]));
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), UploadService.class)
                .putExtra(UploadService.EXTRA, png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "u.png")).getPath())
                .putExtra(UploadService.TYPE, UploadService.TYPE_IMAGE);
        // startCommand runs with flags 0 and startId 1; the service must stop itself once the
        // upload is refused.
        final UploadService service = Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1).get();
        Backend.await(() -> shadowOf(service).isStoppedBySelf());
    }
}
