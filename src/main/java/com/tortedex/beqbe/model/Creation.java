/*
 * A listed cube with its name, visibility, creator and last update; equality and hashing use id,
 * name, visibility and update time, and the order is by update time.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A cube as listed among a user's creations. Newest first.
 */
public class Creation implements Serializable, Comparable<Creation> {
    public int id;
    public String name;
    public boolean is_public;
    public int creator_user_id;
    public Date updated_at;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Creation)) return false;
        Creation c = (Creation) o;
        // creator_user_id is left out of the comparison; hashCode uses only id and name, a subset
        // of these fields, so equal creations hash alike.
        return id == c.id && is_public == c.is_public
                && (name == null ? c.name == null : name.equals(c.name))
                && (updated_at == null ? c.updated_at == null : updated_at.equals(c.updated_at));
    }

    @Override
    public int hashCode() {
        return 31 * id + (name == null ? 0 : name.hashCode());
    }

    @Override
    public int compareTo(Creation o) {
        if (o.updated_at != null && updated_at != null) return o.updated_at.compareTo(updated_at);
        return -1;
    }
}
