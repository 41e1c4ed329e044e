/*
 * Named box of Cube items; qubes starts as an empty Cubes list, while boxed_qube_ids stays null
 * until set.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.List;

public class Box implements Serializable{
	
	public int id;
	public String name;
	public Boolean published;
	public Boolean highlighted;
	public Cubes qubes = new Cubes();
	public List<Integer> boxed_qube_ids;
}
