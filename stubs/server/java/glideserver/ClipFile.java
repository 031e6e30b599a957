// Stand-in for the video SDK's servers (test scope): the clip file format the video server stores and serves ('$' packets, as the SDK's protocol/packets write them).
package glideserver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A clip is a run of packets: '$', type (0 audio PCM, 1 video frame, 2 picture, 0xFF control), a
 * 6-byte big-endian size, then that many bytes. Media packets start with 12 header bytes (0x80
 * 0xE0, 2-byte sequence, 4-byte timestamp in ms, 4-byte extra) before the data. Control packets
 * hold a marker byte: 1 or 2 ends the clip, 34 is the stream's AV config (2-byte width, 2-byte
 * height, 2-byte rotation, 4-byte sample rate, 1-byte channels).
 */
public final class ClipFile {
    public static final int AUDIO = 0;
    public static final int VIDEO = 1;
    public static final int PICTURE = 2;
    public static final int CONTROL = 0xFF;

    /** What a clip holds. */
    public static final class Counts {
        public int audioPackets;
        public int videoPackets;
        public int pictures;
        public long audioBytes;
        public long lastAudioMs;
        public long lastVideoMs;
        public int width;
        public int height;
        public int sampleRate;
        public boolean ended;
        /** Bytes of whole packets. */
        public int parsed;

        @Override
        public String toString() {
            return "audio " + audioPackets + " packets (" + lastAudioMs + " ms), video " + videoPackets + " frames "
                    + width + "x" + height + " (" + lastVideoMs + " ms), pictures " + pictures + (ended ? ", ended" : "");
        }
    }

    private ClipFile() {
    }

    /** Reads the whole packets of data[0..length) into counts, from counts.parsed on. */
    public static Counts scan(byte[] data, int length, Counts counts) {
        int pos = counts.parsed;
        while (length - pos >= 8) {
            if (data[pos] != '$') {
                throw new IllegalArgumentException("no packet at byte " + pos);
            }
            long size = 0;
            for (int i = 2; i < 8; i++) {
                size = (size << 8) | (data[pos + i] & 0xFF);
            }
            if (length - pos - 8 < size) {
                break;
            }
            int type = data[pos + 1] & 0xFF;
            int body = pos + 8;
            if (type == CONTROL) {
                int marker = size > 0 ? data[body] & 0xFF : -1;
                if (marker == 1 || marker == 2) {
                    counts.ended = true;
                } else if (marker == 34 && size >= 12) {
                    counts.width = u16(data, body + 1);
                    counts.height = u16(data, body + 3);
                    counts.sampleRate = (int) u32(data, body + 7);
                }
            } else if (size >= 12) {
                long ts = u32(data, body + 4);
                if (type == AUDIO) {
                    counts.audioPackets++;
                    counts.audioBytes += size - 12;
                    counts.lastAudioMs = ts;
                } else if (type == VIDEO) {
                    counts.videoPackets++;
                    counts.lastVideoMs = ts;
                } else if (type == PICTURE) {
                    counts.pictures++;
                }
            }
            pos += 8 + (int) size;
        }
        counts.parsed = pos;
        return counts;
    }

    /** The data of the clip's first video frame (NV21, the AV config's width and height), or null. */
    public static byte[] firstFrame(byte[] data) {
        int pos = 0;
        while (data.length - pos >= 8) {
            long size = 0;
            for (int i = 2; i < 8; i++) {
                size = (size << 8) | (data[pos + i] & 0xFF);
            }
            if ((data[pos + 1] & 0xFF) == VIDEO && size >= 12 && data.length - pos - 8 >= size) {
                return Arrays.copyOfRange(data, pos + 8 + 12, pos + 8 + (int) size);
            }
            pos += 8 + (int) size;
        }
        return null;
    }

    public static Counts scan(byte[] data) {
        return scan(data, data.length, new Counts());
    }

    /**
     * A clip as a phone would record it: the AV config, then 16-bit mono PCM (a 440 Hz tone) in
     * 1024-sample packets and, when width and height are given, NV21 frames (moving colour bars) at
     * fps, in time order, and the end.
     */
    public static byte[] synthesize(int durationMs, int width, int height, int fps, int sampleRate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] config = new byte[12];
        config[0] = 34;
        put16(config, 1, width);
        put16(config, 3, height);
        put16(config, 5, 0);
        put32(config, 7, sampleRate);
        config[11] = 1;
        write(out, CONTROL, config, 0, config.length);
        int seq = 0;
        long samples = 0;
        int frame = 0;
        long totalSamples = (long) durationMs * sampleRate / 1000;
        boolean withVideo = width > 0 && height > 0;
        while (samples < totalSamples || (withVideo && frame * 1000L / fps < durationMs)) {
            long audioMs = samples * 1000 / sampleRate;
            long videoMs = frame * 1000L / fps;
            if (samples < totalSamples && (!withVideo || audioMs <= videoMs || videoMs >= durationMs)) {
                byte[] pcm = new byte[2048];
                for (int i = 0; i < 1024; i++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samples + i) / sampleRate));
                    pcm[2 * i] = (byte) s;
                    pcm[2 * i + 1] = (byte) (s >> 8);
                }
                write(out, AUDIO, media(seq++, audioMs, 0, pcm));
                samples += 1024;
            } else {
                byte[] nv21 = new byte[width * height * 3 / 2];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        nv21[y * width + x] = (byte) ((((x + frame * 4) / 40) % 2 == 0) ? 200 : 60);
                    }
                }
                for (int i = width * height; i < nv21.length; i++) {
                    nv21[i] = (byte) ((i & 1) == 0 ? 90 : 200);
                }
                write(out, VIDEO, media(seq++, videoMs, 0, nv21));
                frame++;
            }
        }
        write(out, CONTROL, new byte[]{1, 0}, 0, 2);
        return out.toByteArray();
    }

    private static byte[] media(int seq, long timestampMs, int extra, byte[] data) {
        byte[] body = new byte[12 + data.length];
        body[0] = (byte) 0x80;
        body[1] = (byte) 0xE0;
        put16(body, 2, seq & 0xFFFF);
        put32(body, 4, timestampMs);
        put32(body, 8, extra);
        System.arraycopy(data, 0, body, 12, data.length);
        return body;
    }

    private static void write(ByteArrayOutputStream out, int type, byte[] body) {
        write(out, type, body, 0, body.length);
    }

    private static void write(ByteArrayOutputStream out, int type, byte[] body, int offset, int length) {
        out.write('$');
        out.write(type);
        out.write(0);
        out.write(0);
        put32(out, length);
        out.write(body, offset, length);
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static long u32(byte[] b, int at) {
        return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    private static void put32(byte[] b, int at, long v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    private static void put32(ByteArrayOutputStream out, long v) {
        out.write((int) (v >> 24));
        out.write((int) (v >> 16));
        out.write((int) (v >> 8));
        out.write((int) v);
    }
}
