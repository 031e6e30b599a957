/*
 * Holds the state and persisted metadata of one recorded clip and routes its incoming video, audio
 * and packet data into a native clip writer. The create factory either builds a fresh clip with
 * its own folder or rebuilds one from the folder's MetaData.bin. A clip is opened by create or
 * createWithLimits, fed through the write methods, and stored with saveMetaData. Each write first
 * passes checkLimits and then maps the writer's status to a finish or corrupt report on
 * RecordingManager. The stopped flag is shared by all write paths: once set, further data is
 * ignored. Serialization is versioned, so older metadata files still load with defaults.
 */
package renlario.client.application;

import android.text.TextUtils;
import android.util.Log;

import com.SolsaTia.SolsaTiaClipData;

import app.log.StringHelper;
import renlario.client.RenlarioSDK;
import renlario.client.RenlarioSDK.EFlixRecordingDTKFMode;
import renlario.client.RenlarioSDK.SessionSubType;
import renlario.client.RenlarioSDK.SessionType;
import renlario.client.protocol.counters.GpsSample;
import renlario.client.protocol.counters.ProtocolCounters;
import renlario.client.protocol.packets.Packet;
import renlario.client.protocol.responsecontainers.FeedbackEntry;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.responsecontainers.ShareGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * MediaClip represents a clip being recorded or restored from storage, together with its persisted metadata.
 * */
public class MediaClip extends MediaClipInfo {

	/**
	 * Set by a last packet or a terminal writer status, and by deserialize, so a restored clip
	 * accepts no further data; checkLimits reads it first.
	 */
	public AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Milliseconds of recording so far; checkLimits divides it by 1000 and compares it with
	 * maxDuration in seconds.
	 */
	private int elapsedMs = 0;
	private Vector<GpsSample> pendingBuffers = new Vector<GpsSample>();
	private Vector<ProtocolCounters> pendingAudioBuffers = new Vector<ProtocolCounters>();
	private Object frameLock = new Object();
	private int sourceId = -1;
	private Vector<FeedbackEntry> pendingChunks = new Vector<FeedbackEntry>();

	/**
	 * identifies chunks in the clip
	 * */
	public int chunkIndex = 0;

	/**
	 * While nonzero, checkLimits skips the duration check, so a paused clip never raises the limit
	 * event.
	 */
	private long pauseTimestamp = 0;
	public boolean active = true;
	private boolean complete=false;
	/**
	 * Duration limit in seconds; createWithLimits clamps it and deserialize restores it.
	 */
	private int maxDuration = 1500;
	/**
	 * Ensures notifyLimitReached fires once per clip, even though every later write still exceeds
	 * the limit.
	 */
	private boolean limitReached = false;
	public SolsaTiaClipData nativeClip = null;
	public int numberOfPictures = 0;
	private SessionType sessionType = SessionType.VIDEO;
	private SessionSubType sessionSubType = SessionSubType.UNKNOWN;
	private long creationTime = 0;
	private int sessionTimeoutMs = 240000;
	/**
	 * Estimated data rate, computed in the constructor; multiplied by maxDuration to get
	 * estimatedBytes.
	 */
	private double bytesPerSecond = 0;
	private long estimatedBytes = 0;
	/**
	 * Passed to the file load and save helpers so metadata reads and writes on this clip are
	 * serialized against each other.
	 */
	public Object metaLock = new Object();
	public int retryCount2 = 0;
	private int packetCount = 0;
	/**
	 * Ticked for each packet of type 1 and for writer status ordinal 6; getFrameCount2 reports its
	 * last count.
	 */
	private Utils.RateCounter frameCounter = new Utils.RateCounter();

	/**
	 * Number of writes bracketed by beginWrite and endWrite; requestStop defers the clip end event
	 * while it is positive.
	 */
	private volatile int pendingWrites = 0;
	private volatile boolean stopPending = false;
	private volatile byte stopReason = 0;

	public String label = null;
	public String tag = null;
	/** Erase the clip's files once its upload is done. */
	public boolean deleteWhenDone = false;
	private int clipIndex2;
	private long durationMs;
	private String description;

	static {
		int audioBitrateTenth = AppSettings.getInstance().getAudioBitrate() / 10;
	}

