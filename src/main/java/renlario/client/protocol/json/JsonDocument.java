/*
 * Parses a JSON text once into a root object, then answers path queries on it through find.
 */
package renlario.client.protocol.json;

public class JsonDocument extends JsonObject
{
	JsonObject root = null;
	
	public JsonDocument( String json )
	{
		JsonTokener tokener = new JsonTokener(json);
		try
		{
			// A parse error, or a top-level value that is not an object, leaves root null.
			root = (JsonObject) tokener.nextValue();
		}
		catch (Exception e)
		{
		}
		
	}
	
	public JsonObject getRoot()
	{
		return root;
	}
	
	public JsonObject query( String path )
	{
		if( root == null )
		{
			return null;
		}
		
		try
		{
			return root.find( path );
		} catch (JsonException e)
		{
			return null;
		}
	}
}
