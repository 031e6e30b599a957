/*
 * Holds mutable state for one recording clip and turns its semicolon-separated message string into
 * a thumbnail URL. The static getThumbnailUrl splits the message and reads the server address,
 * port and session id at EFlixMessageToken positions. For large thumbnails it builds a live-server
 * URL, through a CDN host when the setting allows. For other thumbnails it builds a stored-file
 * image URL. The instance overload passes m_videoMsgData, so the URL can only be built once that
 * field is set.
 */
package renlario.client.protocol.responsecontainers;

import android.text.TextUtils;

import com.SolsaTia.SolsaTiaI.EFlixMessageToken;

import renlario.client.RenlarioSDK;
import renlario.client.application.AppSettings;

import java.util.Date;

// Combine all the needed data about recording clip
public class ResponseObject_ClipDetails
{
	public String	m_uid				= null;
	public String	mSessionId			= null;
	public String	m_videoMsgData		= null;
	public int		m_videoWidth		= 0;
	public int		m_videoHeight		= 0;
	public long		mTotalByteSize		= 0;
	public long		mTotalBytesBroadcasted		= 0;
	public double	mDurationInSeconds	= 0;
	public Date		mRecordingStartDate	= null;
	public boolean	mIsUploading		= false;
	public boolean	mIsRecording		= false;
	/**
	 * Read from the AppSettings singleton each time an instance is created, so later setting
	 * changes do not touch existing clips.
	 */
	public int		mFlixBroadcastType	= AppSettings.getInstance().defaultBroadcastType;
	public int		mNumberOfPictures	= 0;
	/** time stamps of the last video and audio packets **/
	public long   	mLastVideoPacketTs	= 0;
	public long   	mLastAudioPacketTs	= 0;
	/**
	 * Both session enums start as UNKNOWN; if either is later set to null, toString prints a
	 * marker instead of throwing.
	 */
	public RenlarioSDK.SessionType		mSessionType   		= RenlarioSDK.SessionType.UNKNOWN;
	public RenlarioSDK.SessionSubType	mSessionSubType		= RenlarioSDK.SessionSubType.UNKNOWN;
	
	// Last picture data
	public byte[] mLastPictureData = null;

	public String getThumbnailUrl(int size, boolean largeThumb)
	{
		return getThumbnailUrl(this.m_videoMsgData, size, largeThumb);
	}

	/**
	 * @return true in case session ID is already set
	 */
	public boolean hasSessionId()
	{
		// TextUtils.isEmpty treats null and the empty string alike, so both count as unset.
		return !TextUtils.isEmpty(mSessionId);
	}

	@Override
	public String toString()
	{
		return new StringBuilder()
				.append("ResponseObject_ClipDetails [m_uid=")
				.append(m_uid)
				.append(", m_SessionId=")
				.append(mSessionId)
				.append(", m_videoMsgData=")
				.append(m_videoMsgData)
				.append(", m_videoWidth=")
				.append(m_videoWidth)
				.append(", m_videoHeight=")
				.append(m_videoHeight)
				.append(", mTotalByteSize=")
				.append(mTotalByteSize)
				.append(", mTotalBytesBroadcasted=")
				.append(mTotalBytesBroadcasted)
				.append(", mDurationInSeconds=")
				.append(mDurationInSeconds)
				.append(", mRecordingStartDate=")
				.append(mRecordingStartDate)
				.append(", mIsUploading=")
				.append(mIsUploading)
				.append(", mIsRecording=")
				.append(mIsRecording)
				.append(", mFlixBroadcastType=")
				.append(mFlixBroadcastType)
				.append(", mNumberOfPictures=")
				.append(mNumberOfPictures)
				.append(", mLastVideoPacketTs=")
				.append(mLastVideoPacketTs)
				.append(", mLastAudioPacketTs=")
				.append(mLastAudioPacketTs)
				.append(", mSessionType=")
				.append(mSessionType != null ? mSessionType.name() : "NULL SESSION TYPE?!")
				.append(", mSessionSubType=")
				.append(mSessionSubType != null ? mSessionSubType.name() : "NULL SESSION SUBTYPE?!")
				.append("]")
				.toString();
	}

