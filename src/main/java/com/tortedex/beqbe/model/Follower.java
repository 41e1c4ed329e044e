/*
 * Serializable record of one follower, whose equality depends only on id and user_id.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Follower implements Serializable {
    public String type;
    public int id;
    public int user_id;
    public String name;
    public String slug;
    public String thumbnail;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Follower)) return false;
        Follower f = (Follower) o;
        return f.id == id && f.user_id == user_id;
    }

    @Override
    public int hashCode() {
        // Uses the same pair as equals. For id 1 and user_id 1, the result is (17*31+1)*31+1 =
        // 16399.
        int result = 17;
        result = 31 * result + id;
        result = 31 * result + user_id;
        return result;
    }
}
