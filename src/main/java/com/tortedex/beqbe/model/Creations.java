package com.tortedex.beqbe.model;

import java.util.ArrayList;

/**
 * Named list type for a user's or a box's creations.
 */
public class Creations extends ArrayList<Creation> {
    public Creations() {
    }
}
