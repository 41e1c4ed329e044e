/*
 * A plain ArrayList of BoxNew under its own named type.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class BoxesNew extends ArrayList<BoxNew>{	
}
