/*
 * Captures microphone PCM through AudioRecord and hands each read to the encoder's queue. The
 * constructor stores the requested format and calls initRecorder. That method first tries the
 * requested settings, then falls back through the listed sample rates in mono and stereo 16-bit,
 * rewriting the fields to whichever combination initializes, and throws if none do. run() does
 * nothing but release the recorder unless recording is already true. Otherwise it reads at urgent
 * audio priority, waits on the same PlaybackFlags gate the encoder thread uses, and releases the
 * recorder when recording is cleared from outside or by an error.
 */
package renlario.client;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;
import android.util.Log;

import com.SolsaTia.SolsaTiaA;

import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;

public class AudioCapture implements Runnable
{
    private String TAG = "AudioGrabber";
    /**
     * Loop flag that other threads can clear to stop capture. run() also clears it itself on read
     * errors, on an audio timeout, or when the encoder refuses data.
     */
    public volatile boolean recording = false;

    private AudioRecord audioRecord = null;
    /**
     * Minimum buffer size in bytes from getMinBufferSize for the chosen configuration. The
     * recorder is created with ten times this, and run() derives its read size and buffer from it.
     */
    private int bufferSize = 0;

    // Possible sample rates in order of descending quality (first in list is checked first)
    private static int sampleRates[] = new int[] {
    	44100,
    	22050,
    	11025
    };

    private SolsaTiaA encoder = null;

    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Volatile so that a setWaitForEncoder call from another thread reaches the running loop.
     */
    private volatile boolean waitForEncoder = true;

    private AudioCaptureListener listener;

    public interface AudioCaptureListener {
    }

    public AudioCapture(SolsaTiaA encoder, int sampleRate, int channelConfig, int audioFormat, boolean waitForEncoder) throws Exception 
    { 
    	this.sampleRate = sampleRate;
    	this.channelConfig = channelConfig;
    	this.audioFormat = audioFormat;
    	
        this.encoder = encoder;
        this.waitForEncoder = waitForEncoder;

        // Construction fails with an exception when no sample rate and channel combination can be
        // opened.
        this.initRecorder();
    }
    
    public int getChannelConfig() {
    	return channelConfig;
    }
    
    public int getSampleRate() {
    	return sampleRate;
    }

