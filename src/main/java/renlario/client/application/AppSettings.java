/*
 * Holds the SDK's settings in one lazily created instance. Fields start at built-in defaults, and
 * initialize() overwrites them from shared preferences and selects the stored quality mode.
 * saveAllSettings() writes every field back through one editor, together with the recording
 * session. Setters for persisted state (device id, first-recording state, blocked modes, port
 * index) save at once with apply(). The video getters all go through getCurrentVideoQualityMode(),
 * so an out-of-range index is clamped. Before initialize() prefs is null and both save methods do
 * nothing.
 */
package renlario.client.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.text.TextUtils;
import android.util.Log;

import renlario.client.camera.CameraParameters;
import renlario.client.protocol.responsecontainers.CameraConfigResponse;
import renlario.client.protocol.responsecontainers.ShareGroup;
import renlario.client.util.CameraSize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The SDK's settings store: recording qualities, upload ports and flags, the device id and the
 * video server session, kept in the "renlario_sdk" shared preferences. Values read before
 * initialize() are the defaults.
 */
public class AppSettings
{
	private static final String TAG = "AppSettings";
	private static final String PREFS_NAME = "renlario_sdk";
	/**
	 * Written as settings_version on every save, so initialize() reads a stored 0 (the missing-key
	 * default) as a first run; it is also returned by getMagicNumber() and built into
	 * getDeviceInfo().
	 */
	private static final int SETTINGS_VERSION = 1;

	/** The clips folder on external storage, ending with '/'; resolved by Utils.isExternalStorageReady. */
	public static String storagePath = "";

	private static AppSettings instance;

	public enum FirstRecordingState
	{
		Unknown,
		FirstRecordingSucceeded,
		FirstRecordingFailed
	}

	/**
	 * One recording quality: picture size, frame rate, bitrate and the audio format that goes with
	 * it.
	 */
	public static class VideoQualityMode
	{
		public String name;
		public int width;
		public int height;
		public int fps;
		/** bits per second */
		public int bitrate;
		public int profile = 2;
		/** key-frame interval in seconds, as VideoEncoder.create takes it */
		public int rotation = 2;
		public int sampleRate = 22050;
		public int channelConfig = AudioFormat.CHANNEL_IN_MONO;

		public VideoQualityMode(String name, int width, int height, int fps, int bitrate)
		{
			this.name = name;
			this.width = width;
			this.height = height;
			this.fps = fps;
			this.bitrate = bitrate;
		}
	}

	private SharedPreferences prefs = null;
	private String deviceId = "";
	private boolean firstRun = true;
	private FirstRecordingState firstRecordingState = FirstRecordingState.Unknown;
	private boolean nativeVideoAllowed = true;
	private boolean hwEncodeAllowed = true;
	private Set<String> blockedQualityModes = new HashSet<String>();
	private int portIndex = 0;
	private long clipDurationLimit = 1500;
	private String serverCheckUrl = "";
	private CameraConfigResponse cameraConfig = new CameraConfigResponse();

	/**
	 * Order matters: qualityIndex is a position in this list, and the constructor puts MLQ at 0
	 * and MHQ at 1.
	 */
	public Vector<VideoQualityMode> videoQualities = new Vector<VideoQualityMode>();
	/**
	 * Defaults to 1, which is MHQ in the built-in list; it is only read through the clamp in
	 * getCurrentVideoQualityMode().
	 */
	public int qualityIndex = 1;
	/** Video server ports to try, in order. */
	public int[] groups = new int[0];
	public List<ShareGroup> shareGroups = new ArrayList<ShareGroup>();
	public CameraSize stillImageSize = new CameraSize(1280, 720);
	public int defaultBroadcastType = 0;
	public boolean frameFreezeEnabled = true;
	public int protocolVersion = 1;
	public String regionCode = "";
	public String operatorCode = "";
	public String operatorName = "";
	/**
	 * volatile so a write from one thread is seen by readers on other threads without taking the
	 * settings lock.
	 */
	public volatile boolean connectivityLost = false;
	/** The account the SDK logs in with, and whether the server accepted it. */
	public String username = "";
	public String password = "";
	public boolean registered = false;
	/** The SDK server's base URL; empty means the environment's default host. */
	public String serverUrl = "";
	public boolean stagingEnvironment = false;

	private AppSettings()
	{
		videoQualities.add(new VideoQualityMode("MLQ", 320, 240, 15, 256000));
		videoQualities.add(new VideoQualityMode("MHQ", 640, 480, 15, 600000));
	}

	/**
	 * Synchronized so two threads calling this first cannot each build their own instance.
	 */
	public static synchronized AppSettings getInstance()
	{
		if (instance == null)
		{
			instance = new AppSettings();
		}
		return instance;
	}

