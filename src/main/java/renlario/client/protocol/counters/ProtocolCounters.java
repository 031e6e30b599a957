/*
 * Public mutable tallies of bytes, frames, errors, retries, drops and timeouts.
 */
package renlario.client.protocol.counters;

public class ProtocolCounters
{
	public long totalBytes = 0;
	public int frames = 0;
	public int errors = 0;
	public int retries = 0;
	public int drops = 0;
	public int timeouts = 0;
}
