// Stand-in for the native clip writer of libMFAGL (the library cannot be had): it writes the packets and frames it is given to the clip file in the project's own '$' packet framing (DataPacket), after an AV config control packet (frame size, sample rate), counts the bytes and the last audio and video timestamps, and muxes the encoded MP4 copy through MediaMuxer.
package com.SolsaTia;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.util.Log;

import renlario.client.protocol.packets.DataPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class SolsaTiaClipData {

    private static final String TAG = "SolsaTiaClipData";

    /** Packet types in the clip file: 0 audio, 1 video, 2 picture, 0xFF control. */
    private static final byte TYPE_AUDIO = 0;
    private static final byte TYPE_VIDEO = 1;

    public enum WritingStatus {
        Success,
        DurationLimitReached,
        SizeLimitReached,
        CorruptData,
        StorageFull,
        WriteFailed,
        FrameWritten,
        NoData;

        public int getValue() {
            return ordinal();
        }

        public static WritingStatus fromValue(int value) {
            WritingStatus[] values = values();
            return value >= 0 && value < values.length ? values[value] : WriteFailed;
        }
    }

    public enum ClipType {
        Unknown(0);

        private final int value;

        ClipType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final String path;
    private final int sessionType;
    private FileOutputStream out = null;
    private long totalByteSize = 0;
    private long dataSize = 0;
    private long lastAudioPacketTs = 0;
    private long lastVideoPacketTs = 0;
    private long startTime = 0;
    private int packetIndex = 0;
    /** The AV config control packet goes before the first media packet. */
    private boolean configWritten = false;

    private MediaMuxer muxer = null;
    private int muxerTrack = -1;
    private long mp4MaxDurationMs = 0;

    public SolsaTiaClipData(String path, int sessionType) {
        this.path = path;
        this.sessionType = sessionType;
        scanExistingFile();
    }

    /**
     * A clip restored from storage keeps its file; its counters are read back from the packets.
     */
    private void scanExistingFile() {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        byte[] header = new byte[20];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            while (readFully(in, header, 8)) {
                long size = 0;
                for (int i = 2; i < 8; i++) {
                    size = (size << 8) | (header[i] & 0xFF);
                }
                if (header[0] != '$' || size < 0) {
                    break;
                }
                dataSize += 8 + size;
                configWritten = true;
                byte type = header[1];
                if (type != (byte) 0xFF && size >= 12) {
                    if (!readFully(in, header, 12)) {
                        break;
                    }
                    long ts = ((header[4] & 0xFFL) << 24) | ((header[5] & 0xFF) << 16) | ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
                    totalByteSize += size - 12;
                    if (type == TYPE_AUDIO) {
                        lastAudioPacketTs = ts;
                    } else if (type == TYPE_VIDEO) {
                        lastVideoPacketTs = ts;
                    }
                    size -= 12;
                    packetIndex++;
                }
                if (in.skip(size) < size) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "scanExistingFile() - " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static boolean readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, read, length - read);
            if (n < 0) {
                return false;
            }
            read += n;
        }
        return true;
    }

    private synchronized WritingStatus write(byte[] data, int length) {
        try {
            if (out == null) {
                File file = new File(path);
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return WritingStatus.WriteFailed;
                }
                out = new FileOutputStream(file, true);
            }
            out.write(data, 0, length);
            out.flush();
            dataSize += length;
            return WritingStatus.Success;
        } catch (IOException e) {
            Log.e(TAG, "write() - " + path, e);
            String message = e.getMessage();
            return message != null && message.contains("ENOSPC") ? WritingStatus.StorageFull : WritingStatus.WriteFailed;
        }
    }

    private long clipTime() {
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtime();
        }
        return SystemClock.elapsedRealtime() - startTime;
    }

    private WritingStatus writeMedia(byte type, long timestampMs, int extra, byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return WritingStatus.NoData;
        }
        WritingStatus configStatus = writeConfig();
        if (configStatus != WritingStatus.Success) {
            return configStatus;
        }
        DataPacket packet = (DataPacket) DataPacket.create(type, packetIndex, (int) timestampMs, extra, packetIndex == 0);
        byte[] payload = new byte[length];
        System.arraycopy(data, offset, payload, 0, length);
        packet.fill(payload, 0, length);
        WritingStatus status = write(packet.toBytes(), packet.size());
        if (status == WritingStatus.Success) {
            synchronized (this) {
                packetIndex++;
                totalByteSize += length;
                if (type == TYPE_AUDIO) {
                    lastAudioPacketTs = timestampMs;
                } else if (type == TYPE_VIDEO) {
                    lastVideoPacketTs = timestampMs;
                }
            }
        }
        return status;
    }

    /**
     * The stream's AV config, a control packet (marker 34): frame width, height and rotation of a
     * video session (0 otherwise), the PCM sample rate and channel count; the player reads the
     * stream's layout from it.
     */
    private synchronized WritingStatus writeConfig() {
        if (configWritten) {
            return WritingStatus.Success;
        }
        int[] frames = sessionType == 1 ? null : SolsaTiaM.getActiveFrameLayout();
        SolsaTiaA audio = SolsaTiaA.getActive();
        int sampleRate = audio != null ? audio.getSampleRate() : 0;
        int channels = audio != null ? audio.getChannels() : 0;
        byte[] packet = new byte[20];
        packet[0] = '$';
        packet[1] = (byte) 0xFF;
        packet[7] = 12;
        packet[8] = 34;
        int width = frames != null ? frames[0] : 0;
        int height = frames != null ? frames[1] : 0;
        int rotation = frames != null ? frames[2] : 0;
        packet[9] = (byte) (width >> 8);
        packet[10] = (byte) width;
        packet[11] = (byte) (height >> 8);
        packet[12] = (byte) height;
        packet[13] = (byte) (rotation >> 8);
        packet[14] = (byte) rotation;
        packet[15] = (byte) (sampleRate >> 24);
        packet[16] = (byte) (sampleRate >> 16);
        packet[17] = (byte) (sampleRate >> 8);
        packet[18] = (byte) sampleRate;
        packet[19] = (byte) channels;
        WritingStatus status = write(packet, packet.length);
        configWritten = status == WritingStatus.Success;
        return status;
    }

    /**
     * Writes a packet that is already framed (DataPacket, ExtendedHeaderPacket).
     */
    public WritingStatus writePacket(byte[] packet, int length, int type) {
        if (packet == null || length <= 0) {
            return WritingStatus.NoData;
        }
        clipTime();
        WritingStatus status = write(packet, Math.min(length, packet.length));
        if (status == WritingStatus.Success && length >= 20 && type != 0xFF) {
            long ts = ((packet[12] & 0xFFL) << 24) | ((packet[13] & 0xFF) << 16) | ((packet[14] & 0xFF) << 8) | (packet[15] & 0xFF);
            synchronized (this) {
                packetIndex++;
                totalByteSize += length - 20;
                if (type == TYPE_AUDIO) {
                    lastAudioPacketTs = ts;
                } else if (type == TYPE_VIDEO) {
                    lastVideoPacketTs = ts;
                }
            }
        }
        return status;
    }

    /**
     * Writes one raw camera frame as a video packet. result[0] gets 0 when the frame was written
     * and 2 on a failure; status[0] gets the WritingStatus value.
     */
    public void addVideoFrame(byte[] frame, int length, double[] presentationTimes, byte[] freezeFrame,
                              int[] freezeFrameSize, int streamId, int[] result, int[] status) {
        WritingStatus writingStatus = writeMedia(TYPE_VIDEO, clipTime(), streamId, frame, 0, Math.min(length, frame == null ? 0 : frame.length));
        if (writingStatus == WritingStatus.Success) {
            writingStatus = WritingStatus.FrameWritten;
        }
        // no RGBA copy is made of raw frames
        if (freezeFrameSize != null && freezeFrameSize.length > 0) {
            freezeFrameSize[0] = 0;
        }
        if (result != null && result.length > 0) {
            result[0] = writingStatus == WritingStatus.FrameWritten ? 0 : 2;
        }
        if (status != null && status.length > 0) {
            status[0] = writingStatus.getValue();
        }
    }

    /**
     * Writes encoded frames (H.264 access units from MediaCodec) as video packets; the extra field
     * of a key frame is 1.
     */
    public WritingStatus addEncodedVideoData(int count, ByteBuffer[] buffers, int[] offsets, int[] sizes,
                                             double[] timesMs, boolean[] keyFrames, boolean[] endOfFrames) {
        WritingStatus status = WritingStatus.NoData;
        clipTime();
        for (int i = 0; i < count && i < buffers.length; i++) {
            if (buffers[i] == null || sizes[i] <= 0) {
                continue;
            }
            byte[] data = new byte[sizes[i]];
            ByteBuffer buffer = buffers[i].duplicate();
            buffer.position(offsets[i]);
            buffer.get(data, 0, sizes[i]);
            status = writeMedia(TYPE_VIDEO, (long) timesMs[i], keyFrames[i] ? 1 : 0, data, 0, data.length);
            if (status != WritingStatus.Success) {
                return status;
            }
            status = WritingStatus.FrameWritten;
        }
        return status;
    }

    /**
     * Takes the next frame of the audio encoder and writes it as an audio packet. timestampMs[0]
     * gets the frame's position and durationMs[0] its length.
     */
    public WritingStatus addAudioData(double[] timestampMs, double[] durationMs) {
        SolsaTiaA encoder = SolsaTiaA.getActive();
        if (encoder == null) {
            return WritingStatus.NoData;
        }
        encoder.encode(timestampMs, durationMs);
        byte[] frame = encoder.takeEncodedFrame();
        if (frame == null) {
            return WritingStatus.NoData;
        }
        clipTime();
        return writeMedia(TYPE_AUDIO, (long) timestampMs[0], sessionType, frame, 0, frame.length);
    }

    /**
     * Opens the MP4 copy of the clip: config holds the SPS and the PPS, each with a start code.
     */
    public synchronized boolean writeFrame(String mp4Path, long maxDurationMs, int width, int height, int fps,
                                           int bitrate, byte[] config, int configLength) {
        if (muxer != null) {
            return true;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            int split = configLength;
            for (int i = 4; i + 3 < configLength; i++) {
                if (config[i] == 0 && config[i + 1] == 0 && config[i + 2] == 0 && config[i + 3] == 1) {
                    split = i;
                    break;
                }
            }
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config, 0, split));
            if (split < configLength) {
                format.setByteBuffer("csd-1", ByteBuffer.wrap(config, split, configLength - split));
            }
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            muxer = new MediaMuxer(mp4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxerTrack = muxer.addTrack(format);
            muxer.start();
            mp4MaxDurationMs = maxDurationMs;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "writeFrame() - can't open " + mp4Path, e);
            muxer = null;
            return false;
        }
    }

    public synchronized void addMp4Frames(int count, ByteBuffer[] buffers, int[] offsets, int[] sizes,
                                          double[] timesMs, boolean[] keyFrames, boolean[] endOfFrames) {
        if (muxer == null) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < count && i < buffers.length; i++) {
            if (buffers[i] == null || sizes[i] <= 0 || (mp4MaxDurationMs > 0 && timesMs[i] > mp4MaxDurationMs)) {
                continue;
            }
            info.set(offsets[i], sizes[i], (long) (timesMs[i] * 1000), keyFrames[i] ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            try {
                muxer.writeSampleData(muxerTrack, buffers[i], info);
            } catch (RuntimeException e) {
                Log.e(TAG, "addMp4Frames() - ", e);
            }
        }
    }

    public synchronized long getTotalByteSize() {
        return totalByteSize;
    }

    public synchronized long getDataSize() {
        return dataSize;
    }

    public synchronized long getLastAudioPacketTs() {
        return lastAudioPacketTs;
    }

    public synchronized long getLastVideoPacketTs() {
        return lastVideoPacketTs;
    }

    /**
     * Time into the clip, in ms, since its first data; 0 before any.
     */
    public synchronized double getRecordingTimestamp() {
        return startTime == 0 ? 0 : SystemClock.elapsedRealtime() - startTime;
    }

    public synchronized void finish() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "finish() - ", e);
            }
            out = null;
        }
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "finish() - muxer ", e);
            }
            muxer.release();
            muxer = null;
        }
    }
}
