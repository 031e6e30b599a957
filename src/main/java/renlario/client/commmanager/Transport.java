package renlario.client.commmanager;

/**
 * Marker type for HttpProvider; it declares no methods.
 */
public interface Transport
{
	/**
	 * Runs the request and writes the outcome into its fields.
	 */
	void execute(Request req);
}
