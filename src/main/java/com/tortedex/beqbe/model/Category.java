/*
 * Category tree node with names in several languages. getTranslation picks a name by the content
 * language, falling back to the JVM default language and then to the es entry.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;
import com.tortedex.beqbe.utils.ContentTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Category implements Serializable {

	/**
	 * Shared instance that carries the constructor defaults; its fields are public and mutable.
	 */
	public static final Category EMPTY = new Category();

	public int id;
	public String name;
	public HashMap<String, String> translations;
	public boolean selected;
	public List<Category> children;
	@SerializedName("parent_id")
	public Integer parentId;
	
	@SerializedName("locales")
	public String locales;

	/**
	 * Sets id and parentId to -1, and gives name, translations, children and locales empty,
	 * non-null values.
	 */
	public Category() {
		id = -1;
		name = "";
		translations = new HashMap<String, String>();
		selected = false;
		children = new ArrayList<Category>();
		parentId = -1;
		locales = "";
	}

	public String getTranslation() {
		String locale = ContentTypes.CONTENT_LANGUAGE;
		if (locale.isEmpty()) {
			locale = Locale.getDefault().getLanguage();
		}
		String translation = translations.get(locale);
		// Can still return null when neither locale has an entry.
		if (translation == null) {
			translation = translations.get("es");
		}
		return translation;
	}
}
