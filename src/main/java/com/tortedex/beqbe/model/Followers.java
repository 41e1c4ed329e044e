/*
 * ArrayList of Follower entries, with a copy constructor taking another Followers.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Followers extends ArrayList<Follower> {

    public Followers() {

    }

    public Followers(Followers followers) {
        super(followers);
    }
}