	/**
	 * Presets every string field to "" so serialize's writeUTF calls do not fail on a fresh clip,
	 * and marks all five frame slots as complete with index -1 and bitrate 0.
	 */
	private MediaClip(EFlixRecordingDTKFMode dtkf_mode) {
		this.sessionID = "";

		this.serverIP = "";
		this.sessionToken = "";
		this.serverPort = "";
		this.container = "";
		this.clipId ="";
		this.clipUrl = "";
		this.profileName = "";
		this.clipTitle = "";
		this.region = "";
		this.codec = "";
		this.prevSessionId = "";
		this.outputPath = "";
		this.ingestHost = "";
		this.userAgent = "";
		this.clipPath = "";
		this.locale = "";
		this.cdnUrl = "";
		this.stopped.set(false);
		this.savedClip = false;
		this.isLive = false;
		this.completeFrames = false;
		this.ackReceived.set(false);

		this.frameCompleteFlags = new boolean[5];

		this.frameIndexes = new int[5];

		this.bitrates = new int[5];
		this.retryLimit = 0;
		this.hasAudio = false;
		this.retryCount = -1;
		this.broadcastType = AppSettings.getInstance().defaultBroadcastType;
		numberOfPictures = 0;
		this.clipIndex2=0;
		this.durationMs=0;
		this.creationTime = 0;
		this.sessionTimeoutMs = 240000;
		this.description = "";
		this.hasVideo=AppSettings.getInstance().isHwEncodeAllowed();
		this.dtkfMode=dtkf_mode;
		
		for(int i=0;i<this.frameCompleteFlags.length;i++)
		{
			this.frameCompleteFlags[i] = true;
			this.frameIndexes[i] = -1;
			this.bitrates[i] = 0;
		}
		initTrackConfig();
		// A missing storage device is only logged; construction goes on and the later folder or
		// file calls report the failure.
		if(!Utils.isExternalStorageReady())
		{
			LogUtil.logError("MediaClip", "Wow - Did the storage device just kill all my symlinks? " + AppSettings.storagePath);
		}
		//Estimate data size
		double videoDefaultKbs;
		double audioDefaultCompression;

		// Picks the two rate constants by the configured sample rate; any rate not listed uses the
		// default pair.
		switch(AppSettings.getInstance().getSampleRateSetting())
		{
		case 22050:
			videoDefaultKbs = 30.72;
			audioDefaultCompression = 21.73913043478261;
			break;
		case 11025:
			videoDefaultKbs = 15.36;
			audioDefaultCompression = 10.869565217391305;
			break;
		case 16000:
			videoDefaultKbs = 22.26;
			audioDefaultCompression = 15.810276679841897;
			break;
		default:
			videoDefaultKbs = 61.44;
			audioDefaultCompression = 43.47826086956522;
			break;
		}
		double audioBitrate = (double) AppSettings.getInstance().getAudioBitrate();
		double videoFps = (double) AppSettings.getInstance().getVideoFps();
		// Example with the default pair, 30 fps and an audio bitrate of 64: 30*20 + 43.478*20 +
		// 61.44/8 + 64/8 = 600 + 869.57 + 7.68 + 8, about 1485.25.
		bytesPerSecond = videoFps * 20.0 + (audioDefaultCompression * 20.0 + (videoDefaultKbs / 8.0 + audioBitrate / 8.0));

		this.maxDuration = 1500;
	}

	/**
	 * The write order is the file format: deserialize reads the same fields in the same order, so
	 * a field can only be added at the end, together with a higher version and a matching version
	 * gate. writeUTF throws NullPointerException on a null string, so unguarded string fields must
	 * be non-null.
	 */
	private byte[] serialize(boolean isCrashedClip) throws IOException
	{
		ByteArrayOutputStream  baos = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(baos);

		// deserialize rejects anything below 20 and gates later fields on 24 to 33, so this must
		// match the newest field written below.
		int version = 33;
		s.writeInt(version);

		s.writeUTF(this.clipFolderName);
		s.writeUTF(this.sessionID);
		s.writeUTF(this.serverIP);
		s.writeUTF(this.serverPort);
		s.writeUTF(this.prevSessionId);
		s.writeUTF(this.outputPath);
		s.writeUTF(this.ingestHost);
		s.writeUTF(this.sessionToken);
		s.writeUTF(this.container);
		s.writeUTF(this.clipId);
		s.writeUTF(this.clipUrl);
		s.writeLong(this.createdAt);
		s.writeInt(this.bitrateKbps);
		
		s.writeBoolean(this.ackReceived.get());
		s.writeBoolean(this.isLive);
		s.writeShort(this.frameCount);
		s.writeShort(this.frameFlags);
		s.writeInt(this.defaultWidth);
		s.writeInt(this.defaultHeight);
		s.writeInt(this.defaultBuffer);
		s.writeInt(this.failureCount);
		
		for(int i=0;i<5;i++)
		{
			s.writeBoolean(this.frameCompleteFlags[i]);
			s.writeInt(this.bitrates[i]);
		}
		// A null or empty resolution array is stored as length 0, and deserialize turns it back
		// into an empty array.
		if(this.resolutions!=null && this.resolutions.length>0)
		{
			s.writeInt(this.resolutions.length);
			for(int i=0;i<this.resolutions.length;i++)
			{
				s.writeInt(this.resolutions[i]);
			}
		}
		else
		{
			s.writeInt(0);
		}
		s.writeInt(this.chunkIndex);
		s.writeUTF(this.codec);
		s.writeInt(this.retryCount);
		s.writeUTF(this.userAgent);
		s.writeInt(this.defaultBitrate);
		s.writeInt(this.defaultFps);
		s.writeUTF(this.uid);
		s.writeUTF(this.profileName!=null? this.profileName: "");
		s.writeUTF(this.clipTitle!=null? this.clipTitle: "");
		s.writeLong(this.lastUpdated);
		s.writeBoolean(this.hasAudio);
		s.writeInt(this.broadcastType);
		s.writeInt(this.numberOfPictures);
		s.writeLong(this.clipIndex);
		s.writeLong(creationTime);
		s.writeInt((sessionType!=null? sessionType: SessionType.UNKNOWN).getCode());
		s.writeInt(sessionSubType.getCode());	
		s.writeInt(this.retryCount2);
		s.writeInt(this.maxDuration);
		s.writeLong(this.estimatedBytes);
		s.writeUTF(this.region!=null? this.region: "");
		s.writeBoolean(this.completeFrames);
		s.writeFloat(this.startZoom);
		s.writeFloat(this.endZoom);
		s.writeUTF(this.description);
		s.writeBoolean(this.hasVideo);
		s.writeInt(this.dtkfMode.getValue());
		s.writeBoolean(this.deleteWhenDone);
		
		return baos.toByteArray();
	}

