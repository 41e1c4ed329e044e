/*
 * Serializable listing record with an id, name, description, type and its attached cubes.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.List;

public class Listing implements Serializable{
    public int id;
    public String name;
    public String description;
    public String type;
    public List<AttachedCube> qubes;
}
