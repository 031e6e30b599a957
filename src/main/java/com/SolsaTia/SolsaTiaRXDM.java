/*
 * Wraps one native player instance, identified by a long handle that the constructor obtains from
 * native code. Almost every public method forwards that handle and its arguments to a static
 * native method and returns the result unchanged. Native code reports events by calling back the
 * two listener methods whose names are passed at creation, and these forward to the owning
 * MFAPlayer. The expected order is to construct, open, use, then release; finalize() also runs
 * release() and then frees the handle. When deletion is enabled, release() also removes the clip
 * folder recorded by open().
 */
package com.SolsaTia;

import renlario.client.MFAPlayer;
import renlario.client.RenlarioSDK.SessionType;
import renlario.client.application.Utils;

import java.nio.ByteBuffer;

public class SolsaTiaRXDM extends SolsaTiaI
{
    /**
     * Native instance pointer, where 0 means none. release() does not clear it; only finalize()
     * resets it to 0, after the final native free call.
     */
    private long handle;
    public MFAPlayer player;

    /**
     * Set by open() and cleared by release() once the clip's folder and info have been deleted, so
     * a second release() deletes nothing.
     */
    private String pendingClipId;
    /**
     * Copied once from the player's deleteClipOnRelease at construction, so later changes to the
     * player's flag are not seen here. It stays false when the player is null.
     */
    public boolean enabled;
    /**
     * This class only ever assigns null here. Any real folder must be set by the caller before
     * release() for the deletion to use it.
     */
    public String clipFolder;

    public SolsaTiaRXDM(MFAPlayer player)
    {
        this.handle = 0;
        this.player = null;
        this.pendingClipId = null;
        this.enabled = false;
        this.clipFolder = null;
        this.player = player;
        // With a null player, enabled stays false, release() never deletes clips, and both native
        // callbacks do nothing.
        if (this.player != null) {
            this.enabled = this.player.deleteClipOnRelease;
        }
        // The handle is created last, after player is set, so a callback arriving during creation
        // already reaches the player. Native code looks up the callbacks by these exact names, so
        // renaming either method breaks event delivery.
        this.handle = FD1647ffffjkl987(this, "onIncomingEvent", "onIncomingEventLog");
    }

    public int getState() {
        return FDkkrrttqq1103(this.handle);
    }

    public boolean isRunning() {
        return FDksrytuqd1110(this.handle);
    }

    public void setMode(int mode) {
        FDkkrrttqq1109(this.handle, mode);
    }

    public int getFrameCount() {
        return FDkkrrttqq8799(this.handle);
    }

    public void release() {
        // A handle of 0 means native creation gave nothing, so the native release is skipped.
        if (this.handle != 0) {
            FDkkrrttqq8765(this.handle);
        }
        // Both conditions are needed: deletion must be enabled and open() must have recorded a
        // clip. Clearing the fields afterwards makes repeated calls harmless.
        if (this.enabled && this.pendingClipId != null) {
            Utils.deleteClipFolderAndInfo(this.pendingClipId, this.clipFolder);
            this.pendingClipId = null;
            this.clipFolder = null;
        }
    }

    public int getCount() {
        return FDksrytuqd1216(this.handle);
    }

    public void stopPlayback() {
        An6LhKDIQs1xJkWMXF9HPoopIt(this.handle);
    }

    public void reset() {
        vXuRJiJYv48xQvabUUD7(this.handle);
    }

    public long getHandle() {
        return this.handle;
    }

    public void setVolume(int level) {
        HbF2RHj4BNyJtzqofdLZ(this.handle, level);
    }

    public ByteBuffer getFrameBuffer() {
        // The native call returns a plain Object, and a null result passes through the cast as
        // null.
        return (ByteBuffer) N5arGQNEJPZgvVF9yT8h(this.handle);
    }

    public int getPosition() {
        return FDkkrrttqq1100(this.handle);
    }

    public String getName() {
        return RSYOuVxohBKME(this.handle);
    }

    @Override
    protected void finalize() throws Throwable {
        // release() runs first so clip cleanup still happens for an instance that was never
        // released explicitly. It does not zero the handle, so the native free call below still
        // sees it.
        release();
        if (this.handle != 0) {
            FD123fffjkl987(this.handle);
        }
        this.handle = 0;
    }

    // Called from native code; the method name is passed at creation.
    public void onIncomingEvent(int eventId) {
        // Events that arrive while no player is attached are dropped.
        if (this.player != null) {
            this.player.handleIncomingEvent(eventId);
        }
    }

    // Called from native code; the method name is passed at creation.
    public void onIncomingEventLog(int eventId, String responseMessage) {
        if (this.player != null) {
            this.player.handleIncomingEventLog(eventId, responseMessage);
        }
    }

    public int getVideoWidth() {
        return FDkkrrttqq8800(this.handle);
    }