	/**
	 * Clamps the duration in three steps: the caller's value if positive, then the settings limit,
	 * then 1500. For example, a request of 3000 with a settings limit of 600 gives 600, and
	 * estimatedBytes becomes 600 * bytesPerSecond. A request of 0 keeps the constructor's 1500
	 * before the same clamps.
	 */
	public static MediaClip createWithLimits(String clipId, EFlixRecordingDTKFMode dtkf_mode, String storageFolderPath,
			SessionType session_type, SessionSubType session_sub_type, int clipDurationSecs, boolean hasVideo)
	{
		// Always creates a new clip, never a restore, because the folder path passed on is null; a
		// null result is returned unchanged.
		MediaClip ret = MediaClip.create(clipId, dtkf_mode, null, session_type, session_sub_type);
		if(ret!=null)
		{

			if(clipDurationSecs > 0)
			{
				ret.maxDuration = clipDurationSecs;
			}

			long clipDurationLimit = AppSettings.getInstance().getClipDurationLimit(false);
			if(clipDurationLimit < ret.maxDuration)
			{
				ret.maxDuration = (int)clipDurationLimit;
			}

			if(1500 < ret.maxDuration)
			{
				ret.maxDuration = 1500;
			}

			ret.estimatedBytes = (long)(ret.maxDuration * ret.bytesPerSecond);
			ret.hasAudio = hasVideo;
		}
		return ret;				
	}

	public int getElapsedMs()
	{
		return this.elapsedMs;
	}

	public void markComplete()
	{
		this.complete=true;
	}

	public int getClipIndex()
	{
		return this.clipIndex2;
	}
	public void setClipIndex(int h)
	{
		this.clipIndex2=h;
	}

	public SessionSubType getSessionSubType()
	{
		return this.sessionSubType;
	}

	/**
	 * Deletes the same profileName.inf file that saveInfoFile writes; MetaData.bin in the clip
	 * folder is not touched.
	 */
	public void deleteMetaFile()
	{
		String metaFileName = this.profileName + ".inf";
		Utils.deleteFile(metaFileName);

	}

	/**
	 * Writes a flag and the clip's relative .fvm path to profileName.inf. Nothing is written when
	 * profileName is empty. A write error is only printed, and the partial bytes are saved anyway.
	 */
	public void saveInfoFile(boolean savedSuccessfully)
	{

		if(!TextUtils.isEmpty(this.profileName))
		{
			StringBuilder metaFile = new StringBuilder();
			metaFile.append(this.profileName).append(".inf");
			String metaFileName = metaFile.toString();
			ByteArrayOutputStream  baos = new ByteArrayOutputStream();
			DataOutputStream s = new DataOutputStream(baos);

			try {
				s.writeBoolean(savedSuccessfully);
				s.writeUTF(this.clipFolderName + this.uid + ".fvm");
			} catch (IOException e) {
				e.printStackTrace();
			}

			byte[] data = baos.toByteArray();
			Utils.saveFile(metaFileName, data);
		}

	}

	public void setSourceId(int sourceId)
	{
		this.sourceId = sourceId;
	}


	public long getDurationMs()
	{
		return this.durationMs;
	}
	/**
	 * Hands the accumulated samples to the caller and starts an empty vector, so each sample is
	 * returned by one drain only.
	 */
	public Vector<GpsSample> drainPendingBuffers()
	{
		Vector<GpsSample> ret = this.pendingBuffers;
		this.pendingBuffers = new Vector<GpsSample>();
		return ret;
	}

	/**
	 * Pairs with beginWrite. When the count reaches zero while a stop is pending, the deferred
	 * clip end event is sent once with the reason stored by requestStop, and the pending flag is
	 * cleared.
	 */
	public synchronized void endWrite()
	{
		--this.pendingWrites;
		if(this.pendingWrites <= 0 && this.stopPending)
		{
			this.stopPending = false;
			RecordingManager.getInstance().sendClipEndEvent(this, this.stopReason);						
		}
	}

