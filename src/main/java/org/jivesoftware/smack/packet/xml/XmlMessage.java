/*
 * Groups a message's sender, recipient, type, text, timestamp and optional sticker, image, gift,
 * audio and delivery parts as public fields.
 */
package org.jivesoftware.smack.packet.xml;

public class XmlMessage {
	
	public String from;
	public String to;
	public String type;
	public String body;
	public Long date;
	public byte anonim;
	public Integer sticker;
	public XmlImage image;
	public XmlGift gift;
	public XmlAudio audio;
	public XmlDelivery delivery;
	
	/**
	 * Parses the text before the first "@" as an int, so "42@host" gives 42. With no "@" the
	 * substring call throws, and a non-numeric prefix throws NumberFormatException.
	 */
	private int getUid(String jid) {
		String userId = jid.substring(0, jid.indexOf("@"));
		return Integer.parseInt(userId);
	}

}
