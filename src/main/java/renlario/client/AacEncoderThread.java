/*
 * Runs an audio-encoding loop on its own thread. It initializes the encoder, then waits until the
 * shared PlaybackFlags show a session in progress (and, when waitForAudio is set, end of stream).
 * Each pass pulls audio into the RecordingManager's current clip while holding that manager's
 * lock, then advances a running timestamp that is published as bufferedSeconds. Other threads
 * control the loop through the encoding and flushing flags. Every exit path clears both flags and
 * resets the shared playback state.
 */
package renlario.client;

import android.util.Log;

import com.SolsaTia.SolsaTiaA;

import renlario.client.application.MediaClip;
import renlario.client.application.RecordingManager;

public class AacEncoderThread implements Runnable
{
    /**
     * Written from other threads. The loop runs while either flag is true. Setting flushing makes
     * the loop drain the encoder's queued PCM before exiting, and clearing encoding alone stops
     * it.
     */
    public volatile boolean encoding = false;
    public volatile boolean flushing = false;

    private double timestamp = 0;
    private SolsaTiaA encoder = null;

    private boolean waitForAudio = true;
	
    public AacEncoderThread(SolsaTiaA encoder, boolean waitForAudio) throws Exception
    {
        this.encoder = encoder;
        this.waitForAudio = waitForAudio;
    }
	
    public void run() 
    {
    	try 
        {
    		
        	// If initialization fails, event 305003 is reported and an exception is thrown. The
        	// catch below handles it, and the cleanup after it still runs.
        	if (!this.encoder.initEncoder()) 
            {
        		RenlarioSDK.getInstance().reportEvent(RecordingManager.getInstance().buildEventParams(305003, "AAC Encoder is not Enabled!"));
                throw new Exception("AudioRecorder() - Failed to initialize AAC Encoder!");
            }

        	encoding = true;

        	// This is reset to false in the cleanup after the loop.
        	PlaybackFlags.instance.setAvDataTimeOut(true);

            boolean firstRange = true;
            boolean rangeStarted = false;

            while (encoding || flushing)
            {
            	// Drain mode clears encoding so the loop cannot resume normal work. Flushing stays
            	// true only while the encoder still reports queued PCM, and each pass flushes
            	// once.
            	if (flushing)
            	{
            		encoding = false;

            		flushing = encoder.getQueuedPcmDataSize() > 0;
            		
            		if (flushing)
            		{
            			encoder.flush(true);
            		}
            		else
            		{
            			break;
            		}
            	
            	}
            	else if (!PlaybackFlags.instance.isInProgress() ||
            		 !encoding ||
            		 (waitForAudio && !PlaybackFlags.instance.isEndOfStream()))
            	{
            		// Check if we are waiting to send data till we get there
            		try 
            		{
            			// The loop head guaranteed that encoding was true, but another thread may
            			// clear it meanwhile. In that case this skips the sleep and continue
            			// returns to the loop head, which exits unless flushing is set.
            			if (encoding)
            			{
            				Thread.sleep(5);
            			}
            		} 
            		catch (InterruptedException e) 
            		{
            			e.printStackTrace();
            		}
            		
            		continue;
            	}
            	            	
            	boolean res = false;
            	// These single-slot arrays are passed to addAudioData as out-parameters.
            	// Afterwards tsBuffer[0] is read as the duration of the data just taken.
            	double[] pcmBuffer = new double[1];
            	double[] tsBuffer = new double[1];

            	RecordingManager recManager = RecordingManager.getInstance();
            	// Holding the RecordingManager monitor keeps the null check, the elapsed-time
            	// update and markActive together against other code that locks the same object.
            	// The int cast truncates, so a duration of 23.9 adds 23 to elapsed ms.
            	synchronized(recManager) {
                    MediaClip clip = recManager.currentClip;
                    if(clip == null) {
                        res = false;
                    } else {
                        res = clip.addAudioData(pcmBuffer, tsBuffer);
                        recManager.currentClip.setElapsedMs(recManager.currentClip.getElapsedMs() + (int)tsBuffer[0]);
                        recManager.markActive(recManager.currentClip);
                    }
                }
            	
            	// If we failed to encode...
            	if (!res)
        		{
        			// ...AND there is no break commands
        			if (encoding)
        			{
        				try 
        				{
        					if (encoding) 
        					{
        						Thread.sleep(10);
        					}
        				}
        				catch (InterruptedException e) 
        				{
        					e.printStackTrace();
        				}
                        continue;
        			}
        			Log.w("AudioRecorder", "Failed to encode while flushing, might have lost some audio data! (mEncoder.GetQueuedPCMDataSize() = " + encoder.getQueuedPcmDataSize() + ")");
        			break;
        		}

        		// Accumulate the time spent in the current range
            	timestamp += tsBuffer[0];

            	// On the first run the timestamp starts at zero
            	if (firstRange)
        		{
            		// The first successful block's duration is dropped, so the published timestamp
            		// starts at zero. For example, blocks of 5, 5 and 5 publish 0, 5 and 10.
            		firstRange = false;
            		timestamp = 0;
        		}
            	
            	PlaybackFlags.instance.bufferedSeconds = timestamp;

            	if (!rangeStarted) 
            	{
            		// Set at most once, on the first successful block, and only if no other code
            		// has already set it. The stored value is System.nanoTime() divided by 1e6, a
            		// monotonic millisecond reading.
            		if (PlaybackFlags.instance.playbackSeconds == 0)
            		{
            			// Playback starts now!
            			PlaybackFlags.instance.playbackSeconds = System.nanoTime() / 1e6;
            		}
            		rangeStarted = true;
            	}
            }

        } 
    	catch (Exception e) 
        {
            e.printStackTrace();
            RenlarioSDK.getInstance().reportEvent(RecordingManager.getInstance().buildEventParams(305003, e.getMessage()));
        }

        // Reached after a break, after the loop condition fails, or after the catch.
        encoding = false;
        flushing = false;

        PlaybackFlags.instance.setBrokenSession(false);
        PlaybackFlags.instance.setAvDataTimeOut(false);

        PlaybackFlags.instance.finishInProgress();
    }
}
