package com.tortedex.beqbe.model;

import java.util.ArrayList;

/**
 * Named list type for the imported phone-book contacts.
 */
public class Contacts extends ArrayList<Contact> {
    /**
     * Serializing this list throws, because its elements are not Serializable.
     */
    public Contacts() {
    }
}
