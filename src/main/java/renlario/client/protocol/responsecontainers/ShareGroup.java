package renlario.client.protocol.responsecontainers;

/**
 * Plain holder for a url, host and port. The port stays 0 until assigned.
 */
public class ShareGroup {
    public String url;
    public String host;
    public int port;
}