    public boolean hasFlag(int mask) {
        return FDksrytuqd1215(this.handle, mask);
    }

    public int getErrorCode() {
        return FDkangttqq8366(this.handle);
    }

    public boolean open(String videoPath, String videoUrl, int circularCount, String moov, String encryptionKey, boolean isAudioUrl, String sps, String pps, String appName, String clipId, int startFrom, int[] sdpPairs, int preAllocDelay, boolean interpolation, boolean lowLatency, String subtitleUrl, int evsMode, boolean evsPrimary, boolean deviceAudio, boolean skipSps, boolean loopback) {
        // The clip id stays on the Java side only, for cleanup in release().
        this.pendingClipId = clipId;
        return FDkkrrttqq8785(this.handle, videoPath, videoUrl, circularCount, moov, encryptionKey, isAudioUrl, sps, pps, appName, startFrom, sdpPairs, preAllocDelay, interpolation, lowLatency, subtitleUrl, evsMode, evsPrimary, deviceAudio, skipSps, loopback);
    }

    public Object[] getInfo() {
        return WaWYJ7NenaYPYICSDWEn(this.handle);
    }

    public boolean isReady() {
        return X9pL6qkettPwdm71tXE0(this.handle);
    }

    public void setSpeed(int speed) {
        FDkkrrttqq1108(this.handle, speed);
    }

    public double getDuration() {
        return iLfr3QVFYO6jY5(this.handle);
    }

    public void fillTrackArrays(int[] outMaxCount, int[] outActualCount, int[] outTypes, int[] outProfiles, int[] outDuration) {
        FDkkrrttqq1106(this.handle, outMaxCount, outActualCount, outTypes, outProfiles, outDuration);
    }

    public void fillAudioBuffers(int[] outCapacity, int[] outAvailable, byte[] systemBuffer, byte[] extMemoryBuffer, int[] outSampleRate, int[] outChannels) {
        FDkkrrttqq1105(this.handle, outCapacity, outAvailable, systemBuffer, extMemoryBuffer, outSampleRate, outChannels);
    }

    public boolean readPcm(short[] pcm, int[] count, int[] status) {
        return FDkkrrttqq8795(this.handle, pcm, count, status);
    }

    public boolean readVideo(byte[] frame, int[] frameSize, int[] status, int[] info, boolean isAudio) {
        return FDkkrrttqq8796(this.handle, frame, frameSize, status, info, isAudio);
    }

    public int getTrackStatus(int extIndex) {
        return An6LhKDIQs1xJkWMXF9H(this.handle, extIndex);
    }

    public boolean readSubtitle(int[] outDuration, int[] outStartPos, byte[] dataBuffer, int[] outDataLen, int[] inOutCapacity) {
        return FDkkrrttqq8798(this.handle, outDuration, outStartPos, dataBuffer, outDataLen, inOutCapacity);
    }

    public void setMuted(boolean muted) {
        lokfr3QF34YO65(this.handle, muted);
    }

    public int registerSource(String databaseName) {
        return F3kkxrtbqq8a85(this.handle, databaseName);
    }

    public void setPaused(boolean pause) {
        FDkkrrttqq1107(this.handle, pause);
    }

    public int applySessionType(SessionType type) {
        // The enum's code is passed rather than the enum, so a null type throws
        // NullPointerException before reaching native code.
        return FDksrytuqd1111(this.handle, type.getCode());
    }

    public boolean applySessionTypeWithIds(int[] servers, int[] clients, SessionType type) {
        return FDksrytuqd1112(this.handle, servers, clients, type.getCode());
    }

    public int getTrackInfo(int extIndex) {
        return FDksrytuqd1113(this.handle, extIndex);
    }

    public int getSessionCount() {
        return FDksrytuqd1114(this.handle);
    }

    public boolean writeBuffer(byte[] data) {
        return FDksrytuqd1214(this.handle, data);
    }

    public void updateCurve(double[] input, double[] output) {
        // The native call returns a String, which this method discards.
        skl38fn4ufjr45(this.handle, input, output);
    }

    public int getAudioQueueSize() {
        return FDkkrrttqq1101(this.handle);
    }

    public int getReceivedDurationMs() {
        return FDkkrrttqq1102(this.handle);
    }

    /**
     * Hands the bytes in the player's watch-link buffer ('$' framing, see DataPacket) to the
     * receiver, which frames them itself: a packet (a video frame) may be larger than the buffer.
     * Returns the bytes left (none), or -1 when the receiver refused them.
     */
    public int processPacketBuffer(int bytesInBuffer) {
        // A missing player or a missing buffer both produce -1, the same result as a refused
        // write.
        ByteBuffer buffer = this.player != null ? this.player.getPacketBufferForWearableChannel() : null;
        if (buffer == null) {
            return -1;
        }
        // The bytes are copied with absolute get(i) starting at index 0, so the buffer's position
        // is neither used nor moved. For example, bytesInBuffer 5 copies indices 0 to 4. A
        // negative count throws NegativeArraySizeException, and a count past the buffer's limit
        // throws IndexOutOfBoundsException.
        byte[] data = new byte[bytesInBuffer];
        for (int i = 0; i < bytesInBuffer; i++) {
            data[i] = buffer.get(i);
        }
        // Success always reports 0 left, because the whole array is handed over in one write.
        return writeBuffer(data) ? 0 : -1;
    }

