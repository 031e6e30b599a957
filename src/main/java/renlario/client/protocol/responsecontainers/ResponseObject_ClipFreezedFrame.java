/*
 * Carries one frozen video frame together with its clip uid, dimensions and orientation, and gives
 * a text summary through toString.
 */
package renlario.client.protocol.responsecontainers;

public class ResponseObject_ClipFreezedFrame
{
	public String mUid              = null;
	public int    mVideoWidth       = 0;
	public int    mVideoHeight      = 0;
	public int    mVideoOrientation = 0;
	public byte[] mFreezedFrameBuff = null;
    /**
     * Kept apart from the array, and nothing here ties it to mFreezedFrameBuff.length.
     */
    public int    mFreezedFrameBuffSize = 0;

    @Override
    public String toString()
    {
		// The buffer is appended as Java's default array string, a type and hash, so the frame
		// bytes never appear.
		StringBuilder sb = new StringBuilder();

		sb.append("ResponseObject_ClipFreezedFrame [mUid=")
		  .append(mUid).append(", mVideoWidth=")             .append(mVideoWidth)
		  .append(", mVideoHeight=")                         .append(mVideoHeight)
		  .append(", mVideoOrientation=")                    .append(mVideoOrientation)
		  .append(" , mFreezedFrameBuff=")                   .append(mFreezedFrameBuff)
		  .append(", mFreezedFrameBuffSize=")                .append(mFreezedFrameBuffSize)
		  .append("]");

		return sb.toString();
    }
}
