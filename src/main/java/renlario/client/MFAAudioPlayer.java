/*
 * Plays PCM audio pulled from a receiver through an Android AudioTrack on a background decode
 * thread, and tracks playback position for clock sync. initAudioTrack must run first: it reads the
 * stream format from the receiver and creates the track, and the loop only writes, pauses or
 * reports position while audioTrackReady is set. Each loop pass first handles one control or event
 * packet via handleControlPacket, then acts on the state reported by the PlayerStateMachine
 * callback. Position is basePositionMs plus the frames played since headOffset, and seekTo
 * re-bases both. Stopping the thread makes it release the track on its way out.
 */
package renlario.client;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.SolsaTia.SolsaTiaRXDM;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

public class MFAAudioPlayer
{
	/**
	 * Set only when initAudioTrack creates the track and cleared by releaseAudioTrack; every
	 * playback branch of the decode loop checks it.
	 */
	private boolean audioTrackReady = false;
	private short[] pcmBuffer = null;
	/**
	 * bufferLength is the length passed to readPcm: reset to bytesPerSecond before each read and
	 * holding the count readPcm returns.
	 */
	private int[] bufferLength = null;
	private int bytesPerSecond = 0;
	private int trackBufferSize = 0;
	private int sampleRate = 44100;
	private byte bitsPerSample = 16;
	private byte channelCount = 1;
	private int frameSize = 0;
	private AudioManager audioManager = null;
	AudioTrack audioTrack = null;
	/**
	 * Holds the millisecond time from System.nanoTime minus the playback position, i.e. the time
	 * at which position zero would have played; zero until first set.
	 */
	private AtomicLong clockNanos = new AtomicLong(0);
	/**
	 * Cleared after the first write pass and never set back in this class, so the clock re-base
	 * after a write happens once per instance.
	 */
	private boolean firstWritePending = true;
	private DecodeThread decodeThread = null;
	private Context context = null;
	public PlayerStateMachine callback = null;
	private AudioTrack.OnPlaybackPositionUpdateListener positionListener = null;
	boolean isPlaying = false;
	public SolsaTiaRXDM receiver = null;
	/**
	 * Position is basePositionMs plus (head - headOffset) frames converted to ms; seekTo sets
	 * both, and stopDecodeThread resets only basePositionMs.
	 */
	private long basePositionMs = 0;
	private long headOffset = 0;
	/**
	 * Zero disables the buffered-ahead check in the decode loop.
	 */
	private int preloadThresholdMs = 0;
	/**
	 * Weak, so this class does not keep the player alive; every use checks get() for null.
	 */
	private WeakReference<MFAPlayer> playerRef;
	/**
	 * Single-element arrays reused as out-parameters for receiver.readSubtitle;
	 * handleControlPacket resets them before each read.
	 */
	private int[] eventType = new int[1];
	int[] controlType = new int[1];
	byte[] packetPayload = new byte[1024];
	int[] payloadLength = new int[1];
	int[] payloadFlag = new int[1];
	private String eventPrefix;

	public MFAAudioPlayer(Context ctx, PlayerStateMachine cb, SolsaTiaRXDM rx, MFAPlayer player, String pfx)
	{
		context = ctx;
		callback = cb;
		receiver = rx;
		eventPrefix = pfx;
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		playerRef = new WeakReference<MFAPlayer>(player);
	}

	/**
	 * A thread is created only if none exists; a fresh thread is never running, so it is always
	 * started. Calls while a thread exists do nothing.
	 */
	public void startDecodeThread()
	{
		if(decodeThread == null)
		{
			decodeThread = new DecodeThread();
			if(!decodeThread.isRunning())
			{
				decodeThread.setRunning(true);
				decodeThread.start();
			}
		}
	}

	/**
	 * True when no thread exists; otherwise the thread's idle flag, cleared on entering state 3
	 * and set after the state-6 pause branch.
	 */
	public boolean isIdle()
	{
		if(decodeThread != null)
		{
			return decodeThread.idle;
		}
		return true;
	}

