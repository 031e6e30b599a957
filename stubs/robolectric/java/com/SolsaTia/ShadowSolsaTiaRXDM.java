// Stand-in for the native side of libMFAGL's receiver (com.SolsaTia.SolsaTiaRXDM's private static natives, which can't load here): a Robolectric shadow that fetches the clip from the video server into the clip cache file (or reads the cached file), demuxes its '$' packets and hands out its real PCM and frames (NV21 turned into RGBA).
package com.SolsaTia;

import renlario.client.MFAPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One receiver per SolsaTiaRXDM handle. open(path, "ip:port/session", ...) reads a cached clip
 * that is complete, else asks the video server for the session's clip ("GET session offset",
 * going on from the bytes cached) and appends what comes to the cache file while it demuxes it; a watch's
 * player (StreamSource_ExternalPersistent) takes the packets from the watch link through writeBuffer.
 * The events go to the wrapper's onIncomingEvent as the native side calls them: 1001 connected,
 * 1002 disconnected, 1003 network error, 1005 nothing to download (cached), 1007 not found. The
 * end of the clip is reported through readSubtitle (control packet 1, end of session) once its
 * audio has been read. Frames are handed out when the audio read so far has reached their time.
 */
@Implements(value = SolsaTiaRXDM.class, isInAndroidSdk = false)
public class ShadowSolsaTiaRXDM {
    private static final Map<Long, Receiver> receivers = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong(1);

    /** The demuxer of one clip. */
    static final class Receiver {
        private static final long READY_AHEAD_MS = 1000;
        private static final long CONFIG_WAIT_MS = 10000;

        final SolsaTiaRXDM wrapper;
        private final ArrayDeque<short[]> pcm = new ArrayDeque<>();
        private final ArrayDeque<Object[]> frames = new ArrayDeque<>();
        private byte[] pending = new byte[0];
        private int pendingLength = 0;
        private int queuedSamples = 0;
        private int headOffset = 0;
        private long samplesRead = 0;
        private long receivedMs = 0;
        private boolean configKnown = false;
        private int width;
        private int height;
        private int rotation;
        private int sampleRate = 0;
        private int channels = 1;
        private boolean complete = false;
        private boolean failed = false;
        private boolean endReported = false;
        private volatile boolean running = true;
        private volatile boolean paused = false;
        private Thread thread;
        private Socket socket;
        private boolean external = false;

        Receiver(SolsaTiaRXDM wrapper) {
            this.wrapper = wrapper;
        }

        private void event(int id) {
            wrapper.onIncomingEvent(id);
        }

