/*
 * Builds a tree of Category objects from nested JSON and holds the fields ORMLite stores for each
 * one. fromJSONArray and fromJSON call each other: a category's children array is parsed with the
 * new category passed in as parent. Each child therefore takes its parent id from the object just
 * built rather than from its own JSON. Only name, id and parent_id are persisted; the child list
 * is kept in memory only.
 */
package com.alvolio.patchapp.directory;

import com.j256.ormlite.field.DatabaseField;
import com.alvolio.android.library.logging.PatchLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {
	public static final String LOG_TAG = "PatchApp-Category";
	
	/**
	 * Each element must itself be an array whose first entry is the category object, as in
	 * [[{"id":1,"name":"A"}],[{"id":2,"name":"B"}]]. An element of any other shape is logged with
	 * its index and skipped, so the result can be shorter than the input.
	 */
	static public List<Category> fromJSONArray(JSONArray categories, Category pCategory) {
		List<Category> ret = new ArrayList<Category>();
		for (int i = 0; i < categories.length(); i++) {
			try {
				JSONObject categoryObject = categories.getJSONArray(i).getJSONObject(0);
				Category newCategory = Category.fromJSON(categoryObject, pCategory);
				ret.add(newCategory);
			} catch (JSONException e) {
				PatchLogger.e(LOG_TAG, String.format("error creating category list from json (%d): %s", i, e.getMessage()));
				continue;
			}
		}
		return ret;
	}
	
	static public Category fromJSON(JSONObject category, Category pCategory) {
		if (category == null)
			return null;
		
		Category newCategory = null;
		try {
			newCategory = new Category(category.getLong("id"));
			newCategory.setName(category.getString("name"));
			// Top-level categories use the JSON parent_id, or -1 when it is absent.
			if (pCategory != null)
				newCategory.setParent_id(pCategory.getId());
			else
				newCategory.setParent_id(category.optLong("parent_id", -1));
			JSONArray childrenJson = category.optJSONArray("children");
			if ((childrenJson == null) || (childrenJson.length() <= 0))
				return newCategory;
			
			newCategory.setChildCategoryList(Category.fromJSONArray(childrenJson, newCategory));
		} catch (JSONException e) {
			PatchLogger.e(LOG_TAG, "error creating category object from json: " + e.getMessage());
		}
		return newCategory;
	}
	
	@DatabaseField(canBeNull = false)
	private String name;
	
	@DatabaseField(canBeNull = false, id = true)
	private long id;
	
	@DatabaseField(canBeNull = true)
	private long parent_id;
	
	private List<Category> childCategoryList = new ArrayList<Category>();
	
	public Category() {
		// for the ormlite
	}
	
	public Category(long pId) {
		id = pId;
	}

	public String getName() {
		return name;
	}

	public void setName(String mName) {
		this.name = mName;
	}

	public long getId() {
		return id;
	}

	public long getParent_id() {
		return parent_id;
	}

	public void setParent_id(long parent_id) {
		this.parent_id = parent_id;
	}

	public List<Category> getChildCategoryList() {
		return childCategoryList;
	}

	public void setChildCategoryList(List<Category> childCategoryList) {
		this.childCategoryList = childCategoryList;
	}

}
