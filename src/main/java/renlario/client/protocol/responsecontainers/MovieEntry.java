/*
 * Data holder with one public message string and no behavior.
 */
package renlario.client.protocol.responsecontainers;

public class MovieEntry {

    public String message;
}
