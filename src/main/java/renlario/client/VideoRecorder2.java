package renlario.client;

import android.util.Log;
import android.view.Surface;

import com.SolsaTia.SolsaTiaClipData;
import com.SolsaTia.SolsaTiaM;

import renlario.client.application.AppSettings;
import renlario.client.application.MediaClip;
import renlario.client.application.RecordingManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs the encode loop on its own thread, taking camera frames queued by enqueueFrame and passing
 * them to the current clip's encodeFrame.
 */
public class VideoRecorder2 implements Runnable
{
	private double[] frameTimes = new double[1];
	private volatile boolean running = false;
	private SolsaTiaM encoder = new SolsaTiaM();
	private Thread recordThread;
	private int sleepMs = 0;
	private int destWidth = 0;
	private int destHeight = 0;
	private byte[] freezeFrameBuffer = null;
	private int[] freezeFrameSize = new int[]{0};
	private int streamId = 9172;
	private boolean freezeFrameEnabled = AppSettings.getInstance().frameFreezeEnabled;
	private boolean freezeFrameRequested = false;
	protected WeakReference<CameraPreviewListener> listener = null;
	private boolean started = false;

	private class Frame
	{
		public byte[] data = null;
		public int length = 0;
		public double timestamp = 0;

		Frame(byte[] data, double timestamp)
		{
			this.data = new byte[data.length];
			this.length = data.length;
			System.arraycopy(data, 0, this.data, 0, this.length);
			this.timestamp = timestamp;
		}
	}

	/**
	 * Frames waiting for the encoder, oldest first; freeFrames holds spent Frame objects kept for
	 * reuse so their buffers need not be reallocated.
	 */
	private ArrayList<Frame> pendingFrames = new ArrayList<Frame>();
	private ArrayList<Frame> freeFrames = new ArrayList<Frame>();
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private Lock writeLock = lock.writeLock();
	private Lock readLock = lock.readLock();
	private String codecName = "software";

	VideoRecorder2(String phoneModel, int width, int height, int destWidth, int destHeight, int fps, boolean saveFrames, int initialBroadcastVideoQuality, int maxBitrateKbps, int xIFrameInterval, int initialBroadcastVideoOrientation, CameraPreviewListener cameraPreviewListener) throws Exception
	{
		this.listener = new WeakReference<>(cameraPreviewListener);
		// Polls at half the frame period, e.g. 30 fps gives 1000 / 30 / 2 = 16 ms; fps of zero
		// would throw ArithmeticException here.
		sleepMs = 1000 / fps / 2;
		this.destWidth = destWidth;
		this.destHeight = destHeight;
		freezeFrameSize[0] = 0;

		AvcEncoderCapabilities.EncoderConfig result = null;
		final int profile = 66;
		final int level = 32;
		AppSettings.getInstance().getConstant66();
		AppSettings.getInstance().getConstant32();
		// When a hardware encoder cannot be created, the phone model is recorded as blocked and
		// the native encoder gets colorFormat -1 and handle 0.
		if (AvcEncoderCapabilities.hasAvcEncoder && AppSettings.getInstance().isHwEncodeAllowed())
		{
			result = AvcEncoderCapabilities.createNdkEncoder(
					destWidth,
					destHeight,
					fps,
					initialBroadcastVideoQuality,
					maxBitrateKbps,
					profile,
					level,
					AppSettings.getInstance().getDualVideoQualities(),
					xIFrameInterval);
			if (result != null)
			{
				codecName = result.codecName;
			}
			else
			{
				AppSettings.getInstance().addHardwareEncBlockedDevice(phoneModel);
			}
		}

		if (encoder.isInitialized() == false)
		{
			byte[] lAmf = new byte[256];
			int[] lAmfLength = new int[1];
			lAmfLength[0] = lAmf.length;
			Log.i("VideoRecorder", "Initialize encoder with width = " + width + " height = " + height + " dest width = " + destWidth + " dest height = " + destHeight + " initialBroadcastVideoOrientation = " + initialBroadcastVideoOrientation + " xIFrameInterval = " + xIFrameInterval);
			if (encoder.initialize(
					AppSettings.getInstance().getVideoFrameInterval(),
					width,
					height,
					destWidth,
					destHeight,
					initialBroadcastVideoQuality,
					maxBitrateKbps,
					fps,
					initialBroadcastVideoOrientation,
					AppSettings.getInstance().getDualVideoQualities(),
					xIFrameInterval,
					profile,
					level,
					false,
					lAmf,
					lAmfLength,
					(result != null) ? result.colorFormat : -1,
					(result != null) ? result.handle : 0) == false)
			{
				throw new Exception("VideoRecorder - Failed to initialize video Encoder!");
			}
		}
	}

