/*
 * Holder of video and audio settings; audio defaults are mono, 44100 Hz, 16-bit, zero gain and
 * 48000 alternate.
 */
package renlario.client.protocol.responsecontainers;

public class VideoMode {
    public String mimeType;
    public String name;
    public String codec;
    public int profile;
    public int frameRate;
    public int bitRate;
    public int maxBitRate;
    public int channels = 1;
    public int sampleRate = 44100;
    public int bitsPerSample = 16;
    public int gain = 0;
    public int alternateSampleRate = 48000;
}
