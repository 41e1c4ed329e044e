/*
 * ArrayList of Followed entries, with a copy constructor taking another Followeds.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Followeds extends ArrayList<Followed> {

    public Followeds() {

    }

    public Followeds(Followeds followeds) {
        super(followeds);
    }
}