	/** The version of the stored settings layout. */
	public static int getMagicNumber()
	{
		return SETTINGS_VERSION;
	}

	/**
	 * Reads the stored settings and the saved video server session, and resolves the clips folder.
	 */
	public synchronized void initialize(Context context)
	{
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		deviceId = prefs.getString("device_id", "");
		// settings_version is only written by saveAllSettings, so the default 0 for a missing key
		// means nothing was ever saved.
		firstRun = prefs.getInt("settings_version", 0) == 0;
		// The state is stored by ordinal, so the order of the enum constants must stay as it is.
		firstRecordingState = FirstRecordingState.values()[prefs.getInt("first_recording_state", 0)];
		nativeVideoAllowed = prefs.getBoolean("native_video_allowed", true);
		hwEncodeAllowed = prefs.getBoolean("hw_encode_allowed", true);
		// Copied into a new set because the set returned by getStringSet must not be modified, and
		// addHardwareEncBlockedDevice adds to this one.
		blockedQualityModes = new HashSet<String>(prefs.getStringSet("blocked_quality_modes", new HashSet<String>()));
		frameFreezeEnabled = prefs.getBoolean("frame_freeze_enabled", true);
		regionCode = prefs.getString("region_code", "");
		operatorCode = prefs.getString("operator_code", "");
		operatorName = prefs.getString("operator_name", "");
		clipDurationLimit = prefs.getLong("clip_duration_limit", 1500);
		serverCheckUrl = prefs.getString("server_check_url", "");
		portIndex = prefs.getInt("port_index", 0);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		registered = prefs.getBoolean("registered", false);
		serverUrl = prefs.getString("server_url", "");
		stagingEnvironment = prefs.getBoolean("staging_environment", false);
		// The stored form is the comma-joined list that saveAllSettings writes, such as "80,443".
		groups = parsePorts(prefs.getString("video_server_ports", ""));
		cameraConfig.deserialize(prefs.getString("camera_config", ""));
		// The blocked set is loaded above, so a stored mode that has since been blocked is
		// rejected here and MHQ is tried instead; if MHQ is blocked too, qualityIndex keeps its
		// current value.
		String quality = prefs.getString("video_quality_mode", "MHQ");
		if (!setVideoQualityMode(quality))
		{
			setVideoQualityMode("MHQ");
		}
		// The video server session is read from the same preferences file that saveAllSettings and
		// saveMediaClipSettings write it to.
		RecordingManager.getInstance().session.load(prefs);
		// Missing storage is only logged: initialize() still completes, with storagePath left as
		// the check set it.
		if (!Utils.isExternalStorageReady())
		{
			Log.w(TAG, "initialize() - no storage for clips yet (" + storagePath + ")");
		}
	}

	/**
	 * Splits on commas, trims each entry and skips, with a warning, any that is not an integer, so
	 * "8080, x ,9000" gives [8080, 9000]. The result is sized to the good entries, so an all-bad
	 * string gives an empty array, the same as an empty string.
	 */
	private static int[] parsePorts(String ports)
	{
		if (TextUtils.isEmpty(ports))
		{
			return new int[0];
		}
		String[] parts = ports.split(",");
		int[] result = new int[parts.length];
		int count = 0;
		for (String part : parts)
		{
			try
			{
				result[count] = Integer.parseInt(part.trim());
				count++;
			}
			catch (NumberFormatException e)
			{
				Log.w(TAG, "bad port " + part);
			}
		}
		int[] ports2 = new int[count];
		System.arraycopy(result, 0, ports2, 0, count);
		return ports2;
	}

	/**
	 * commit() writes synchronously before it returns; apply() updates memory at once and writes
	 * to disk in the background.
	 */
	private void put(SharedPreferences.Editor editor, boolean commit)
	{
		if (commit)
		{
			editor.commit();
		}
		else
		{
			editor.apply();
		}
	}