	public static String getThumbnailUrl(String vdMsg, int thumbnailSize, boolean largeThumb)
	{
		// TextUtils.isEmpty also makes null and empty messages return null here.
		if (TextUtils.isEmpty(vdMsg) || vdMsg.startsWith("http://") || vdMsg.startsWith("file://"))
		{
			// String vdMsg may contain a URL or a file:// link - ignore
			return null;
		}

		// split never returns null. Fewer fields than the token indexes return null.
		String[] params = vdMsg.split(";");
		// The array must be longer than the largest of the three token indexes, so every read
		// below stays in bounds; for example, a largest index of 4 needs at least five fields.
		if (params == null || params.length <= Math.max(EFlixMessageToken.eFlixMessageTokenLiveServerIPv4.getValue(),
				Math.max(EFlixMessageToken.eFlixMessageTokenLiveServerPort.getValue(),
						EFlixMessageToken.eFlixMessageTokenSessionID.getValue())))
		{
			return null;
		}

		String ip = params[EFlixMessageToken.eFlixMessageTokenLiveServerIPv4.getValue()];
		String port = params[EFlixMessageToken.eFlixMessageTokenLiveServerPort.getValue()];
		String sid = params[EFlixMessageToken.eFlixMessageTokenSessionID.getValue()];
		String domain;

		if (ip == null || port == null || sid == null)
		{
			return null;
		}

		String url = null;

		// Large thumbnails come from the live server, optionally reached through a CDN host.
		if (largeThumb)
		{
			// The CDN field is read only when the override setting is on and the message has more
			// than nine fields.
			if ((AppSettings.getInstance().isCdnOverridden()) && (params.length > 9))
			{
				domain = params[EFlixMessageToken.eFlixMessageTokenLiveServerCdnDns.getValue()];
				if (!TextUtils.isEmpty(domain))
				{
					// String.replace renames every occurrence of livecdn in the host, not just the
					// first.
					if (domain.contains("livecdn"))
					{
						domain = domain.replace("livecdn", "live1cdn");
					}
					url = "http://" + domain + "/"
							+ ip + "/getthumb?sid=" + sid + "&Size=" + thumbnailSize;
				}
			}
			// Falls back to ip:port when the override is off, fields are missing or the CDN field
			// was empty.
			if (url == null)
			{
				url = "http://" + ip + ":" + port + "/getthumb?sid=" + sid + "&Size=" + thumbnailSize;
			}
		}
		else
		{
			// Other thumbnails need more than seven fields plus a non-empty SID hash and domain;
			// otherwise url stays null.
			if (params.length > 7)
			{
				String sidHash = params[EFlixMessageToken.eFlixMessageTokenSIDHash.getValue()];
				domain = params[EFlixMessageToken.eFlixMessageTokenStoredFileServerCdnDns.getValue()];

				if (!TextUtils.isEmpty(sidHash)
						&& !TextUtils.isEmpty(domain))
				{
					// Only the first matching rename applies, and both rename targets are the same
					// host.
					if (domain.contains("s3videocdn"))
						domain = domain.replace("s3videocdn", "s7videocdn");
					else if (domain.contains("s6videocdn"))
						domain = domain.replace("s6videocdn", "s7videocdn");

					String[] split = domain.split("/");

					if (split != null && split.length > 1)
						url = new StringBuilder().append("http://")
								.append(split[0]).append("/").append("img.")
								.append(split[1]).append("/").append(sidHash).append("_")
								.append(thumbnailSize).append(".jpg").toString();
					else
						url = new StringBuilder().append("http://img.")
								.append(domain).append("/").append(sidHash).append("_")
								.append(thumbnailSize).append(".jpg").toString();
				}
			}

		}

		return url;
	}

}
