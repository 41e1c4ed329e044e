/*
 * An ArrayList of Category whose three constructors only pass through to the matching ArrayList
 * constructors.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;
import java.util.Collection;

public class Categories extends ArrayList<Category> {

	@SuppressWarnings("unused")
	public Categories() {
		super();
	}

	@SuppressWarnings("unused")
	public Categories(int capacity) {
		super(capacity);
	}

	@SuppressWarnings("unused")
	public Categories(Collection<? extends Category> c) {
		super(c);
	}

}
