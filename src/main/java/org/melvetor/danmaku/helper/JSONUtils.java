/*
 * Wraps org.json lookups so they fall back to the caller's value instead of throwing, by catching
 * the lookup's JSONException and the NullPointerException of a null object.
 */
package org.melvetor.danmaku.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each getter gives defaultValue for a null object, a missing key or a value of the wrong type.
 */
public class JSONUtils {

	public static String getString(JSONObject jsonObject, String key, String defaultValue) {
		try {
			return jsonObject.getString(key);
		} catch (JSONException | NullPointerException e) {
			return defaultValue;
		}
	}

	public static int getInt(JSONObject jsonObject, String key, int defaultValue) {
		try {
			// A numeric string such as "12" also parses to 12.
			return jsonObject.getInt(key);
		} catch (JSONException | NullPointerException e) {
			return defaultValue;
		}
	}

	public static long getLong(JSONObject jsonObject, String key, long defaultValue) {
		// Numbers too large for an int but within a long are read whole here.
		try {
			return jsonObject.getLong(key);
		} catch (JSONException | NullPointerException e) {
			return defaultValue;
		}
	}

	public static JSONObject getJSONObject(JSONObject jsonObject, String key, JSONObject defaultValue) {
		try {
			// Only an actual JSON object counts; any other value gives defaultValue.
			return jsonObject.getJSONObject(key);
		} catch (JSONException | NullPointerException e) {
			return defaultValue;
		}
	}

	public static JSONArray getJSONArray(JSONObject jsonObject, String key, JSONArray defaultValue) {
		try {
			return jsonObject.getJSONArray(key);
		} catch (JSONException | NullPointerException e) {
			return defaultValue;
		}
	}
}
