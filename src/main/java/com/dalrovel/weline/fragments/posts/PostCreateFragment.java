/*
 * Builds the screen for writing a post: text with hashtags and friend mentions, an optional image
 * or audio attachment and an optional venue, uploaded with a progress task. initUI wires the
 * views, then setLocation reads the last stored coordinates. When GPS use is allowed and no venue
 * was passed in, setLocation asks the API for nearby venues, and setVenues fills the location
 * label from the reply. Mentions live in the text as UserSpan spans added from the friend dialog,
 * and a text watcher colours hashtags on every edit. The menu's post action runs createPost, which
 * gathers the text, spans, tags, attachments and venue into CreatePostTask; on success it calls
 * Notifier.eventPostCreated and the registered listener.
 */
package com.dalrovel.weline.fragments.posts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalrovel.weline.R;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.dialogs.BasePickupDialog;
import com.dalrovel.weline.dialogs.GetAudioDialog;
import com.dalrovel.weline.dialogs.GetFriendDialog;
import com.dalrovel.weline.dialogs.GetVenueDialog;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.common.Venue;
import com.dalrovel.weline.net.model.map.MapVenuesResponse;
import com.dalrovel.weline.net.model.posts.Mention;
import com.dalrovel.weline.net.model.posts.PostCreateResponse;
import com.dalrovel.weline.net.tasks.ProgressUploadTask;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.KeyboardMgr;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PhotoMgr;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.SDUtils;
import com.dalrovel.weline.tools.Tags;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.AttachesWidget;
import com.seppius.i18n.plurals.PluralResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.client.Response;

/**
 * Acts as its own click, attachment, photo and keyboard listener, so the widgets and managers set
 * up in onCreate and initUI call back into the methods below.
 */
public class PostCreateFragment extends BaseFragment implements View.OnClickListener, AttachesWidget.OnAttachesListener, PhotoMgr.OnPhotoListener, KeyboardMgr.OnKeyboardChange {
    private AttachesWidget awAttaches;
    /**
     * Nearby venues from the last venues reply; null until setVenues gets a non-empty list, and
     * the location label opens a picker only once it is set.
     */
    private List<Venue> venues;
    /**
     * Venue sent with the post while location is enabled; it comes from the fragment arguments or
     * from the venue picker.
     */
    private Venue attachVenue;

    public static class ARGS {
        public static final String VENUE = "venue";
    }

    public interface OnPostCreateFragmentListener {
        public void onPostCreated();
    }

    private OnPostCreateFragmentListener listener;
    private EditText etText;
    private ImageButton ibAttach;
    private ImageButton ibHashtag;
    private ImageButton ibTag;
    private ImageButton ibLocation;
    private TextView tvLocation;
    private final String HASH = "#";
    private final String AT = "@";
    private final int tagColor = Color.BLUE;
    /**
     * Caret position saved when the friend dialog opens, so the mention goes where the caret was
     * even if focus moves while the dialog is shown.
     */
    private int currentInsertTagPos = 0;
    /**
     * When false, createPost sends no venue id and passes false to the upload; the location button
     * toggles it and a tap on the label sets it back to true.
     */
    private boolean isLocationEnable = true;
    /**
     * Last stored user coordinates, read in setLocation; a value of exactly zero in either one
     * counts as no known position.
     */
    private double lat, lon;
    private String tplLocations;
    private PhotoMgr photoMgr;

    public PostCreateFragment() {
    }

