/*
 * Holds an audio clip's file, duration, id, name and date as public nullable fields.
 */
package org.jivesoftware.smack.packet.xml;

public class XmlAudio {
	
	public String file;
	public Float duration;
	public Integer id;
	public String name;
	public Integer date;
}
