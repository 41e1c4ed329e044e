/*
 * Serializable data holder for one user's account and profile fields, including credentials, with
 * the link and category id lists starting empty rather than null.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class User implements Serializable {
    public int id;
    public String email;
    public String name;
    public String lastName;
    public String auth_token;
    public String phone;
    public String city;
    public String country;
    public String gender;
    public String person_type;
    public int mobile; // Not 1-0 but number
    public String image;
    public int birthyear;
    public List<Link> links = new ArrayList<>();
    public String uid;
    public List<Integer> category_ids = new ArrayList<>();
    public boolean terms_of_use;
    public String invite_code;
    public String password;
    public String password_confirmation;
    /**
     * Fixed per instance, so every User reports its registration origin as mobile.
     */
    public final String registration_origin = "mobile";
    public String locale;
}
