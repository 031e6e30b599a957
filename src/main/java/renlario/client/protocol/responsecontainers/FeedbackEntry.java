/*
 * Empty type with no fields or methods; instances carry nothing.
 */
package renlario.client.protocol.responsecontainers;

public class FeedbackEntry {
}
