/*
 * Pairs an event code with an integer of event info, and toString prints both.
 */
package renlario.client.protocol.responsecontainers;

public class ResponseObject_IncomingClipInfo
{
	public int mEvent;
	public int mEventInfo;

	@Override
	public String toString()
	{
		return new StringBuilder().append("ResponseObject_IncomingClipInfo [mEvent=")
				.append(mEvent)
				.append(", mEventInfo=")
				.append(mEventInfo)
				.append("]")
				.toString();
	}

}