	/**
	 * The emptiness test depends on the session type ordinal: ordinal 0 uses a written size under
	 * 512 bytes, 1 a zero last audio timestamp, 2 and 4 a zero last video timestamp, and 3 a zero
	 * picture count. A missing native clip counts as empty.
	 */
	public boolean isClipDataEmpty()
	{
		// cases follow the declaration order of SessionType
		switch (this.sessionType.ordinal()) {
		case 0:
			return (this.nativeClip != null ? this.nativeClip.getTotalByteSize() : 0) < 512;

		case 1:
			return (this.nativeClip != null ? this.nativeClip.getLastAudioPacketTs() : 0) == 0;

		case 2:
		case 4:
			return (this.nativeClip != null ? this.nativeClip.getLastVideoPacketTs() : 0) == 0;

		case 3:
			return numberOfPictures == 0;

		default:
			Log.e("MediaClip", "isClipDataEmpty not defined for new session type?!");
			return (this.nativeClip != null ? this.nativeClip.getTotalByteSize() : 0) < 512;
		}
	}

	public int getSessionTimeout()
	{
		return this.sessionTimeoutMs;
	}

	public long getMaxDuration()
	{
		return this.maxDuration;
	}

	public String getFolderPath()
	{
		return this.clipFolderName;
	}

	public int getPacketCount()
	{
		return this.packetCount;
	}

	/**
	 * Same swap-out as drainPendingBuffers, for the audio counters.
	 */
	public Vector<ProtocolCounters> drainPendingAudioBuffers()
	{
		Vector<ProtocolCounters> ret = this.pendingAudioBuffers;
		this.pendingAudioBuffers = new Vector<ProtocolCounters>();
		return ret;
	}
	public long getCreationTime()
	{
		return this.creationTime;
	}


	/**
	 * Clips are equal when their uid strings match, and hashCode uses the same key, so uid must be
	 * set before a clip goes into a hash set or map.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
		{
			return false;
		}
		if(this == o)
		{
			return true;
		}
		if(!(o instanceof MediaClip))
		{
			return false;
		}

		MediaClipInfo clip = (MediaClipInfo)o;
		return this.uid.equals(clip.uid);
	}
	public int getFrameCount2()
	{
		return this.frameCounter.getLastCount();
	}

	@Override
	public int hashCode()
	{
		return this.uid.hashCode();
	}
	
	public void incrementPacketCount()
	{
		++this.packetCount;
	}
	
	public SessionType getSessionType()
	{
		return this.sessionType;
	}

	public boolean isComplete()
	{
		return this.complete;
	}

	public String getDescription()
	{
		return this.description;
	}

	public synchronized void beginWrite()
	{
		++this.pendingWrites;
	}

	public void setSessionTimeout(int timeout)
	{
		this.sessionTimeoutMs = timeout;
	}

	public int getSourceId()
	{
		return this.sourceId;
	}

	/**
	 * Builds a snapshot for callers, reading live upload state from RenlarioSDK and sizes and
	 * timestamps from the native clip when it exists.
	 */
	public ResponseObject_ClipDetails toClipDetails()
	{
		ResponseObject_ClipDetails cd = new ResponseObject_ClipDetails();
		cd.m_uid = this.uid;
		cd.mSessionId = this.sessionID;
		// With a session, the message data is ten semicolon-separated fields, and parseClipId
		// reads the third one, the session id, back out. Without a session and without audio, it
		// is a file URL to the local .fvm file.
		if(!TextUtils.isEmpty(this.sessionID))
		{
			cd.m_videoMsgData = this.serverIP + ";" + this.serverPort + ";" + this.sessionID +
					";" + this.retryCount + ";" + this.defaultKeyInterval+ ";" + this.defaultQuality
					+ ";" + this.profileName + ";" + this.clipTitle + ";" + this.broadcastType+ ";" + this.region;
		}
		else if(!this.hasAudio)
		{
			StringBuilder pathBuilder = new StringBuilder();
			pathBuilder.append("file://").append(AppSettings.storagePath).append(this.clipFolderName);
			pathBuilder.append(this.uid).append(".fvm");
			cd.m_videoMsgData = pathBuilder.toString();
		}
		else
		{
			cd.m_videoMsgData = null;
		}
		// When retryCount is 0 or 180, frameFlags is reported as width and frameCount as height;
		// for every other value the two are swapped.
		if(this.retryCount == 0 || this.retryCount == 180)
		{
			cd.m_videoWidth = this.frameFlags;
			cd.m_videoHeight = this.frameCount;
		}
		else
		{
			cd.m_videoWidth = this.frameCount;
			cd.m_videoHeight = this.frameFlags;
		}

		cd.mTotalByteSize = this.nativeClip == null ? 0 : this.nativeClip.getTotalByteSize();

		cd.mTotalBytesBroadcasted =
				RenlarioSDK.getInstance().getUploadedBytes(this.uid);

		cd.mRecordingStartDate = new Date(this.createdAt);

		cd.mIsUploading = RenlarioSDK.getInstance().isUploading(this.uid);

		cd.mIsRecording = !this.stopped.get();
		cd.mFlixBroadcastType = this.broadcastType;
		// With no pictures counted, the count of in-flight writes is reported instead; a negative
		// write count is replaced by 0.
		int nop = this.numberOfPictures <= 0 ? 0 : this.numberOfPictures;
		if(this.numberOfPictures <= 0)
		{
			if(this.pendingWrites >= 0)
			{
				nop = this.pendingWrites;
			}
		}
		cd.mNumberOfPictures = nop;
		cd.mLastVideoPacketTs = (this.nativeClip == null ? 0 : this.nativeClip.getLastVideoPacketTs());
		cd.mLastAudioPacketTs = (this.nativeClip == null ? 0 : this.nativeClip.getLastAudioPacketTs());

		cd.mSessionType = this.sessionType;
		cd.mSessionSubType = this.sessionSubType;
		// Duration comes from the last packet timestamp of the main track; for example, 12500 ms
		// gives 12.5 seconds.
		if(cd.mSessionType == SessionType.AUDIO)
		{
			double millisecondsDuration = this.nativeClip != null ? this.nativeClip.getLastAudioPacketTs() : 0;
			cd.mDurationInSeconds = millisecondsDuration /1000.0;
		}
		else
		{
			double millisecondsDuration = this.nativeClip != null ? this.nativeClip.getLastVideoPacketTs() : 0;
			cd.mDurationInSeconds = millisecondsDuration / 1000.0;
		}

		return cd;
	}

