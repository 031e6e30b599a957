/*
 * Holds a JSON object's name-value pairs in insertion order. It offers typed reads that throw
 * JsonException on missing or mistyped names, optional reads that fall back to defaults, path
 * lookup through nested objects, and compact serialization.
 */
package renlario.client.protocol.json;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object as read by JsonTokener: names map to String, Integer, Long, Boolean, JsonObject,
 * JsonArray or NULL, kept in the order they were put.
 */
public class JsonObject
{
	/** The JSON literal null. */
	public static final Object NULL = new Object()
	{
		@Override
		public String toString()
		{
			return "null";
		}
	};

	public static final Boolean TRUE = Boolean.TRUE;

	public static final Boolean FALSE = Boolean.FALSE;

	/**
	 * A Java null from this map means the name is absent, which is why JSON null is stored as the
	 * NULL sentinel rather than as null.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public JsonObject put(String name, Object value)
	{
		values.put(name, value);
		return this;
	}

	public Object opt(String name)
	{
		return values.get(name);
	}

	public Object get(String name) throws JsonException
	{
		Object value = values.get(name);
		// A name put with a null value also reads as not found here.
		if (value == null)
		{
			throw new JsonException("JsonObject[" + name + "] not found.");
		}
		return value;
	}

	public boolean getBoolean(String name) throws JsonException
	{
		Object value = get(name);
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		// Non-Boolean values are matched by their text, ignoring case, so "TRUE" gives true.
		if ("true".equalsIgnoreCase(value.toString()))
		{
			return true;
		}
		if ("false".equalsIgnoreCase(value.toString()))
		{
			return false;
		}
		throw new JsonException("JsonObject[" + name + "] is not a Boolean.");
	}

	public boolean optBoolean(String name, boolean defaultValue)
	{
		try
		{
			// Returns the default both when the name is missing and when its value is not
			// boolean-like, for example 3.
			return values.containsKey(name) ? getBoolean(name) : defaultValue;
		}
		catch (JsonException e)
		{
			return defaultValue;
		}
	}

	public int getInt(String name) throws JsonException
	{
		Object value = get(name);
		// Same conversion as JsonArray.getInt: "7" gives 7 and "x" throws.
		if (value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		try
		{
			return Integer.parseInt(value.toString());
		}
		catch (NumberFormatException e)
		{
			throw new JsonException("JsonObject[" + name + "] is not a number.");
		}
	}

	public Enumeration<String> keys()
	{
		return Collections.enumeration(values.keySet());
	}

	/**
	 * Follows a '/' separated path of names through nested objects, e.g. "video/ports".
	 */
	public JsonObject find(String path) throws JsonException
	{
		JsonObject current = this;
		for (String name : path.split("/"))
		{
			// Empty segments are skipped, so "/video//ports/" resolves like "video/ports", and ""
			// returns this object.
			if (name.length() == 0)
			{
				continue;
			}
			Object value = current.get(name);
			if (!(value instanceof JsonObject))
			{
				throw new JsonException("JsonObject[" + name + "] is not a JsonObject.");
			}
			current = (JsonObject) value;
		}
		return current;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			// A length above 1 means an entry already follows the opening brace, so a comma is
			// due.
			if (sb.length() > 1)
			{
				sb.append(',');
			}
			sb.append('"').append(entry.getKey()).append("\":");
			Object value = entry.getValue();
			if (value instanceof String)
			{
				sb.append('"').append(value).append('"');
			}
			else
			{
				sb.append(value);
			}
		}
		return sb.append('}').toString();
	}
}
