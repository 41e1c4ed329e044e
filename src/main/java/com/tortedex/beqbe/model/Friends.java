/*
 * ArrayList of Friend entries; the second constructor copies any collection of Friend.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Friends extends ArrayList<Friend> {
    public Friends() {

    }

    public Friends(Collection<? extends Friend> collection) {
        super(collection);
    }
}
