package renlario.client;

/**
 * Information needed to find things on outside server(s)
 *
 */
@SuppressWarnings("unused")
public final class ServerConfig {
	/**
	 * Host for the streaming server.
	 */
	public static String host = "streaming-server.example";

	/**
	 * Base URL built on the host.
	 */
	public static String baseUrl = "streaming-server.example/app";
}
