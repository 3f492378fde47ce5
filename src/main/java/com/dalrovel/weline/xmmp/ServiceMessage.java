package com.dalrovel.weline.xmmp;

import org.jivesoftware.smack.packet.Message;

/**
 * A signal for the chat partner (a typing notice, a delivery receipt or dialog-read), not a chat line. It can
 * wait in XMPPClient's queue like a chat message, but is never shown as one.
 */
public class ServiceMessage extends Message {

    public ServiceMessage(String to, byte anonim) {
        super(to, Type.chat);
        this.anonim = anonim;
    }
}
