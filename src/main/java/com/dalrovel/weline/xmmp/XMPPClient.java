/*
 * Keeps one shared connection and routes chat stanzas both ways through it. connect() starts a
 * background login at most once at a time, and the connection field is set only after that login
 * succeeds, so every send checks isConnected and either writes at once or queues and calls
 * connect(). onGained, reached after a login or after Smack reconnects, flushes the queue and
 * tells the MessageListeners what went out. Incoming chat stanzas arrive on Smack's thread, get
 * their anonim flipped, and are posted to the main thread, where receive picks one kind of event
 * per stanza. The notSent monitor guards the queue and also the moment login publishes the
 * connection.
 */
package com.dalrovel.weline.xmmp;

import android.os.Handler;
import android.os.Looper;

import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.tools.PrefStorage;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.xml.XmlDelivery;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's XMPP connection for live chat. It logs in as "uid@host" with the user's key as password
 * (the account the backend keeps for each signed-in user); host and port are the system properties
 * weline.xmpp.host and weline.xmpp.port. Smack reconnects by itself after a broken connection.
 * Stanzas that can not go out wait in a queue and are sent after the next login.
 * Listeners hear every event on the main thread, the newest first. An incoming message is offered to
 * the open chats (MessageListener) before the other listeners; the first that returns true takes it.
 * A stanza carries the sender's anonim (1: the sender is anonymous); the receiver turns it round.
 */
public class XMPPClient {

    /**
     * Namespace of XMPP chat state notifications; only the composing state is sent and checked
     * here.
     */
    private static final String CHATSTATES = "http://jabber.org/protocol/chatstates";

    private static XMPPClient instance;

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized XMPPClient getInstance() {
        if (instance == null)
            instance = new XMPPClient();
        return instance;
    }

    /**
     * Every listener callback is posted here, so listeners always run on the main thread, whether
     * the event came from the login thread or from one of Smack's threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MessageListener> messageListeners = new ArrayList<MessageListener>();
    private final List<SimpleMessageListener> simpleListeners = new ArrayList<SimpleMessageListener>();
    /**
     * Stanzas waiting for a login, in send order; flushed and cleared by sendQueued.
     */
    private final List<Message> notSent = new ArrayList<Message>();
    /**
     * Volatile because the login thread writes these fields while other threads read them.
     * connecting stays true from connect() until login ends, on success or failure.
     */
    private volatile XMPPConnection connection;
    private volatile boolean connecting;

    private XMPPClient() {
        // Runs once, as the instance is a singleton, so Smack's parser hands each received weline
        // element to Message.Provider and the fields reach the message through
        // Message.addExtension.
        ProviderManager.getInstance().addExtensionProvider(Message.ELEMENT, Message.NAMESPACE, new Message.Provider());
    }

    private static String host() {
        // Read on every call, so jid() and login() both use the property's value at that moment.
        return System.getProperty("weline.xmpp.host", "sample-host.example");
    }

    private static String jid(String uid) {
        return uid + "@" + host();
    }

    //region connection

    public void connect(SimpleMessageListener listener) {
        // The listener is added even when a connection already exists; connect() then returns at
        // once.
        addSimpleMessageListener(listener);
        connect();
    }

