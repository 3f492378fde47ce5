package org.jivesoftware.smack.packet.xml;

/**
 * Image holder with small and big variants; fields may be null.
 */
public class XmlImage {
	
	public 	String small;	/**thumbnail*/
	public Integer id; /**id file on server*/
	public String big;	/**full image*/

}
