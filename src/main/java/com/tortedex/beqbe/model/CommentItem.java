package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One of a cube's last comments.
 */
public class CommentItem implements Serializable {
    public int id;
    public String text;
    public Date date;
    /**
     * Author of the comment, the same type used for a conversation's other person.
     */
    public Conversator user;
}
