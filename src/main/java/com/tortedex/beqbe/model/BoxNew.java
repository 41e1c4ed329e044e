/*
 * Serializable summary of a box: id, name, public and showcase flags, and thumbnail.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class BoxNew implements Serializable{
	private static final long	serialVersionUID	= 7927600379461622305L;
	public int id;
	public String name;
	public Boolean is_public;
	public Boolean is_showcase;
	public String thumbnail;
}
