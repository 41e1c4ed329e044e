/*
 * Serializable personal details; the explicit serialVersionUID stays fixed when the class changes.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class PersonalData implements Serializable
{
    private static final long serialVersionUID = 1023159355348512159L;
    public int birthyear;
    public String city;
    public String country;
    public String email;
    public String gender;
}
