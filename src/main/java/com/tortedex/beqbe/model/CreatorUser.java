/*
 * Serializable holder for a creator's person type, city and country.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class CreatorUser implements Serializable {

    public String person_type;
    public String city;
    public String country;
}
