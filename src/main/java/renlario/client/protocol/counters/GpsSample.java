package renlario.client.protocol.counters;

/**
 * One sample queued on a clip; it carries no fields of its own.
 */
public class GpsSample {
}
