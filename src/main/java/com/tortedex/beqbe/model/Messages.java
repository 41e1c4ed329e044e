/*
 * ArrayList of Message; the second constructor copies the elements of the given collection.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Messages extends ArrayList<Message> {
    public Messages() {
    }

    public Messages(Collection<? extends Message> c) {
        super(c);
    }

}