	/**
	 * Clears running first so the loop exits, then waits for the thread before releasing the
	 * encoder it may still be using.
	 */
	public void stop()
	{
		running = false;
		try
		{
			if (recordThread != null && recordThread.isAlive())
			{
				recordThread.join();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		releaseEncoder();
	}

	public void setFreezeFrameRequested(boolean requested)
	{
		freezeFrameRequested = requested;
	}

	protected void resetState()
	{
		started = false;
		PlaybackFlags.instance.setFileVersionError(true);
	}

	public boolean isReady()
	{
		SolsaTiaM encoder = this.encoder;
		boolean result = false;
		if (encoder != null)
		{
			result = encoder.isReady();
		}
		return result;
	}

	public int getDestWidth()
	{
		return destWidth;
	}

	public void start()
	{
		recordThread = new Thread(this, "FlixVideoRecorderThread");
		running = true;
		recordThread.start();
	}

	@Override
	public void run()
	{
		try
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			started = false;
			PlaybackFlags.instance.setFileVersionError(true);
			long ts = System.nanoTime();
			while (running)
			{
				Frame frameItem = null;
				// tryLock keeps the loop from blocking on a producer holding the write lock; a
				// missed attempt just looks like an empty queue.
				if (readLock.tryLock())
				{
					try
					{
						if (pendingFrames.isEmpty() == false)
						{
							frameItem = pendingFrames.remove(0);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					readLock.unlock();
				}

				// An empty queue only counts as a stall until the first frame has arrived; after
				// that the loop keeps sleeping with no time limit.
				if (frameItem == null || frameItem.data == null || frameItem.timestamp <= 0)
				{
					if (started == false && running)
					{
						long elapsedSec = TimeUnit.SECONDS.convert(System.nanoTime() - ts, TimeUnit.NANOSECONDS);
						// The timer starts when run begins, so more than 4 whole seconds without
						// any frame stops the recorder and notifies the listener.
						if (elapsedSec > 4)
						{
							Log.e("VideoRecorder", "No video received for " + elapsedSec + " seconds!");
							if (listener.get() != null)
							{
								listener.get().onRecorderStalled();
							}
							running = false;
							break;
						}
					}
					try
					{
						if (running)
						{
							Thread.sleep(sleepMs);
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					if (started == false || PlaybackFlags.instance.isEndOfStream() == false)
					{
						PlaybackFlags.instance.setEndOfStream(true);
						started = true;
					}

					// Frames are encoded only while playback is in progress and the session is
					// broken with buffered seconds above zero; otherwise the frame is held and
					// retried every 5 ms.
					if (PlaybackFlags.instance.isInProgress())
					{
						if (PlaybackFlags.instance.isBrokenSession() && PlaybackFlags.instance.bufferedSeconds > 0)
						{
							frameTimes[0] = frameItem.timestamp;
							if (freezeFrameEnabled && freezeFrameRequested && this.listener.get() != null)
							{
								if (freezeFrameBuffer == null && freezeFrameSize[0] == 0)
								{
									// Four bytes per pixel at destination size, e.g. 640 x 480
									// gives 1228800 bytes, allocated once and kept while freeze
									// frames stay requested.
									freezeFrameSize[0] = destHeight * destWidth * 4;
									freezeFrameBuffer = new byte[freezeFrameSize[0]];
								}
							}
							else
							{
								freezeFrameSize[0] = 0;
								freezeFrameBuffer = null;
							}

							int[] lEncodeFrameResult = new int[1];
							int[] lClipType = new int[1];
							lClipType[0] = SolsaTiaClipData.ClipType.Unknown.getValue();
							// Starts as 2, a failure value, so a missing current clip is logged as
							// a failed encode.
							lEncodeFrameResult[0] = 2;
							synchronized (RecordingManager.getInstance())
							{
								MediaClip lMediaClip = RecordingManager.getInstance().currentClip;
								if (lMediaClip != null)
								{
									lMediaClip.onVideoFrameArrived(frameItem.data, frameItem.length, frameTimes, freezeFrameBuffer, freezeFrameSize, streamId, lEncodeFrameResult, lClipType);
									RecordingManager.getInstance().markActive(RecordingManager.getInstance().currentClip);
								}
							}

							// 0: frame encoded, 1: accepted without output, anything else: failure
							if (lEncodeFrameResult[0] == 0)
							{
								if (freezeFrameBuffer != null && freezeFrameSize[0] != 0 && this.listener.get() != null)
								{
									this.listener.get().onFreezeFrameReceived(freezeFrameBuffer, 0, freezeFrameSize[0]);
									// A freeze frame is sent once per request; the flag stays set
									// until an encode reports success.
									freezeFrameRequested = false;
								}
							}
							else if (lEncodeFrameResult[0] != 1)
							{
								Log.e("VideoRecorder", "encodeFrame - Failed!");
								Log.i("VideoRecorder", "mFreezeFrameBuffSize = " + freezeFrameSize[0] + " lFrameItem.length = " + frameItem.length);
							}

							// The frame goes back to freeFrames in every outcome so its buffer can
							// be reused.
							writeLock.lock();
							freeFrames.add(frameItem);
							writeLock.unlock();
							frameItem = null;
							ts = System.nanoTime();
						}
						else
						{
							// A 4 second timer, counted from the start of run or the last encoded
							// frame, applies while frames are held waiting.
							long elapsedSec = TimeUnit.SECONDS.convert(System.nanoTime() - ts, TimeUnit.NANOSECONDS);
							if (elapsedSec > 4)
							{
								Log.e("VideoRecorder", "No audio received for " + elapsedSec + " seconds! stopping video recorder...");
								if (listener.get() != null)
								{
									listener.get().onRecorderStalled();
								}
								running = false;
								break;
							}
							try
							{
								Thread.sleep(5);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						try
						{
							Thread.sleep(5);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Always runs, after a stall, an exception or a normal stop, leaving the shared playback
		// flags cleared.
		running = false;
		PlaybackFlags.instance.setEndOfStream(false);
		PlaybackFlags.instance.setFileVersionError(false);
		PlaybackFlags.instance.finishInProgress();
	}

	public boolean isRunning()
	{
		return running;
	}

	public String getCodecName()
	{
		return codecName;
	}

	/**
	 * Synchronized with configure so the encoder is not released while being reconfigured; after
	 * this, those calls do nothing.
	 */
	public synchronized void releaseEncoder()
	{
		if (encoder != null)
		{
			encoder.release();
			encoder = null;
		}
	}

	public int getDestHeight()
	{
		return destHeight;
	}

	public synchronized void configure(int qualityLevelKbps, int bufferSizeKb, int fps, int videoOrientation, int broadcastType)
	{
		if (encoder != null)
		{
			encoder.configure(
					qualityLevelKbps,
					bufferSizeKb,
					fps,
					videoOrientation,
					broadcastType);
		}
	}

	public void enqueueFrame(byte[] data)
	{
		Frame frame = null;
		try
		{
			writeLock.lock();
			// Keeps at most three frames queued: with more than two waiting, the oldest is
			// recycled before the new one is added.
			if (pendingFrames.size() > 2)
			{
				Log.e("VideoRecorder", "setFrame() frame dropped! too many in the queue");
				frame = pendingFrames.remove(0);
				freeFrames.add(frame);
			}

			if (freeFrames.size() > 0)
			{
				frame = freeFrames.remove(0);
				frame.timestamp = System.nanoTime();
				// Reused buffers only grow; a shorter frame keeps the larger array and length
				// records the valid bytes.
				if (data.length > frame.length)
				{
					frame.data = null;
					frame.data = new byte[data.length];
				}
				frame.length = data.length;
				System.arraycopy(data, 0, frame.data, 0, frame.length);
			}
			else
			{
				frame = new Frame(data, System.nanoTime());
			}
			pendingFrames.add(frame);
		}
		catch (Exception e)
		{
			Log.e("VideoRecorder", "setFrame() failed!", e);
		}
		catch (OutOfMemoryError e)
		{
			Log.e("VideoRecorder", "setFrame() got out-of-memory!", e);
			// An allocation failure drops this frame; the lock is still released in the finally
			// block.
			System.gc();
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * The camera changed: frames now come at this size, to be turned by this rotation.
	 */
	public synchronized void setOrientation(int orientation, int width, int height)
	{
		if (encoder != null)
		{
			encoder.setSource(orientation, width, height);
		}
	}

	public void setRunning(boolean value)
	{
		running = value;
	}

	public boolean setEncoderOption(int optionType, int optionKey, int optionValue)
	{
		if (encoder != null)
		{
			return encoder.setOption(optionType, optionKey, optionValue);
		}

		return false;
	}

	public Surface getInputSurface()
	{
		return null;
	}
}
