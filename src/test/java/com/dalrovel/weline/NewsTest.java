/*
 * Robolectric tests that drive the app's news screens end to end against a backend reached through
 * the Backend helper. Each test seeds users, posts, comments, likes and uploads with Backend HTTP
 * calls, then opens MainActivity on the news tab. It clicks views and polls with Backend.await
 * until the list adapters, the toasts or the server's own replies show the expected state. Shared
 * static helpers find a pager page's ListView by its child fragment's class name, count and fetch
 * Post rows among headers and footers, tap a post's text at a computed point, and tap the first
 * row of a tagged picker dialog. tearDown runs after every test, so each test signs in its own
 * users and builds its own data.
 */
package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovel.weline.adapters.posts.FriendfeedsListAdapter;
import com.dalrovel.weline.adapters.posts.VenuesListAdapter;
import com.dalrovel.weline.fragments.posts.PostCreateFragment;
import com.dalrovel.weline.fragments.posts.PostFragment;
import com.dalrovel.weline.fragments.posts.PostsAllPagerFragment;
import com.dalrovel.weline.net.model.common.Comment;
import com.dalrovel.weline.net.model.common.Friendfeed;
import com.dalrovel.weline.net.model.common.Notification;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.tools.PrefStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Robolectric runner supplies shadowed Android classes on the JVM, which is what makes
 * shadowOf, clickMenuItem and receiveResult usable below.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Runs after every test, so whatever Backend.closeAll releases is not carried over into the
     * next test.
     */
    @After
    public void tearDown() {
        Backend.closeAll();
    }

    /**
     * Returns only once the news pager is the current screen, so callers can go straight to
     * page(main, pos).
     */
    static MainActivity openNews(String phone) throws Exception {
        // A null phone skips the sign-in for callers that have already signed in, as notifications
        // does with Backend.signInApp before building its data.
        if (phone != null) Backend.signInApp(phone);
        final MainActivity main = Backend.startMain();
        main.findViewById(R.id.main_tabs_news).performClick();
        // The tab click switches fragments asynchronously, so this polls until the top fragment is
        // the all-posts pager rather than checking once.
        Backend.await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof PostsAllPagerFragment; }
        });
        return main;
    }

    /** The list of the News page at pos (0 all posts, 1 friends feed, 2 notifications). */
    static ListView page(Object main, int pos) {
        // pageView returns null when no child fragment of the pager matches, so this needs the
        // page's fragment to be attached with a view.
        return (ListView) pageView(main, pos).findViewById(R.id.list);
    }

    /**
     * Matches child fragments by simple class-name string: pos 0 looks for "PostsPagerFragment", 1
     * for "FriendsPagerFragment" and 2 for "NotificationsPagerFragment". The array is indexed only
     * when a non-null fragment is met, so with no fragments any pos returns null.
     */
    private static View pageView(Object main, int pos) {
        // main is typed Object here and cast back, and the current fragment must be the news pager
        // whose child manager holds the three pages.
        Fragment all = MainScreenTest.current((MainActivity) main);
        for (Fragment f : all.getChildFragmentManager().getFragments()) {
            // The support fragment manager's list can hold null slots, so those are skipped before
            // the name test.
            if (f != null && f.getClass().getSimpleName().equals(
                    new String[] {"PostsPagerFragment", "FriendsPagerFragment", "NotificationsPagerFragment"}[pos])) {
                // This is the fragment's root view, which stays null until its view has been
                // created.
                return f.getView();
            }
        }
        return null;
    }

    /**
     * Counts only Post rows, skipping header, footer and pending-row entries. A null list or
     * adapter counts as 0, so await conditions can poll before the page exists.
     */
    static int posts(ListView list) {
        int n = 0;
        // The null checks sit in the loop condition and are re-checked on every pass, so a missing
        // list or adapter simply ends the loop with n still 0.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Post) n++;
        }
        return n;
    }

    /** Shows the list's last row as a scroll to the end does; true once no pending row follows the items. */
    static boolean atEnd(ListView list) {
        // The index skips footer rows but keeps headers, since the adapter count includes both;
        // with 22 rows and one footer, last is 20.
        int last = list.getAdapter().getCount() - 1 - list.getFooterViewsCount();
        // A real item in that slot means no pending row is left, so paging has finished.
        if (list.getAdapter().getItem(last) != null) return true;
        // Building the pending row's view is what a scroll to the end would do; it asks for the
        // next page, and false makes the caller poll again.
        list.getAdapter().getView(last, null, list);
        return false;
    }

    /**
     * Returns the i-th Post among the rows, or null if there are fewer. Because of
     * short-circuiting, i is decremented only on Post rows: for rows [header, A, B] and i = 1, row
     * 1 takes i to 0 and row 2 matches, giving B.
     */
    private static Post item(ListView list, int i) {
        for (int j = 0; j < list.getAdapter().getCount(); j++) {
            if (list.getAdapter().getItem(j) instanceof Post && i-- == 0) return (Post) list.getAdapter().getItem(j);
        }
        return null;
    }

    /**
     * Needs at least i + 1 posts in the list; otherwise item returns null and this throws, which
     * is why the await conditions check posts() > 0 first.
     */
    private static String text(ListView list, int i) {
        return item(list, i).text;
    }

    /**
     * Creates a post as the user with this key and returns the raw reply. The text is sent UTF-8
     * URL-encoded, and tags is the word after the first '#' up to the next space, sent unencoded.
     * For "feed post 3 #sunny5" tags is "sunny5"; text without '#' sends an empty tags value.
     */
    static String post(String key, String text) throws Exception {
        return Backend.get("/post/create?key=" + key + "&text=" + java.net.URLEncoder.encode(text, "UTF-8")
                + "&tags=" + (text.contains("#") ? text.substring(text.indexOf('#') + 1).split(" ")[0] : ""));
    }

    /**
     * Reads response.post_id from a create reply as a string, the form the later query strings
     * need.
     */
    static String id(String reply) {
        return new com.google.gson.JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("response")
                .get("post_id").getAsString();
    }

    /** J11: the feed from /post/get_all, 20 a page and more on scrolling until the end, pull-to-refresh, popular sort,
     *  filter (sex, age range, country/city picked from suggestions), hashtag search. */
    @Test
    public void postsFeed() throws Exception {
        // signIn returns a string array whose element 0 is passed as key= and element 1 as uid=
        // throughout these tests.
        String[] other = Backend.signIn("15555000001");
        String liked = null;
        // Twenty-five posts are more than one page of 20, so the feed has to fetch a second page
        // on scrolling; only post 3 carries the hashtag.
        for (int i = 1; i <= 25; i++) {
            String r = post(other[0], "feed post " + i + (i == 3 ? " #sunny5" : ""));
            if (i == 3) liked = id(r);
        }
        String[] third = Backend.signIn("15555000002");
        // Two likes from different users give post 3 the most likes, which the popular sort is
        // expected to put first.
        Backend.get("/post/like_post?key=" + third[0] + "&post_id=" + liked + "&like=1&like_from=0");
        Backend.get("/post/like_post?key=" + other[0] + "&post_id=" + liked + "&like=1&like_from=0");
        // The total comes from the server with a large count instead of a fixed 25, so the
        // end-of-feed wait compares against what get_all actually returns.
        final int total = new com.google.gson.JsonParser().parse(Backend.get("/post/get_all?key=" + other[0]
                + "&offset=0&count=1000")).getAsJsonObject().getAsJsonArray("response").size();

        // A third user views the feed, so none of the 25 posts are the viewer's own.
        final MainActivity main = openNews("15555000003");
        Backend.await(new Backend.Condition() {
            public boolean ok() { return posts(page(main, 0)) >= 20; }
        });
        final ListView list = page(main, 0);
        // Newest first: the last post created heads the list.
        assertEquals("feed post 25", text(list, 0));
        Backend.await(new Backend.Condition() {   // scrolled to the end until the last page came in
            // Each poll calls atEnd, which renders the pending row and asks for the next page,
            // until the last page is in and the Post count reaches total.
            public boolean ok() { return atEnd(list) && posts(list) == total; }
        });
        // With 25 posts from newest to oldest, index 24 is the first one created.
        assertEquals("feed post 1", text(list, 24));
        post(other[0], "fresh post");   // came meanwhile: a pull shows it
        // FriendsTest.pull performs the pull gesture on the page's refresh view, which reloads
        // from the top.
        FriendsTest.pull(pageView(main, 0).findViewById(R.id.refresh));
        Backend.await(new Backend.Condition() {
            // The list is fetched again on every poll, and posts() > 0 guards text() while the
            // refreshed list is still empty.
            public boolean ok() { return posts(page(main, 0)) > 0 && text(page(main, 0), 0).equals("fresh post"); }
        });
        ((android.view.ViewGroup) pageView(main, 0).findViewById(R.id.posts_all_nsw_sort)).getChildAt(1).performClick();
        // The click on the sort group's second child selects the popular order, where post 3 with
        // its two likes should lead.
        Backend.await(new Backend.Condition() {   // popular first
            public boolean ok() { return posts(page(main, 0)) > 0 && text(page(main, 0), 0).equals("feed post 3 #sunny5"); }
        });
        // Makes the posting user match the filter: sex 1, city 4 and a birthday 30 * 366 * 86400 =
        // 948,672,000 seconds before now, an age of about thirty, inside the 20 to 70 range chosen
        // below.
        Backend.get("/profile/update?key=" + other[0] + "&sex=1&city_id=4&birthday="   // the filter screen: men
                + (System.currentTimeMillis() / 1000 - 30 * 366 * 86400L));   // of 20..70 in New York
        // The filter menu item starts FilterActivity for a result; its intent is captured so the
        // activity can be built by hand with the same extras.
        shadowOf(main).clickMenuItem(R.id.menu_filter);
        Intent fi = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup() takes the built activity through create, start and resume so its views exist for
        // the clicks that follow.
        FilterActivity fa = Robolectric.buildActivity(FilterActivity.class, fi).setup().get();
        ((com.dalrovel.weline.widgets.WelineRadioGroup) fa.findViewById(R.id.profile_settings_wrg_sex)).setSelected(0);
        new com.dalrovel.weline.widgets.WelineRadioGroup(fa).setSelected(0);   // one built in code has no labels
        // The range bar is taken as the last child of range_layout.
        android.view.ViewGroup range = (android.view.ViewGroup) fa.findViewById(R.id.range_layout);
        View bar = range.getChildAt(range.getChildCount() - 1);
        // r is 12 dp in pixels; it is used as the inset at both ends of the bar and as the y of
        // the touches.
        float r = 12 * bar.getResources().getDisplayMetrics().density;
        for (int age : new int[] {20, 70}) {
            // Maps an age onto the bar linearly, with age 1 at x = r and age 99 at width - r. On a
            // 300 px wide bar at density 1, r is 12, so age 20 lands at 12 + 19 * 276 / 98, about
            // 65.5.
            float x = r + (age - 1) * (bar.getWidth() - 2 * r) / 98;
            // MotionEvent.obtain takes down time, event time, action, x, y and meta state; actions
            // 0 and 1 are ACTION_DOWN and ACTION_UP, a tap at the same point.
            for (int a : new int[] {0, 1}) bar.onTouchEvent(android.view.MotionEvent.obtain(0, 0, a, x, r, 0));
        }
        // The country is picked first and then the town, each from the field's suggestion list.
        pick((AutoCompleteTextView) fa.findViewById(R.id.edit_county), "Uni", "United States");
        pick((AutoCompleteTextView) fa.findViewById(R.id.edit_town), "New", "New York, New York");
        // Saving sets FilterActivity's result; Robolectric does not deliver it across separately
        // built activities, so receiveResult hands the code and intent to main for
        // onActivityResult.
        shadowOf(fa).clickMenuItem(R.id.save);
        shadowOf(main).receiveResult(fi, shadowOf(fa).getResultCode(), shadowOf(fa).getResultIntent());
        // The filter must keep only posts whose author has sex 1, while the popular order still
        // puts post 3 first.
        Backend.await(new Backend.Condition() {
            public boolean ok() {
                for (int i = 0; i < posts(page(main, 0)); i++) if (item(page(main, 0), i).user.sex != 1) return false;
                return posts(page(main, 0)) > 0 && text(page(main, 0), 0).equals("feed post 3 #sunny5");
            }
        });
        // Backend.logHas checks that a request carrying the chosen city, sex, age range and
        // popular sort value was sent.
        assertTrue(Backend.logHas("city_id=4&sex=1&age_from=20&age_to=70&sort=2"));
        final AutoCompleteTextView search =
                (AutoCompleteTextView) pageView(main, 0).findViewById(R.id.widget_search_atv);
        // An AutoCompleteTextView shows its drop-down only while it has focus, so focus comes
        // before the typing.
        search.requestFocus();
        search.setText("sun");
        Backend.await(new Backend.Condition() {
            public boolean ok() { return search.isPopupShowing(); }
        });
        // The first suggestion for "sun" is the hashtag without its '#'.
        assertEquals("sunny5", search.getAdapter().getItem(0));
        search.setListSelection(0);
        // performCompletion puts the selected suggestion into the field, which starts the hashtag
        // search.
        search.performCompletion();
        Backend.await(new Backend.Condition() {
            // Only post 3 carries that hashtag, so exactly one Post row should remain.
            public boolean ok() { return posts(page(main, 0)) == 1; }
        });
        assertEquals("feed post 3 #sunny5", text(page(main, 0), 0));
    }

    /** Types into a place field of the filter screen and picks the suggestion from the stand-in's list. */
    private static void pick(final AutoCompleteTextView f, String typed, String name) throws Exception {
        // Typing starts a suggestion query; the drop-down opens once an answer with rows arrives.
        f.setText(typed);
        Backend.await(new Backend.Condition() {
            // The drop-down must be open and hold at least one row before the first row's text is
            // compared.
            public boolean ok() { return f.isPopupShowing() && f.getAdapter().getCount() > 0; }
        });
        // The adapter item is compared through toString, so the suggestion's string form must be
        // the place name.
        assertEquals(name, f.getAdapter().getItem(0).toString());
        f.setListSelection(0);
        f.performCompletion();
        runFor(2000);   // the picked text starts no search (sent after 1 s) that opens the list again
        // Once completion has replaced the text, the drop-down must stay closed after the wait.
        assertFalse(f.isPopupShowing());
    }

    /** Runs the main looper for ms of real time, so answers on their way arrive. */
    private static void runFor(long ms) throws Exception {
        // The deadline is wall-clock time, so the wait lasts ms of real time however quickly the
        // polls run.
        final long end = System.currentTimeMillis() + ms;
        // Backend.Condition has a single ok method, which lets a lambda stand in for the anonymous
        // classes used elsewhere.
        Backend.await(() -> System.currentTimeMillis() > end);
    }

    /** Opens the post at index i of a feed list by a tap on the start of its text. */
    private static void tapPost(ListView list, int i) throws Exception {
        // Offset 0 is the text's first character.
        tapText(list, i, 0);
    }

    /** Taps the text of the post at index i of a feed list on its character at offset. */
    static void tapText(final ListView list, int i, int offset) throws Exception {
        // Counts Post rows the same way item does, so i means the same post in both helpers.
        for (int j = 0; j < list.getAdapter().getCount(); j++) {
            if (list.getAdapter().getItem(j) instanceof Post && i-- == 0) {
                // ListView children are only the laid-out rows, so the adapter position is turned
                // into a child index; position 3 with first visible position 1 is child 2.
                final int row = j - list.getFirstVisiblePosition();
                Backend.await(new Backend.Condition() {
                    // Waits until layout has produced that child before it is looked up.
                    public boolean ok() { return list.getChildCount() > row; }
                });
                TextView text = (TextView) list.getChildAt(row).findViewById(R.id.item_post_tv_text);
                int[] at = new int[2], in = new int[2];
                // Both window locations are taken because the touch is sent to the list, so
                // coordinates must be relative to the list's origin.
                text.getLocationInWindow(at);
                list.getLocationInWindow(in);
                android.text.Layout l = text.getLayout();
                int line = l.getLineForOffset(offset);
                // x adds the text's offset in the list, its left padding and the character's
                // horizontal position, plus 2 px so the touch falls on the glyph rather than its
                // edge.
                float x = at[0] - in[0] + text.getTotalPaddingLeft() + l.getPrimaryHorizontal(offset) + 2;
                // y is the middle of the character's line; a line from 0 to 20 gives 10 plus the
                // offsets and top padding.
                float y = at[1] - in[1] + text.getTotalPaddingTop() + (l.getLineTop(line) + l.getLineBottom(line)) / 2f;
                // A down then an up at the same point forms a tap, which the list passes on to the
                // row's text.
                ChatTest.touch(list, android.view.MotionEvent.ACTION_DOWN, x, y);
                ChatTest.touch(list, android.view.MotionEvent.ACTION_UP, x, y);
                // Only the first matching post is tapped; if there are too few posts nothing is
                // tapped.
                return;
            }
        }
    }

    /** J14: a post from the feed, comments paged by "load more", a comment liked then complained of, a comment with
     *  text, an edited image and a track sent, the post liked, the own comment removed through its options, unsubscribe. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text laid out as on a phone, for the tap on it; real image decoding
    public void postScreen() throws Exception {
        // Eleven comments are one more than the first page of 10, so the load-more button has
        // something to fetch.
        final String[] other = Backend.signIn("15555000011");
        final String pid = id(post(other[0], "post to discuss"));
        for (int i = 1; i <= 11; i++) Backend.get("/post/add_comment?key=" + other[0] + "&post_id=" + pid + "&text=c" + i);
        final MainActivity main = openNews("15555000012");
        // The viewer's key is read from PrefStorage, where openNews's sign-in stored it.
        final String key = PrefStorage.getInstance(main).getUserKey();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return posts(page(main, 0)) > 0; }
        });
        tapPost(page(main, 0), 0);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof PostFragment; }
        });
        final PostFragment pf = (PostFragment) MainScreenTest.current(main);
        // The view with id comments_list is a pull-to-refresh wrapper; getRefreshableView returns
        // the inner ListView whose adapter holds the comments.
        final ListView comments = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                pf.getView().findViewById(R.id.comments_list)).getRefreshableView();
        Backend.await(new Backend.Condition() {
            // all() counts only Comment rows, so the header with the post itself is not counted.
            public boolean ok() { return all(comments).size() == 10; }
        });
        // The last header row is built once and kept; the load, post-like and author clicks later
        // in the test all act on this one view.
        View header = comments.getAdapter().getView(comments.getHeaderViewsCount() - 1, null, comments);
        assertEquals(View.VISIBLE, header.findViewById(R.id.post_btn_load).getVisibility());
        header.findViewById(R.id.post_btn_load).performClick();   // load more: the 11th, then no more to load
        Backend.await(new Backend.Condition() {
            public boolean ok() { return all(comments).size() == 11; }
        });
        assertEquals(View.GONE, header.findViewById(R.id.post_btn_load).getVisibility());
        // at() finds the comment by exact text, so c1 must be present once everything has loaded.
        assertTrue(at(comments, "c1") >= 0);
        // One row view for c11 is built and then clicked three times.
        View row = comments.getAdapter().getView(at(comments, "c11"), null, comments);
        row.findViewById(R.id.part_likes_tv_like).performClick();   // c11 liked, then disliked twice: complaint
        Backend.await(new Backend.Condition() {
            // The dislikes are clicked only after the server reports the like, so they act on a
            // comment that is already liked.
            public boolean ok() throws Exception {
                return Backend.get("/post/get_comments?key=" + key + "&post_id=" + pid + "&offset=0&count=1")
                        .contains("\"likes_count\": 1");
            }
        });
        row.findViewById(R.id.part_likes_tv_dislike).performClick();
        // The second dislike on the same comment opens a dialog whose positive button sends the
        // complaint.
        row.findViewById(R.id.part_likes_tv_dislike).performClick();
        SignInTest.clickLatestDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        // A new row view is built on each poll, so the visibility reflects the adapter's current
        // state for c11.
        Backend.await(new Backend.Condition() {   // hidden as spam
            public boolean ok() { return comments.getAdapter().getView(at(comments, "c11"), null, comments)
                    .findViewById(R.id.item_comment_lw_likes).getVisibility() == View.GONE; }
        });
        String c = Backend.get("/post/get_comments?key=" + key + "&post_id=" + pid + "&offset=0&count=1");
        // The server must show both the complaint and the single dislike.
        assertTrue(c.contains("\"complaint\": 1") && c.contains("\"dislikes_count\": 1"));
        View reused = comments.getAdapter().getView(at(comments, "c11"), null, comments);   // the spam row shows c1
        // Passing the spam row as convertView checks that the adapter shows the avatar again when
        // it rebinds that view for a normal comment.
        assertEquals(View.VISIBLE, comments.getAdapter().getView(at(comments, "c1"), reused, comments)
                .findViewById(R.id.item_comment_iv_avatar).getVisibility());
        ((Comment) comments.getAdapter().getItem(at(comments, "c2"))).user = null;   // c2 without its author, in c1's row
        // The adapter must hide the author name for a comment with no user, even in a recycled
        // row.
        assertEquals(View.GONE, comments.getAdapter().getView(at(comments, "c2"), reused, comments)
                .findViewById(R.id.item_comment_tv_author).getVisibility());
        // Uploading a track named Tune gives the audio picker a row to pick.
        Backend.get("/audio/upload?key=" + key + "&url=/files/a.mp3&name=Tune");
        ((TextView) pf.getView().findViewById(R.id.comment_et_text)).setText("first comment");
        pf.getView().findViewById(R.id.comment_btn_add).performClick();   // an image from the gallery, edited
        pf.getView().findViewById(R.id.part_attaches_tv_image).performClick();
        // Dialog item 1 is the choice that starts a picker activity for a result.
        shadowOf(SignInTest.shownDialog().getListView()).performItemClick(1);
        java.io.File png = java.io.File.createTempFile("pic", ".png");
        // An 8 by 6 RGB image, BufferedImage type 1 being TYPE_INT_RGB, is written as a real PNG
        // file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, 1), "png", png);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Result code -1 is Activity.RESULT_OK, carrying a file Uri to the temporary PNG.
        shadowOf(main).receiveResult(pick, -1, new Intent().setData(android.net.Uri.fromFile(png)));
        // The pick is followed by an editor activity started for a result; it is built and set up
        // so its result can be handed back to main.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        android.app.Activity editor = Robolectric.buildActivity(
                com.aviary.android.feather.FeatherActivity.class, edit).setup().get();
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // After the editor's result the attach bar's preview must hold a drawable.
        assertTrue(((android.widget.ImageView) pf.getView().findViewById(R.id.part_attaches_iv_image)).getDrawable() != null);
        pf.getView().findViewById(R.id.part_attaches_tv_audio).performClick();   // and a track
        // pickFirst waits for the audio dialog to list the uploaded track and taps it.
        pickFirst(main, "GetAudioDialog");
        pf.getView().findViewById(R.id.comment_btn_send).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return at(comments, "first comment") >= 0; }
        });
        Comment mine = (Comment) comments.getAdapter().getItem(at(comments, "first comment"));
        // The sent comment must carry both attachments: an image path ending in .png and the track
        // named Tune.
        assertTrue(mine.image.endsWith(".png"));
        assertEquals("Tune", mine.audio.name);
        // The kept header's like control likes the post itself; the check uses the author's key
        // because that user owns the post.
        header.findViewById(R.id.part_likes_tv_like).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception {
                return Backend.get("/post/get?key=" + other[0] + "&post_id=" + pid)
                        .contains("\"likes_count\": 1");
            }
        });

        // A long click on the viewer's own comment opens an options dialog, and item 0 removes the
        // comment.
        comments.getAdapter().getView(at(comments, "first comment"), null, comments).performLongClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return SignInTest.shownDialog() != null; }
        });
        org.robolectric.Shadows.shadowOf(SignInTest.shownDialog().getListView()).performItemClick(0);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return at(comments, "first comment") < 0; }
        });
        Backend.await(() -> main.getString(R.string.menu_unsubscribe).equals(   // subscribed by commenting
                shadowOf(main).getOptionsMenu().findItem(R.id.action_post_subsribe).getTitle().toString()));
        // The same menu item toggles the subscription.
        shadowOf(main).clickMenuItem(R.id.action_post_subsribe);   // unsubscribe
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception {
                return Backend.get("/post/is_subscribe?key=" + key + "&post_id=" + pid).contains("\"subcribe\": 0");
            }
        });
        FriendsTest.pull(pf.getView().findViewById(R.id.comments_list));   // from the top: the post reloads
        header.findViewById(R.id.part_user_tv_author).performClick();   // its author tapped before it is back
        Backend.await(() -> MainScreenTest.current(main) instanceof com.dalrovel.weline.fragments.profile.ProfileFragment);
    }

    /**
     * Collects only Comment rows in list order, skipping headers and other rows.
     */
    private static java.util.List<Comment> all(ListView list) {
        java.util.List<Comment> r = new java.util.ArrayList<>();
        for (int j = 0; j < list.getAdapter().getCount(); j++) {
            Object o = list.getAdapter().getItem(j);
            if (o instanceof Comment) r.add((Comment) o);
        }
        return r;
    }

    /** The list position of the comment with this text (they show oldest first), or -1. */
    private static int at(ListView list, String text) {
        for (int j = 0; j < list.getAdapter().getCount(); j++) {
            Object o = list.getAdapter().getItem(j);
            // Returns the first row whose comment text equals the text exactly.
            if (o instanceof Comment && text.equals(((Comment) o).text)) return j;
        }
        return -1;
    }

    /** J15: create post: venue picked by search, text, # and an @mention from the friend picker, a track; it heads the feed. */
    @Test
    public void createPost() throws Exception {
        // The friend's name Ann is what the mention later inserts.
        String[] friend = Backend.signIn("15555000021");
        Backend.get("/profile/update?key=" + friend[0] + "&name=Ann");
        final MainActivity main = openNews("15555000022");
        String me = String.valueOf(PrefStorage.getInstance(main).getUserUid());
        // Friendship is added from both sides, so the viewer's friend picker lists Ann.
        Backend.get("/friends/add?key=" + friend[0] + "&uid=" + me);
        Backend.get("/friends/add?key=" + PrefStorage.getInstance(main).getUserKey()
                + "&uid=" + friend[1]);

        // GPS permission and a stored last location let the create screen look up venues near that
        // point.
        PrefStorage.getInstance(main).saveUserSettingsGpsAllow(true);
        PrefStorage.getInstance(main).setLastUserLocation(55.7558f, 37.6173f);
        shadowOf(main).clickMenuItem(R.id.menu_create);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof PostCreateFragment; }
        });
        View v = MainScreenTest.current(main).getView();
        final TextView location = (TextView) v.findViewById(R.id.post_create_tv_location);
        Backend.await(new Backend.Condition() {   // the nearest venue
            public boolean ok() { return location.getText().toString().contains("Central Park Cafe"); }
        });
        // A click on the location opens the venue list fragment, found below by its tag.
        location.performClick();
        // A one-element array lets the anonymous Condition hand the found ListView back out.
        final ListView[] venues = new ListView[1];
        Backend.await(new Backend.Condition() {
            public boolean ok() {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag("PostsVenuesFragment");
                if (f == null || f.getView() == null) return false;
                venues[0] = (ListView) f.getView().findViewById(R.id.post_venues_lv_items);
                return venues[0].getAdapter() != null;
            }
        });
        final VenuesListAdapter near = (VenuesListAdapter) venues[0].getAdapter();   // a filter, then a cleared one
        // The adapter's own filter works on the loaded venues: "cafe" leaves one and an empty
        // string brings all three back.
        near.getFilter().filter("cafe");
        Backend.await(() -> near.getCount() == 1);
        near.getFilter().filter("");
        Backend.await(() -> near.getCount() == 3);
        ((TextView) main.getSupportFragmentManager().findFragmentByTag("PostsVenuesFragment").getView()
                .findViewById(R.id.post_venues_et_search)).setText("river");
        // Typing into the venue search field replaces the list with a search result of one venue.
        Backend.await(new Backend.Condition() {
            public boolean ok() { return venues[0].getAdapter().getCount() == 1; }
        });
        // Clicking the row sets the chosen venue as the post's location.
        venues[0].getAdapter().getView(0, null, venues[0]).performClick();
        assertEquals("River Club", location.getText().toString());
        final android.widget.EditText et = (android.widget.EditText) v.findViewById(R.id.post_create_et_text);
        // The text starts with a space before the hashtag button adds its '#'.
        et.setText(" hi");
        v.findViewById(R.id.post_create_ib_hashtag).performClick();
        et.append("createfive");
        // The cursor goes to the start, so the mention is inserted before the existing text.
        et.setSelection(0);
        v.findViewById(R.id.post_create_ib_tag).performClick();
        // The friend picker inserts the friend's name as an @mention at the cursor.
        pickFirst(main, "GetFriendDialog");
        v.findViewById(R.id.post_create_ib_hashtag).performClick();   // a # after the mention keeps it (16)
        // The last character is removed after the second hashtag press, and the assertion fixes
        // the text that is left.
        et.getText().delete(et.length() - 1, et.length());
        assertEquals("@Ann hi#createfive", et.getText().toString());
        Backend.get("/audio/upload?key=" + PrefStorage.getInstance(main).getUserKey() + "&url=/files/a.mp3&name=Tune");
        // The attach bar is opened first so its audio button can be clicked.
        v.findViewById(R.id.post_create_ib_attach).performClick();
        v.findViewById(R.id.part_attaches_tv_audio).performClick();
        pickFirst(main, "GetAudioDialog");

        shadowOf(main).clickMenuItem(R.id.action_post_create);
        Backend.await(new Backend.Condition() {
            // After creation the app returns to the feed, and the new post must head it.
            public boolean ok() { return MainScreenTest.current(main) instanceof PostsAllPagerFragment
                    && posts(page(main, 0)) > 0 && text(page(main, 0), 0).equals("@Ann hi#createfive"); }
        });
        Post p = item(page(main, 0), 0);
        // The mention is stored as a JSON array giving the friend's uid, start offset 0 and the
        // text "@Ann".
        assertEquals("[{\"uid\":" + friend[1] + ",\"start\":0,\"text\":\"@Ann\"}]", p.mentions);
        assertEquals("River Club", p.venue.name);
        assertEquals("Tune", p.audio.name);
        // A hashtag query made with the friend's key must also find the post.
        assertTrue(Backend.get("/post/get_all?key=" + friend[0] + "&hashtag=createfive").contains("@Ann hi#createfive"));
    }

    /**
     * Collects the type field of Friendfeed and Notification rows in list order; any other row is
     * skipped.
     */
    private static int[] types(ListView list) {
        java.util.List<Integer> t = new java.util.ArrayList<>();
        for (int j = 0; j < list.getAdapter().getCount(); j++) {
            Object o = list.getAdapter().getItem(j);
            if (o instanceof Friendfeed)
                t.add(((Friendfeed) o).type);
            if (o instanceof Notification)
                t.add(((Notification) o).type);
        }
        int[] r = new int[t.size()];
        for (int i = 0; i < r.length; i++) r[i] = t.get(i);
        return r;
    }

    /** Waits for the picker dialog with this tag to list something, then taps its first row. */
    private static void pickFirst(final MainActivity main, final String tag) throws Exception {
        // A one-element array lets the anonymous Condition return the dialog's list.
        final ListView[] l = new ListView[1];
        Backend.await(new Backend.Condition() {
            public boolean ok() {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
                // The dialog fragment or its view may not exist yet, in which case the poll just
                // fails and tries again.
                l[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.dialog_base_pickup_lv_items);
                return l[0] != null && l[0].getAdapter() != null && l[0].getAdapter().getCount() > 0;
            }
        });
        // A fresh row is built with getView and clicked, so it is the click handling the adapter
        // attaches to each row that is tested.
        l[0].getAdapter().getView(0, null, l[0]).performClick();
    }

    /** J12: the friends feed page shows a friend's post, the post the friend liked and the photo the friend added. */
    @Test
    public void friendsFeed() throws Exception {
        String[] friend = Backend.signIn("15555000031");
        String[] stranger = Backend.signIn("15555000032");
        // The stranger's post, liked by the friend below, reaches the viewer only through the
        // friend's activity.
        String pid = id(post(stranger[0], "stranger post"));
        post(friend[0], "friend post");
        Backend.get("/post/like_post?key=" + friend[0] + "&post_id=" + pid + "&like=1&like_from=0");
        // The photo is uploaded with a hand-built multipart request to the base URL returned by
        // Backend.start.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)   // a photo: uploaded, then added
                new java.net.URL(Backend.start() + "/upload_image").openConnection();
        c.setDoOutput(true);
        // The boundary "b" must match the markers written in the body below.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        java.io.OutputStream o = c.getOutputStream();
        // Each part header line ends in CRLF, and a blank line separates the headers from the PNG
        // bytes.
        o.write("--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\n\r\n".getBytes());
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, 1), "png", o);
        // The closing marker is the boundary followed by two dashes.
        o.write("\r\n--b--\r\n".getBytes());
        // The \A delimiter makes Scanner return the whole reply body as one token.
        String up = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The uploaded file name from the reply is then added as the friend's image with aspect
        // 1.33.
        Backend.get("/image/add?key=" + friend[0] + "&image=" + new com.google.gson.JsonParser().parse(up)
                .getAsJsonObject().getAsJsonObject("response").get("name").getAsString() + "&aspect=1.33");
        final MainActivity main = openNews("15555000033");
        // Friendship is made both ways after the viewer has signed in, since the viewer's uid and
        // key are only known then.
        Backend.get("/friends/add?key=" + friend[0] + "&uid=" + PrefStorage.getInstance(main).getUserUid());
        Backend.get("/friends/add?key=" + PrefStorage.getInstance(main).getUserKey()
                + "&uid=" + friend[1]);
        main.findViewById(R.id.friends_news).performClick();
        Backend.await(new Backend.Condition() {
            // The friends page should hold three feed entries: the friend's post, the like and the
            // photo.
            public boolean ok() { return page(main, 1).getAdapter() != null && types(page(main, 1)).length == 3; }
        });
        ListView list = page(main, 1);
        int[] t = types(list);
        int j = 0, k = 0;   // the photo's row, in the post's row: its picture opens the gallery, its block no post
        while (!(list.getAdapter().getItem(j) instanceof Friendfeed) || ((Friendfeed) list.getAdapter().getItem(j)).type != 2) j++;
        while (!(list.getAdapter().getItem(k) instanceof Friendfeed) || ((Friendfeed) list.getAdapter().getItem(k)).type != 0) k++;
        // The post's row is passed as convertView, so the photo row is bound into a recycled view
        // of another type.
        View row = list.getAdapter().getView(j, list.getAdapter().getView(k, null, list), list);
        // View.performClick returns false when no click listener ran, so the photo's post block
        // must have none.
        assertEquals(false, row.findViewById(R.id.item_post_ll_post).performClick());
        assertEquals(main.getString(R.string.friendfeed_photo_add),
                ((TextView) row.findViewById(R.id.item_post_tv_action)).getText().toString());
        // The photo row's picture opens the gallery screen.
        row.findViewById(R.id.item_post_iv_image).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof com.dalrovel.weline.fragments.GalleryFragment; }
        });
        for (j = 0; j < list.getAdapter().getCount(); j++) {   // the like and photo rows dated now, on the server's clock
            Object item = list.getAdapter().getItem(j);
            // Only rows with a type above 0 are checked for the just-now date.
            if (item instanceof Friendfeed && ((Friendfeed) item).type > 0) assertEquals(main.getString(R.string.fmt_just_now),
                    ((TextView) list.getAdapter().getView(j, null, list).findViewById(R.id.part_user_tv_date)).getText().toString());
        }
        // The order is not asserted, so the types are sorted before they are compared.
        java.util.Arrays.sort(t);
        assertEquals("[0, 1, 2]", java.util.Arrays.toString(t));
        assertTrue(com.dalrovel.weline.net.API.getInstance().posts().getFriendsfeed(0L, 0, 20, "tag").isOK());   // signed with a hashtag
        Friendfeed liked = new Friendfeed(), bare = new Friendfeed();   // liked: no posts; bare: a post without image or user
        liked.type = bare.type = 1;
        liked.user = bare.user = new com.dalrovel.weline.net.model.common.User();
        bare.posts = java.util.Arrays.asList(new Post());
        // These two adapters render edge cases, a like entry with no posts and a post with no
        // image or user; the test only needs getView to finish without an exception.
        new FriendfeedsListAdapter(main, java.util.Arrays.asList(liked, liked), null).getView(0, null, list);
        new FriendfeedsListAdapter(main, java.util.Arrays.asList(liked, bare), null).getView(0, null, list);
    }

    /** J13: likes, a comment and a mention reach the notifications page; the badge goes back to 0; J14 delete own post. */
    @Test
    public void notifications() throws Exception {
        String[] other = Backend.signIn("15555000041");
        // signInApp returns the viewer's uid as an int, used in the mention JSON below.
        int me = Backend.signInApp("15555000042");
        // The key is read through the application context because no activity exists yet.
        String key = PrefStorage.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getUserKey();
        String pid = id(post(key, "my post"));
        // A like, a comment and a mention give the viewer three notifications.
        Backend.get("/post/like_post?key=" + other[0] + "&post_id=" + pid + "&like=1&like_from=0");
        Backend.get("/post/add_comment?key=" + other[0] + "&post_id=" + pid + "&text=nice");
        Backend.get("/post/create?key=" + other[0] + "&text=hey&mentions="
                + java.net.URLEncoder.encode("[{\"uid\":" + me + ",\"start\":0,\"text\":\"hey\"}]", "UTF-8"));
        // null skips the sign-in, since the viewer is already signed in.
        final MainActivity main = openNews(null);
        final TextView badge = (TextView) main.findViewById(R.id.counter_notifications);
        // The badge must show 3 before the page is opened.
        Backend.await(new Backend.Condition() {
            public boolean ok() { return badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()); }
        });
        main.findViewById(R.id.notifications).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return page(main, 2).getAdapter() != null && types(page(main, 2)).length == 3; }
        });
        // The order of types is asserted as the page lists them.
        assertEquals("[4, 2, 6]", java.util.Arrays.toString(types(page(main, 2))));
        Backend.await(new Backend.Condition() {
            // Opening the page marks the notifications read, so the badge is hidden.
            public boolean ok() { return badge.getVisibility() == View.GONE; }
        });
        assertTrue(Backend.get("/profile/get_notifications?key=" + key).contains("\"notReadNotifications\": 0"));
        ListView list = page(main, 2);   // the comment's post is mine: open it and delete it
        // headerCount + 1 is the second notification row, the comment on the viewer's own post;
        // clicking its post block opens that post.
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).findViewById(R.id.item_post_ll_post).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof PostFragment; }
        });
        // On the viewer's own post this menu item brings up a confirmation dialog, and its
        // positive button deletes the post.
        shadowOf(main).clickMenuItem(R.id.action_post_subsribe);
        SignInTest.clickLatestDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof PostsAllPagerFragment; }
        });
        assertTrue(Backend.get("/post/get?key=" + key + "&post_id=" + pid).contains("Post not found"));
    }

    private static String latestToast() {
        // ShadowToast returns the text of the most recent toast.
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Paging stops on an empty page: a hashtag with exactly 20 posts asks once more, gets none, and ends. */
    @Test
    public void pagingStopsAtTheEnd() throws Exception {
        String[] other = Backend.signIn("15555000051");
        // Exactly 20 tagged posts fill one page, so the next page request returns nothing.
        for (int i = 1; i <= 20; i++) post(other[0], "page post " + i + " #pagestop");
        final MainActivity main = openNews("15555000052");
        final AutoCompleteTextView search =
                (AutoCompleteTextView) pageView(main, 0).findViewById(R.id.widget_search_atv);
        search.setText("pagestop");
        // The IME search action starts the hashtag search without the suggestion list.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return posts(page(main, 0)) == 20 && atEnd(page(main, 0)); }
        });
        // The logged request with offset 20 shows the second page was asked for once before paging
        // stopped.
        assertTrue(Backend.logHas("offset=20&count=20&sort=1&hashtag=pagestop"));
    }

    /** A repeated like is refused by the widget (nothing sent), a dislike replaces the like, a second one complains. */
    @Test
    public void refusedLikeDislikeAndComplaint() throws Exception {
        String[] other = Backend.signIn("15555000061");
        final String pid = id(post(other[0], "likeable post"));
        final String[] me = Backend.signIn("15555000062");
        // The like is sent through the server before the screen opens, so the list shows the post
        // as already liked.
        Backend.get("/post/like_post?key=" + me[0] + "&post_id=" + pid + "&like=1&like_from=0");
        final MainActivity main = openNews("15555000062");
        Backend.await(new Backend.Condition() {
            public boolean ok() { return posts(page(main, 0)) > 0 && text(page(main, 0), 0).equals("likeable post"); }
        });
        final String key = PrefStorage.getInstance(main).getUserKey();
        ListView list = page(main, 0);
        View row = null;
        // Stops at the first Post row; the await above ensures one exists.
        for (int j = 0; row == null; j++) {
            if (list.getAdapter().getItem(j) instanceof Post) row = list.getAdapter().getView(j, null, list);
        }
        final TextView likes = (TextView) row.findViewById(R.id.part_likes_tv_like);
        // A like on an already liked post is refused by the widget, so the count stays at 1.
        likes.performClick();
        assertEquals("1", likes.getText().toString());
        // A dislike replaces the like, which the server shows as 0 likes and 1 dislike.
        row.findViewById(R.id.part_likes_tv_dislike).performClick();
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception {
                String p = Backend.get("/post/get?key=" + key + "&post_id=" + pid);
                return p.contains("\"likes_count\": 0") && p.contains("\"dislikes_count\": 1");
            }
        });
        assertEquals("0", likes.getText().toString());
        // A second dislike opens the complaint dialog, confirmed with its positive button.
        row.findViewById(R.id.part_likes_tv_dislike).performClick();
        SignInTest.clickLatestDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        Backend.await(new Backend.Condition() {
            public boolean ok() throws Exception {
                return Backend.get("/post/get?key=" + key + "&post_id=" + pid).contains("\"complaint\": 1");
            }
        });
        Backend.drain();   // the complaint's answer reaches the widget: it is locked as spam
        // A further dislike on the locked post only shows the repeat-complaint toast.
        row.findViewById(R.id.part_likes_tv_dislike).performClick();
        assertEquals(main.getString(R.string.toast_post_complaint_repeat), latestToast());
    }

    /** J14/J15 attach bar: an image whose path can't be resolved attaches nothing, nor the image picked before it. */
    @Test
    public void unresolvedImagePick() throws Exception {
        // The attach widget is built on a plain activity, with no app screen around it.
        com.dalrovel.weline.widgets.AttachesWidget aw = new com.dalrovel.weline.widgets.AttachesWidget(
                Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // A content Uri with an unknown authority cannot be resolved to a file path.
        android.net.Uri none = android.net.Uri.parse("content://none/pic");
        aw.setImage(none);
        aw.setImage(android.net.Uri.fromFile(java.io.File.createTempFile("pic", ".png")));
        // The second unresolved pick comes after a good one, so it must clear that earlier image
        // too.
        aw.setImage(none);
        assertNull(aw.getImage());
    }

    /** J14/J15: the audio picker closed before its list arrives lets the answer go. */
    @Test
    public void audioPickerClosedBeforeItsList() throws Exception {
        final MainActivity main = openNews("15555000081");
        // The dialog is created by its factory and shown under the tag "audio".
        com.dalrovel.weline.dialogs.GetAudioDialog picker = com.dalrovel.weline.dialogs.GetAudioDialog.newInstance();
        picker.show(main.getSupportFragmentManager(), "audio");
        main.getSupportFragmentManager().executePendingTransactions();   // shown: its list is asked for
        picker.dismiss();
        main.getSupportFragmentManager().executePendingTransactions();
        // The test passes if no exception is thrown when the answer arrives for a dismissed
        // dialog.
        runFor(1500);   // the answer arrives
    }

    /** A post or a comment of blanks only is refused with a message and nothing is sent. */
    @Test
    public void emptyPostAndComment() throws Exception {
        String[] other = Backend.signIn("15555000071");
        // id() parses the reply, so the test stops here if creating the post failed.
        id(post(other[0], "post for blanks"));
        final MainActivity main = openNews("15555000072");
        shadowOf(main).clickMenuItem(R.id.menu_create);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof PostCreateFragment; }
        });
        ((TextView) MainScreenTest.current(main).getView().findViewById(R.id.post_create_et_text)).setText("   ");
        // A text of blanks only must be refused with a toast and keep the create screen open.
        shadowOf(main).clickMenuItem(R.id.action_post_create);
        assertEquals(main.getString(R.string.post_err_no_text), latestToast());
        assertTrue(MainScreenTest.current(main) instanceof PostCreateFragment);
        // Back returns to the feed, where the seeded post is tapped to open its comment screen.
        main.onBackPressed();
        Backend.await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof PostsAllPagerFragment
                    && posts(page(main, 0)) > 0 && text(page(main, 0), 0).equals("post for blanks"); }
        });
        tapPost(page(main, 0), 0);
        Backend.await(new Backend.Condition() {
            public boolean ok() { return MainScreenTest.current(main) instanceof PostFragment; }
        });
        View v = MainScreenTest.current(main).getView();
        ((TextView) v.findViewById(R.id.comment_et_text)).setText("  ");
        // Sending a comment of blanks only must be refused with its own toast.
        v.findViewById(R.id.comment_btn_send).performClick();
        assertEquals(main.getString(R.string.post_comment_err_no_text), latestToast());
        // The server lists no posts for the viewer, so the blank post was never sent.
        assertTrue(Backend.get("/post/get_all?key=" + PrefStorage.getInstance(main)
                .getUserKey() + "&uid=" + PrefStorage.getInstance(main).getUserUid())
                .contains("\"response\": []"));
    }
}
