package com.tortedex.beqbe.model;

/**
 * A phone-book entry: name and e-mail.
 */
public class Contact {
    /**
     * Contact is not Serializable, so it cannot travel as a Serializable Intent extra.
     */
    public String name;
    public String email;
}
