/*
 * Serializable response that sorts emails into addresses to invite, friends to follow or invite to
 * follow, and past invitations.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class EmailsResponse implements Serializable {

    public static class CanInvite {
        public String email;
        public boolean selected;
    }

    /**
     * Adds the invitation date to the inherited email and selection flag.
     */
    public static class AlreadyInvited extends CanInvite {
        public Date date;
    }

    public String[] can_invite_beqbe;

    public Friends can_follow;

    public Friends can_invite_follow;

    public List<AlreadyInvited> already_invited;
}
