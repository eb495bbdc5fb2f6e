/*
 * Extends org.json's JSONException, so callers can catch either type for this package's parse
 * errors.
 */
package com.keepc.json.me;

/**
 * JSON解析出错
 */
public class JSONException extends org.json.JSONException {
	public JSONException(String message) {
		super(message);
	}
}