	public synchronized void saveAllSettings(boolean commit)
	{
		// Nothing is saved before initialize(), so setters called earlier change memory only.
		if (prefs == null)
		{
			return;
		}
		// Joined with commas and no spaces, the format parsePorts reads back.
		StringBuilder ports = new StringBuilder();
		for (int port : groups)
		{
			if (ports.length() > 0)
			{
				ports.append(',');
			}
			ports.append(port);
		}
		// Every persisted field goes into one editor, so a single commit or apply writes them
		// together. The blocked set is copied so that later additions don't change the set handed
		// to the editor.
		SharedPreferences.Editor editor = prefs.edit()
				.putInt("settings_version", SETTINGS_VERSION)
				.putString("device_id", deviceId)
				.putInt("first_recording_state", firstRecordingState.ordinal())
				.putBoolean("native_video_allowed", nativeVideoAllowed)
				.putBoolean("hw_encode_allowed", hwEncodeAllowed)
				.putStringSet("blocked_quality_modes", new HashSet<String>(blockedQualityModes))
				.putBoolean("frame_freeze_enabled", frameFreezeEnabled)
				.putString("region_code", regionCode)
				.putString("operator_code", operatorCode)
				.putString("operator_name", operatorName)
				.putLong("clip_duration_limit", clipDurationLimit)
				.putString("server_check_url", serverCheckUrl)
				.putInt("port_index", portIndex)
				.putString("username", username)
				.putString("password", password)
				.putBoolean("registered", registered)
				.putString("server_url", serverUrl)
				.putBoolean("staging_environment", stagingEnvironment)
				.putString("video_server_ports", ports.toString())
				.putString("camera_config", cameraConfig.getRawJson())
				.putString("video_quality_mode", getCurrentVideoQualityMode().name);
		// The session keys go into the same editor, so they are written in the same operation as
		// the settings.
		RecordingManager.getInstance().session.save(editor);
		put(editor, commit);
		// After the first save, isFirstRun() is false for the rest of the process, which matches
		// what initialize() will read next time.
		firstRun = false;
	}

	/**
	 * Saves the video server session that the next clip will use.
	 */
	public void saveMediaClipSettings(boolean commit)
	{
		// Unlike saveAllSettings, this is not synchronized and writes only the session keys.
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		RecordingManager.getInstance().session.save(editor);
		put(editor, commit);
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
		saveAllSettings(false);
	}

	/** The SDK version reported to the video server. */
	public String getDeviceInfo()
	{
		// Built from SETTINGS_VERSION, so changing the settings layout version also changes this
		// string; it is currently "renlario-sdk/1".
		return "renlario-sdk/" + SETTINGS_VERSION;
	}

	/** Base URL of the video server liveness checker; empty while the server has not set one. */
	public String getDeviceSoftwareVersion()
	{
		return serverCheckUrl;
	}

	public boolean isFirstRun()
	{
		return firstRun;
	}

	public VideoQualityMode getCurrentVideoQualityMode()
	{
		synchronized (videoQualities)
		{
			// Clamps the index into range: with two modes, 5 becomes 1 and -1 becomes 0. The list
			// must not be empty, because index 0 is still read then.
			int index = Math.max(0, Math.min(qualityIndex, videoQualities.size() - 1));
			return videoQualities.get(index);
		}
	}

	/**
	 * Selects the quality mode with this name; false when there is none or it is blocked on this
	 * device.
	 */
	public boolean setVideoQualityMode(String name)
	{
		// The blocked check comes first and uppercases the name, so "mhq" is rejected when "MHQ"
		// is blocked; the match below also ignores case.
		if (TextUtils.isEmpty(name) || isVideoQualityModeBlocked(name))
		{
			return false;
		}
		synchronized (videoQualities)
		{
			for (int i = 0; i < videoQualities.size(); i++)
			{
				if (name.equalsIgnoreCase(videoQualities.get(i).name))
				{
					qualityIndex = i;
					return true;
				}
			}
		}
		return false;
	}

	public boolean isVideoQualityModeBlocked(String name)
	{
		// addHardwareEncBlockedDevice stores entries in uppercase, hence the uppercase lookup;
		// null is never blocked.
		return name != null && blockedQualityModes.contains(name.toUpperCase());
	}

	/**
	 * Marks a quality mode as not encodable on this device.
	 */
	public void addHardwareEncBlockedDevice(String qualityMode)
	{
		if (!TextUtils.isEmpty(qualityMode))
		{
			// Does not change the current selection: a blocked mode that is selected stays
			// selected until setVideoQualityMode or the next initialize() picks another.
			blockedQualityModes.add(qualityMode.toUpperCase());
			saveAllSettings(false);
		}
	}

	/** The second, larger quality recorded as MP4 next to the clip; null when not configured. */
	public VideoQualityMode getDualVideoQuality()
	{
		return null;
	}

	public int getVideoWidth()
	{
		return getCurrentVideoQualityMode().width;
	}

	public int getVideoHeight()
	{
		return getCurrentVideoQualityMode().height;
	}

	public int getVideoFps()
	{
		return getCurrentVideoQualityMode().fps;
	}

	/** The video bitrate, in bits per second. */
	public int getDualVideoQualities()
	{
		return getCurrentVideoQualityMode().bitrate;
	}

	/** Milliseconds between two frames. */
	public int getVideoFrameInterval()
	{
		int fps = getVideoFps();
		// Integer division, so 30 fps gives 33 ms; an fps of zero or less falls back to the fixed
		// 66.
		return fps > 0 ? 1000 / fps : 66;
	}

