/*
 * Holds a single nullable Long date as a public field.
 */
package org.jivesoftware.smack.packet.xml;

public class XmlDelivery {
	
	public Long date;

}
