package com.tortedex.beqbe.model;

import java.util.Date;

/**
 * Holds one library entry's dates, flags and string fields; the static strings give the status
 * values pending, accepted and rejected and the record kinds Subscription, Creation and
 * Friendship.
 */
public class LibraryRecord {

    public static String PENDING = "pending";
    public static String ACCEPTED = "accepted";
    public static String REJECTED = "rejected";
    public static String SUBSCRIPTION = "Subscription";
    public static String CREATION = "Creation";
    public static String FRIENDSHIP = "Friendship";

    public Date library_reccord_date;
    public Date last_access;
    /**
     * Boxed, so each may be null when not set.
     */
    public Boolean direct;
    public Boolean muted;
    public String friendship_status;
    public String library_record_type;
}
