/*
 * Summary of an item attached to an Alert: its id, name, link and thumbnail.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class AttachedQubeAlert implements Serializable {
	private static final long	serialVersionUID	= 8494240158739797268L;
	public int id;
	public String link;
	public String name;
	public String thumbnail;
}
