/*
 * Checked exception carrying the message of a JSON parse or lookup failure.
 */
package renlario.client.protocol.json;

/**
 * Thrown by JsonTokener, JsonObject and JsonArray on malformed or missing JSON values.
 */
public class JsonException extends Exception
{
	public JsonException(String message)
	{
		super(message);
	}
}
