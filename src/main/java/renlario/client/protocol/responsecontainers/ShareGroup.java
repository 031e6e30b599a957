package renlario.client.protocol.responsecontainers;

/**
 * Plain holder for a url, host and port. The port stays 0 until assigned.
 */
public class ShareGroup {
    public String url;
    public String host;
    public int port;
    /** 1 marks the group whose value is the clip bitrate. */
    public int type;
    public String value;
}
