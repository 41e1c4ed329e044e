/*
 * Serializable banner data: an attached Cube, background and mobile background references, and the
 * button's link, text and colours.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Banner implements Serializable{
	
	public int id;
	public Cube attached_qube;
	public String background_href;
	public String mobile_background_url;
	public String button_href;
	public String button_text;
	public String button_color;
	public String button_text_color;
}
