// Stand-in for the native AAC encoder of libMFAGL (the codec cannot be had): PCM passes through uncompressed; queued samples are cut into frames of 1024 samples per channel, which SolsaTiaClipData writes as the clip's audio packets.
package com.SolsaTia;

public class SolsaTiaA {

    private static final int FRAME_SAMPLES = 1024;

    /** The encoder whose frames the clip writer takes, as the native library shares it. */
    private static SolsaTiaA active = null;

    private final Object lock = new Object();
    private short[] queue = new short[0];
    private int queued = 0;
    private final java.util.ArrayDeque<byte[]> encodedFrames = new java.util.ArrayDeque<byte[]>();
    private boolean flushing = false;
    private boolean configured = false;
    private boolean released = false;
    private int sampleRate = 44100;
    private int channels = 1;
    private long samplesEncoded = 0;

    public SolsaTiaA() {
    }

    /**
     * Keeps the stream format. The frames are raw 16 bit PCM, so there is no AAC configuration to
     * return and confSize is set to 0.
     */
    public boolean initEncoder(int sampleRate, int channels, int mode, int bitsPerSample, int fps, byte[] conf, int[] confSize) {
        if (sampleRate <= 0 || channels <= 0 || bitsPerSample != 16) {
            return false;
        }
        synchronized (lock) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.configured = true;
            this.released = false;
        }
        if (confSize != null && confSize.length > 0) {
            confSize[0] = 0;
        }
        return true;
    }

    /**
     * Starts encoding with the format given before; this encoder then feeds the clip writer.
     */
    public boolean initEncoder() {
        synchronized (lock) {
            if (!configured || released) {
                return false;
            }
            samplesEncoded = 0;
            flushing = false;
        }
        synchronized (SolsaTiaA.class) {
            active = this;
        }
        return true;
    }

    public boolean queuePcmData(short[] pcm, int count) {
        synchronized (lock) {
            if (released || pcm == null || count <= 0) {
                return !released;
            }
            count = Math.min(count, pcm.length);
            if (queued + count > queue.length) {
                short[] grown = new short[Math.max(queued + count, queue.length * 2)];
                System.arraycopy(queue, 0, grown, 0, queued);
                queue = grown;
            }
            System.arraycopy(pcm, 0, queue, queued, count);
            queued += count;
            return true;
        }
    }

    public int getQueuedPcmDataSize() {
        synchronized (lock) {
            return queued;
        }
    }

    /**
     * Lets the next encode take a last frame shorter than a full one.
     */
    public void flush(boolean finalFlush) {
        synchronized (lock) {
            flushing = finalFlush || flushing;
        }
    }

    /**
     * Cuts the next frame from the queued PCM. timestampMs[0] gets its position in the stream and
     * durationMs[0] its length; both stay 0 when there is not enough PCM for a frame yet.
     */
    public void encode(double[] timestampMs, double[] durationMs) {
        synchronized (lock) {
            timestampMs[0] = 0;
            durationMs[0] = 0;
            int frameLength = FRAME_SAMPLES * channels;
            int length = queued >= frameLength ? frameLength : (flushing ? queued : 0);
            if (length <= 0) {
                return;
            }
            byte[] frame = new byte[length * 2];
            for (int i = 0; i < length; i++) {
                frame[2 * i] = (byte) (queue[i] & 0xFF);
                frame[2 * i + 1] = (byte) ((queue[i] >> 8) & 0xFF);
            }
            System.arraycopy(queue, length, queue, 0, queued - length);
            queued -= length;
            encodedFrames.add(frame);
            timestampMs[0] = samplesEncoded * 1000.0 / sampleRate;
            samplesEncoded += length / channels;
            durationMs[0] = (length / channels) * 1000.0 / sampleRate;
        }
    }

    byte[] takeEncodedFrame() {
        synchronized (lock) {
            return encodedFrames.poll();
        }
    }

    int getSampleRate() {
        synchronized (lock) {
            return sampleRate;
        }
    }

    int getChannels() {
        synchronized (lock) {
            return channels;
        }
    }

    static SolsaTiaA getActive() {
        synchronized (SolsaTiaA.class) {
            return active;
        }
    }

    public void release() {
        synchronized (lock) {
            released = true;
            queued = 0;
            encodedFrames.clear();
        }
        synchronized (SolsaTiaA.class) {
            if (active == this) {
                active = null;
            }
        }
    }
}
