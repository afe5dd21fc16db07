/*
 * Converts between JSON text and plain Java values. Decoding walks the parsed tree recursively
 * into Maps, Lists and org.json scalar values; encoding wraps the object by the org.json rules and
 * prints it.
 */
package com.sylelor.sdk.misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils
{
	/**
	 * A JSON object becomes a Map and an array a List, nested too; JSON null becomes null.
	 * Malformed JSON gives null.
	 */
	public static Object JSONDecode(String json)
	{
		try
		{
			// nextValue also accepts a bare scalar, so a number or a quoted string decodes to that
			// value itself rather than to a container.
			return fromJSON(new JSONTokener(json).nextValue());
		}
		catch(JSONException e)
		{
			return null;
		}
	}

	public static String JSONEncode(Object object)
	{
		Object json = JSONObject.wrap(object);
		// A wrapped string is quoted so the output stays JSON text; for example, a encodes as "a"
		// with quotes. A Map becomes a JSON object, and null becomes null.
		return (json instanceof String) ? JSONObject.quote((String)json) : String.valueOf(json);
	}

	private static Object fromJSON(Object value) throws JSONException
	{
		if(value instanceof JSONObject)
		{
			JSONObject object = (JSONObject)value;
			// LinkedHashMap keeps the order in which the JSONObject's key iterator returned the
			// keys.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for(Iterator<String> keys = object.keys(); keys.hasNext();)
			{
				String key = keys.next();
				map.put(key, fromJSON(object.get(key)));
			}
			return map;
		}
		if(value instanceof JSONArray)
		{
			JSONArray array = (JSONArray)value;
			List<Object> list = new ArrayList<Object>();
			for(int i = 0; i < array.length(); i++)
			{
				list.add(fromJSON(array.get(i)));
			}
			return list;
		}
		return (value == JSONObject.NULL) ? null : value;
	}
}