    private static native int An6LhKDIQs1xJkWMXF9H(long handle, int extIndex);

    private static native void An6LhKDIQs1xJkWMXF9HPoopIt(long handle);

    private static native int F3kkxrtbqq8a85(long handle, String databaseName);

    private static native void FD123fffjkl987(long handle);

    /**
     * Creates the native instance and keeps the Java object and the two callback method names for
     * later upcalls. The returned value becomes handle.
     */
    private static native long FD1647ffffjkl987(SolsaTiaRXDM instance, String listenerMethodName, String listenerExceptionMethodName);

    private static native int FDkangttqq8366(long handle);

    private static native int FDkkrrstqq8799(long handle);

    private static native int FDkkrrttqq1100(long handle);

    private static native int FDkkrrttqq1101(long handle);

    private static native int FDkkrrttqq1102(long handle);

    private static native int FDkkrrttqq1103(long handle);

    private static native void FDkkrrttqq1104(long handle, boolean looping);

    private static native void FDkkrrttqq1105(long handle, int[] outCapacity, int[] outAvailable, byte[] systemBuffer, byte[] extMemoryBuffer, int[] outSampleRate, int[] outChannels);

    private static native void FDkkrrttqq1106(long handle, int[] outMaxCount, int[] outActualCount, int[] outTypes, int[] outProfiles, int[] outDuration);

    private static native void FDkkrrttqq1107(long handle, boolean paused);

    private static native void FDkkrrttqq1108(long handle, int speed);

    private static native void FDkkrrttqq1109(long handle, int mode);

    private static native void FDkkrrttqq8765(long handle);

    /**
     * The clip id is the one open() argument that is not forwarded here.
     */
    private static native boolean FDkkrrttqq8785(long handle, String videoPath, String videoUrl, int circularCount, String moov, String encryptionKey, boolean isAudioUrl, String sps, String pps, String appName, int startFrom, int[] sdpPairs, int preAllocDelay, boolean interpolation, boolean lowLatency, String subtitleUrl, int evsMode, boolean evsPrimary, boolean deviceAudio, boolean skipSps, boolean loopback);

    private static native boolean FDkkrrttqq8795(long handle, short[] pcm, int[] count, int[] status);

    private static native boolean FDkkrrttqq8796(long handle, byte[] frame, int[] frameSize, int[] status, int[] info, boolean isAudio);

    private static native boolean FDkkrrttqq8797(long handle, byte[] data, int[] dataLen, int[] metadata);

    private static native boolean FDkkrrttqq8798(long handle, int[] outDuration, int[] outStartPos, byte[] dataBuffer, int[] outDataLen, int[] inOutCapacity);

    private static native int FDkkrrttqq8799(long handle);

    private static native int FDkkrrttqq8800(long handle);

    private static native boolean FDksrytuqd1110(long handle);

    private static native int FDksrytuqd1111(long handle, int type);

    private static native boolean FDksrytuqd1112(long handle, int[] servers, int[] clients, int type);

    private static native int FDksrytuqd1113(long handle, int extIndex);

    private static native int FDksrytuqd1114(long handle);

    private static native boolean FDksrytuqd1214(long handle, byte[] data);

    private static native boolean FDksrytuqd1215(long handle, int mask);

    private static native int FDksrytuqd1216(long handle);

    private static native void HbF2RHj4BNyJtzqofdLZ(long handle, int level);

    private static native Object N5arGQNEJPZgvVF9yT8h(long handle);

    private static native String RSYOuVxohBKME(long handle);

    private static native Object[] WaWYJ7NenaYPYICSDWEn(long handle);

    private static native boolean X9pL6qkettPwdm71tXE0(long handle);

    private static native double iLfr3QVFYO6jY5(long handle);

    private static native boolean jkr753QF34Yd67(long handle);

    private static native void lokfr3QF34YO65(long handle, boolean muted);

    private static native void poopnugget(ByteBuffer oldBuffer, int oldBufferPos, int oldBufferSize, int newBufferSize, ByteBuffer newBuffer, int newBufferPos);

    /**
     * Returns a String that its only caller, updateCurve, ignores.
     */
    private static native String skl38fn4ufjr45(long handle, double[] input, double[] output);

    private static native void vXuRJiJYv48xQvabUUD7(long handle);
}
