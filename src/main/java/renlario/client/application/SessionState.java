package renlario.client.application;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import renlario.client.RenlarioSDK;

import java.util.UUID;

/**
 * Holds state of the video server session such as ip address and session id.
 */
public class SessionState
{
	private String sessionUuid = "";
	private String prevSessionId = "";
	private String prevServerIP = "";
	private String prevServerPort = "";
	private int serverStatus = 0;
	private Object lock = new Object();
	private String nextSessionId = "";
	private String nextVideoServerIp = "";
	private String nextVideoServerPort = "";
	private String nextSessionHash = "";
	private String nextSessionBase = "";
	private String sessionLiveBase = "";
	private long lastValidationTs = 0;

	/**
	 * Returns null unless session id, server IP and port are all set; otherwise joins the session
	 * fields and settings values with semicolons, with -1 as the fourth field.
	 */
	public String getSessionKey()
	{
		if (isSessionMissing())
		{
			return null;
		}
		synchronized (lock)
		{
			return nextVideoServerIp + ";" + nextVideoServerPort + ";" + nextSessionId + ";-1;" + AppSettings.getInstance().getKeyIntervalDefault() + ";" + AppSettings.getInstance().getAudioChannelCount() + ";" + nextSessionHash + ";"
					+ nextSessionBase + ";" + AppSettings.getInstance().protocolVersion + ";" + sessionLiveBase;
		}
	}

	public void markValidated()
	{
		lastValidationTs = System.currentTimeMillis();
	}

	/**
	 * Copies the session into a new object and then clears this one, so each session is handed out
	 * once; reset also saves settings.
	 */
	public SessionState takeSnapshot()
	{
		SessionState state = new SessionState();
		synchronized (lock)
		{
			state.nextSessionId = nextSessionId;
			state.nextVideoServerIp = nextVideoServerIp;
			state.nextVideoServerPort = nextVideoServerPort;
			state.nextSessionHash = nextSessionHash;
			state.nextSessionBase = nextSessionBase;
			state.sessionLiveBase = sessionLiveBase;
			state.lastValidationTs = lastValidationTs;
			state.sessionUuid = sessionUuid;
			sessionUuid = "";
			prevSessionId = "";
			prevServerIP = "";
			prevServerPort = "";
			reset();
		}
		return state;
	}

	/**
	 * Zero means never validated, not validated just now.
	 */
	public long getValidationAge()
	{
		if (lastValidationTs == 0)
		{
			return 0;
		}
		return System.currentTimeMillis() - lastValidationTs;
	}

	public boolean isSessionMissing()
	{
		synchronized (lock)
		{
			return TextUtils.isEmpty(nextSessionId) || TextUtils.isEmpty(nextVideoServerIp) || TextUtils.isEmpty(nextVideoServerPort);
		}
	}

	public int getServerStatus()
	{
		return serverStatus;
	}

	public String getNextVideoServerIp()
	{
		return nextVideoServerIp;
	}

	public String getNextSessionId()
	{
		return nextSessionId;
	}

	/**
	 * Created lazily and kept until takeSnapshot clears it; this method is not synchronized on
	 * lock.
	 */
	public String getSessionUuid()
	{
		if (TextUtils.isEmpty(sessionUuid))
		{
			sessionUuid = UUID.randomUUID().toString();
			sessionUuid = sessionUuid.replaceAll("-", "");
		}
		return sessionUuid;
	}

	public void reset()
	{
		synchronized (lock)
		{
			nextSessionId = "";
			nextVideoServerIp = "";
			nextVideoServerPort = "";
			nextSessionHash = "";
			nextSessionBase = "";
			sessionLiveBase = "";
			lastValidationTs = 0;
		}
		AppSettings.getInstance().saveMediaClipSettings(false);
	}

	public void save(SharedPreferences.Editor _e)
	{
		synchronized (lock)
		{
			if (_e != null)
			{
				_e.putString("m_nextSessionID", nextSessionId);
				_e.putString("m_nextVideoServerIP", nextVideoServerIp);
				_e.putString("m_nextVideoServerPort", nextVideoServerPort);
				_e.putString("m_nextSessionHash", nextSessionHash);
				_e.putString("m_nextSessionBase", nextSessionBase);
				_e.putString("mSessionLiveBase", sessionLiveBase);
				_e.putLong("mLastVideoServerValidationCheckTs", lastValidationTs);
			}
		}
	}

