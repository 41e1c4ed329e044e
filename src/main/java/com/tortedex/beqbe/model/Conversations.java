package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Named list type for the conversation list.
 */
public class Conversations extends ArrayList<Conversation> {
    public Conversations() {
    }

    /**
     * Copies the elements, so later changes to the source collection are not seen here.
     */
    public Conversations(Collection<? extends Conversation> c) {
        super(c);
    }
}
