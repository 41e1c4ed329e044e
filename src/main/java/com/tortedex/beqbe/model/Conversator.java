package com.tortedex.beqbe.model;

import java.io.Serializable;

/**
 * The other person of a conversation or alert; built from a Friend when a conversation starts.
 */
public class Conversator implements Serializable {
    public int id;
    public int user_id;
    public String name;
    public String thumbnail;

    public Conversator() {
    }

    /**
     * Copies the friend's four fields once. Later changes to the friend are not reflected.
     */
    public Conversator(Friend friend) {
        id = friend.id;
        user_id = friend.user_id;
        name = friend.name;
        thumbnail = friend.thumbnail;
    }
}