	public void load(SharedPreferences _prefs)
	{
		synchronized (lock)
		{
			nextSessionId = _prefs.getString("m_nextSessionID", "");
			nextVideoServerIp = _prefs.getString("m_nextVideoServerIP", "");
			nextVideoServerPort = _prefs.getString("m_nextVideoServerPort", "");
			nextSessionHash = _prefs.getString("m_nextSessionHash", "");
			nextSessionBase = _prefs.getString("m_nextSessionBase", "");
			sessionLiveBase = _prefs.getString("mSessionLiveBase", "");
			lastValidationTs = _prefs.getLong("mLastVideoServerValidationCheckTs", 0);
		}
	}

	public void updateServerIp(String _sessionID, String newServerIP)
	{
		// Applies only when the id matches the current session, compared ignoring case; other ids
		// are ignored.
		if ((nextSessionId != null) && (nextSessionId.equalsIgnoreCase(_sessionID) == true))
		{
			synchronized (lock)
			{
				// update server ip
				if ((nextVideoServerIp != null) && (nextVideoServerIp.equalsIgnoreCase(newServerIP) == true))
				{
					// no change in the ip, nothing to do
					lock.notifyAll();
					return;
				}

				// report the server ip change
				ArrayMap<String, String> lEventParams = RenlarioSDK.getInstance().createEventMap(300004);
				// The event is built before the field changes, so NEW_SERVER_IP carries the
				// address being replaced.
				lEventParams.put("NEW_SERVER_IP", nextVideoServerIp);
				lEventParams.put("INVALID_IP", "UNKNOWN");
				RenlarioSDK.getInstance().reportEvent(lEventParams);

				nextVideoServerIp = newServerIP;
				lastValidationTs = System.currentTimeMillis();
				// Waiters on lock are woken whether or not the IP changed.
				lock.notifyAll();
			}
			AppSettings.getInstance().saveMediaClipSettings(false);
		}
	}

	public void updateSession(String _sessionID, String _ip, String _port, String _sessionHash, String _sessionBase, String _sessionLiveBase)
	{
		synchronized (lock)
		{
			//check if it the same
			if (((nextSessionId != null) && (nextVideoServerIp != null) && (nextVideoServerPort != null) && (nextSessionHash != null) && (nextSessionBase != null) && (sessionLiveBase != null)) && (nextSessionId.equalsIgnoreCase(_sessionID)) && (nextVideoServerIp.equalsIgnoreCase(_ip)) && (nextVideoServerPort.equalsIgnoreCase(_port)) && (nextSessionHash.equalsIgnoreCase(_sessionHash)) && (nextSessionBase.equalsIgnoreCase(_sessionBase)) && (sessionLiveBase.equalsIgnoreCase(_sessionLiveBase)))
			{
				// nothing to do
				lock.notifyAll();
				return;
			}
			nextSessionId = _sessionID;
			nextVideoServerIp = _ip;
			nextVideoServerPort = _port;
			nextSessionHash = _sessionHash;
			nextSessionBase = _sessionBase;
			sessionLiveBase = _sessionLiveBase;
			lastValidationTs = System.currentTimeMillis();
			lock.notifyAll();
		}
		// Settings are saved outside the lock, after the new values are in place.
		AppSettings.getInstance().saveMediaClipSettings(false);
	}

	public void setServerStatus(int _serverStatus)
	{
		serverStatus = _serverStatus;
	}

	public void applyTo(MediaClip clip)
	{
		if (isSessionMissing() == false)
		{
			synchronized (lock)
			{
				clip.setSessionInfo(nextSessionId, nextVideoServerIp, nextVideoServerPort, nextSessionHash, nextSessionBase, sessionLiveBase);
			}
			// Moves the clip's previous values into its second set of fields before writing this
			// state's previous session, server and permission values into the first set.
			String sessionId = prevSessionId;
			String serverIP = prevServerIP;
			String serverPort = prevServerPort;
			int serverStatus = this.serverStatus;
			int[] permissions = AppSettings.getInstance().getPortArray(AppSettings.getInstance().groups);
			clip.clipPath = clip.prevSessionId;
			clip.locale =clip.outputPath;
			clip.cdnUrl =clip.ingestHost;
			clip.sampleRate =clip.bitrateKbps;
			clip.frameRates =clip.resolutions;
			clip.prevSessionId = sessionId;
			clip.outputPath = serverIP;
			clip.ingestHost = serverPort;
			clip.bitrateKbps = serverStatus;
			clip.resolutions = permissions;
		}
	}
}
