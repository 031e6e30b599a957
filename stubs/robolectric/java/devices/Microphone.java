// Stand-in for the phone's (and the watch's) microphone (a device): a Robolectric AudioRecord source that gives a 440 Hz tone at the recorder's sample rate, as many samples as the device clock has run since recording began (a read waits for them, as a microphone does).
package devices;

import android.media.AudioRecord;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Map;
import java.util.WeakHashMap;

public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final int sampleRate;
    private final int channels;
    private long startMs = -1;
    private long samplesGiven = 0;

    /**
     * The device's microphone: each AudioRecord reads from its own Microphone (Robolectric asks the provider at every
     * read, so the recorder's Microphone is kept for its next reads).
     */
    public static void install() {
        final Map<AudioRecord, Microphone> microphones = new WeakHashMap<AudioRecord, Microphone>();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                synchronized (microphones) {
                    Microphone microphone = microphones.get(record);
                    if (microphone == null) {
                        microphone = new Microphone(record);
                        microphones.put(record, microphone);
                    }
                    return microphone;
                }
            }
        });
    }

    Microphone(AudioRecord record) {
        this.sampleRate = record.getSampleRate() > 0 ? record.getSampleRate() : 16000;
        this.channels = Math.max(1, record.getChannelCount());
    }

    /** Waits until the clock has covered count more samples; false when the reading thread is interrupted. */
    private boolean await(long count) {
        if (startMs < 0) {
            startMs = SystemClock.uptimeMillis();
        }
        while ((SystemClock.uptimeMillis() - startMs) * sampleRate / 1000 * channels < samplesGiven + count) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private short sample(long index) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * (index / channels) / sampleRate));
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        if (!await(size)) {
            return 0;
        }
        for (int i = 0; i < size; i++) {
            data[offset + i] = sample(samplesGiven + i);
        }
        samplesGiven += size;
        return size;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        int samples = size / 2;
        if (!await(samples)) {
            return 0;
        }
        for (int i = 0; i < samples; i++) {
            short s = sample(samplesGiven + i);
            data[offset + 2 * i] = (byte) s;
            data[offset + 2 * i + 1] = (byte) (s >> 8);
        }
        samplesGiven += samples;
        return samples * 2;
    }
}
