// Stand-in for the native upload transmitter of libMFAGL (the library and its video-server protocol cannot be had): it follows the clip file packet by packet as the recorder writes it and sends it over TCP to the video server the session names ("UPLOAD sid", resumed from the bytes the server holds, "ACK" once the end packet is stored), counts the bytes and the clip duration, and hands the session's steps to its listener's callbacks.
package com.SolsaTia;

import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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

        void onConnectionRefuse(String uid);

        void onRetryExhausted(String uid);
    }

    /** Without new data for this long while the clip has not ended, the server is reported as timed out. */
    private static final long DATA_TIMEOUT_MS = 10000;

    private final String uid;
    private final Handler handler;
    private final TXDMListener listener;
    private volatile boolean running = false;
    private volatile boolean socketStarted = false;
    private Thread worker = null;
    private volatile Socket socket = null;
    private String serverAddress = "";
    private int port = 0;
    private String sessionId = "";
    private int connectTimeoutSec = 10;
    private int retryCount = 3;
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
        this.port = port;
        this.sessionId = sessionId == null ? "" : sessionId;
        this.connectTimeoutSec = connectTimeout;
        this.retryCount = retryCount;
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
                    case 6: listener.onConnectionRefuse(uid); break;
                    case 7: listener.onRetryExhausted(uid); break;
                    default: listener.onDisconnect(uid); break;
                }
            }
        });
    }

    /**
     * Connects to the video server, at most retryCount times with connectTimeout seconds each; each
     * failed attempt is reported as refused, and giving up as retries exhausted.
     */
    private Socket connect() {
        for (int attempt = 1; attempt <= Math.max(1, retryCount) && running; attempt++) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(serverAddress, port), Math.max(1, connectTimeoutSec) * 1000);
                return s;
            } catch (IOException | IllegalArgumentException e) {
                lastErrorCause = e.getClass().getSimpleName() + ": " + e.getMessage();
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                post(6);
            }
        }
        post(7);
        return null;
    }

    private void transmit(String path) {
        post(0);
        Socket s = connect();
        if (s == null) {
            return;
        }
        socket = s;
        InputStream in = null;
        try {
            OutputStream out = s.getOutputStream();
            InputStream reply = s.getInputStream();
            out.write(("UPLOAD " + sessionId + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String[] answer = readLine(reply).split(" ");
            if (answer.length < 2 || !answer[0].equals("OK")) {
                throw new IOException("the video server refused session " + sessionId);
            }
            // the server holds the start of the clip already: the packets are followed from the start of the
            // file, and what the server holds is not sent again
            long held = Long.parseLong(answer[1]);
            bytesSent = held;
            long position = 0;
            in = new FileInputStream(new File(path));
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
                    sleep(10);
                    continue;
                }
                readFully(in, header, header.length);
                position = send(out, header, header.length, position, held);
                long size = 0;
                for (int i = 2; i < 8; i++) {
                    size = (size << 8) | (header[i] & 0xFF);
                }
                if (header[0] != '$' || size < 0 || size > Integer.MAX_VALUE) {
                    throw new IOException("bad packet header at byte " + (position - 8));
                }
                boolean control = header[1] == (byte) 0xFF;
                long remaining = size;
                byte marker = 0;
                while (remaining > 0 && running) {
                    int available = in.available();
                    if (available <= 0) {
                        sleep(5);
                        continue;
                    }
                    int n = in.read(buffer, 0, (int) Math.min(Math.min(remaining, buffer.length), available));
                    if (n <= 0) {
                        continue;
                    }
                    if (remaining == size) {
                        marker = buffer[0];
                        if (!control && n >= 8) {
                            long timestamp = ((buffer[4] & 0xFFL) << 24) | ((buffer[5] & 0xFF) << 16) | ((buffer[6] & 0xFF) << 8) | (buffer[7] & 0xFF);
                            if (timestamp > durationMs) {
                                durationMs = timestamp;
                            }
                        }
                    }
                    position = send(out, buffer, n, position, held);
                    remaining -= n;
                }
                out.flush();
                lastData = SystemClock.elapsedRealtime();
                timeoutReported = false;
                // the end of the clip: an extended header packet (marker 1) or a simple header packet (marker 2),
                // which the server acknowledges once it has stored the clip
                if (control && (marker == 1 || marker == 2) && remaining == 0) {
                    if (!"ACK".equals(readLine(reply))) {
                        throw new IOException("the video server did not acknowledge the end of the clip");
                    }
                    endTime = SystemClock.elapsedRealtime();
                    post(4);
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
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
            try {
                s.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /** Sends what lies past the bytes the server holds; returns the new file position. */
    private long send(OutputStream out, byte[] data, int length, long position, long held) throws IOException {
        long end = position + length;
        if (end > held) {
            int from = (int) Math.max(0, held - position);
            out.write(data, from, length - from);
            bytesSent += length - from;
        }
        return end;
    }

    private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, read, length - read);
            if (n < 0) {
                throw new IOException("unexpected end of clip file");
            }
            read += n;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            sb.append((char) c);
        }
        if (c < 0 && sb.length() == 0) {
            throw new IOException("the video server closed the connection");
        }
        return sb.toString().trim();
    }

    /** A pause in real time (SystemClock.sleep would move Robolectric's clock). */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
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
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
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
