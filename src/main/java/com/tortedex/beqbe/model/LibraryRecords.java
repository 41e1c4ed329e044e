/*
 * An ArrayList of LibraryRecord entries with no members of its own.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class LibraryRecords extends ArrayList<LibraryRecord> {
}