        boolean open(final String path, String url) {
            final File file = new File(path == null ? "" : path);
            if (file.isFile() && cachedClipIsWhole(file)) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try (InputStream in = new FileInputStream(file)) {
                            feed(in, null);
                            event(1005);
                        } catch (IOException e) {
                            fail(1003);
                        }
                    }
                }, "RXDM-cache");
                thread.start();
                return true;
            }
            if (wrapper.player != null && ReflectionHelpers.getField(wrapper.player, "streamSource")
                    == MFAPlayer.StreamSource.StreamSource_ExternalPersistent) {
                // no server: the packets come from the watch link (writeBuffer), as the phone streams them
                external = true;
                return true;
            }
            if (url == null || !url.contains(":") || !url.contains("/")) {
                event(1007);
                return false;
            }
            final String host = url.substring(0, url.indexOf(':'));
            final int port = Integer.parseInt(url.substring(url.indexOf(':') + 1, url.indexOf('/')));
            final String session = url.substring(url.indexOf('/') + 1);
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(file, host, port, session);
                }
            }, "RXDM-" + session);
            thread.start();
            return true;
        }

        /** Whether the cached file ends with the clip's end packet. */
        private static boolean cachedClipIsWhole(File file) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = readAll(in);
                int pos = 0;
                boolean ended = false;
                while (data.length - pos >= 8 && data[pos] == '$') {
                    long size = 0;
                    for (int i = 2; i < 8; i++) {
                        size = (size << 8) | (data[pos + i] & 0xFF);
                    }
                    if (data.length - pos - 8 < size) {
                        return false;
                    }
                    int marker = size > 0 ? data[pos + 8] & 0xFF : -1;
                    ended = (data[pos + 1] & 0xFF) == 0xFF && (marker == 1 || marker == 2);
                    pos += 8 + (int) size;
                }
                return ended && pos == data.length;
            } catch (IOException e) {
                return false;
            }
        }

        private void receive(File file, String host, int port, String session) {
            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                // what is cached already is read first, then the rest comes from the server
                long cached = 0;
                if (file.isFile()) {
                    try (InputStream in = new FileInputStream(file)) {
                        cached = feed(in, null);
                    }
                }
                Socket s = new Socket();
                socket = s;
                s.connect(new InetSocketAddress(host, port), 10000);
                s.setSoTimeout(60000);
                s.getOutputStream().write(("GET " + session + " " + cached + "\n").getBytes(StandardCharsets.US_ASCII));
                InputStream in = s.getInputStream();
                String answer = readLine(in);
                if (!answer.equals("OK")) {
                    s.close();
                    fail(1007);
                    return;
                }
                event(1001);
                try (OutputStream out = new FileOutputStream(file, true)) {
                    feed(in, out);
                }
                s.close();
                if (running) {
                    event(1002);
                    if (!isComplete()) {
                        fail(1003);
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (running) {
                    fail(1003);
                }
            }
        }

        /** Reads packets until the stream ends (or the receiver stops); returns the bytes read. */
        private long feed(InputStream in, OutputStream copy) throws IOException {
            byte[] buffer = new byte[65536];
            long total = 0;
            int n;
            while (running && (n = in.read(buffer)) > 0) {
                if (copy != null) {
                    copy.write(buffer, 0, n);
                }
                total += n;
                synchronized (this) {
                    if (pendingLength + n > pending.length) {
                        byte[] grown = new byte[Math.max(pendingLength + n, pending.length * 2)];
                        System.arraycopy(pending, 0, grown, 0, pendingLength);
                        pending = grown;
                    }
                    System.arraycopy(buffer, 0, pending, pendingLength, n);
                    pendingLength += n;
                    parse();
                    notifyAll();
                }
            }
            return total;
        }

        private void parse() {
            int pos = 0;
            while (pendingLength - pos >= 8) {
                if (pending[pos] != '$') {
                    throw new IllegalStateException("no packet at " + pos);
                }
                long size = 0;
                for (int i = 2; i < 8; i++) {
                    size = (size << 8) | (pending[pos + i] & 0xFF);
                }
                if (pendingLength - pos - 8 < size) {
                    break;
                }
                int type = pending[pos + 1] & 0xFF;
                int body = pos + 8;
                if (type == 0xFF) {
                    int marker = size > 0 ? pending[body] & 0xFF : -1;
                    if (marker == 1 || marker == 2) {
                        complete = true;
                    } else if (marker == 34 && size >= 12) {
                        width = u16(pending, body + 1);
                        height = u16(pending, body + 3);
                        rotation = u16(pending, body + 5);
                        sampleRate = (int) u32(pending, body + 7);
                        channels = Math.max(1, pending[body + 11] & 0xFF);
                        configKnown = true;
                    }
                } else if (size >= 12) {
                    long ts = u32(pending, body + 4);
                    int dataLength = (int) size - 12;
                    if (type == 0) {
                        short[] samples = new short[dataLength / 2];
                        for (int i = 0; i < samples.length; i++) {
                            samples[i] = (short) ((pending[body + 12 + 2 * i] & 0xFF) | (pending[body + 13 + 2 * i] << 8));
                        }
                        pcm.add(samples);
                        queuedSamples += samples.length;
                        if (sampleRate > 0) {
                            receivedMs = Math.max(receivedMs, ts + samples.length / channels * 1000L / sampleRate);
                        }
                    } else if (type == 1) {
                        byte[] frame = new byte[dataLength];
                        System.arraycopy(pending, body + 12, frame, 0, dataLength);
                        frames.add(new Object[]{ts, frame});
                        receivedMs = Math.max(receivedMs, ts);
                    }
                }
                pos += 8 + (int) size;
            }
            System.arraycopy(pending, pos, pending, 0, pendingLength - pos);
            pendingLength -= pos;
        }

        private synchronized void fail(int event) {
            failed = true;
            notifyAll();
            event(event);
        }

        synchronized boolean isComplete() {
            return complete;
        }

        synchronized boolean isReady() {
            return configKnown && (complete || receivedMs - playedMs() >= READY_AHEAD_MS);
        }

        private long playedMs() {
            return sampleRate > 0 ? samplesRead / channels * 1000 / sampleRate : 0;
        }

        synchronized int getAudioQueueSize() {
            return queuedSamples;
        }

        synchronized int getReceivedDurationMs() {
            return (int) receivedMs;
        }

        synchronized double getDuration() {
            return receivedMs / 1000.0;
        }

        synchronized int getPosition() {
            return (int) playedMs();
        }

        /** Waits until the AV config has come (or the receiver failed or was stopped); a watch's player, fed later, does not wait. */
        private synchronized void awaitConfig() {
            long until = System.currentTimeMillis() + CONFIG_WAIT_MS;
            while (!configKnown && !failed && running && !external && System.currentTimeMillis() < until) {
                try {
                    wait(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** decoder types, sample rate, channels, bits per sample, bytes per second, buffer size */
        void fillAudioBuffers(int[] decoderTypes, int[] sampleRateOut, byte[] channelsOut, byte[] bitsOut, int[] bytesPerSecond, int[] bufferSize) {
            awaitConfig();
            synchronized (this) {
                int rate = sampleRate > 0 ? sampleRate : 16000;
                decoderTypes[0] = 1;
                sampleRateOut[0] = rate;
                channelsOut[0] = (byte) channels;
                bitsOut[0] = 16;
                bytesPerSecond[0] = rate * channels * 2;
                bufferSize[0] = rate * channels * 2;
            }
        }

        /** width, height, rotation, picture format, frame rate; the frames come out upright, so turned ones swap sides */
        synchronized void fillTrackArrays(int[] widthOut, int[] heightOut, int[] rotationOut, int[] format, int[] frameRate) {
            boolean turned = rotation == 90 || rotation == 270;
            widthOut[0] = turned ? height : width;
            heightOut[0] = turned ? width : height;
            rotationOut[0] = 0;
            format[0] = 1;
            frameRate[0] = 15;
        }

        synchronized boolean readPcm(short[] out, int[] count, int[] status) {
            int capacity = Math.min(count[0], out.length);
            int copied = 0;
            while (copied < capacity && !pcm.isEmpty() && !paused) {
                short[] head = pcm.peek();
                int n = Math.min(capacity - copied, head.length - headOffset);
                System.arraycopy(head, headOffset, out, copied, n);
                copied += n;
                headOffset += n;
                if (headOffset == head.length) {
                    pcm.poll();
                    headOffset = 0;
                }
            }
            queuedSamples -= copied;
            samplesRead += copied;
            count[0] = copied;
            if (status != null && status.length > 0) {
                status[0] = copied * 2;
            }
            return copied > 0;
        }

        /** The frames whose time the audio has reached, as upright RGBA, at most frameCount[0] of them. */
        synchronized boolean readVideo(byte[] rgb, int[] frameSize, int[] frameCount, int[] timestamps) {
            int max = Math.min(frameCount[0], timestamps.length);
            int size = width * height * 4;
            int n = 0;
            long now = sampleRate > 0 ? playedMs() : Long.MAX_VALUE;
            while (n < max && !frames.isEmpty() && size > 0 && rgb != null && rgb.length >= (n + 1) * size) {
                Object[] frame = frames.peek();
                long ts = (Long) frame[0];
                if (ts > now && !(complete && queuedSamples == 0)) {
                    break;
                }
                frames.poll();
                toRgba((byte[]) frame[1], rgb, n * size);
                timestamps[n] = (int) ts;
                n++;
            }
            frameCount[0] = n;
            frameSize[0] = size;
            return n > 0;
        }

        private void toRgba(byte[] nv21, byte[] rgba, int offset) {
            int frameSize = width * height;
            if (nv21.length < frameSize * 3 / 2) {
                return;
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int luma = (nv21[y * width + x] & 0xFF) - 16;
                    int uv = frameSize + (y >> 1) * width + (x & ~1);
                    int v = (nv21[uv] & 0xFF) - 128;
                    int u = (nv21[uv + 1] & 0xFF) - 128;
                    int c = 1192 * Math.max(0, luma);
                    int dx = x;
                    int dy = y;
                    int rowLength = width;
                    if (rotation == 90) {
                        dx = height - 1 - y;
                        dy = x;
                        rowLength = height;
                    } else if (rotation == 180) {
                        dx = width - 1 - x;
                        dy = height - 1 - y;
                    } else if (rotation == 270) {
                        dx = y;
                        dy = width - 1 - x;
                        rowLength = height;
                    }
                    int o = offset + (dy * rowLength + dx) * 4;
                    rgba[o] = clamp((c + 1634 * v) >> 10);
                    rgba[o + 1] = clamp((c - 833 * v - 400 * u) >> 10);
                    rgba[o + 2] = clamp((c + 2066 * u) >> 10);
                    rgba[o + 3] = (byte) 0xFF;
                }
            }
        }

        private static byte clamp(int value) {
            return (byte) Math.max(0, Math.min(255, value));
        }

        /** The end of the session (control packet 1) once the clip is complete and its audio read. */
        synchronized boolean readSubtitle(int[] eventType, int[] controlType, byte[] payload, int[] length) {
            if (endReported || !complete || queuedSamples > 0) {
                return false;
            }
            endReported = true;
            eventType[0] = 1000;
            controlType[0] = 1;
            if (payload != null && payload.length > 1) {
                payload[0] = 1;
                payload[1] = 0;
            }
            length[0] = 2;
            return true;
        }

        /** Packets from the watch link ('$' framing), appended as if they had come from the server. */
        synchronized boolean writeBuffer(byte[] data) {
            if (data == null) {
                return false;
            }
            if (pendingLength + data.length > pending.length) {
                byte[] grown = new byte[Math.max(pendingLength + data.length, pending.length * 2)];
                System.arraycopy(pending, 0, grown, 0, pendingLength);
                pending = grown;
            }
            System.arraycopy(data, 0, pending, pendingLength, data.length);
            pendingLength += data.length;
            parse();
            notifyAll();
            return true;
        }

        synchronized void setPaused(boolean paused) {
            this.paused = paused;
        }

        void stop() {
            running = false;
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private static Receiver receiver(long handle) {
        return receivers.get(handle);
    }

    @Implementation
    protected static long FD1647ffffjkl987(SolsaTiaRXDM instance, String listenerMethodName, String listenerExceptionMethodName) {
        long handle = handles.getAndIncrement();
        receivers.put(handle, new Receiver(instance));
        return handle;
    }

    @Implementation
    protected static boolean FDkkrrttqq8785(long handle, String videoPath, String videoUrl, int circularCount, String moov,
                                            String encryptionKey, boolean isAudioUrl, String sps, String pps, String appName,
                                            int startFrom, int[] sdpPairs, int preAllocDelay, boolean interpolation,
                                            boolean lowLatency, String subtitleUrl, int evsMode, boolean evsPrimary,
                                            boolean deviceAudio, boolean skipSps, boolean loopback) {
        Receiver r = receiver(handle);
        return r != null && r.open(videoPath, videoUrl);
    }

    @Implementation
    protected static boolean X9pL6qkettPwdm71tXE0(long handle) {
        Receiver r = receiver(handle);
        return r != null && r.isReady();
    }

    @Implementation
    protected static boolean FDksrytuqd1110(long handle) {
        Receiver r = receiver(handle);
        return r != null && r.running;
    }

    @Implementation
    protected static double iLfr3QVFYO6jY5(long handle) {
        Receiver r = receiver(handle);
        return r == null ? 0 : r.getDuration();
    }

    @Implementation
    protected static int FDkkrrttqq1102(long handle) {
        Receiver r = receiver(handle);
        return r == null ? 0 : r.getReceivedDurationMs();
    }

    @Implementation
    protected static int FDkkrrttqq1101(long handle) {
        Receiver r = receiver(handle);
        return r == null ? 0 : r.getAudioQueueSize();
    }

    @Implementation
    protected static int FDkkrrttqq1100(long handle) {
        Receiver r = receiver(handle);
        return r == null ? 0 : r.getPosition();
    }

    @Implementation
    protected static void FDkkrrttqq1105(long handle, int[] decoderTypes, int[] sampleRate, byte[] channels, byte[] bits,
                                         int[] bytesPerSecond, int[] bufferSize) {
        Receiver r = receiver(handle);
        if (r != null) {
            r.fillAudioBuffers(decoderTypes, sampleRate, channels, bits, bytesPerSecond, bufferSize);
        }
    }

    @Implementation
    protected static void FDkkrrttqq1106(long handle, int[] width, int[] height, int[] rotation, int[] format, int[] frameRate) {
        Receiver r = receiver(handle);
        if (r != null) {
            r.fillTrackArrays(width, height, rotation, format, frameRate);
        }
    }

    @Implementation
    protected static boolean FDkkrrttqq8795(long handle, short[] pcm, int[] count, int[] status) {
        Receiver r = receiver(handle);
        return r != null && r.readPcm(pcm, count, status);
    }

    @Implementation
    protected static boolean FDkkrrttqq8796(long handle, byte[] frame, int[] frameSize, int[] status, int[] info, boolean isAudio) {
        Receiver r = receiver(handle);
        return r != null && r.readVideo(frame, frameSize, status, info);
    }

    @Implementation
    protected static boolean FDkkrrttqq8798(long handle, int[] eventType, int[] controlType, byte[] payload, int[] length, int[] flags) {
        Receiver r = receiver(handle);
        return r != null && r.readSubtitle(eventType, controlType, payload, length);
    }

    @Implementation
    protected static boolean FDksrytuqd1214(long handle, byte[] data) {
        Receiver r = receiver(handle);
        return r != null && r.writeBuffer(data);
    }

    @Implementation
    protected static void FDkkrrttqq1107(long handle, boolean paused) {
        Receiver r = receiver(handle);
        if (r != null) {
            r.setPaused(paused);
        }
    }

    @Implementation
    protected static void An6LhKDIQs1xJkWMXF9HPoopIt(long handle) {
        Receiver r = receiver(handle);
        if (r != null) {
            r.stop();
        }
    }

    @Implementation
    protected static void FDkkrrttqq8765(long handle) {
        Receiver r = receiver(handle);
        if (r != null) {
            r.stop();
        }
    }

    @Implementation
    protected static void FD123fffjkl987(long handle) {
        Receiver r = receivers.remove(handle);
        if (r != null) {
            r.stop();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString().trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static long u32(byte[] b, int at) {
        return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }
}