    public void run() 
    {
        // Urgent audio priority reduces the chance that reads fall behind the recorder and lose
        // samples.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // With no encoder, no start request, or an unusable recorder, the recorder is released and
        // nothing is captured.
        if (this.encoder == null || recording == false || audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
        {
            release();
            return;
        }

        // The buffer holds bufferSize shorts, but each read asks for a quarter of that count. For
        // example, a minimum size of 4096 reads 1024 shorts at a time.
        final int readSize = this.bufferSize / 4;
        final ShortBuffer audioBuffer = ShortBuffer.allocate(this.bufferSize);

        try 
        {
            // A start failure is only logged here. The state check below decides whether capture
            // goes on.
            audioRecord.startRecording();
        }
        catch (IllegalStateException e) 
        {
        	Log.e(TAG, "AudioStream.startRecording - IllegalStateException " + Log.getStackTraceString(e));
        }

        // If the recorder is not actually recording, clearing the flag skips the loop and goes
        // straight to release.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)  
        {
        	Log.e(TAG, "AudioStream.startRecording - Failed! - mAudioStream.getRecordingState() = " + audioRecord.getRecordingState());
        	RenlarioSDK.getInstance().reportAudioError();
        	this.recording = false;
        }

        // Baseline for the no-audio timeout, which applies only until the first successful read.
        long audioStartTimestamp = System.nanoTime();
        // This marks whether we have EVER received any audio data
        boolean receivedAudio = false;

        while (recording)
        {
            try 
            {
                int bufferReadResult = audioRecord.read(audioBuffer.array(), 0, readSize);

                // Catch the case in which we have never received ANY audio packets
                if ((!receivedAudio) && (bufferReadResult <= 0) && (recording)) 
                {
                    long audioTimeout = TimeUnit.SECONDS.convert(System.nanoTime() - audioStartTimestamp, TimeUnit.NANOSECONDS);
                    if (audioTimeout > 4)
                    {
                        Log.e(TAG, "AudioStream.read - No audio received for " + audioTimeout + " seconds!");
                        RenlarioSDK.getInstance().reportAudioError();
                        this.recording = false;
                        break;
                    }
                } 

                // AudioRecord error codes become an exception, which the catch below turns into an
                // audio error report and a stop.
                if (bufferReadResult == AudioRecord.ERROR || bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION || bufferReadResult == AudioRecord.ERROR_BAD_VALUE)
                {
                    throw new IllegalStateException("AudioStream.read - IllegalStateException " + bufferReadResult);
                } 
                else if (bufferReadResult > 0) 
                {
                    // If we still don't have any audio yet 
                    if ((receivedAudio == false) || 
                        (PlaybackFlags.instance.isBrokenSession() == false))
                    {
                    	receivedAudio = true;
                    	PlaybackFlags.instance.setBrokenSession(receivedAudio);
                    }

                    // Check if we are waiting to send data till we get there
                    if ((!PlaybackFlags.instance.isInProgress()) ||
                        ((waitForEncoder) && (!PlaybackFlags.instance.isEndOfStream())))
                    {
                        if (recording)
                        {
                            try 
                            {
                                Thread.sleep(1);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Either we're waiting OR something broke with the sync...
                        continue;
                    }

                    // Only the first bufferReadResult shorts of the shared array are valid. A
                    // false return from the encoder ends capture.
                    if (!encoder.queuePcmData(audioBuffer.array(), bufferReadResult))
                    {
                        this.recording = false;
                    }
                } 
                else 
                {
                    // A zero-length read just pauses 1 ms before trying again.
                    if (recording)
                    {
                        try 
                        {
                            Thread.sleep(1);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e) 
            {
                e.printStackTrace();
                RenlarioSDK.getInstance().reportAudioError();
                this.recording = false;
            }
        }

        // Cleanup shared by every way out of the loop. brokenSession is set back to false before
        // the recorder is released.
        this.recording = false;
        PlaybackFlags.instance.setBrokenSession(false);

        release();
    }

    
    /**
     * Synchronized and nulls the field after releasing, so repeated calls from different threads
     * release the recorder only once.
     */
    public synchronized void release() 
    {
        if (audioRecord != null) 
        {
            try 
            {
                audioRecord.release();
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            audioRecord = null;
        }
    }

    public void setListener(AudioCaptureListener listener) {
        this.listener = listener;
    }

    public void setWaitForEncoder(boolean waitForEncoder) {
    	this.waitForEncoder = waitForEncoder;
    }
    
   
    /**
     * Any existing recorder is released first, so this can be called again to reopen capture.
     */
    public void initRecorder() throws Exception
    {
        if (this.audioRecord != null)
        {
            try 
            {
                audioRecord.release();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            audioRecord = null;
        }

        // First we try with the defaults
        try 
        {
           	// The first attempt uses the constructor's settings unchanged.
           	bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE)
            {
               	audioRecord = new AudioRecord(
                		AudioSource.MIC,
                		this.sampleRate, 
                		this.channelConfig,
                		this.audioFormat,
                		bufferSize * 10);
            }
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        }

        // On success the requested fields are kept as they are.
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) 
        {
            return;
        } 
        else 
        {
        	if (this.audioRecord != null)
        	{
                try 
                {
                	audioRecord.release();
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                audioRecord = null;
        	}
        }

        // Second try: fall back through the listed sample rates and channel configs
        short[] channelConfigs = new short[] {
        	AudioFormat.CHANNEL_IN_MONO,
        	AudioFormat.CHANNEL_IN_STEREO
        };
        
        // The search order is rate first, then mono before stereo, and the first combination that
        // initializes wins. For example, if 44100 mono fails but 44100 stereo works, the fields
        // become 44100 and stereo.
        for (int rate : AudioCapture.sampleRates) 
        {
            for (short chanConfig : channelConfigs) 
            {
                try 
                {
                    // bufferSize is overwritten on every attempt, so after a success it matches
                    // the chosen configuration.
                    bufferSize = AudioRecord.getMinBufferSize(rate, chanConfig, AudioFormat.ENCODING_PCM_16BIT);
                    if (bufferSize != AudioRecord.ERROR_BAD_VALUE)
                    {
                        audioRecord = new AudioRecord(
                        		AudioSource.MIC, 
                        		rate, chanConfig, 
                        		AudioFormat.ENCODING_PCM_16BIT, 
                        		bufferSize * 10);
                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) 
                        {
                        	this.sampleRate = rate;
                        	this.channelConfig = chanConfig;
                        	this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                        	return;
                        } 
                        else 
                        {
                            if (audioRecord != null)
                            {
                                try 
                                {
                                	audioRecord.release();
                                } 
                                catch (Exception e) 
                                {
                                    e.printStackTrace();
                                }
                                audioRecord = null;
                            }                        	
                            continue;
                        }
                    }
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                    // An exception from the constructor leaves no usable recorder for this
                    // combination, so the search moves on to the next one.
                    audioRecord = null;
                }
            }
        }

        // Reached only after every listed combination has failed.
        throw new Exception("AudioRecorder() - Unable to create Audio Grabber");

    }

    /**
     * Hands PCM to the encoder directly, bypassing the capture queue.
     */
    public void encodeSamples(double[] pcmBuffer, double[] lengthOut)
    {
        encoder.encode(pcmBuffer, lengthOut);
    }

}
