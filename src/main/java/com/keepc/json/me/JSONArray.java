/*
 * Parses a JSON array with Android's org.json and hands out nested objects and arrays as this
 * package's JSONObject and JSONArray, wrapping parse errors in this package's JSONException. The
 * constructor parses once into a list of raw elements for the superclass, and the overridden
 * getters convert an element on each access through JSONObject.toMe.
 */
package com.keepc.json.me;

/**
 * 在Android的org.json上取值，元素中的对象和数组以本包的类型返回
 */
public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
		super();
	}

	public JSONArray(String source) throws JSONException {
		super(parse(source));
	}

	private static java.util.Collection<Object> parse(String source) throws JSONException {
		try {
			org.json.JSONArray array = new org.json.JSONArray(source);
			java.util.List<Object> items = new java.util.ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				items.add(array.opt(i));
			}
			return items;
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		} catch (NullPointerException e) {
			throw new JSONException("null source");
		}
	}

	@Override
	public Object get(int index) throws JSONException {
		Object value = opt(index);
		// An index outside the array makes opt return null, which is reported as not found.
		if (value == null) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		// The conversion runs on every call, so two gets of the same nested element return
		// separate copies, and changes made to one are not seen in this array.
		return JSONObject.toMe(value);
	}

	@Override
	public String getString(int index) throws JSONException {
		return get(index).toString();
	}

	@Override
	public JSONObject getJSONObject(int index) throws JSONException {
		Object value = get(index);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
	}

	@Override
	public JSONArray getJSONArray(int index) throws JSONException {
		Object value = get(index);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
	}
}
