/*
 * Named ArrayList of CubeViewIng items, with no members of its own.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class CubeViewIngs extends ArrayList<CubeViewIng> {
}
