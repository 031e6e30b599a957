/*
 * Contract for objects that can render themselves as JSON text.
 */
package renlario.client.protocol.json;

public interface JsonSerializable {
	public String toJson();
}