	public int getVideoFrameRateDefault()
	{
		return 15;
	}

	/** Seconds between two key frames. */
	public int getKeyIntervalDefault()
	{
		return getCurrentVideoQualityMode().rotation;
	}

	public int getMaxFps()
	{
		return 30;
	}

	/** AVC profile (66, baseline). */
	public int getConstant66()
	{
		return 66;
	}

	/** AVC level (32, level 3.2). */
	public int getConstant32()
	{
		return 32;
	}

	public int getSampleRateSetting()
	{
		return getCurrentVideoQualityMode().sampleRate;
	}

	/** The audio channel configuration (AudioFormat.CHANNEL_IN_*). */
	public int getVideoCodecMode()
	{
		return getCurrentVideoQualityMode().channelConfig;
	}

	public int getAudioChannelCount()
	{
		// Any configuration other than CHANNEL_IN_STEREO counts as one channel.
		return getVideoCodecMode() == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	}

	/** The audio bitrate, in kbit per second. */
	public int getAudioBitrate()
	{
		return 64;
	}

	public boolean isAccumulatingAudio()
	{
		return false;
	}

	/** Camera configurations sent by the server for this device. */
	public List<CameraParameters> getNativeVideoModes()
	{
		return cameraConfig.getCameraConfigs();
	}

	public long getClipDurationLimit(boolean extended)
	{
		return clipDurationLimit;
	}

	public boolean isVideoAllowed()
	{
		// True while any quality mode is defined, which getCurrentVideoQualityMode needs in order
		// to return one.
		return !videoQualities.isEmpty();
	}

	public boolean isHwEncodeAllowed()
	{
		return hwEncodeAllowed;
	}

	/** The OpenGL preview with the surface encoder; off once a first recording failed with it. */
	public boolean isNativeVideoAllowed()
	{
		// Both must hold: the stored flag, and no failed first recording.
		return nativeVideoAllowed && firstRecordingState != FirstRecordingState.FirstRecordingFailed;
	}

	public FirstRecordingState getFirstRecordingState()
	{
		return firstRecordingState;
	}

	public void setFirstRecordingState(FirstRecordingState state)
	{
		firstRecordingState = state;
		saveAllSettings(false);
	}

	/**
	 * Called when the OpenGL recording path failed before any recording succeeded: later previews
	 * fall back to the plain one.
	 */
	public void checkFirstRecordingFailed()
	{
		// Acts only while the state is Unknown, so once a recording has succeeded a later failure
		// no longer turns off the OpenGL path.
		if (firstRecordingState == FirstRecordingState.Unknown)
		{
			firstRecordingState = FirstRecordingState.FirstRecordingFailed;
			nativeVideoAllowed = false;
			saveAllSettings(false);
		}
	}

	/**
	 * Returns a copy, so callers can change it without touching the source array; null gives an
	 * empty array.
	 */
	public int[] getPortArray(int[] ports)
	{
		if (ports == null)
		{
			return new int[0];
		}
		int[] copy = new int[ports.length];
		System.arraycopy(ports, 0, copy, 0, ports.length);
		return copy;
	}

	/** The video server port to use now; 0 when none is set, the clip's own port is used then. */
	public int getCurrentPort()
	{
		// groups is read once into a local so that the length and the element come from the same
		// array even if the field is replaced meanwhile. portIndex is taken modulo the length:
		// with three ports and portIndex 4, the second port is used.
		int[] ports = groups;
		return ports.length == 0 ? 0 : ports[portIndex % ports.length];
	}

	public int getWifiPortCount()
	{
		return groups.length;
	}

	/**
	 * After failed upload attempts the next port is tried.
	 */
	public void onUploadRetry(MediaClip clip)
	{
		// With zero or one port there is nothing to rotate to, so the index and the stored
		// settings stay unchanged; the clip argument is not used.
		if (groups.length > 1)
		{
			// Wraps around, so with three ports index 2 goes back to 0; saved so the next start
			// resumes on this port.
			portIndex = (portIndex + 1) % groups.length;
			saveAllSettings(false);
		}
	}

	public boolean isSslTxOn()
	{
		return false;
	}

	public boolean isCdnOverridden()
	{
		return false;
	}

	public boolean isLiveCdnEnabled()
	{
		return false;
	}

	public int getTxdmOption()
	{
		return 0;
	}

	public int getZoomLevel()
	{
		return 0;
	}

	public boolean isAppUpgradeAvailable()
	{
		return false;
	}

	public float getDefaultZoom()
	{
		return 1.0f;
	}

	public float getUpgradedZoom()
	{
		return 1.0f;
	}

	public float getFlashMaxLatency()
	{
		return 1.0f;
	}
}
