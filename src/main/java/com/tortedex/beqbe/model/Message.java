/*
 * Serializable chat message that sorts by date and matches other messages on sender, text and
 * date.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable, Comparable<Message>{
    public int id;
    public Date date;
    public String text;
    public boolean unread;
    public int sender_id;
    public Date read_at;



    /**
     * Two messages are equal when sender_id, text and date all match; two null texts count as
     * equal, but a null and a non-null text do not.
     */
    @Override
    public boolean equals (Object o) {
        Message m = (Message)o;
        boolean bTextIsEqual;
        if (text == null && m.text == null) { bTextIsEqual = true; }
        else if (text == null || m.text != null) { bTextIsEqual = text != null && text.equals(m.text); }
        else { bTextIsEqual = false;}
        return (sender_id == m.sender_id) && bTextIsEqual && date.equals(m.date);
    }

    /**
     * Mixes the same three fields that equals compares; with sender_id 5 the first step gives
     * 31*17+5 = 532.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + sender_id;
        result = 31 * result + text.hashCode();
        result = 31 * result + date.hashCode();
        return result;
    }

    @Override
    public int compareTo(Message o) {
        // A message without a date sorts before the dated ones, as the oldest.
        if (o.date != null && date != null) return date.compareTo(o.date);
        return date != null ? 1 : o.date != null ? -1 : 0;
    }
}
