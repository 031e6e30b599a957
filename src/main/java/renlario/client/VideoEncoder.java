/*
 * Wraps one hardware H.264 MediaCodec encoder that reads frames from an input Surface and returns
 * encoded packets through caller-supplied parallel arrays. create picks a codec through
 * AvcEncoderCapabilities and configures it, and it returns null when no codec could be made. The
 * SPS/PPS bytes come either from calculateConfigPacket, which encodes one throwaway frame and then
 * reconfigures the codec, or from a format change seen by pullEncodedData. Buffers from a
 * pullEncodedData batch stay owned by the codec until releaseOutputBuffers, and a full batch
 * leaves one dequeued buffer pending for the next call.
 */
package renlario.client;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import renlario.client.render.SurfaceConfigSink;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {

    private int width;
    private int height;
    private int frameRate;
    /**
     * Kept so calculateConfigPacket can configure the codec again after reset.
     */
    private final MediaFormat format;
    public MediaCodec codec;
    /**
     * SPS bytes followed by PPS bytes; null until a format change is seen or calculateConfigPacket
     * succeeds.
     */
    private byte[] configPacket = null;
    private Surface inputSurface;

    /**
     * Buffer already dequeued but left out of a full batch; -1 means none, and the next
     * pullEncodedData starts from it.
     */
    private int pendingBufferIndex = -1;
    private MediaCodec.BufferInfo pendingBufferInfo = null;
    /**
     * Codec indices of the last batch in slot order, ended by -1 when the batch is shorter than
     * the arrays.
     */
    private int[] outputIndices = null;

    private VideoEncoder(int reqWidth, int reqHeight, int reqFrameRate, int avcProfile	, int avcLevel
            , int encodeRate, int idrInterval, MediaCodec codec, MediaFormat format){
        this.width = reqWidth;
        this.height = reqHeight;
        this.frameRate = reqFrameRate;
        this.codec = codec;
        this.format = format;

        Log.d("p", "VideoEncoder(): format:" + format);

    }

    /**
     * Stride equals width and slice height equals height, so frames are tightly packed. A size
     * that is not a multiple of 16 is only logged. If createByCodecName throws IOException, the
     * method returns null. The returned encoder is configured but not started, which is the state
     * getInputSurface and calculateConfigPacket need.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static VideoEncoder create(
            int width, int height, int frameRate, int outWidth, int outHeight, int avcProfile	, int avcLevel, int encodeRate,
            int idrInterval, byte[] config, int[] configSize, MediaFormat[] format) {
        if(width % 16 != 0 || height % 16 != 0){
            Log.e("p", "createVideoEncoder() -> Video frame size " + width + "x" + height + " must be a multiple of 16");
        }

        MediaFormat[] aFormat = new MediaFormat[1];
        AvcEncoderCapabilities.EncoderConfig encoderConfig = AvcEncoderCapabilities.getEncoderConfig(width, height, frameRate, outWidth, outHeight, avcProfile, avcLevel, encodeRate);
        MediaCodec encoder = null;
        if(!TextUtils.isEmpty(encoderConfig.codecName)){
            try{
                encoder = MediaCodec.createByCodecName(encoderConfig.codecName);
                aFormat[0] = new MediaFormat();
                aFormat[0].setInteger(MediaFormat.KEY_WIDTH, width);
                aFormat[0].setInteger(MediaFormat.KEY_STRIDE, width);
                aFormat[0].setInteger(MediaFormat.KEY_HEIGHT, height);
                aFormat[0].setInteger(MediaFormat.KEY_SLICE_HEIGHT, height);
                aFormat[0].setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                aFormat[0].setInteger(MediaFormat.KEY_BIT_RATE, encodeRate);
                aFormat[0].setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, idrInterval);
                aFormat[0].setInteger(MediaFormat.KEY_PROFILE, AvcEncoderCapabilities.avcProfileToFlag(avcProfile));
                aFormat[0].setInteger(MediaFormat.KEY_LEVEL, AvcEncoderCapabilities.avcLevelToFlag(avcLevel));

                aFormat[0].setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
                aFormat[0].setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderConfig.colorFormat);

                Log.d("l", "createMediaCodec() -> encoder media format: " + aFormat[0]);
                encoder.configure(aFormat[0], null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
        // Clearing encoderConfig only makes the log print "Software"; the method still returns
        // null in that case.
        if(encoder == null){
            encoderConfig = null;
        }
        Log.v("l", "createMediaCodec: Using " + (encoderConfig == null ? "Software" : (encoderConfig.codecName + " Hardware MediaCodec")) + " video encoder");
        if(encoder != null){
            return new VideoEncoder(width, height, frameRate, avcProfile, avcLevel, encodeRate, idrInterval, encoder, aFormat[0]);
        }else {
            return null;
        }
    }

    /**
     * Buffers are returned without rendering, up to the -1 sentinel, and the list is cleared so a
     * second call does nothing; packets from pullEncodedData must not be read afterwards.
     */
    public void releaseOutputBuffers() {
        if (outputIndices != null) {
            // hand the dequeued output buffers back to the codec
            for (int outputIndex : outputIndices) {
                if(outputIndex < 0){
                    break;
                }
                codec.releaseOutputBuffer(outputIndex, false);
            }
        }
        outputIndices = null;
    }


    public byte[] getConfigPacket() {
        return configPacket;
    }

    /**
     * MediaCodec only allows createInputSurface between configure and start, so the first call
     * must fall in that window; later calls return the cached surface.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public Surface getInputSurface() {
        if(inputSurface == null) {
            inputSurface = codec.createInputSurface();
        }
        return inputSurface;
    }

    public boolean hasPendingBuffers() {
        return pendingBufferIndex > -1;
    }

    public void destroy() {
        Log.d("p", "destroy()");
        codec.stop();
        codec.release();
        if(inputSurface != null){
            inputSurface.release();
        }
    }

    /**
     * Fills slots in order and returns the number filled, or -1 if none. Codec-config buffers are
     * released and skipped. All arrays must be at least as long as outputBuffersBuffs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int pullEncodedData(ByteBuffer[] outputBuffersBuffs, int[] bufferOffsets,
                                int[] bufferSizes, long[] timestamps, boolean[] keyFrames, boolean[] endOfFrame,
                                int timeoutUs) {

        // Half a frame period: at 30 fps, 500000/30 gives 16666 µs.
        if (timeoutUs <= 0) {
            int time = 500000/frameRate;
            timeoutUs = time;
        }
        int maxEncodeCount = outputBuffersBuffs.length;
        // Overwrites the previous index list, so the previous batch must be released first.
        outputIndices = new int[maxEncodeCount];

        MediaCodec.BufferInfo info;
        int outputIndex;
        if(pendingBufferIndex >= 0){
            Log.w("p", "pullEncodedData() -> processing pending buffers");
            outputIndex = pendingBufferIndex;
            info = pendingBufferInfo;
            pendingBufferIndex = -1;
            pendingBufferInfo = null;
        } else{
            info = new MediaCodec.BufferInfo();
            outputIndex = codec.dequeueOutputBuffer(info, timeoutUs);
        }

        // Index of the last filled slot, so -1 means none yet.
        int encodeCount = -1;
        if(outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
            return -1;
        }

        // Ends when the codec runs dry or the last slot is filled; with 10 slots, at most 10
        // packets are taken.
        while(outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER && encodeCount < maxEncodeCount - 1) {
            if (outputIndex >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(outputIndex);

                int sampleFlags = info.flags;
                if((sampleFlags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    encodeCount++;
                    outputBuffersBuffs[encodeCount] = buffer;
                    // A 4-byte start code is cut off: a buffer at offset 0 with size 1200 is
                    // reported as offset 4 and size 1196.
                    int length = info.size - 4;   //Don't need the start code
                    int offset = info.offset + 4; //Don't need the start code
                    bufferOffsets[encodeCount] = offset;
                    bufferSizes[encodeCount] = length;
                    timestamps[encodeCount] = info.presentationTimeUs;
                    outputIndices[encodeCount] = outputIndex;
                    boolean keyFrame = (sampleFlags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    keyFrames[encodeCount] = keyFrame;
                    endOfFrame[encodeCount] = false;
                    // A new timestamp closes the previous frame, so only the last packet of each
                    // frame is marked.
                    if (encodeCount > 0) {
                        if (timestamps[encodeCount] != timestamps[encodeCount - 1]) {
                            endOfFrame[encodeCount - 1] = true;
                        }
                    }
                }
                else{
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = codec.getOutputFormat();
                Log.d("p", "pullEncodedData(): format changed to:" + newFormat);
                // csd-0 and csd-1 are copied back to back into one array.
                ByteBuffer spsBuffer = newFormat.getByteBuffer("csd-0");
                ByteBuffer ppsBuffer = newFormat.getByteBuffer("csd-1");

                int spsPpsSize = spsBuffer.remaining() + ppsBuffer.remaining();
                byte[] spsPpsBuffer = new byte[spsPpsSize];
                int spsSize = spsBuffer.remaining();
                spsBuffer.get(spsPpsBuffer, 0, spsSize);
                ppsBuffer.get(spsPpsBuffer, spsSize, ppsBuffer.remaining());
                configPacket = spsPpsBuffer;
            }

            // The full timeout applies only until a packet is taken; after that the wait is 500
            // µs, which collects what is already queued.
            outputIndex = codec.dequeueOutputBuffer(info, encodeCount < 0 ? timeoutUs: 500);
        }

        encodeCount++;
        // A short batch gets a -1 terminator for releaseOutputBuffers.
        if(encodeCount < maxEncodeCount){
            outputIndices[encodeCount] = -1;
        }

        // When the 10 slots are full and one more buffer is already dequeued, that buffer is kept
        // for the next call and the last packet stays unmarked, because more of its frame may
        // follow.
        if(encodeCount == 10 && outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER){
            //The rest of the frame will be obtained in the next step
            Log.w("p", "pullEncodedData() -> no more buffers and have more data - will get the rest the data later");
            endOfFrame[encodeCount - 1] = false;
            pendingBufferIndex = outputIndex;
            pendingBufferInfo = info;
        }
        else {
            if(encodeCount <= 0){
                return -1;
            }
            endOfFrame[encodeCount - 1] = true;
        }

        return encodeCount;
    }

    /**
     * Needs a configured, unstarted codec and a sink that is a SurfaceConfigSink. It encodes one
     * frame on a temporary surface and waits up to 1 s. On success it stores the SPS/PPS, then
     * resets and reconfigures the codec, which must be started again. On timeout it stops the
     * codec and returns false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean calculateConfigPacket(ConfigPacketSink configPacketSink) {
        Surface inputSurface = codec.createInputSurface();
        codec.start();
        // Receive entire configPacket in first output buffer as we sent codec-config source packet
        ((SurfaceConfigSink) configPacketSink).renderSingleFrame(width, height, inputSurface, 0, false);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outputIndex = codec.dequeueOutputBuffer(info, 1000000);// should be <1 sec
        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.e("p", "calculateConfigPacket() -> timeout. failed to dequeue an output buffer");
            codec.stop();
            inputSurface.release();
            return false;
        }
        MediaFormat newFormat = codec.getOutputFormat();

        ByteBuffer spsBuffer = newFormat.getByteBuffer("csd-0");
        ByteBuffer ppsBuffer = newFormat.getByteBuffer("csd-1");

        int spsPpsSize = spsBuffer.remaining() + ppsBuffer.remaining();
        this.configPacket = new byte[spsPpsSize];
        int spsSize = spsBuffer.remaining();
        spsBuffer.get(configPacket, 0, spsSize);
        ppsBuffer.get(configPacket, spsSize, ppsBuffer.remaining());

        if (outputIndex >= 0) {
            codec.releaseOutputBuffer(outputIndex, false);
        }

        // reset invalidates surfaces made from the codec, so the cached surface is dropped and
        // getInputSurface will create a new one.
        codec.reset();
        if(this.inputSurface != null){
            this.inputSurface.release();
            this.inputSurface = null;
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface.release();
        return true;
    }

    public interface ConfigPacketSink {}

}
