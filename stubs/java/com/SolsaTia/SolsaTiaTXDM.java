// Stand-in for the native upload transmitter of libMFAGL (the library and its video-server protocol cannot be had): it reads the clip file packet by packet as the recorder writes it, counts the bytes and the clip duration, and hands the session's progress to its listener's callbacks; nothing goes out on the network.
package com.SolsaTia;

import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SolsaTiaTXDM {

    public interface TXDMListener {
        void onSocketPrepared(String uid);

        void onSocketConnected(String uid);

        void onServerTimeOut(String uid);

        void onInternetError(String uid);

        void onFatalError(String uid);

        void onRcvDisconnectPacketAck(String uid);

        void onDisconnect(String uid);

        void onCompleteWithFrameDrop(String uid);
    }

    /** Without new data for this long while the clip has not ended, the server is reported as timed out. */
    private static final long DATA_TIMEOUT_MS = 10000;

    private final String uid;
    private final Handler handler;
    private final TXDMListener listener;
    private volatile boolean running = false;
    private volatile boolean socketStarted = false;
    private Thread worker = null;
    private String serverAddress = "";
    private String lastErrorCause = "";
    private String localIp1 = "";
    private String localIp2 = "";
    private volatile long bytesSent = 0;
    private volatile long durationMs = 0;
    private volatile long startTime = 0;
    private volatile long endTime = 0;

    public SolsaTiaTXDM(String uid, Handler handler, TXDMListener listener) {
        this.uid = uid;
        this.handler = handler;
        this.listener = listener;
    }

    public void initSession(final String path, boolean ssl, String serverIp, int port, String localIp1, String localIp2,
                            String sessionId, String osName, String osVersion, String deviceInfo, String model,
                            boolean liveMode, int maxRetries, byte connectTimeout, byte retryCount, int rotation,
                            short width, short height, byte bufferSize, int bitrate, int fps, int frameInterval,
                            int protocolFlags, int keyInterval, byte quality, byte sessionType, byte sessionSubType,
                            boolean hasUserId, int txdmOption, float startZoom, float endZoom, boolean hasVideo,
                            boolean completedClip, int zoomLevel, boolean lowLatency, String cdnServer,
                            String alternateServer, boolean afterResume) {
        this.serverAddress = serverIp == null ? "" : serverIp;
        this.localIp1 = localIp1;
        this.localIp2 = localIp2;
        this.bytesSent = 0;
        this.durationMs = 0;
        this.startTime = SystemClock.elapsedRealtime();
        this.endTime = 0;
        this.running = true;
        this.socketStarted = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                transmit(path);
            }
        }, "TXDM-" + uid);
        worker.start();
    }

    private void post(final int event) {
        if (!running) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case 0: listener.onSocketPrepared(uid); break;
                    case 1: listener.onSocketConnected(uid); break;
                    case 2: listener.onServerTimeOut(uid); break;
                    case 3: listener.onFatalError(uid); break;
                    case 4: listener.onRcvDisconnectPacketAck(uid); break;
                    default: listener.onDisconnect(uid); break;
                }
            }
        });
    }

    private void transmit(String path) {
        post(0);
        File file = new File(path);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            post(1);
            byte[] header = new byte[8];
            byte[] buffer = new byte[65536];
            long lastData = SystemClock.elapsedRealtime();
            boolean timeoutReported = false;
            while (running) {
                if (in.available() < header.length) {
                    if (!timeoutReported && SystemClock.elapsedRealtime() - lastData > DATA_TIMEOUT_MS) {
                        timeoutReported = true;
                        post(2);
                    }
                    SystemClock.sleep(25);
                    continue;
                }
                read(in, header, header.length);
                long size = 0;
                for (int i = 2; i < 8; i++) {
                    size = (size << 8) | (header[i] & 0xFF);
                }
                if (header[0] != '$' || size < 0 || size > Integer.MAX_VALUE) {
                    throw new IOException("bad packet header at byte " + bytesSent);
                }
                long remaining = size;
                boolean control = header[1] == (byte) 0xFF;
                byte marker = 0;
                long timestamp = -1;
                while (remaining > 0 && running) {
                    int chunk = (int) Math.min(remaining, buffer.length);
                    if (in.available() <= 0) {
                        SystemClock.sleep(5);
                        continue;
                    }
                    int n = in.read(buffer, 0, Math.min(chunk, in.available()));
                    if (n <= 0) {
                        continue;
                    }
                    if (remaining == size) {
                        marker = buffer[0];
                        if (!control && n >= 8) {
                            timestamp = ((buffer[4] & 0xFFL) << 24) | ((buffer[5] & 0xFF) << 16) | ((buffer[6] & 0xFF) << 8) | (buffer[7] & 0xFF);
                        }
                    }
                    remaining -= n;
                }
                bytesSent += 8 + size - remaining;
                lastData = SystemClock.elapsedRealtime();
                timeoutReported = false;
                if (timestamp > durationMs) {
                    durationMs = timestamp;
                }
                // the end of the clip: an extended header packet (marker 1) or a simple header packet (marker 2)
                if (control && (marker == 1 || marker == 2)) {
                    endTime = SystemClock.elapsedRealtime();
                    post(4);
                    break;
                }
            }
        } catch (IOException e) {
            lastErrorCause = e.getClass().getSimpleName() + ": " + e.getMessage();
            endTime = SystemClock.elapsedRealtime();
            post(3);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void read(InputStream in, byte[] buffer, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, read, length - read);
            if (n < 0) {
                throw new IOException("unexpected end of clip file");
            }
            read += n;
        }
    }

    public boolean isSocketStarted() {
        return socketStarted;
    }

    public String getLastErrorCause() {
        return lastErrorCause;
    }

    /**
     * Ends the session; with a suspend packet the listener is told the session was disconnected.
     */
    public void killCurrentSession(boolean sendSuspendPacket) {
        if (running && sendSuspendPacket) {
            post(5);
        }
        running = false;
        if (endTime == 0) {
            endTime = SystemClock.elapsedRealtime();
        }
    }

    public void deinit() {
        running = false;
        socketStarted = false;
        Thread thread = worker;
        worker = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void updateLocalIps(String localIp1, String localIp2) {
        this.localIp1 = localIp1;
        this.localIp2 = localIp2;
    }

    public long getUploadDuration() {
        if (startTime == 0) {
            return 0;
        }
        return (endTime != 0 ? endTime : SystemClock.elapsedRealtime()) - startTime;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    /** Every frame read from the clip is handed on, so none is dropped. */
    public int getDroppedFrameCount() {
        return 0;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getServerAddress() {
        return serverAddress;
    }
}
