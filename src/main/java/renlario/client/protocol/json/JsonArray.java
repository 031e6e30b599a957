/*
 * Parses a bracketed JSON array from a JsonTokener into an ordered list, then offers indexed reads
 * that check range and type, plus a compact toString. Values come from tokener.nextValue, so
 * nested objects and arrays arrive already parsed.
 */
package renlario.client.protocol.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array read by JsonTokener.
 */
public class JsonArray
{
	private final List<Object> values = new ArrayList<Object>();

	/**
	 * Reads "[value, value, ...]" from the tokener; a trailing separator before ']' is allowed.
	 */
	public JsonArray(JsonTokener tokener) throws JsonException
	{
		if (tokener.nextClean() != '[')
		{
			throw tokener.syntaxError("A JSONArray text must start with '['");
		}
		// An empty array "[]" ends here with no values.
		if (tokener.nextClean() == ']')
		{
			return;
		}
		// Pushes the character back so nextValue reads the first value from its start.
		tokener.back();
		for (;;)
		{
			values.add(tokener.nextValue());
			switch (tokener.nextClean())
			{
			// A ';' is taken as a separator just like ','.
			case ';':
			case ',':
				// A separator directly before ']' ends the array, so "[1,2,]" yields two values.
				if (tokener.nextClean() == ']')
				{
					return;
				}
				tokener.back();
				break;
			case ']':
				return;
			default:
				throw tokener.syntaxError("Expected a ',' or ']'");
			}
		}
	}

	public int length()
	{
		return values.size();
	}

	public Object get(int index) throws JsonException
	{
		if (index < 0 || index >= values.size())
		{
			throw new JsonException("JsonArray[" + index + "] not found.");
		}
		return values.get(index);
	}

	public int getInt(int index) throws JsonException
	{
		Object value = get(index);
		// Numbers convert by intValue; anything else is parsed from its text, so a String "42"
		// gives 42 and "4.2" throws.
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
			throw new JsonException("JsonArray[" + index + "] is not a number.");
		}
	}

	public JsonObject getJsonObject(int index) throws JsonException
	{
		Object value = get(index);
		if (!(value instanceof JsonObject))
		{
			throw new JsonException("JsonArray[" + index + "] is not a JsonObject.");
		}
		return (JsonObject) value;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.size(); i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			Object value = values.get(i);
			// Strings are wrapped in quotes; other values print by toString, so NULL prints as
			// null.
			if (value instanceof String)
			{
				sb.append('"').append(value).append('"');
			}
			else
			{
				sb.append(value);
			}
		}
		return sb.append(']').toString();
	}
}
