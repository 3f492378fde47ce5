/*
 * Holds the Weline fields beside the standard message parts and moves them both ways. toXML writes
 * them into one weline child after the bodies. On receipt, Smack's parser gives the weline child
 * to Provider, which reads it into a scratch Message wrapped in Weline, and addExtension copies
 * those fields into the real message. setAttachments reuses the same reader to parse image and
 * audio fragments. Bodies and subjects are keyed by a language that language() resolves.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.packet.xml.XmlAudio;
import org.jivesoftware.smack.packet.xml.XmlDelivery;
import org.jivesoftware.smack.packet.xml.XmlGift;
import org.jivesoftware.smack.packet.xml.XmlImage;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.Serializable;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's patched Smack message. It takes the place of the Smack 3.2.1 jar's class (this source comes first
 * on the class path) with the members Smack itself calls (type, bodies, subjects, thread, language), and adds
 * the Weline fields. On the wire they travel in one child element:
 * <pre>
 * &lt;weline xmlns="weline:message" date="..." anonim="..." sticker="..." read_dialog="true"&gt;
 *     &lt;image id="" big="" small=""/&gt; &lt;audio id="" name="" file="" duration="" date=""/&gt;
 *     &lt;gift id="" image=""/&gt; &lt;delivery date=""/&gt;
 * &lt;/weline&gt;
 * </pre>
 * date is the message's identity (receipts and resends are matched on it); anonim is the sender's view.
 * Register {@link Provider} for ELEMENT/NAMESPACE so the parser fills the fields of a received message.
 */
public class Message extends Packet implements Serializable {

    public static final String ELEMENT = "weline";
    public static final String NAMESPACE = "weline:message";

    /**
     * 0 unless set by the sender or read from the date attribute.
     */
    public long date;
    public byte anonim;
    /**
     * Null means no sticker and no sticker attribute on the wire.
     */
    public Integer sticker;
    public boolean read_dialog;
    public XmlImage image;
    public XmlAudio audio;
    public XmlGift gift;
    public XmlDelivery delivery;

    /**
     * Normal is the default, and toXML omits the type attribute for it.
     */
    private Type type = Type.normal;
    private String thread;
    private String language;
    /**
     * Insertion-ordered, so toXML writes subjects and bodies in the order they were added; keys
     * are resolved languages.
     */
    private final Map<String, String> subjects = new LinkedHashMap<String, String>();
    private final Map<String, String> bodies = new LinkedHashMap<String, String>();

    public Message() {
    }

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    /**
     * The uid of a "uid@host/resource" address; 0 for null (outgoing messages have no from).
     */
    public int getUid(String jid) {
        String name = StringUtils.parseName(jid);
        // "42@host/res" gives 42; a non-numeric node makes Integer.parseInt throw
        // NumberFormatException.
        return name == null || name.length() == 0 ? 0 : Integer.parseInt(name);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String language) {
        return bodies.get(language(language));
    }

    public void setBody(String body) {
        // A null body removes the entry for the resolved language instead of storing null.
        if (body == null) bodies.remove(language(null));
        else bodies.put(language(null), body);
    }

    public Body addBody(String language, String body) {
        bodies.put(language(language), body);
        return new Body();
    }

    public String getSubject(String language) {
        return subjects.get(language(language));
    }

    public Subject addSubject(String language, String subject) {
        subjects.put(language(language), subject);
        return new Subject();
    }

    private String language(String language) {
        if (language != null) return language;
        // An explicit language wins, then the message's own xml:lang, then Packet's default.
        return this.language != null ? this.language : getDefaultLanguage();
    }

