/*
 * Serializable holder for one alert: its text, sender, date with a preformatted copy, read flag
 * and an optional attached item.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;

public class Alert implements Serializable {

	private static final long	serialVersionUID	= -6876590546977084284L;

	public int id;
	public String text;
	public AttachedQubeAlert attached_qube;
	public Conversator conversator;
	public Date date;
	public String dateParsed;
	public boolean unread;

	/**
	 * An id of 0 counts as no attachment.
	 */
	public boolean isCubeNull () {
		return attached_qube==null || attached_qube.id==0;
	}

}
