/*
 * Keeps its own copy of a packet read from the watch, so later reads into the shared buffer can't
 * change it, and reads the type and end marker at fixed offsets.
 */
package renlario.client.wear.handheld;

import renlario.client.protocol.packets.Packet;

/**
 * A packet read from the watch's channel: the 8 byte '$' header and its payload.
 */
class ReceivedPacket implements Packet {
    private final byte[] data;

    /**
     * length must not exceed buffer's size, or arraycopy throws.
     */
    ReceivedPacket(byte[] buffer, int length) {
        data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
    }

    @Override
    public byte[] toBytes() {
        return data;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public byte getType() {
        // A packet shorter than 2 bytes has no type byte and reports 0.
        return data.length > 1 ? data[1] : 0;
    }

    /** The end of a clip: an extended header packet (type 0xFF) with marker 1. */
    boolean isDisconnectPacket() {
        return data.length > 8 && data[1] == (byte) 0xFF && data[8] == 1;
    }
}