    /**
     * Reads a &lt;weline&gt; element (the parser stands on its start tag) into this message's fields.
     */
    public void readWeline(XmlPullParser parser) throws Exception {
        // An absent date or anonim keeps the current value, while sticker becomes null when
        // absent; read_dialog is set only by the exact text "true". A malformed number throws out
        // to the caller.
        String value = parser.getAttributeValue("", "date");
        if (value != null) date = Long.parseLong(value);
        value = parser.getAttributeValue("", "anonim");
        if (value != null) anonim = Byte.parseByte(value);
        sticker = integer(parser, "sticker");
        read_dialog = "true".equals(parser.getAttributeValue("", "read_dialog"));
        // Reads until the first end tag named weline; end tags of children, text and unknown
        // elements are skipped.
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) break;
            if (event != XmlPullParser.START_TAG) continue;
            // A later child of the same kind replaces an earlier one, and a missing attribute
            // becomes null.
            if ("image".equals(parser.getName())) {
                image = new XmlImage();
                image.id = integer(parser, "id");
                image.big = parser.getAttributeValue("", "big");
                image.small = parser.getAttributeValue("", "small");
            } else if ("audio".equals(parser.getName())) {
                audio = new XmlAudio();
                audio.id = integer(parser, "id");
                audio.name = parser.getAttributeValue("", "name");
                audio.file = parser.getAttributeValue("", "file");
                value = parser.getAttributeValue("", "duration");
                audio.duration = value == null ? null : Float.valueOf(value);
                audio.date = integer(parser, "date");
            } else if ("gift".equals(parser.getName())) {
                gift = new XmlGift();
                gift.id = integer(parser, "id");
                gift.image = parser.getAttributeValue("", "image");
            } else if ("delivery".equals(parser.getName())) {
                delivery = new XmlDelivery();
                value = parser.getAttributeValue("", "date");
                delivery.date = value == null ? null : Long.valueOf(value);
            }
        }
    }

    /**
     * Fills image / audio from XML fragments as Image.toXML and Audio.toXML write them.
     */
    public void setAttachments(String xml) throws Exception {
        XmlPullParser parser = new MXParser();
        // A wrapper element without a namespace; nextTag leaves the parser on its start tag, as
        // readWeline needs.
        parser.setInput(new StringReader("<" + ELEMENT + ">" + xml + "</" + ELEMENT + ">"));
        parser.nextTag();
        // A scratch message, so this message's date, anonim, sticker and read_dialog are not
        // touched.
        Message attachments = new Message();
        attachments.readWeline(parser);
        // Only image and audio are taken, and each is overwritten, with null when the fragment
        // lacks it: audio XML alone clears any earlier image.
        image = attachments.image;
        audio = attachments.audio;
    }

    private static Integer integer(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue("", name);
        // A non-numeric value makes Integer.valueOf throw NumberFormatException.
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * The parser hands every child element over here; the Weline one is taken into the fields.
     */
    @Override
    public void addExtension(PacketExtension extension) {
        // The Weline wrapper is unpacked and not kept; any other extension, such as the composing
        // chat state, goes into Packet's list, where getExtension finds it and getExtensionsXML
        // writes it.
        if (extension instanceof Weline) {
            Message m = ((Weline) extension).message;
            date = m.date;
            anonim = m.anonim;
            sticker = m.sticker;
            read_dialog = m.read_dialog;
            image = m.image;
            audio = m.audio;
            gift = m.gift;
            delivery = m.delivery;
        } else {
            super.addExtension(extension);
        }
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        // attribute() skips nulls, so unset fields such as from on an outgoing message are left
        // out.
        attribute(buf, "xmlns", getXmlns());
        attribute(buf, "xml:lang", language);
        attribute(buf, "id", getPacketID());
        attribute(buf, "to", getTo());
        attribute(buf, "from", getFrom());
        if (type != Type.normal) attribute(buf, "type", type.name());
        buf.append(">");
        for (Map.Entry<String, String> subject : subjects.entrySet()) {
            buf.append("<subject");
            // xml:lang is written only when an entry's key differs from the message's resolved
            // language.
            if (!subject.getKey().equals(language(null))) attribute(buf, "xml:lang", subject.getKey());
            buf.append(">").append(StringUtils.escapeForXML(subject.getValue())).append("</subject>");
        }
        for (Map.Entry<String, String> body : bodies.entrySet()) {
            buf.append("<body");
            if (!body.getKey().equals(language(null))) attribute(buf, "xml:lang", body.getKey());
            buf.append(">").append(StringUtils.escapeForXML(body.getValue())).append("</body>");
        }
        if (thread != null) buf.append("<thread>").append(StringUtils.escapeForXML(thread)).append("</thread>");

        // The weline element is always written; date and anonim always appear, so a bare notice
        // still carries date="0" anonim="0".
        buf.append("<" + ELEMENT);
        attribute(buf, "xmlns", NAMESPACE);
        attribute(buf, "date", date);
        attribute(buf, "anonim", anonim);
        attribute(buf, "sticker", sticker);
        if (read_dialog) attribute(buf, "read_dialog", "true");
        buf.append(">");
        if (image != null) {
            buf.append("<image");
            attribute(buf, "id", image.id);
            attribute(buf, "big", image.big);
            attribute(buf, "small", image.small);
            buf.append("/>");
        }
        if (audio != null) {
            buf.append("<audio");
            attribute(buf, "id", audio.id);
            attribute(buf, "name", audio.name);
            attribute(buf, "file", audio.file);
            attribute(buf, "duration", audio.duration);
            attribute(buf, "date", audio.date);
            buf.append("/>");
        }
        if (gift != null) {
            buf.append("<gift");
            attribute(buf, "id", gift.id);
            attribute(buf, "image", gift.image);
            buf.append("/>");
        }
        if (delivery != null) {
            buf.append("<delivery");
            attribute(buf, "date", delivery.date);
            buf.append("/>");
        }
        buf.append("</" + ELEMENT + ">");

        if (getError() != null) buf.append(getError().toXML());
        // The weline data is not written twice, as addExtension never stores a Weline.
        buf.append(getExtensionsXML());
        buf.append("</message>");
        return buf.toString();
    }

    private static void attribute(StringBuilder buf, String name, Object value) {
        // Null values are skipped and others are escaped for XML.
        if (value != null)
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value.toString())).append("\"");
    }

    public enum Type {
        normal, chat, groupchat, headline, error;

        public static Type fromString(String name) {
            try {
                // An unknown name, or null, which also makes valueOf throw, falls back to normal.
                return Type.valueOf(name);
            } catch (Exception e) {
                return normal;
            }
        }
    }

    /**
     * Returned by addBody / addSubject, whose signatures Smack's parser is compiled against; nothing reads them.
     */
    public static class Body {
    }

    public static class Subject {
    }

    /**
     * The parsed &lt;weline&gt; element on its way from the parser into {@link #addExtension}.
     */
    public static class Weline implements PacketExtension {
        /**
         * A scratch message that readWeline fills, read by addExtension.
         */
        private final Message message = new Message();

        public String getElementName() {
            return ELEMENT;
        }

        public String getNamespace() {
            return NAMESPACE;
        }

        public String toXML() {
            // Never used for output, since addExtension copies the fields out and does not keep
            // this object.
            return "";
        }
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Weline weline = new Weline();
            // readWeline starts on the weline start tag and stops on its end tag, where Smack
            // expects a provider to leave the parser.
            weline.message.readWeline(parser);
            return weline;
        }
    }
}
