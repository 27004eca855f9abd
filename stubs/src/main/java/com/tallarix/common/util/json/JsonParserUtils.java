/*
 * Stand-in for the maker's JSON utility library, which no registry serves. Hands on to Gson.
 */
package com.tallarix.common.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class JsonParserUtils {

	private static final JsonParserUtils instance = new JsonParserUtils();

	private static final TypeToken<Map<String, Object>> MAP_TYPE = new TypeToken<Map<String, Object>>() {};

	public static JsonParserUtils getDefault() {
		return instance;
	}

	/**
	 * @return the JSON object as a map, or null when the text is not a JSON object
	 */
	public Map<String, Object> jsonToMap(String json) {
		try {
			return new Gson().fromJson(json, MAP_TYPE.getType());
		} catch (JsonParseException e) {
			return null;
		}
	}

	public String serializeJSON(Map<String, Object> data, boolean pretty) {
		GsonBuilder builder = new GsonBuilder().serializeNulls();
		if (pretty) {
			builder.setPrettyPrinting();
		}
		return builder.create().toJson(data);
	}
}
