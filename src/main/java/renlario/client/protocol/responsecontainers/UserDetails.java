/*
 * Plain holder of five public string fields, with no behavior.
 */
package renlario.client.protocol.responsecontainers;

public class UserDetails {
    public String label;
    public String region;
    public String token;
    public String userAgent;
    public String version;
}
