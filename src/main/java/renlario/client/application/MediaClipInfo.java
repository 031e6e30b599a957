package renlario.client.application;

import renlario.client.RenlarioSDK;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-clip descriptor; the default fields are read from AppSettings once, when the object is
 * built.
 */
public class MediaClipInfo
{
	public boolean isLive;
	public RenlarioSDK.EFlixRecordingDTKFMode dtkfMode;
	public boolean hasAudio;
	public boolean hasVideo;
	public int[] frameRates;
	public int[] resolutions;
	public int sampleRate;
	public int[] bitrates;

	public String clipTitle;
	public String locale;
	public String cdnUrl;
	public String ingestHost;
	public String region;

	public String codec;
	public String container;
	public String profileName;
	public int bitrateKbps;

	public String clipId;
	public String clipUrl;

	public String userAgent;
	public String sessionToken;

	public String clipPath;

	protected String clipFolderName;
	protected int broadcastType;
	protected long createdAt = System.currentTimeMillis();
	protected long lastUpdated = System.currentTimeMillis();
	protected long clipIndex = 0;

	protected int status = 0;
	protected short frameCount = 0;
	protected short frameFlags = 0;
	protected int defaultWidth = AppSettings.getInstance().getSampleRateSetting();
	protected int defaultHeight = AppSettings.getInstance().getVideoHeight();
	protected int defaultBitrate = AppSettings.getInstance().getDualVideoQualities();

	public void setFrameFlags(int flags)
	{
		// Stored as a short, so values outside the short range wrap, e.g. 65536 becomes 0.
		frameFlags = (short) flags;
	}

	public short getFrameFlags()
	{
		return frameFlags;
	}


	public void setFrameCount(int frameCount)
	{
		// Narrowed to a short as well, so counts above 32767 become negative.
		this.frameCount = (short) frameCount;
	}

	protected int defaultFps = AppSettings.getInstance().getVideoFrameRateDefault();
	protected int defaultKeyInterval = AppSettings.getInstance().getKeyIntervalDefault();
	protected int defaultQuality = AppSettings.getInstance().getAudioChannelCount();

	public short getFrameCount()
	{
		return frameCount;
	}

	protected int defaultBuffer = AppSettings.getInstance().getVideoFps();
	protected int failureCount = 0;
	/**
	 * A random UUID with its dashes removed, giving 32 hex characters unique to each instance.
	 */
	protected String uid = UUID.randomUUID().toString().replaceAll("-", "");

	public String serverIP;
	public String serverPort;
	public String prevSessionId;
	public String sessionID;
	public boolean[] frameCompleteFlags;
	public int[] frameIndexes;
	public boolean completeFrames;
	public boolean savedClip;
	public int retryCount = 0;
	public int retryLimit;
	public AtomicBoolean ackReceived = new AtomicBoolean(false);
	public float startZoom = AppSettings.getInstance().isAppUpgradeAvailable() ? AppSettings.getInstance().getUpgradedZoom() : AppSettings.getInstance().getDefaultZoom();
	public float endZoom = AppSettings.getInstance().isAppUpgradeAvailable() ? AppSettings.getInstance().getFlashMaxLatency() : AppSettings.getInstance().getDefaultZoom();
	public String outputPath;

	@Override
	public String toString()
	{
		// Lists identifying and session fields only; media settings and tokens are left out.
		return "MediaClipInfo{" + "mClipIndex=" + clipIndex + ", status=" + status + ", mUID='" + uid + '\'' + ", m_sessionID='" + sessionID + '\'' + ", m_clipFolderName='" + clipFolderName + '\'' + ", m_videoServerIP='" + serverIP + '\'' + ", m_videoServerPort='" + serverPort + '\'' + ", mFlixBroadcastType=" + broadcastType + ", m_id='" + clipId + '\'' + ", m_ackReceived=" + ackReceived + ", m_isSavedClip=" + savedClip + ", mShouldCompleteFrames=" + completeFrames + '}';
	}

	public int getDefaultQuality()
	{
		return defaultQuality;
	}

	public int getDefaultFps()
	{
		return defaultFps;
	}

	public int getDefaultKeyInterval()
	{
		return defaultKeyInterval;
	}

	public String getUid()
	{
		return uid;
	}

	public int getDefaultBuffer()
	{
		return defaultBuffer;
	}

	public int getDefaultBitrate()
	{
		return defaultBitrate;
	}
}
