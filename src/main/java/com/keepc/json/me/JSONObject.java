/*
 * Parses JSON with Android's org.json but hands out nested objects and arrays as this package's
 * types. The string constructor parses into an ordered map for the superclass. toMe converts any
 * plain org.json child on access by reparsing its text. require gives the throwing getters one
 * shared "not found" error, while get alone swallows failures and returns null.
 */
package com.keepc.json.me;

/**
 * 在Android的org.json上取值：get()对不存在的键返回null，其它取值方法在键不存在或类型不对时抛出JSONException
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(String source) throws JSONException {
		super(parse(source));
	}

	private static java.util.Map<String, Object> parse(String source) throws JSONException {
		try {
			org.json.JSONObject object = new org.json.JSONObject(source);
			java.util.Map<String, Object> values = new java.util.LinkedHashMap<String, Object>();
			java.util.Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				values.put(key, object.opt(key));
			}
			return values;
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		} catch (NullPointerException e) {
			throw new JSONException("null source");
		}
	}

	private JSONObject(org.json.JSONObject copy) throws JSONException {
		// Goes through the text form, so the result is a deep copy detached from the source
		// object.
		this(copy.toString());
	}

	static Object toMe(Object value) throws JSONException {
		// The second test leaves values already of this package's type as they are, so they are
		// not reparsed.
		if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
			return new JSONArray(value.toString());
		}
		return value;
	}

	private Object require(String name) throws JSONException {
		// opt returns null only for a missing key; an explicit JSON null comes back as
		// JSONObject.NULL and is passed through.
		Object value = opt(name);
		if (value == null) {
			throw new JSONException("JSONObject[" + name + "] not found.");
		}
		return value;
	}

	@Override
	public Object get(String name) {
		try {
			// Unlike org.json's get, which throws for a missing key, this returns null, which
			// KcJsonTool turns into "".
			return toMe(opt(name));
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public String getString(String name) throws JSONException {
		return require(name).toString();
	}

	@Override
	public int getInt(String name) throws JSONException {
		Object value = require(name);
		if (value instanceof Number) {
			// Numeric values are truncated toward zero, so 3.7 gives 3.
			return ((Number) value).intValue();
		}
		try {
			// Text is parsed as a double and then truncated, so "12.9" gives 12 and "1e3" gives
			// 1000, while "abc" throws.
			return (int) Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + name + "] is not a number.");
		}
	}

	@Override
	public long getLong(String name) throws JSONException {
		Object value = require(name);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return (long) Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + name + "] is not a number.");
		}
	}

	@Override
	public boolean getBoolean(String name) throws JSONException {
		Object value = require(name);
		// Accepts Boolean values or the strings "true" and "false" in any case, so "TRUE" gives
		// true; "1" or "yes" throws.
		if (Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString())) {
			return true;
		}
		if (Boolean.FALSE.equals(value) || "false".equalsIgnoreCase(value.toString())) {
			return false;
		}
		throw new JSONException("JSONObject[" + name + "] is not a Boolean.");
	}

	@Override
	public JSONObject getJSONObject(String name) throws JSONException {
		Object value = toMe(require(name));
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new JSONException("JSONObject[" + name + "] is not a JSONObject.");
	}

	@Override
	public JSONArray getJSONArray(String name) throws JSONException {
		Object value = toMe(require(name));
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new JSONException("JSONObject[" + name + "] is not a JSONArray.");
	}
}
