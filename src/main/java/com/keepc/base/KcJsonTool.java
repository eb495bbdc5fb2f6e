/*
 * Reads one JSON value as text, turning a missing key, for which this package's JSONObject.get
 * returns null, into "".
 */
package com.keepc.base;

import com.keepc.json.me.JSONObject;

public class KcJsonTool {
	/**
	 * 取JSON中的字符串，没有该键时返回空串
	 */
	public static String GetStringFromJSON(JSONObject json, String key) {
		Object value = json.get(key);
		return value == null ? "" : value.toString();
	}
}