	/**
	 * Takes the bitrate from the first share group of type 1; Integer.parseInt throws
	 * NumberFormatException if its value is not numeric. The same value is copied into sampleRate.
	 * When no such group exists, the bitrate stays 0 and resolutions is loaded from the settings.
	 */
	public void initTrackConfig()
	{
		AppSettings dfltSetting = AppSettings.getInstance();
		int bitrateKbps = 0;
		if(dfltSetting.shareGroups!=null)
		{
			for(int g=0;g<dfltSetting.shareGroups.size();g++)
			{
				ShareGroup sg = dfltSetting.shareGroups.get(g);
				if(sg.type== 1)
				{
					int bitrate = Integer.parseInt(sg.value);
					bitrateKbps = bitrate;
					break;
				}
			}
		}

		
		this.bitrateKbps = bitrateKbps;
		this.sampleRate = this.bitrateKbps;


		if(this.bitrateKbps==0)
		{
			this.resolutions = AppSettings.getInstance().getPortArray(AppSettings.getInstance().groups);
		}
	}

	/**
	 * Wakes every thread waiting on frameLock, but only when at least one frame was reported.
	 */
	public void notifyFrameAvailable(int frameCount)
	{
		if(frameCount > 0)
		{
			synchronized (this.frameLock) {
				this.frameLock.notifyAll();
			}
		}
	}

	public void setDurationMs(long duration)
	{
		this.durationMs = duration;
	}
	/**
	 * Returns null when both clipId and storageFolderPath are empty. With a folder path, clipId is
	 * ignored and the clip is restored from MetaData.bin. Otherwise a new clip is made with uid =
	 * clipId in the folder "uid/".
	 */
	public static MediaClip create(String clipId, EFlixRecordingDTKFMode dtkf_mode,String storageFolderPath,
			SessionType session_type, SessionSubType session_sub_type)
	{
		boolean isRestore =  TextUtils.isEmpty(clipId);
		MediaClip ret = null;
		if(isRestore && TextUtils.isEmpty(storageFolderPath))
		{
			Log.e("MediaClip", "Requested to generate/restore clip, but no info supplied! probably a bad clip stored in queue." );
			ret = null;
		}
		else
		{

			ret = new MediaClip(dtkf_mode);

			if(!TextUtils.isEmpty(storageFolderPath))
			{
				String metaDataFile = StringHelper.concatStringPair(storageFolderPath, "MetaData.bin");
				// A missing file gives null, and the whole restore yields null.
				byte[] loadedEncoder = Utils.loadFile(metaDataFile, ret.metaLock);
				if(loadedEncoder != null)
				{
					try
					{
						boolean saved2hdCard = ret.deserialize(loadedEncoder);
						// A readable file restores the clip with DTKF forced off. A version older
						// than 20 deletes the info file, erases the whole folder and yields null.
						if(saved2hdCard)
						{
							ret.dtkfMode=EFlixRecordingDTKFMode.DTKF_MODE_OFF;
						}
						else
						{
							ret.deleteMetaFile();
							Utils.eraseFolder(storageFolderPath, null);
							ret = null;
						}
					} catch (IOException e) 
					{
						e.printStackTrace();
						ret = null;
					}
				}
				else
				{
					ret = null;
				}
			}
			else
			{
				ret.uid = clipId;
				ret.sessionType = session_type;
				ret.sessionSubType = session_sub_type;
				if (TextUtils.isEmpty(clipId))
					ret.uid = UUID.randomUUID().toString().replaceAll("-", "");
				ret.clipFolderName = StringHelper.appendPairAndBuild(new StringBuilder(), ret.uid, "/");
				// When the folder cannot be created, the clip is dropped and analytics is notified
				// with the requested id.
				if(!Utils.makeDir(ret.clipFolderName ))
				{
					Log.e("MediaClip", "Wow - we just failed to create Media Clip folder !!!  "
							+ ret.clipFolderName);
					ret = null;
					AnalyticsManager.getInstance().notifySdkFolder(clipId);
				}
			}
		}

		if(ret != null)
		{
			// An explicit session type takes precedence over a restored one, and UNKNOWN is the
			// last fallback. The code is passed to the native writer, which opens storagePath +
			// folder + uid + ".fvm".
			SessionType sessionType = session_type !=null ? session_type : ret.sessionType != null ? ret.sessionType : SessionType.UNKNOWN;
			if (AppSettings.getInstance().isAccumulatingAudio() && sessionType.equals(SessionType.PICTURES)) {
			}
			ret.nativeClip = new SolsaTiaClipData(AppSettings.storagePath+ ret
					.clipFolderName + ret.uid+".fvm", sessionType.getCode());
		}
		return ret;
	}
	/**
	 * Null or empty text is ignored, so an existing description is never cleared by this call.
	 */
	public void setDescription(String desc)
	{
		if(!TextUtils.isEmpty(desc))
		{
			this.description = desc;
		}
	}
	/**
	 * saves the clip meta data locally
	 * */
	