    /**
     * The venue may be null, as the no-argument overload passes; when present it is shown as the
     * location and no nearby-venue request is made.
     */
    public static PostCreateFragment newInstance(Venue venue) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS.VENUE, venue);
        PostCreateFragment inst = new PostCreateFragment();
        inst.setArguments(args);
        return inst;
    }

    public static PostCreateFragment newInstance() {
        return newInstance(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            attachVenue = (Venue) args.getSerializable(ARGS.VENUE);
        }
        cont = getActivity();
        // The photo manager calls onPhotoProcessed once a picked image is ready, and it needs
        // onActivityResult forwarded to it.
        photoMgr = PhotoMgr.getInstance(getActivity(), this);
        init();
        Utils.checkGPSEnabled(getActivity());
    }

    public void init() {
        // The template is read once here and filled with the closest venue name in setVenues.
        tplLocations = getString(R.string.post_create_tpl_locations);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setLocation touches the location views, so it has to run after initUI has looked them
        // up.
        View v = initUI(inflater.inflate(R.layout.fragment_post_create, container, false));
        setLocation();
        return v;
    }

    public View initUI(View v) {
        etText = (EditText) v.findViewById(R.id.post_create_et_text);
        etText.addTextChangedListener(tagHighlighter);
        ibAttach = (ImageButton) v.findViewById(R.id.post_create_ib_attach);
        ibAttach.setOnClickListener(this);
        ibHashtag = (ImageButton) v.findViewById(R.id.post_create_ib_hashtag);
        ibHashtag.setOnClickListener(this);
        ibTag = (ImageButton) v.findViewById(R.id.post_create_ib_tag);
        ibTag.setOnClickListener(this);
        ibLocation = (ImageButton) v.findViewById(R.id.post_create_ib_location);
        ibLocation.setOnClickListener(this);
        tvLocation = (TextView) v.findViewById(R.id.post_create_tv_location);
        tvLocation.setOnClickListener(this);
        awAttaches = (AttachesWidget) v.findViewById(R.id.post_create_aw_attaches);
        awAttaches.setListener(this);
        // The attachments panel starts hidden; only the attach button and the keyboard listener
        // change it.
        awAttaches.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.post_create_ib_attach:
                toggleAttaches();
                break;
            case R.id.post_create_ib_hashtag:
                addTag(HASH);
                break;
            case R.id.post_create_ib_tag:
                // getSelectionStart gives -1 when the field has no selection; addUserSpan then
                // falls back to the end of the text.
                currentInsertTagPos = etText.getSelectionStart();
                GetFriendDialog d = new GetFriendDialog();
                d.setListener(new BasePickupDialog.OnPickupListener<User>() {
                    @Override
                    public void onItemPicked(User user) {
                        addUserSpan(user);
                    }
                });
                d.show(getFragmentManager(), GetFriendDialog.TAG);
                break;
            case R.id.post_create_ib_location:
                toggleLocation();
                break;
            case R.id.post_create_tv_location:
                // With location enabled the label opens a venue picker, but only after venues have
                // loaded; with it disabled a tap just turns location back on.
                if (isLocationEnable) {
                    if (venues != null && venues.size() > 0) {
                        GetVenueDialog fr = GetVenueDialog.newInstance(venues);
                        fr.setListener(new GetVenueDialog.OnPostVenuesFragmentListener() {
                            @Override
                            public void onVenue(Venue venue) {
                                // The picked venue replaces any venue from the arguments and is
                                // what createPost will send.
                                attachVenue = venue;
                                tvLocation.setText(Formatter.string(venue.name));
                            }
                        });
                        fr.show(getFragmentManager(), GetVenueDialog.TAG);
                    }
                } else {
                    isLocationEnable = true;
                    setLocationViews();
                }
                break;
        }
    }

    private void toggleLocation() {
        // Only the flag and the button background change; the label keeps its text and visibility.
        isLocationEnable = !isLocationEnable;
        setLocationViews();
    }

    private void setLocationViews() {
        ibLocation.setBackgroundResource(isLocationEnable ? R.drawable.tab3_active : R.drawable.tab3);
    }

    private void toggleAttaches() {
        // Showing the panel hides the keyboard and hiding it brings the keyboard back, so the two
        // never share the space below the text.
        boolean visible = awAttaches.getVisibility() == View.VISIBLE;
        if (visible) {
            ibAttach.setBackgroundResource(R.drawable.attach_active);
            awAttaches.setVisibility(View.GONE);
            Utils.showKeyboard(getActivity(), etText);
        } else {
            ibAttach.setBackgroundResource(R.drawable.attach);
            awAttaches.setVisibility(View.VISIBLE);
            Utils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here and added in onResume, so keyboard changes reach only a resumed fragment.
        KeyboardMgr.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.ab_title_post_create);
        awAttaches.refresh();
        Utils.showKeyboard(getActivity(), etText);
        KeyboardMgr.addListener(this);
    }

    /**
     * The tag is always appended at the end of the text, whatever the caret position, and the
     * caret moves to the new end; for example "hi" becomes "hi#" with the selection at 3. The
     * text is appended to, so mentions already in it keep their spans.
     */
    private void addTag(String tag) {
        String txt = etText.getText().toString();
        etText.append(tag);
        etText.setSelection(txt.length() + tag.length());
    }

    private void setLocation() {
        PrefStorage prefs = PrefStorage.getInstance(getActivity());
        lat = prefs.getLastUserLatitude();
        lon = prefs.getLastUserLongitude();
        // location is disabled when the user has disallowed gps
        if (prefs.getUserSettingsGpsAllow()) {
            enableLocation(true);
            // A venue passed in takes priority: it is shown and no venues request is made.
            if (attachVenue != null) {
                tvLocation.setText(Formatter.string(attachVenue.name));
            } else if (lat != 0 && lon != 0) {
                // The location views stay hidden until setVenues gets a non-empty reply and shows
                // them again; for example lat 55.7 and lon 37.6 start the request, while a lat of
                // 0 skips it.
                enableLocation(false);
                API.getInstance().map().getVenues(lat, lon, venuesCallback);
            } else {
                enableLocation(false);
            }
        } else {
            enableLocation(false);
        }
    }

    private void enableLocation(boolean enable) {
        ibLocation.setVisibility(enable ? View.VISIBLE : View.GONE);
        tvLocation.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs when the venues request started in setLocation succeeds, handing the list to setVenues.
     */
    private RetrofitTextCallback<MapVenuesResponse> venuesCallback = new RetrofitTextCallback<MapVenuesResponse>(true) {
        @Override
        public void onSuccess(MapVenuesResponse data, Response response) {
            super.onSuccess(data, response);
            setVenues(data.response);
        }
    };

    /**
     * With four venues whose closest is named Cafe, the label becomes the location template filled
     * with Cafe, then a space, then the venues plural for 3, which counts the other venues; with
     * one venue only the filled template and the space remain. An empty or null reply hides only
     * the label.
     */
    private void setVenues(List<Venue> venues) {
        if (venues != null && venues.size() > 0) {
            enableLocation(true);
            this.venues = venues;
            Venue closest = getClosestVenue(lat, lon, venues);
            // The label is checked for null because this runs from a network callback.
            if (closest != null && tvLocation != null) {
                try {
                    PluralResources pr = new PluralResources(getResources());
                    StringBuilder loc = new StringBuilder();
                    loc.append(String.format(tplLocations, closest.name));
                    loc.append(" ");
                    int count = venues.size();
                    if (count > 1)
                        loc.append(pr.getQuantityString(R.plurals.venues, count - 1, count - 1));
                    tvLocation.setText(loc.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            tvLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the venue with the smallest distance field as given in the list; on ties the earlier
     * one wins because the comparison is strict.
     */
    private Venue getClosestVenue(double lat, double lon, List<Venue> venues) {
        Venue closest = null;
        double min = Double.MAX_VALUE;
        for (Venue v : venues) {
            double distance = v.distance;
            if (distance < min) {
                min = distance;
                closest = v;
            }
        }

        return closest;
    }

    /**
     * Straight-line distance on raw coordinate values, pairing x1 with x2 and y1 with y2; for
     * example (3, 0, 4, 0) gives 5.
     */
    private double distance(double x1, double x2, double y1, double y2) {
        return Math.sqrt(((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the photo manager finish an image pick and then call onPhotoProcessed.
        photoMgr.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachImage() {
        photoMgr.showSourceChooser();
    }

    @Override
    public void onPhotoProcessed(Uri uri, boolean isAvatar) {
        awAttaches.setImage(uri);
    }

    @Override
    public void onAttachAudio() {
        GetAudioDialog d = new GetAudioDialog();
        d.setListener(new BasePickupDialog.OnPickupListener<Audio>() {
            @Override
            public void onItemPicked(Audio audio) {
                awAttaches.setAudio(audio);
            }
        });
        d.show(getFragmentManager(), GetAudioDialog.TAG);
    }

    private void createPost() {
        Editable text = etText.getText();
        // An attached audio contributes its id; otherwise the id is null, which the empty-post
        // check treats as no audio.
        Integer audioId = awAttaches.getAudio() != null ? awAttaches.getAudio().audio_id : null;
        // Both helpers turn empty results into null, so a post without mentions or hashtags sends
        // null for them.
        String mentionsString = mentionsToJson(parseMentions(text));
        String tagsString = tagsToString(parseTags(text));
        // A venue is sent only while location is enabled, even if one was picked earlier.
        String venueId = attachVenue != null && isLocationEnable ? attachVenue.getId() : null;
        String msg = text != null ? text.toString().trim() : null;
        // A post is rejected only when the trimmed text, the image and the audio are all empty.
        if (TextUtils.isEmpty(msg) && awAttaches.getImage() == null && audioId == null) {
            showToast(R.string.post_err_no_text);
            return;
        }
        sendWithProgress(msg, awAttaches.getImage(), audioId, venueId, mentionsString, tagsString);
    }

    private void sendWithProgress(String msg, File image, Integer audioId, String venueId, String mentions, String tags) {
        // Without an image, a stub file from SDUtils is passed as a separate argument, while the
        // image argument itself stays null.
        File fake = null;
        if (image == null){
            fake = SDUtils.createStub(getActivity());
        }
        // A progress message of 0 means none was set, and the generic processing string is used
        // instead.
        int progressMessage = getProgressMessage();
        new CreatePostTask(getActivity(), progressMessage != 0 ? progressMessage : R.string.processing, msg, image, fake, audioId, venueId, mentions, tags, isLocationEnable).execute();
    }

    /**
     * Holds the values gathered by createPost when the task was built, so later edits to the form
     * do not change what this upload sends.
     */
    private class CreatePostTask extends ProgressUploadTask<PostCreateResponse> {
        private String msg;
        private File image;
        private File fake;
        private Integer audioId;
        private String venueId;
        private String mentions;
        private String tags;
        /**
         * Shadows the fragment field of the same name with the value it had at send time.
         */
        private boolean isLocationEnable;

        private CreatePostTask(Context ctx, int progressString, String msg, File image, File fake, Integer audioId, String venueId, String mentions, String tags, boolean isLocationEnable) {
            super(ctx, progressString);
            this.msg = msg;
            this.image = image;
            this.fake = fake;
            this.audioId = audioId;
            this.venueId = venueId;
            this.mentions = mentions;
            this.tags = tags;
            this.isLocationEnable = isLocationEnable;
        }

        @Override
        protected PostCreateResponse doInBackground(String... params) {
            PostCreateResponse response = null;
            try {
                // Any exception leaves the response null, which onPostExecute reports as a failed
                // post.
                response = API.getInstance().posts().create(msg, image, fake, audioId, venueId, mentions, tags, isLocationEnable, progressListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(PostCreateResponse postCreateResponse) {
            super.onPostExecute(postCreateResponse);
            // Success needs both a response and isOK; the listener is told before the success
            // toast is shown.
            if (postCreateResponse != null && postCreateResponse.isOK()) {
                Notifier.eventPostCreated();
                if (listener != null) {
                    listener.onPostCreated();
                }
                showToast(R.string.post_create_added);
            } else {
                showToast(R.string.post_create_not_added);
            }
        }
    }


    /**
     * On success it sends the same notifications as CreatePostTask, and it hides the progress when
     * the request finishes either way; the two message methods supply the success and error string
     * ids.
     */
    private RetrofitTextCallback<PostCreateResponse> sendCallback = new RetrofitTextCallback<PostCreateResponse>() {
        @Override
        public void onSuccess(PostCreateResponse data, Response response) {
            super.onSuccess(data, response);
            Notifier.eventPostCreated();
            if (listener != null) {
                listener.onPostCreated();
            }
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            hideProgress();
        }

        @Override
        public int getSuccessMessage() {
            return R.string.post_create_added;
        }

        @Override
        public int getErrorMessage() {
            return R.string.post_create_not_added;
        }
    };

    /**
     * Shows the no-text toast and returns false for null or empty text.
     */
    private boolean validate(String text) {
        boolean valid = true;
        if (TextUtils.isEmpty(text)) {
            showToast(R.string.post_err_no_text);
            valid = false;
        }
        return valid;
    }

    private String mentionsToJson(List<Mention> mentions) {
        String json = null;
        // Gson serialises the Mention objects; null or empty input yields null rather than an
        // empty JSON array.
        if (mentions != null && mentions.size() > 0) {
            json = new Gson().toJson(mentions);
        }
        return json;
    }

    private List<Mention> parseMentions(Editable text) {
        List<Mention> mentions = new ArrayList<>();
        // Each UserSpan still in the text becomes one Mention with the user id, the span start and
        // the text the span covers now, so if the user edited inside a mention, the changed text
        // is what is sent.
        UserSpan[] uspans = text.getSpans(0, text.length(), UserSpan.class);
        if (uspans != null) {
            for (UserSpan us : uspans) {
                int start = text.getSpanStart(us);
                int end = text.getSpanEnd(us);
                mentions.add(new Mention(us.getUid(), start, text.subSequence(start, end) + ""));
            }
        }
        // An empty result becomes null so mentionsToJson sends nothing.
        if (mentions.size() == 0) {
            mentions = null;
        }
        return mentions;
    }

    /**
     * Joins with commas and no spaces: tags a, b and c give a,b,c, one tag gives just that tag,
     * and null or empty gives null.
     */
    private String tagsToString(List<String> tags) {
        String joined = null;
        if (tags != null && tags.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tags.size(); i++) {
                sb.append(tags.get(i));
                if (i != tags.size() - 1) {
                    sb.append(",");
                }
            }
            joined = sb.toString();
        }
        return joined;
    }

    private List<String> parseTags(Editable text) {
        // Tags.getTags works on the plain text, so the hashtag spans play no part here.
        List<String> tags = Tags.getTags(text.toString());
        if (tags.size() == 0) {
            tags = null;
        }
        return tags;
    }

    /**
     * The tag text is inserted at the caret position saved when the dialog opened, and the span
     * covers it.
     */
    private void addUserSpan(User user) {
        Editable text = etText.getText();
        UserSpan us = new UserSpan(tagColor, user.uid);
        // A saved position of -1 means there was no caret, so the mention goes at the end.
        int index = currentInsertTagPos >= 0 ? currentInsertTagPos : text.length();
        String tag = AT + user.name;
        text.insert(index, tag);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the mention out of the
        // span, so parseMentions reads back only the inserted tag.
        text.setSpan(us, index, index + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private TextWatcher tagHighlighter = new TextWatcher() {
        // Matches one or more # followed by any run of characters other than a newline, digit,
        // underscore or space; "#fun day" matches "#fun", and "#a1" matches only "#a".
        private Pattern hash = Pattern.compile("[" + HASH + "]+[^\\n0-9_ ]*");

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        private void highlightAll(Editable s) {
            Matcher hashMatcher = hash.matcher(s.toString());
            // Every match is coloured again on each edit, since afterTextChanged rescans the whole
            // text.
            while (hashMatcher.find()) {
                highlight(s, hashMatcher.group(0));
            }
        }

        private void highlight(Editable s, String found) {
            // The span goes at the first place the matched text occurs in the whole text, as found
            // by indexOf.
            int index = s.toString().indexOf(found);
            if (index >= 0) {
                s.setSpan(new HashtagSpan(tagColor), index, index + found.length(), Spanned.SPAN_COMPOSING);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            highlightAll(s);
        }


    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The post action comes from this menu, which appears because onCreate calls
        // setHasOptionsMenu(true).
        inflater.inflate(R.menu.post_create, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_post_create) {
            createPost();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }


    /**
     * Colours a mention and keeps the user id, which parseMentions reads back when the post is
     * sent.
     */
    private class UserSpan extends ForegroundColorSpan {
        private int uid;

        private UserSpan(int color, int uid) {
            super(color);
            this.uid = uid;
        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }
    }

    private class HashtagSpan extends ForegroundColorSpan {
        private int uid;

        private HashtagSpan(int color) {
            super(color);

        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }
    }

    /**
     * Does the same as setListener but returns this, so it can be chained after newInstance.
     */
    public PostCreateFragment listener(OnPostCreateFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    public OnPostCreateFragmentListener getListener() {
        return listener;
    }

    public void setListener(OnPostCreateFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onKeyboardChange(boolean show) {
        // Only the keyboard opening matters: it hides the attachments panel, while closing the
        // keyboard leaves the panel as it is.
        if (show) {
            awAttaches.setVisibility(View.GONE);
        }
    }
}
