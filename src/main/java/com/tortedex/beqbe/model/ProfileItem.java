/*
 * Serializable wrapper whose profile field holds a Cube, not a Profile.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class ProfileItem implements Serializable
{
    public Cube profile;
}