	public void saveMetaData(boolean saveVideo) 
	{
		try{
			byte[] gen = serialize(saveVideo);
			if(gen != null)
			{
				String fileName = this.clipFolderName + "MetaData.bin";
				Utils.internalSaveFile(fileName, gen, this.metaLock);
			}

		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Also stamps creationTime with the current time, resets the timeout to 240000 ms, and
	 * rewrites the info file with the saved flag false.
	 */
	public void setSessionInfo(String session, String serverIp,String serverPort, String fileName,
							   String clipTitle, String region)
	{
		this.sessionID = session;
		this.serverIP = serverIp;
		this.serverPort = serverPort;
		this.profileName = fileName;
		this.clipTitle = clipTitle;
		this.region = region;

		this.creationTime = System.currentTimeMillis();
	this.sessionTimeoutMs=240000;
	this.saveInfoFile(false);

	}

	/**
	 * The native clip must exist, which create ensures for every clip it returns. Writer status
	 * ordinals 1, 2, 4 and 5 report the clip finished and 3 reports it corrupt, but unlike the
	 * frame paths none of them sets stopped; only isLastPacket does.
	 */
	public void handlePacket(Packet packet, boolean isLastPacket )
	{
		byte[] payload = packet.toBytes();
		int len = packet.size();
		byte type = packet.getType();
		// A stopped clip drops the packet silently so recording can wind down without errors.
		if(!checkLimits())
		{
			return; //allow to end naturally
		}

		SolsaTiaClipData.WritingStatus videoWriteStatus = this.nativeClip.writePacket(payload, len, (int)type & 0xFF);
		// cases follow the declaration order of SolsaTiaClipData.WritingStatus
		switch(videoWriteStatus.ordinal())
		{
		case 1:
		case 2:
			RecordingManager.getInstance().notifyClipFinished(this);
			break;

		case 3:
			RecordingManager.getInstance().reportCorruptClip(this);
			break;

		case 4:
		case 5:
			RecordingManager.getInstance().notifyClipFinished(this);
			break;

		default:
			break;
		}
		if(type == 1)
		{
			this.frameCounter.tick();
		}
		markStopped(isLastPacket);
	}

	private void markStopped(boolean isLastPacket)
	{
		if(isLastPacket)
		{
			this.stopped.set(true);
		}
	}

	/**
	 * Returns false only when the clip is stopped. Exceeding maxDuration does not block the write:
	 * it raises the limit event once and still returns true. For example, with maxDuration 1500
	 * and elapsedMs 1501000, d is 1501, so the limit is reported.
	 */
	private boolean checkLimits()
	{
		boolean ret = !this.stopped.get();
		if(ret)
		{
			if(this.pauseTimestamp == 0)
			{

				int d = this.elapsedMs / 1000;
				if(d > this.maxDuration)
				{
					if(!this.limitReached)
					{
						this.limitReached = true;
						RecordingManager.getInstance().notifyLimitReached();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * The writer's status comes back through writtenBytes[0], not as a return value. A stopped
	 * clip reports Success so callers do not treat the dropped frame as a failure.
	 */
	public SolsaTiaClipData.WritingStatus onVideoFrameArrived(byte[] frameBuffer, int bufferPowerSize,
													 double[] presentationTimeMs,
													 byte[] SPSData, int[] SPSDataSize, int codec, int[] widthHeight, int[] writtenBytes)
	{
		SolsaTiaClipData.WritingStatus writingStatus;
		if(!checkLimits())
		{
			return SolsaTiaClipData.WritingStatus.Success; //allow to end naturally
		}
		this.nativeClip.addVideoFrame(frameBuffer, bufferPowerSize, presentationTimeMs,
				SPSData,SPSDataSize, codec, widthHeight, writtenBytes);

		boolean triggerEndRecord = false;
		writingStatus = SolsaTiaClipData.WritingStatus.fromValue(writtenBytes[0]);
		// cases follow the declaration order of SolsaTiaClipData.WritingStatus
		switch(writingStatus.ordinal())
		{
		// Finish and corrupt statuses both set stopped through markStopped, so every later frame
		// is dropped by checkLimits.
		case 1:
		case 2:
		case 4:
		case 5:
		{
			Log.d("MediaClip", "newVideoFrameArrived: we got writingStatus: " + writingStatus);
			RecordingManager.getInstance().notifyClipFinished(this);
			triggerEndRecord = true;
			break;
		}
		case 3:
		{
			Log.e("MediaClip", "newVideoFrameArrived: we got - CorruptData error");
			RecordingManager.getInstance().reportCorruptClip(this);
			triggerEndRecord = true;
			break;
		}
			// Status ordinal 6 is the only one that counts a frame.
			case 6:
				this.frameCounter.tick();
				break;
			default:
				break;
		}

		markStopped(triggerEndRecord);

		return writingStatus;
	}
	/**
	 * Values of zero or below are ignored, so elapsed time never resets to 0 through this setter.
	 */
	public void setElapsedMs(int torSeconds)
	{
		if(torSeconds > 0)
		{
			this.elapsedMs = torSeconds;
		}
	}
	/**
	 * Same status handling as onVideoFrameArrived, except that the status is returned directly by
	 * the native call.
	 */
	public SolsaTiaClipData.WritingStatus onEncodedVideoDataArrived(int frameSize,
														   ByteBuffer[] buffer, int[] flags,
														   int[] orientation, double[] timestamp, boolean[] validFormat, boolean[] hasSpsPps)
	{
		SolsaTiaClipData.WritingStatus writerStatus;
		if(!checkLimits())
		{
			return SolsaTiaClipData.WritingStatus.Success; //allow to end naturally
		}

		writerStatus = this.nativeClip.addEncodedVideoData(frameSize, buffer,  flags,
				orientation, timestamp,  validFormat, hasSpsPps);

		boolean triggerEndRecord = false;
		// cases follow the declaration order of SolsaTiaClipData.WritingStatus
		switch(writerStatus.ordinal()) {
		case 3:
		{
			Log.e("MediaClip", "newEncodedVideoDataArrived: we got CorruptData error");
			RecordingManager.getInstance().reportCorruptClip(this);
			triggerEndRecord = true;
			break;
		}
			case 1:
			case 2:
			case 4:
			case 5:
			{
				Log.d("MediaClip", "newEncodedVideoDataArrived: we got error: " + writerStatus);
				RecordingManager.getInstance().notifyClipFinished(this);
				triggerEndRecord = true;
				break;
			}
			case 6:
				this.frameCounter.tick();
				break;
			default:
				break;
		}

		markStopped(triggerEndRecord);

		return writerStatus;


	}

	/**
	 * Returns true only for Success; a stopped clip returns false. A corrupt status is reported,
	 * but, unlike the video paths, no status here sets stopped.
	 */
	public boolean addAudioData(double[] timestampMs, double[] audioFrameBuffer)
	{
		boolean addSuccess = false;
		if(!checkLimits())
		{
			return addSuccess; //allow to end naturally
		}

		SolsaTiaClipData.WritingStatus writerStatus = this.nativeClip.addAudioData(timestampMs, audioFrameBuffer);
		// cases follow the declaration order of SolsaTiaClipData.WritingStatus
		switch(writerStatus.ordinal())
		{
			case 3: {
				Log.e("MediaClip", "triggerEncodeAddAudioData: we got CorruptData error");
				RecordingManager.getInstance().reportCorruptClip(this);
				break;
			}

		case 1:
		case 2:
		case 4:
		case 5:
		{
			Log.d("MediaClip", "triggerEncodeAddAudioData: we got error: " + writerStatus);
			RecordingManager.getInstance().notifyClipFinished(this);
			break;
		}
            default:
                break;
		}

		markStopped(false);

		addSuccess = writerStatus == SolsaTiaClipData.WritingStatus.Success;
		return addSuccess;
	}

	/**
	 * Returns false without touching any field when the version is below 20. Fields added after
	 * version 20 are read only when the stored version reaches their gate, so older files get
	 * defaults. Versions before 31 keep the constructor's zoom and description, and versions
	 * before 32 and 33 keep the constructor's video, DTKF and delete values.
	 */
	private boolean deserialize(byte[] gen) throws IOException
	{
		boolean ret = false;
		ByteArrayInputStream bais= new ByteArrayInputStream(gen);
		DataInputStream s = new DataInputStream(bais);
		int version = s.readInt();
		if(version >= 20)
		{


			this.clipFolderName = s.readUTF();
			this.sessionID = s.readUTF();
			this.serverIP = s.readUTF();
			this.serverPort = s.readUTF();
			this.prevSessionId = s.readUTF();
			this.outputPath = s.readUTF();
			this.ingestHost = s.readUTF();
			this.sessionToken = s.readUTF();
			this.container = s.readUTF();
			this.clipId = s.readUTF();
			this.clipUrl = s.readUTF();
			this.createdAt = s.readLong();
			this.bitrateKbps = s.readInt();
			this.ackReceived.set(s.readBoolean());
			this.isLive = s.readBoolean();
			this.frameCount = s.readShort();
			this.frameFlags = s.readShort();
			this.defaultWidth = s.readInt();
			this.defaultHeight = s.readInt();
			this.defaultBuffer = s.readInt();
			this.failureCount = s.readInt();

			for(int i=0;i<5;i++)
			{
				this.frameCompleteFlags[i] = s.readBoolean();
				this.bitrates[i] = s.readInt();
			}
			int resLen = s.readInt();
			this.resolutions = new int[resLen];
			for(int i=0;i<resLen;i++)
			{
				this.resolutions[i] = s.readInt();
			}
			this.chunkIndex = s.readInt();
			this.codec = s.readUTF();
			this.retryCount = s.readInt();
			this.userAgent = s.readUTF();
			this.defaultBitrate = s.readInt();
			this.defaultFps = s.readInt();
			this.uid = s.readUTF();
			this.profileName =  s.readUTF();
			this.clipTitle = s.readUTF();
			this.lastUpdated = s.readLong();
			this.hasAudio = s.readBoolean();
			// Files older than version 30 hold one extra int here, which is read and discarded to
			// keep the stream aligned.
			if(version < 30)
			{
				s.readInt();
			}
			this.broadcastType = s.readInt();
			this.numberOfPictures = s.readInt();
			this.clipIndex = s.readLong();

			if(version >= 24)
			{
				this.creationTime = s.readLong();
				this.sessionTimeoutMs=240000;
			}
			if(version >= 25)
			{
				int sessionTypeIndex = s.readInt();
				this.sessionType = SessionType.lookupByCode(sessionTypeIndex);
			}
			else
			{
				this.sessionType = SessionType.UNKNOWN;
			}
			if(version >= 26)
			{
				int sessionSubType = s.readInt();
				this.sessionSubType = SessionSubType.lookupByCode(sessionSubType);
			}
			else
			{
				this.sessionSubType = SessionSubType.UNKNOWN;
			}

			if(version >= 27)
			{
				this.retryCount2 = s.readInt();
			}
			else
			{
				this.retryCount2 = 0;
			}

			if(version >= 28)
			{
				this.maxDuration = s.readInt();
				this.estimatedBytes = s.readLong();
			}
			else
			{
				// Versions before 28 get 25*60 = 1500 seconds and an estimate recomputed from the
				// current settings rate.
				this.maxDuration = 25 * 60;
				this.estimatedBytes = (long)(this.maxDuration * this.bytesPerSecond);
			}

			if(version >= 29)
			{
				this.region = s.readUTF();
			}
			else
			{
				this.region = "";
			}


			if(version >= 30)
			{
				this.completeFrames = s.readBoolean();
			}
			else
			{
				this.completeFrames = false;
			}
			if(version >= 31)
			{
				this.startZoom = s.readFloat();
				this.endZoom = s.readFloat();
				this.description = s.readUTF();
			}
			if(version >=32)
			{
				this.hasVideo =s.readBoolean();
				this.dtkfMode=EFlixRecordingDTKFMode.byValue(s.readInt());
			}
			if(version >= 33)
			{
				this.deleteWhenDone = s.readBoolean();
			}

			// A restored clip counts as saved and already stopped, so the write methods ignore any
			// data sent to it.
			ret = true;
			this.savedClip = true;
			this.stopped.set(true);
		}
		return ret;
	}

	/**
	 * Null entries are skipped; a null vector throws NullPointerException.
	 */
	public void addResponseChunks(Vector<FeedbackEntry> chunks)
    {
    	for(int i = 0; i < chunks.size(); ++i)
    	{
    		FeedbackEntry c = chunks.get(i);
    		if(c != null)
    		{
    			this.pendingChunks.add(c);
    		}
    	}
    }
    public void setTimestamps(long startTimestamp, long pauseTimeStamp)
    {
    	this.pauseTimestamp = pauseTimeStamp;
    	this.createdAt = startTimestamp;
    }
    
	/**
	 * Returns the third semicolon-separated field, which is the session id in the message data
	 * built by toClipDetails. For example, "host;port;S1;..." gives "S1". Empty input, or fewer
	 * than three fields, gives null.
	 */
	public static String parseClipId(String jsonObj) {
		if(TextUtils.isEmpty(jsonObj))
		{
			return null;
		}
		String[] params = jsonObj.split(";");
		if(params != null && params.length >= 3)
		{
			return params[2];
		}
		return null;
	}
	public void setCreationTime(long time)
	{
		this.creationTime = time;
	}
	/**
	 * When writes are in flight, the end event is deferred to the last endWrite and true is
	 * returned. With none in flight, nothing is recorded and the current pending flag is returned,
	 * which is false after the last endWrite has fired.
	 */
	public synchronized boolean requestStop(byte reason)
	{
		if(this.pendingWrites > 0)
		{
			this.stopPending = true;
			this.stopReason = reason;
		}
		return this.stopPending;
	}
	
}
