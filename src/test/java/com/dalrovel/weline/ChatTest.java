/*
 * Drives MainActivity's chat screens end to end under Robolectric, against the backend server and
 * a local Prosody server, with a second user on a plain Smack XMPPConnection as the partner. Each
 * test signs the app's user in with Backend.signInApp, connects the partner with other(), starts
 * MainActivity with start(), then acts on views while Backend.await runs the main looper until the
 * expected state shows. Checks cover what the app shows, the stanzas the partner's collector
 * receives and what the backend reports through Backend.get. startXmpp is shared with other tests,
 * and tearDown destroys the activity and disconnects the partner after each test.
 */
package com.dalrovel.weline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrovel.weline.adapters.messages.MessagesAdapter;
import com.dalrovel.weline.fragments.messages.ChatFragment;
import com.dalrovel.weline.fragments.messages.ChatsFragment;
import com.dalrovel.weline.xmmp.XMPPClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * controller, other and inbox belong to one test and are filled by start() and other(); tearDown
 * checks them for null, since a test may fail before setting them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Starts Prosody (stubs/xmpp) once per test JVM on a free local port and points the app's XMPPClient at it. */
    static synchronized int startXmpp() throws Exception {
        // Integer.getInteger reads the port from the system property set below, so once Prosody is
        // up, later calls return at once.
        if (System.getProperty("weline.xmpp.port") != null) return Integer.getInteger("weline.xmpp.port");
        // The backend comes first, because its URL is passed to Prosody through WELINE_API.
        String api = Backend.start();
        File dir = new File(System.getenv("WELINE_XMPP_DIR"));   // set by the pom, shared with the backend's register hook
        dir.mkdirs();
        // Binding port 0 finds a free port; the socket is closed right away so Prosody can bind
        // it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        ProcessBuilder pb = new ProcessBuilder("prosody", "--config", "stubs/xmpp/prosody.cfg.lua", "-F")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.txt"));
        // Prosody's process gets the port, the backend URL and the absolute stubs/xmpp path
        // through its environment.
        pb.environment().put("WELINE_XMPP_PORT", "" + port);
        pb.environment().put("WELINE_API", api);
        pb.environment().put("WELINE_XMPP_MODULES", new File("stubs/xmpp").getAbsolutePath());
        final Process p = pb.start();
        // The hook stops Prosody when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() { p.destroy(); }
        });
        // Ready once the port accepts a connection and prosody.pid exists in the shared directory;
        // a refused connection is retried every 50 ms until 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                if (new File(dir, "prosody.pid").exists()) break;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("Prosody did not start");
            }
            Thread.sleep(50);
        }
        // The properties are set only once Prosody is ready, so the check at the top never hands
        // out a port that is not listening yet.
        System.setProperty("weline.xmpp.host", "localhost");
        System.setProperty("weline.xmpp.port", "" + port);
        return port;
    }

    /**
     * The activity started by start(), destroyed in tearDown.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The partner's connection, logged in by other().
     */
    private XMPPConnection other;
    /**
     * Queues every chat-type message the partner receives from login on; received() takes from it.
     */
    private PacketCollector inbox;

    @org.junit.Before
    public void chatServer() throws Exception {
        startXmpp();   // before any sign-in, so the backend makes the chat accounts
    }

    @After
    public void tearDown() {
        // Pause, stop, destroy is the order in which a running activity is taken down.
        if (controller != null) controller.pause().stop().destroy();
        if (other != null) other.disconnect();
    }

    /** The second party: signs in on the stand-in and logs in to Prosody with a plain Smack connection. */
    private String[] other(String phone) throws Exception {
        // Backend.signIn gives {key, uid}: the uid is the XMPP user name and the key is its
        // password.
        String[] s = Backend.signIn(phone);
        ConnectionConfiguration c = new ConnectionConfiguration("localhost", Integer.getInteger("weline.xmpp.port"));
        // The local Prosody is reached without TLS.
        c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        other = new XMPPConnection(c);
        other.connect();
        other.login(s[1], s[0]);
        // Created right after login, so chat stanzas sent to the partner from then on are kept
        // until read.
        inbox = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        return s;
    }

    private Message stanza(int to) {
        // Addressed to uid@localhost as a chat message; date is Unix time in seconds, and delivery
        // receipts carry the same value back.
        Message m = new Message(to + "@localhost", Message.Type.chat);
        m.date = System.currentTimeMillis() / 1000;
        return m;
    }

    private void say(int to, String body) {
        Message m = stanza(to);
        m.setBody(body);
        other.sendPacket(m);
    }

    /** The next chat stanza the second party receives that has a body (or is the signal named). */
    private Message received(String kind) {
        // Polls 200 ms at a time for up to 10 s. A stanza that does not match is consumed and
        // dropped, so it cannot satisfy a later call.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Message m = (Message) inbox.nextResult(200);
            if (m == null) continue;
            // kind picks the check. null wants a body; "read", "image", "audio", "sticker" and
            // "delivery" want that field set; any other kind, such as "typing", wants a composing
            // chat state extension.
            if (kind == null ? m.getBody() != null : "read".equals(kind) ? m.read_dialog : "image".equals(kind) ? m.image != null
                    : "audio".equals(kind) ? m.audio != null
                    : "sticker".equals(kind) ? m.sticker != null : "delivery".equals(kind) ? m.delivery != null
                    : m.getExtension("composing", "http://jabber.org/protocol/chatstates") != null)
                return m;
        }
        throw new AssertionError("no " + kind + " stanza arrived");
    }

    private MainActivity start(int me) throws Exception {
        // setup() runs the activity to resumed; the wait then lets XMPPClient finish connecting,
        // since the chat checks rely on stanzas reaching it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.await(() -> XMPPClient.getInstance().isConnected());
        return controller.get();
    }

    private static Object current(MainActivity main) {
        return MainScreenTest.current(main);
    }

    private static MessagesAdapter messages(MainActivity main) {
        ChatFragment chat = (ChatFragment) current(main);
        // The list is the refreshable ListView inside the chat fragment's PullToRefreshListView.
        ListView list = ((PullToRefreshListView) chat.getView().findViewById(R.id.chat_list)).getRefreshableView();
        android.widget.ListAdapter a = list.getAdapter();   // the pull-to-refresh list holds a header of its own
        // The adapter comes back wrapped when the list has headers, so the MessagesAdapter is
        // unwrapped first.
        return (MessagesAdapter) (a instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    private static com.dalrovel.weline.net.model.common.Message last(MainActivity main) {
        MessagesAdapter a = messages(main);
        // Gives null when there is no adapter or no rows, else the newest message, which is the
        // last item.
        return a == null || a.getCount() == 0 ? null : a.getItems().get(a.getCount() - 1);
    }

    private static ListView dialogs(final MainActivity main) throws Exception {
        // The Chats tab's fragment may appear only after a transaction, so the wait comes before
        // its list is read.
        Backend.await(() -> current(main) instanceof ChatsFragment);
        return ((ChatsFragment) current(main)).getList();
    }

    /** The partner writes first; the app opens that dialog from the Chats tab. */
    private void openChat(final MainActivity main, int me, final String words) throws Exception {
        // The partner writes first, so the Chats tab has a dialog row to open.
        say(me, words);
        main.findViewById(R.id.main_tabs_chat).performClick();
        final ListView list = dialogs(main);
        Backend.await(() -> rows(list) >= 1);
        // Opens the first row; the wait ends once the chat shows the partner's words as its last
        // message.
        shadowOf(list).performItemClick(0);
        Backend.await(() -> current(main) instanceof ChatFragment && last(main) != null && words.equals(last(main).body));
    }

    /** Dialog rows shown (the endless list's loading row aside). */
    private static int rows(ListView list) {
        int n = 0;
        // Null items are not counted: two dialogs plus one null item give 2.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) != null) n++;
        return n;
    }

    /** J32: history, send and receive text, delivered and read marks, typing, then delete the chat. */
    @Test
    public void chatBetweenTwoUsers() throws Exception {
        // Each test uses its own pair of phone numbers, so users and dialogs from other tests do
        // not mix in.
        final int me = Backend.signInApp("15559000001");
        final String[] o = other("15559000002");
        final int them = Integer.parseInt(o[1]);
        final MainActivity main = start(me);
        openChat(main, me, "Hello there");

        ((EditText) main.findViewById(R.id.chat_message_et)).setText("Hi, how are you?");
        main.findViewById(R.id.chat_send_btn).performClick();
        // The partner must get the text as a chat body.
        Message sent = received(null);
        assertEquals("Hi, how are you?", sent.getBody());
        final com.dalrovel.weline.net.model.common.Message row = last(main);
        assertEquals("Hi, how are you?", row.body);
        // Status 0 means sent but not yet delivered; 1 for delivered and 2 for read follow below.
        assertEquals(0, row.status);

        Message delivered = stanza(me);
        delivered.delivery = new org.jivesoftware.smack.packet.xml.XmlDelivery();
        // The receipt names the sent message by its date, as read from the stanza the partner got.
        delivered.delivery.date = sent.date;
        other.sendPacket(delivered);
        // The row object is the one read earlier, so its status changes in place.
        Backend.await(() -> row.status == 1);
        Message read = stanza(me);
        read.read_dialog = true;
        other.sendPacket(read);
        Backend.await(() -> row.status == 2);
        // The backend's copy, as the partner fetches it, records the read status too.
        assertTrue(Backend.get("/message/get_messages?key=" + o[0] + "&uid=" + me).contains("\"status\": 2"));

        Message typing = stanza(me);
        // Typing is the XEP-0085 composing element in the chatstates namespace.
        typing.addExtension(new org.jivesoftware.smack.packet.DefaultPacketExtension("composing",
                "http://jabber.org/protocol/chatstates"));
        other.sendPacket(typing);
        final View typingLine = main.findViewById(R.id.chat_vasya_is_typing);
        // The partner-is-typing line must become visible.
        Backend.await(() -> typingLine.getVisibility() == View.VISIBLE);

        say(me, "Fine!");
        Backend.await(() -> "Fine!".equals(last(main).body));
        // The open chat answers the partner's message with a read mark.
        received("read");   // the open chat marks the partner's message read

        // Deletes the chat from the menu and confirms with the positive button.
        shadowOf(main).clickMenuItem(R.id.action_delete);
        SignInTest.clickLatestDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        final ListView after = dialogs(main);
        Backend.await(() -> rows(after) == 0);
        // Afterwards the backend returns an empty dialog list for the app's user.
        assertTrue(Backend.get("/message/get_dialogs?key=" + myKey()).contains("\"response\": []"));
    }

    private static String myKey() {
        // The app's own session key, stored by signInApp.
        return com.dalrovel.weline.tools.PrefStorage.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .getUserKey();
    }

    static void touch(View v, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down time and event time are the same, and with metaState 0 the event carries only the
        // action and the point.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what comes due, without waiting in real
        // time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** J31: an incoming message adds its dialog, pull-to-refresh shows one that came meanwhile, long press deletes. */
    @Test
    public void dialogsList() throws Exception {
        final int me = Backend.signInApp("15559000011");
        final String[] o = other("15559000012");
        // The third user exists only on the backend; its message is injected over REST, not XMPP.
        String[] third = Backend.signIn("15559000013");
        final MainActivity main = start(me);
        main.findViewById(R.id.main_tabs_chat).performClick();
        final ListView list = dialogs(main);
        // Half a second lets the empty list load before it is checked.
        idle(500);
        assertEquals(0, rows(list));

        say(me, "Knock knock");
        Backend.await(() -> rows(list) == 1);
        idle(500);
        View row = list.getChildAt(0);
        assertEquals("Knock knock", ((android.widget.TextView) row.findViewById(R.id.chat_item_last_message)).getText().toString());
        // The row shows the last message and an unread counter of 1.
        assertEquals("1", ((android.widget.TextView) row.findViewById(R.id.counter)).getText().toString());

        // Dated 5 s ahead, so this dialog sorts as the newer one and takes the first row.
        Backend.get("/xmpp/message?from=" + third[1] + "&to=" + me + "&type=message&date="
                + (System.currentTimeMillis() / 1000 + 5) + "&content=%7B%22body%22%3A%22Meanwhile%22%7D");
        View ptr = main.findViewById(R.id.ptr_layout);
        // A pull gesture on the refresh layout: down near the top, a small move, then a drag down
        // to y 400 and release there.
        touch(ptr, android.view.MotionEvent.ACTION_DOWN, 50, 5);
        touch(ptr, android.view.MotionEvent.ACTION_MOVE, 50, 40);
        touch(ptr, android.view.MotionEvent.ACTION_MOVE, 50, 400);
        touch(ptr, android.view.MotionEvent.ACTION_UP, 50, 400);
        Backend.await(() -> rows(list) == 2);

        idle(500);
        row = list.getChildAt(1);   // Knock knock, below the newer dialog
        // The vertical middle of the row, in list coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, android.view.MotionEvent.ACTION_DOWN, row.getWidth() / 2f, y);
        // Holding for the long-press timeout plus 300 ms makes the long press fire before the up.
        idle(android.view.ViewConfiguration.getLongPressTimeout() + 300);
        touch(list, android.view.MotionEvent.ACTION_UP, row.getWidth() / 2f, y);
        // Confirms the delete dialog.
        SignInTest.clickLatestDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        Backend.await(() -> rows(list) == 1);
        // Only the dialog from the third user remains.
        assertEquals("Meanwhile", ((com.dalrovel.weline.net.model.common.Dialog) list.getAdapter().getItem(0))
                .lastMessage.body);
        controller.pause();
        // An empty UserNotification is set while paused, so the counter shown after resume must
        // come from a fresh load.
        com.dalrovel.weline.tools.NotificationMgr.setNotification(new com.dalrovel.weline.net.model.common.UserNotification());
        controller.resume();   // the counters load again: the deleted dialog's unread message is gone
        final android.widget.TextView badge = (android.widget.TextView) main.findViewById(R.id.counter_messages);
        Backend.await(() -> "1".equals(badge.getText().toString()));
    }

    private static android.widget.GridView stickerGrid(MainActivity main) throws Exception {
        // A short idle lets the attach panel lay out its pages.
        idle(100);
        final android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.attacher)
                .findViewById(R.id.sticker_greeeed);
        // The grid is ready when it lists all 3 stickers.
        Backend.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        return grid;
    }

    /** Taps an unbought sticker and confirms its purchase. */
    private static void buy(MainActivity main, int index) throws Exception {
        // The tap on an unbought sticker is expected to open the purchase dialog tagged dialogBuy.
        stickerGrid(main).performItemClick(null, index, 0);
        final android.support.v4.app.FragmentManager fm = main.getSupportFragmentManager();
        // Waits for both the fragment and its Dialog before the OK button is looked up.
        Backend.await(() -> fm.findFragmentByTag("dialogBuy") != null
                && ((android.support.v4.app.DialogFragment) fm.findFragmentByTag("dialogBuy")).getDialog() != null);
        final android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) fm.findFragmentByTag("dialogBuy");
        final View ok = dialog.getDialog().findViewById(R.id.dialog_sticker_bt_ok);
        // Clicks OK on every poll until the dialog is no longer added, since the first clicks may
        // come before the balance is known.
        Backend.await(() -> {
            if (!dialog.isAdded()) return true;
            ok.performClick();   // acts once the dialog has the profile's balance
            return false;
        });
    }

    /** J33: a short balance opens the purchases; a bought sticker shows on the stickers page and is sent. */
    @Test
    public void stickers() throws Exception {
        final int me = Backend.signInApp("15559000021");
        final String[] o = other("15559000022");
        // Spending on a gift first leaves too little for the 20-coin sticker below.
        Backend.get("/gift/send?key=" + myKey() + "&gift_id=1&uid=" + o[1]);   // 10 of the 20 start coins left
        final MainActivity main = start(me);
        openChat(main, me, "Send me a sticker");

        main.findViewById(R.id.chat_add_attach_btn).performClick();
        // Opening the attach panel sends a composing state to the partner; it is taken here so a
        // later received() does not have to skip past it.
        received("typing");
        buy(main, 1);   // 20 coins
        // With too few coins the app opens the purchases screen instead.
        Backend.await(() -> current(main) instanceof com.dalrovel.weline.fragments.profile.PurchaseFragment);
        main.onBackPressed();
        // Back returns to the chat.
        Backend.await(() -> current(main) instanceof ChatFragment && last(main) != null);

        main.findViewById(R.id.chat_add_attach_btn).performClick();
        final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.attacher);
        // The attach panel opens on page 1 here; after the purchase it must move to page 0, the
        // stickers page.
        assertEquals(1, pager.getCurrentItem());
        buy(main, 2);   // 3 of 10 rating
        Backend.await(() -> pager.getCurrentItem() == 0 && stickerGrid(main).getAdapter() != null
                && ((com.dalrovel.weline.net.model.stickers.Sticker) stickerGrid(main).getAdapter().getItem(2)).isBought());
        stickerGrid(main).performItemClick(null, 2, 0);
        // Tapping the bought sticker sends its id, 3, to the partner and adds it to the chat list.
        assertEquals(Integer.valueOf(3), received("sticker").sticker);
        assertEquals(3, last(main).sticker.sticker_id);
        assertTrue(Backend.get("/message/get_messages?key=" + o[0] + "&uid=" + me).contains("\"sticker_id\": 3"));
    }

    private static void awaitCounters() throws Exception {
        // NotificationMgr keeps its counters in a private static field, read here by reflection;
        // null means not loaded yet.
        final java.lang.reflect.Field f = com.dalrovel.weline.tools.NotificationMgr.class.getDeclaredField("notification");
        f.setAccessible(true);
        Backend.await(() -> f.get(null) != null);
    }

    private static android.app.Notification messageNotice() throws Exception {
        final android.app.NotificationManager nm = (android.app.NotificationManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Waits for the messages notification under NotificationMgr.NID_MESSAGES.
        Backend.await(() -> shadowOf(nm).getNotification(com.dalrovel.weline.tools.NotificationMgr.NID_MESSAGES) != null);
        return shadowOf(nm).getNotification(com.dalrovel.weline.tools.NotificationMgr.NID_MESSAGES);
    }

    /** J35: a message while no chat with its sender is open raises the Chats badge and posts a notice. */
    @Test
    public void noticeOutsideTheChat() throws Exception {
        final int me = Backend.signInApp("15559000031");
        other("15559000032");
        final MainActivity main = start(me);
        // The counters must be loaded first, so the incoming message adds to them.
        awaitCounters();
        say(me, "Ping");
        final android.widget.TextView badge = (android.widget.TextView) main.findViewById(R.id.counter_messages);
        Backend.await(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        String text = shadowOf(messageNotice()).getContentText().toString();
        // The notice text ends with the message body.
        assertTrue(text, text.endsWith("Ping"));
    }

    /** J8: a message push sends the delivery receipt, and tapping its notice opens the chat. */
    @Test
    public void messagePush() throws Exception {
        final int me = Backend.signInApp("15559000041");
        final String[] o = other("15559000042");
        final MainActivity main = start(me);
        awaitCounters();
        // Without its XMPP connection the app cannot get the message directly, so the push path is
        // what gets tested.
        XMPPClient.getInstance().disconnect();   // the app in the background
        Message m = stanza(me);
        m.setBody("Are you there?");
        other.sendPacket(m);
        // Status 0 on the backend means stored but not delivered.
        Backend.await(() -> Backend.get("/message/get_messages?key=" + o[0] + "&uid=" + me).contains("\"status\": 0"));

        // A GCM receive intent with type "10", whose extras name the sender, the date and the text
        // of the waiting message.
        android.content.Intent push = new android.content.Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "10").putExtra("uid", o[1]).putExtra("anonim", "0").putExtra("badge", "1")
                .putExtra("date", "" + m.date).putExtra("message", "Are you there?");
        // The intent service is built and run directly.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        // The app answers with a delivery receipt carrying the message's own date, and the backend
        // then records status 1.
        assertEquals(Long.valueOf(m.date), received("delivery").delivery.date);
        Backend.await(() -> Backend.get("/message/get_messages?key=" + o[0] + "&uid=" + me).contains("\"status\": 1"));

        // The notice's content intent is handed to the running activity as a new intent, which
        // must open the chat with the sender.
        controller.newIntent(shadowOf(messageNotice().contentIntent).getSavedIntent());
        Backend.await(() -> current(main) instanceof ChatFragment
                && ((ChatFragment) current(main)).getUser().uid == Integer.parseInt(o[1]));
    }

    /** Rules: a failed message is resent by tapping its status once the server is back; a partner's anonymity is seen turned round. */
    @Test
    public void resendAndAnonymity() throws Exception {
        final int me = Backend.signInApp("15559000051");
        final String[] o = other("15559000052");
        final MainActivity main = start(me);
        openChat(main, me, "Still there?");

        String port = System.getProperty("weline.xmpp.port");
        // Port 1 has no listener, so reconnects fail and the sent message ends with status -1.
        System.setProperty("weline.xmpp.port", "1");   // nothing listens there
        XMPPClient.getInstance().disconnect();
        ((EditText) main.findViewById(R.id.chat_message_et)).setText("Offline words");
        main.findViewById(R.id.chat_send_btn).performClick();
        final com.dalrovel.weline.net.model.common.Message row = last(main);
        Backend.await(() -> row.status == -1);
        // The real port is restored before the retry.
        System.setProperty("weline.xmpp.port", port);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.chat_list)).getRefreshableView();
        // The adapter builds the last row's view, and clicking its status view resends the
        // message.
        messages(main).getView(messages(main).getCount() - 1, null, list).findViewById(R.id.message_item_status).performClick();
        assertEquals("Offline words", received(null).getBody());
        // A resent message goes back to status 0.
        Backend.await(() -> row.status == 0);

        Message anon = stanza(me);
        anon.anonim = 1;   // the sender hides
        anon.setBody("Guess who");
        other.sendPacket(anon);
        // Back on the Chats tab the same partner now has two dialogs, the open one and a hidden
        // one.
        main.onBackPressed();
        final ListView chats = dialogs(main);
        Backend.await(() -> rows(chats) == 2);
        // The order of the two rows is not fixed, so the hidden one is found by its anonim value
        // of 2.
        int hidden = ((com.dalrovel.weline.net.model.common.Dialog) chats.getAdapter().getItem(0)).anonim == 2 ? 0 : 1;
        com.dalrovel.weline.net.model.common.Dialog d = (com.dalrovel.weline.net.model.common.Dialog) chats.getAdapter().getItem(hidden);
        assertEquals(2, d.anonim);
        assertEquals("Guess who", d.lastMessage.body);
        // The hidden sender is shown under a fixed name, not the partner's own.
        assertEquals("Аноним", d.user.getName());
        d = (com.dalrovel.weline.net.model.common.Dialog) chats.getAdapter().getItem(1 - hidden);
        // The open dialog keeps anonim 0 and has the resent message as its last.
        assertEquals(0, d.anonim);
        assertEquals("Offline words", d.lastMessage.body);
    }

    /** Picks a PNG from the "gallery" through the chooser and the photo editor, and waits for its upload. */
    private static void attachImage(MainActivity main, final com.dalrovel.weline.widgets.AttachesWidget widget) throws Exception {
        // A unique file name per call, since the test attaches two images.
        File png = new File(main.getCacheDir(), "pic" + System.nanoTime() + ".png");
        java.nio.file.Files.write(png.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        widget.findViewById(R.id.part_attaches_tv_image).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // gallery
        for (int i = 0; i < 2; i++) {   // the picker, then the photo editor
            // Both requests are answered with the same file URI.
            org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
                    new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        }
        // The upload counts as done once the widget holds the uploaded image.
        Backend.await(() -> widget.getUploadedImage() != null);
    }

    private static ListView tracks(android.support.v4.app.FragmentManager fm) {
        android.support.v4.app.Fragment d = fm.findFragmentByTag("GetAudioDialog");
        // Gives null until the track dialog exists and has its view.
        return d == null || d.getView() == null ? null : (ListView) d.getView().findViewById(R.id.dialog_base_pickup_lv_items);
    }

    /** J34: an uploaded image and a track of mine go out with messages, one of theirs comes in; an unsent image is erased when the chat is left. */
    @Test
    public void imageAttachment() throws Exception {
        final int me = Backend.signInApp("15559000061");
        final String[] o = other("15559000062");
        final MainActivity main = start(me);
        openChat(main, me, "Show me");
        // Opens the attach panel; the short idle lets its pages lay out.
        main.findViewById(R.id.chat_add_attach_btn).performClick();
        idle(100);
        com.dalrovel.weline.widgets.AttachesWidget widget = (com.dalrovel.weline.widgets.AttachesWidget)
                main.findViewById(R.id.attacher).findViewById(R.id.select_attach_aw_attaches);
        attachImage(main, widget);
        main.findViewById(R.id.chat_send_btn).performClick();
        // The image goes out with a URL on the backend's files path.
        assertTrue(received("image").image.big.contains("/files/"));
        assertTrue(last(main).image != null);

        // A track is uploaded over REST for the app's user, so the track dialog has an item to
        // pick.
        Backend.get("/audio/upload?key=" + myKey() + "&name=Mine&url=http%3A%2F%2F127.0.0.1%2Fa.mp3&duration=3");
        widget.findViewById(R.id.part_attaches_tv_audio).performClick();
        final android.support.v4.app.FragmentManager fm = main.getSupportFragmentManager();
        Backend.await(() -> tracks(fm) != null && tracks(fm).getAdapter() != null && tracks(fm).getAdapter().getItem(0) != null);
        // The adapter builds the row view, and clicking it selects the track.
        tracks(fm).getAdapter().getView(0, null, tracks(fm)).performClick();
        main.findViewById(R.id.chat_send_btn).performClick();
        assertEquals("Mine", received("audio").audio.name);

        // The partner's own track; its id is taken from the reply's audio_id field.
        String theirs = Backend.get("/audio/upload?key=" + o[0] + "&name=Theirs&url=http%3A%2F%2F127.0.0.1%2Fb.mp3&duration=4");
        Message m = stanza(me);
        m.audio = new org.jivesoftware.smack.packet.xml.XmlAudio();
        // The regex keeps only the digits after "audio_id": so the whole reply turns into that
        // number.
        m.audio.id = Integer.valueOf(theirs.replaceAll(".*\"audio_id\": (\\d+).*", "$1"));
        m.audio.name = "Theirs";
        m.audio.duration = 4f;
        other.sendPacket(m);
        Backend.await(() -> last(main).audio != null && "Theirs".equals(last(main).audio.name));
        m = stanza(me);   // a track not found any more: the message shows all the same
        m.audio = new org.jivesoftware.smack.packet.xml.XmlAudio();
        m.audio.id = 999999;
        m.audio.name = "Gone";
        m.audio.duration = 2f;
        other.sendPacket(m);
        Backend.await(() -> last(main).audio != null && "Gone".equals(last(main).audio.name));

        attachImage(main, widget);
        // The id of an image that was uploaded but never sent.
        final int unsent = widget.getUploadedImage().image_id;
        // Leaving the chat should delete that image on the backend; the poll below waits until the
        // backend replies that the image is not found.
        main.onBackPressed();
        dialogs(main);
        Backend.await(() -> Backend.get("/message/delete_image?key=" + myKey() + "&image_id=" + unsent)
                .contains("Image not found"));

        final ListView chats = dialogs(main);
        Backend.await(() -> rows(chats) >= 1);
        // With no profile cached, the chat is opened again from the first dialog row.
        com.dalrovel.weline.tools.ProfileMgr.set(null);   // as just after a start: the profile not loaded yet
        shadowOf(chats).performItemClick(0);
        // Runs the fragment transaction now, so the broadcast below reaches the chat before its
        // list has loaded.
        main.getSupportFragmentManager().executePendingTransactions();
        android.support.v4.content.LocalBroadcastManager.getInstance(main).sendBroadcastSync(new android.content.Intent("ACTION_CHANGE_STATUS"));
        // The chat's list must still fill after that early broadcast.
        Backend.await(() -> last(main) != null);   // the player's play/pause came before the chat's list
    }
}
