/*
 * Holds a gift's Integer id and image string as public nullable fields.
 */
package org.jivesoftware.smack.packet.xml;

public class XmlGift {
	
	public Integer id;
	public 	String image;

}
