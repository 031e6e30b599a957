/*
 * Holds an uploading clip's uid, the count of stored clips and the current clip's upload percent,
 * and toString lists all three.
 */
package renlario.client.protocol.responsecontainers;

//Combine all the needed data about uploading clip
public class ResponseObject_UploadStatus
{
	public String	mUID;
	public int		mNumberOfStoredClips, mCurrClipPercentUploaded;

	@Override
	public String toString()
	{
		return new StringBuilder().append("ResponseObject_UploadStatus [mUID=")
				.append(mUID)
				.append(", mNumberOfStoredClips=")
				.append(mNumberOfStoredClips)
				.append(", mCurrClipPercentUploaded=")
				.append(mCurrClipPercentUploaded)
				.append("]")
				.toString();
	}
}