    public void connect() {
        // Check and set happen under one lock, so two concurrent calls start only one login
        // thread.
        synchronized (this) {
            if (connecting || connection != null)
                return;
            connecting = true;
        }
        // Login does network I/O, so it runs on its own thread rather than on the caller's, which
        // may be the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                login();
            }
        }).start();
    }

    private void login() {
        PrefStorage prefs = PrefStorage.getInstance(WelineApp.getContext());
        // Integer.getInteger falls back to 5222 when the property is missing or not a number.
        ConnectionConfiguration config = new ConnectionConfiguration(host(), Integer.getInteger("weline.xmpp.port", 5222));
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection c = new XMPPConnection(config);
        try {
            c.connect();
            // The filter lets only chat-type messages through, and it is added before login so no
            // stanza that arrives right after login is missed.
            c.addPacketListener(packetListener, new MessageTypeFilter(Message.Type.chat));
            c.addConnectionListener(connectionListener);
            // The user's uid is the login name and the stored key is the password.
            c.login(String.valueOf(prefs.getUserUid()), prefs.getUserKey());
        } catch (Exception e) {
            // On failure the half-open connection is closed and connecting is cleared, so a later
            // send or connect() starts a fresh attempt; nothing here retries on its own.
            e.printStackTrace();
            c.disconnect();
            connecting = false;
            onLost();
            return;
        }
        // Published under the queue's lock, so send and sendQueued see either no connection or the
        // logged-in one.
        synchronized (notSent) {
            connection = c;
        }
        // connection is set before connecting is cleared, so connect() never sees both unset
        // during a successful login and cannot start a second one.
        connecting = false;
        onGained();
    }

    public void disconnect() {
        // The field is cleared before the old connection is closed, so other threads stop using
        // it, and a later connect() may log in again.
        XMPPConnection c = connection;
        connection = null;
        if (c != null)
            c.disconnect();
    }

    public boolean isConnected() {
        // A local copy, because the field can change between the null check and the call.
        XMPPConnection c = connection;
        return c != null && c.isAuthenticated();
    }

    /**
     * True while a login runs, or while Smack reconnects a broken connection.
     */
    public boolean isConnecting() {
        XMPPConnection c = connection;
        return connecting || (c != null && !c.isAuthenticated());
    }

    /**
     * Only closing on error and a successful reconnection are reported; on reconnection onGained
     * also flushes the queue.
     */
    private final ConnectionListener connectionListener = new AbstractConnectionListener() {
        @Override
        public void connectionClosedOnError(Exception e) {
            onLost();
        }

        @Override
        public void reconnectionSuccessful() {
            onGained();
        }
    };

    /**
     * Called from the login thread or a Smack thread; the loop itself runs later on the main
     * thread.
     */
    private void onLost() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : newestFirst(messageListeners))
                    listener.onConnectionLost();
            }
        });
    }

    private void onGained() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : newestFirst(messageListeners))
                    listener.onConnectionGained();
            }
        });
        // Unlike the notices, the flush runs on the calling thread.
        sendQueued();
    }

    //endregion

    //region sending

    private boolean send(Message message, boolean queue) {
        // Checking the connection and queueing happen under the lock that sendQueued also holds
        // while it flushes, so a message cannot slip into the queue after a flush has copied it,
        // and a direct send waits until the queued ones are out.
        synchronized (notSent) {
            if (isConnected()) {
                connection.sendPacket(message);
                return true;
            }
            // With queue false (typing and read notices) a message is dropped when offline; only a
            // login is started.
            if (queue)
                notSent.add(message);
        }
        // Does nothing while a login runs or while a connection exists; during Smack's
        // reconnection the queued message waits for reconnectionSuccessful.
        connect();
        return false;
    }

    private void sendQueued() {
        final List<Message> sent;
        synchronized (notSent) {
            if (!isConnected())
                return;
            // The copy is taken and the queue cleared before sending, so the notice below lists
            // exactly what went out.
            sent = new ArrayList<Message>(notSent);
            notSent.clear();
            for (Message message : sent)
                connection.sendPacket(message);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every listener hears every flushed stanza, receipts included: 2 listeners and 3
                // queued stanzas give 6 calls.
                for (MessageListener listener : newestFirst(messageListeners))
                    for (Message message : sent)
                        listener.onResendMessage(message);
            }
        });
    }

    /**
     * Returns false when the message could not go out now; it then waits in the queue.
     */
    public boolean sendMessage(String uid, byte anonim, String body, String audioXml, String imageXml, Integer stickerId, long date) {
        Message message = new Message(jid(uid), Message.Type.chat);
        message.setBody(body);
        message.anonim = anonim;
        message.sticker = stickerId;
        message.date = date;
        // Both fragments are joined into one string; if parsing fails the error is printed and the
        // message still goes, without attachments.
        if (audioXml != null || imageXml != null) {
            try {
                message.setAttachments((audioXml != null ? audioXml : "") + (imageXml != null ? imageXml : ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Queued when offline; the date set above is what a delivery receipt later carries back.
        return send(message, true);
    }

    /**
     * The message's stanza waits in the queue with any others; they all go out now, or after the
     * login this starts.
     */
    public void resendMessage(com.dalrovel.weline.net.model.common.Message message) {
        // When connected the whole queue goes out now; otherwise the queue goes out from onGained
        // after the login this starts.
        if (isConnected())
            sendQueued();
        else
            connect();
    }

    /**
     * Only chat lines are returned: service messages are skipped, the uid comes from the to
     * address, and anonim is compared as it was given at send. A message to "42@host" with anonim
     * 1 matches (42, 1) but not (42, 2).
     */
    public List<Message> getNotSendMessagesUser(int uid, byte anonim) {
        List<Message> result = new ArrayList<Message>();
        synchronized (notSent) {
            for (Message message : notSent)
                if (!(message instanceof ServiceMessage) && message.getUid(message.getTo()) == uid && message.anonim == anonim)
                    result.add(message);
        }
        return result;
    }

    public void sendTyping(String uid, byte anonim) {
        // Not queued, so a typing notice made while offline is dropped.
        ServiceMessage message = new ServiceMessage(jid(uid), anonim);
        message.addExtension(new DefaultPacketExtension("composing", CHATSTATES));
        send(message, false);
    }

    public boolean sendDialogReadMessage(String uid, byte anonim) {
        ServiceMessage message = new ServiceMessage(jid(uid), anonim);
        message.read_dialog = true;
        // Returns whether the notice went out now; it is never queued.
        return send(message, false);
    }

    /**
     * The receipt for the message with this date; it waits for the login when there is no connection.
     */
    public void sendDeliveredWithConnect(String uid, byte anonim, long date) {
        ServiceMessage message = new ServiceMessage(jid(uid), anonim);
        // Queued when offline, and it carries the date of the message it confirms.
        message.delivery = new XmlDelivery();
        message.delivery.date = date;
        send(message, true);
    }

    //endregion

    //region receiving

    private final PacketListener packetListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The filter passes only Message stanzas, so the cast holds.
            final Message message = (Message) packet;
            // The node part of the sender's address, the uid as text.
            final String from = StringUtils.parseName(message.getFrom());
            // The sender's 1 becomes 2 on this side and 2 becomes 1; 0 and any other value stay as
            // they are.
            if (message.anonim == 1)
                message.anonim = 2;
            else if (message.anonim == 2)
                message.anonim = 1;
            // Posted so that receive and every listener call run on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receive(from, message);
                }
            });
        }
    };

    private void receive(String from, Message message) {
        // At most one event per stanza: composing is checked first, then a receipt, then
        // dialog-read; only a stanza with none of these counts as a chat line.
        if (message.getExtension("composing", CHATSTATES) != null) {
            for (MessageListener listener : newestFirst(messageListeners))
                listener.onTypingMessageEvent(from, message.anonim);
        } else if (message.delivery != null) {
            for (MessageListener listener : newestFirst(messageListeners))
                listener.onDeliveredMessageEvent(from, message.anonim, message.delivery.date);
        } else if (message.read_dialog) {
            for (MessageListener listener : newestFirst(messageListeners))
                listener.onReadMessageEvent(from, message.anonim);
        } else {
            com.dalrovel.weline.net.model.common.Message m = new com.dalrovel.weline.net.model.common.Message().getMessage(message);
            // Open chats (MessageListeners) are asked before the simple listeners, each group
            // newest first, and the loop stops at the first true. With chat A added before chat B,
            // B is asked first.
            List<SimpleMessageListener> listeners = new ArrayList<SimpleMessageListener>(newestFirst(messageListeners));
            listeners.addAll(newestFirst(simpleListeners));
            for (SimpleMessageListener listener : listeners)
                if (listener.onIncomingMessageEvent(from, m))
                    break;
        }
    }

    /**
     * The copy lets a listener add or remove itself during dispatch without disturbing the loop;
     * reversing it puts the latest added first.
     */
    private static <T> List<T> newestFirst(List<T> listeners) {
        List<T> copy = new ArrayList<T>(listeners);
        Collections.reverse(copy);
        return copy;
    }

    //endregion

    //region listeners

    public void addMessageListener(MessageListener listener) {
        // A listener already in the list by equals is not added twice.
        if (!messageListeners.contains(listener))
            messageListeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }

    public void addSimpleMessageListener(SimpleMessageListener listener) {
        if (!simpleListeners.contains(listener))
            simpleListeners.add(listener);
    }

    public void removeSimpleMessageListener(SimpleMessageListener listener) {
        simpleListeners.remove(listener);
    }

    public interface SimpleMessageListener {
        /**
         * Returns true when the message was taken, so no further listener gets it.
         */
        boolean onIncomingMessageEvent(String from, com.dalrovel.weline.net.model.common.Message message);
    }

    public interface MessageListener extends SimpleMessageListener {
        void onTypingMessageEvent(String from, byte anonim);

        void onDeliveredMessageEvent(String from, byte anonim, long date);

        void onReadMessageEvent(String from, byte anonim);

        void onConnectionLost();

        void onConnectionGained();

        /**
         * A queued stanza went out after a login.
         */
        void onResendMessage(Message message);
    }

    //endregion
}
