/*
 * A plain ArrayList of Alert, giving the list a named type of its own.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Alerts extends ArrayList<Alert> {
	
}
