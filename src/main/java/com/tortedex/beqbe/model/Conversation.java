/*
 * A conversation with its other person, last text, date and read flag; equals and hashCode compare
 * only these list-level fields, and compareTo orders by date.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Equality leaves out messages: server lists carry none, stored ones do. Most recent first.
 */
public class Conversation implements Serializable, Comparable<Conversation> {
    public int id;
    public Conversator conversator;
    public Messages messages;
    public String text;
    public Date date;
    public boolean unread;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Conversation)) return false;
        Conversation c = (Conversation) o;
        // A missing conversator counts as user id 0, so two conversations without one match on
        // this field.
        int userId = conversator == null ? 0 : conversator.user_id;
        int otherUserId = c.conversator == null ? 0 : c.conversator.user_id;
        return id == c.id && userId == otherUserId && unread == c.unread
                && (text == null ? c.text == null : text.equals(c.text))
                && (date == null ? c.date == null : date.equals(c.date));
    }

    @Override
    public int hashCode() {
        return 31 * id + (text == null ? 0 : text.hashCode());
    }

    @Override
    public int compareTo(Conversation o) {
        // The arguments are reversed to give descending order, e.g. a date later than o's sorts
        // before it; a missing date on either side yields -1.
        if (o.date != null && date != null) return o.date.compareTo(date);
        return -1;
    }
}