	public void stopDecodeThread()
	{
		if(decodeThread != null)
		{
			boolean retry = true;
			// Clearing the flag ends the loop after its current pass; the thread releases the
			// AudioTrack itself before join returns.
			decodeThread.setRunning(false);
			// join is retried after an interrupt, so this call does not return until the thread
			// has ended.
			while(retry)   
			{
				try
				{
                    decodeThread.join();
                    retry = false;
				}
				catch(InterruptedException e)
				{
                    e.printStackTrace();
				}
			}
			decodeThread = null;
			clockNanos.set(0);
			basePositionMs = 0;
			// With audioManager cleared, a later initAudioTrack skips the speakerphone call.
			audioManager = null;
		}
	}

	public boolean initAudioTrack()
	{
		int[] l_ps32SamplingFrequency = new int[1];
		int[] l_ps32DecoderTypeBitMap = new int[1];
		byte[] l_packetPayload = new byte[1];
		byte[] l_pbitsPerSample = new byte[1];
		int[] l_BytesPerSec = new int[1];
		int[] l_BufferSize = new int[1];

		// The receiver fills each single-element array; the third array supplies the channel count
		// and the fourth the bits per sample.
		receiver.fillAudioBuffers(l_ps32DecoderTypeBitMap,
				l_ps32SamplingFrequency, l_packetPayload, l_pbitsPerSample, 
				l_BytesPerSec, l_BufferSize);

		sampleRate = l_ps32SamplingFrequency[0];
		bitsPerSample = l_pbitsPerSample[0];
		channelCount = l_packetPayload[0];

		int channelConfig;
		if (channelCount == 2) channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		else channelConfig = AudioFormat.CHANNEL_OUT_MONO;

		int audioFormat;
		// Any width other than 8 or 16 bits gives ENCODING_INVALID; if the track then cannot be
		// built, the catch block reports event 306000 and false is returned.
		if (bitsPerSample == 8) audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		else if (bitsPerSample == 16) audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		else audioFormat = AudioFormat.ENCODING_INVALID;

		this.trackBufferSize = AudioTrack.getMinBufferSize(
				sampleRate, channelConfig, audioFormat) * 2;

		// For 44100 Hz 16-bit stereo: bytesPerFrame = 2 * 2 = 4 and bytesPerSecond = 176400.
		int bytesPerFrame = ((bitsPerSample / 8) * channelCount);
		int bytesPerSecond = sampleRate * bytesPerFrame;
		this.bytesPerSecond = bytesPerSecond;
		this.frameSize = bytesPerFrame;

		pcmBuffer = new short[bytesPerSecond];
		bufferLength = new int[1];
		bufferLength[0] = bytesPerSecond;

		try
		{
			if(audioManager != null) audioManager.setSpeakerphoneOn(true);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRate, channelConfig, audioFormat, trackBufferSize, AudioTrack.MODE_STREAM);

			// The listener receives the marker callbacks set after each write pass in the decode
			// loop.
			positionListener = new PlaybackMarkerListener(this);
			audioTrack.setPlaybackPositionUpdateListener(positionListener);

			audioTrackReady = true;
		}
		catch(Exception e)
		{
			audioTrackReady = false;
			Log.e("MFAAudioPlayer", "initAudioDecode, Unable to create to audiotrack");
			e.printStackTrace();
			RenlarioSDK.getInstance().reportEvent(buildEventMap(306000));
		}
		return audioTrackReady;
	}
	
	/**
	 * Example: base 0, headOffset 0 and head 88200 frames at 44100 Hz give 2000 ms. Returns 0 with
	 * no track; if reading the head throws, head counts as 0.
	 */
	public long getPlaybackPositionMs()
	{
		if (audioTrack == null) return 0;
		int headPos = 0;
		try { headPos = audioTrack.getPlaybackHeadPosition(); }
		catch (Exception e) { e.printStackTrace(); }
		return basePositionMs + (long) ((headPos - headOffset) * 1000.0 / audioTrack.getSampleRate());
	}

	/**
	 * Clamps negative values to 0.
	 */
	public long getClockNanos()
	{
		return clockNanos.get() > 0 ? clockNanos.get() : 0;
	}

	/**
	 * Refused unless a decode thread exists and is idle. The current head becomes headOffset, so
	 * seeking to 5000 ms with head at 1000 makes head 45100 at 44100 Hz read as 6000 ms.
	 */
	public boolean seekTo(long positionMs)
	{
		if (decodeThread == null || !decodeThread.idle) return false;
		isPlaying = false;
		try { headOffset = audioTrack.getPlaybackHeadPosition(); }
		catch (Exception e) { e.printStackTrace(); }
		basePositionMs = positionMs;
		clockNanos.set((System.nanoTime() / 1000000) - basePositionMs);
		return true;
	}

	public void setPreloadThreshold(int thresholdMs)
	{
		preloadThresholdMs = thresholdMs;
	}

	public class DecodeThread extends Thread
	{
		private volatile boolean running = false;
		/**
		 * Read by isIdle and seekTo from other threads; written only by this loop.
		 */
		private boolean idle = true;

		public DecodeThread()
		{
			this.setName("MFADecodeAndRenderAudioThread");
		}

		@Override
		public void run()
		{
			// Each pass handles at most one receiver packet, then branches on the callback's
			// state; passes last at least 5 ms.
			while(running)
			{
				long loopStartMs = SystemClock.elapsedRealtime();
				handleControlPacket();
				boolean bDownloadAvailable = false;

				// Preparing to play: check how much audio is buffered ahead
				if(callback.getPlayerState() == 5
						&& audioTrackReady)
				{
					long playbackMs = getPlaybackPositionMs();

					// Less audio buffered ahead of the playback position than the threshold
					if(preloadThresholdMs > 0 && playbackMs > 1000 &&
					   preloadThresholdMs > receiver.getReceivedDurationMs() - playbackMs &&
					   callback.isPlaybackHealthy())
					{
						bDownloadAvailable = true;
					}

					// The player checks whether playback can start when audio is queued and not
					// short of the threshold, or when playback is reported unhealthy.
					if((!bDownloadAvailable && receiver.getAudioQueueSize() > 0) ||
					   !callback.isPlaybackHealthy())
					{
						if(playerRef != null && playerRef.get() != null)
						{
							playerRef.get().checkPlaybackStart();
						}
					}

					SystemClock.sleep(10);
				}
				// Main playback block
				if(callback.getPlayerState() == 3 && audioTrackReady)
				{
					idle = false;

					// bDownloadAvailable is only set in the state-5 block, so this branch is
					// skipped only when the state reads 5 and then 3 within one pass.
					if(!bDownloadAvailable)
					{
						// Sync the clock to the playback head position
						int headPosition = 0;
						try { headPosition = audioTrack.getPlaybackHeadPosition(); }
						catch (Exception e) { e.printStackTrace(); }
						long positionMs = basePositionMs + (long) ((headPosition - headOffset) * 1000.0 / audioTrack.getSampleRate());
						// Re-syncs the clock from the head before each read, so it follows what
						// the track has actually played.
						clockNanos.set((System.nanoTime() / 1000000) - positionMs);

						if(audioTrackReady && receiver.getAudioQueueSize() > 0)
						{
							int t_ps32BytesRead[] = { 0 };
							// Reset each time because readPcm overwrites bufferLength with the
							// amount it produced.
							bufferLength[0] = bytesPerSecond;
							receiver.readPcm(pcmBuffer, bufferLength, t_ps32BytesRead);
							if(bufferLength[0] > 0)
							{
								try
								{
									int pos = 0;
									// write may accept less than asked; the loop resumes from pos,
									// sleeps 11 ms between partial writes, and stops on a negative
									// return or when running is cleared.
									while(pos < bufferLength[0] && running)
									{
										int w = audioTrack.write(pcmBuffer, pos, bufferLength[0] - pos);
										try
										{
											// The track starts only once data has been written,
											// and is restarted here after a pause.
											if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
											{
												audioTrack.play();
											}
										}
										catch(Exception e)
										{
											Log.e("MFAAudioPlayer", "processIncomingData, Unable to initiate play() on currently created audiotrack");
											e.printStackTrace();
										}
										if (w < 0) break;
										pos += w;
										if (pos < bufferLength[0]) SystemClock.sleep(11);
									}
									if(firstWritePending)
									{
										firstWritePending = false;
										// Re-base the clock after the first write
										try { headPosition = audioTrack.getPlaybackHeadPosition(); }
										catch (Exception e) { e.printStackTrace(); }
										positionMs = basePositionMs + (long) ((headPosition - headOffset) * 1000.0 / audioTrack.getSampleRate());
										clockNanos.set((System.nanoTime() / 1000000) - positionMs);
									}
									// Advances the marker by the frames just written: pos counts
									// shorts, so pos*2 is bytes and dividing by frameSize gives
									// frames; 4410 shorts of 16-bit stereo give 4410*2/4 = 2205.
									// The stored marker is one frame earlier.
									int markerPos = audioTrack.getNotificationMarkerPosition() +
											(pos * 2 / frameSize);
									audioTrack.setNotificationMarkerPosition(markerPos - 1);
									isPlaying = true;
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								SystemClock.sleep(10);
							}
						}
						else
						{
							// With no queued audio and unhealthy playback, starvation is signalled
							// on every such pass.
							if(audioTrackReady && !callback.isPlaybackHealthy())
							{
								callback.onPlayerStarvation();
								if(callback.getPlayerState() == 5)
								{
									RenlarioSDK.getInstance().reportEvent(buildEventMap(306007));
								}
							}
							SystemClock.sleep(10);
						}
					}
					else
					{
						Log.i("MFAAudioPlayer", "Player is Buffering !");
						SystemClock.sleep(10);
					}
				}
				else if(callback.getPlayerState() == 6 && audioTrackReady)
				{
					// Paused: pause the AudioTrack if it is playing
					if(audioTrack != null)
					{
						try
						{
							if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
							{
								audioTrack.pause();
								isPlaying = false;
							}
						}
						catch(Exception e)
						{
							Log.e("MFAAudioPlayer", " pause() - failed to pause AudioTrack object.");
						}
					}
					SystemClock.sleep(10);
					// idle is set only after the pause step, which is what lets seekTo succeed.
					idle = true;
				}
				// Other states: signal starvation once the receiver has no audio left
				else if(callback.isPlaybackHealthy())
				{
					SystemClock.sleep(10);
				}
				else if(receiver != null && receiver.getAudioQueueSize() <= 0)
				{
					// No sleep here, so starvation repeats each pass with only the 5 ms minimum
					// between them while the queue stays empty.
					callback.onPlayerStarvation();
				}
				else
				{
					SystemClock.sleep(10);
				}

				long elapsed = SystemClock.elapsedRealtime() - loopStartMs;
				// Tops the pass up to 5 ms so the loop does not spin when every branch returned
				// quickly.
				if(elapsed < 5L)
				{
					SystemClock.sleep(5L - elapsed);
				}
			}
			// Runs on this thread after the loop ends, so the track is released by the thread that
			// wrote to it.
			releaseAudioTrack(MFAAudioPlayer.this);
		}

		public void setRunning(boolean b)
		{
			running = b;
		}

		public boolean isRunning() { return running; }
	}

	/**
	 * Does nothing unless the track was created. stop and release are tried separately, so a
	 * failing stop does not skip release; the fields are then cleared so initAudioTrack can start
	 * over.
	 */
	static void releaseAudioTrack(MFAAudioPlayer player)
	{
		if(player.audioTrackReady)
		{
			try
			{
				if(player.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ||
						player.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
				{
					player.audioTrack.stop();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				player.audioTrack.release();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			player.audioTrack = null;
			player.pcmBuffer = null;
			player.audioTrackReady = false;
		}
	}

	public void handleControlPacket()
	{
		if(receiver == null) return;
		// All four out-values are reset before each read; payloadLength starts at packetPayload's
		// capacity, 1024.
		eventType[0] = -1; controlType[0] = -1; payloadLength[0] = 1024; payloadFlag[0] = 0;
		// A false return means no packet this pass, and nothing else happens.
		if(receiver.readSubtitle(eventType, controlType, packetPayload, payloadLength, payloadFlag))
		{
			// Control types 63, 64 and 65 are neither logged here nor acted on in the switch.
			if(controlType[0]!= 64 && controlType[0]!=63 && controlType[0]!=65)
			{
				Log.i("MFAAudioPlayer", "handleControlPacket(), l_eEventType = " + eventType[0]);
				Log.i("MFAAudioPlayer", "handleControlPacket(), l_eControlType = " + controlType[0]);
			}
			switch(eventType[0] )
			{
			// For control packets the second payload byte carries the code passed to the callback
			// or broadcast.
			case 1000: // control packet
				switch(controlType[0] )
				{
				case 1:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eControlType = E_FLIX_CT_END_SESSION, controlCommand = " + packetPayload[1]);
					callback.gotEndOfStream2( packetPayload[1]);
					RenlarioSDK.getInstance().reportEvent(buildEventMap(303006));
					break;
				case 2:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eControlType = E_FLIX_CT_SUSPEND_SESSION");
					if(context != null)
					{
						context.sendBroadcast(new Intent("FLIX_INCOMING_VIDEO_SUSPEND")
								.putExtra("SUSPEND_CODE", packetPayload[1]));
					}
					break;
				case 57:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eControlType = E_FLIX_CT_BROKEN_SESSION");
					callback.gotBrokenSession();
					RenlarioSDK.getInstance().reportEvent(buildEventMap(306012));
					break;
				case 63:
				case 64:
				case 65:
					break;
				case 20: // media shift info
					callback.gotMediaShiftInfo(packetPayload[1]);
					break;
				case 34:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eControlType = AV CONFIG");
					break;
				default:
					Log.e("MFAAudioPlayer", "handleControlPacket(), l_eControlType = Unknown");
				}
				break;
				case 1001:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eEventType = E_FLIX_CLIENT_EVENT_CONNECTED");
					if(context != null)
					{
						// Connection, disconnection and redirect broadcasts are prefixed with
						// eventPrefix; the suspend broadcast is not.
						context.sendBroadcast(new Intent(eventPrefix + "FLIX_INCOMING_VIDEO_CHANNEL_CONNECTED"));
					}
					break;
				case 1002:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eEventType = E_FLIX_CLIENT_EVENT_DICONNECTED");
					if(context != null) context.sendBroadcast(new Intent(eventPrefix + "FLIX_INCOMING_VIDEO_CHANNEL_DISCONNECTED"));
					break;
				case 1003:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eEventType = E_FLIX_CLIENT_EVENT_NETWORK_ERROR");
					break;
				case 1004:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eEventType = E_FLIX_CLIENT_EVENT_AVDATATO");
					callback.gotAvDataTimeOut();
					break;
				case 1007:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eEventType = E_FLIX_CLIENT_EVENT_FILE_NOT_FOUND");
					break;
				// marker events
				case 1011:
				case 1012:
				case 1013:
				case 1014:
					callback.gotMarkerEvent(eventType[0]);
					break;
				case 1015:
					Log.i("MFAAudioPlayer", "handleControlPacket(), l_eEventType = E_FLIX_CLIENT_EVENT_SERVER_REDIRECT");
					if(context != null)
					{
						context.sendBroadcast(new Intent(eventPrefix + "FLIX_SERVER_REDIRECT"));
					}
					break;
				default:
					Log.e("MFAAudioPlayer", "handleControlPacket(), l_eEventType = Unknown");
			}
		}
	}

	/**
	 * Uses the player's event map while the player is still reachable; otherwise returns a map
	 * holding only the action code.
	 */
	ArrayMap<String, String> buildEventMap(int i)
	{
		if(playerRef != null && playerRef.get() != null)
		{
			return playerRef.get().createEventMap(i, null, 0);
		}
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		map.put("action", String.valueOf(i));
		return map;
	}
}
