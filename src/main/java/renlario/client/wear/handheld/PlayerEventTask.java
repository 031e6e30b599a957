/*
 * Packs one player event into a nine-byte message and sends it to the channel's watch node within
 * the channel's session when the task runs.
 */
package renlario.client.wear.handheld;

import java.nio.ByteBuffer;

import renlario.client.wear.MFAWUtils;

/**
 * Sends a player event of the phone's player to the watch: message code 0, then the event type
 * and the event as two big-endian ints.
 */
class PlayerEventTask implements Runnable {
    final HandheldChannel channel;
    final int eventType;
    final int event;

    PlayerEventTask(HandheldChannel channel, int eventType, int event) {
        this.channel = channel;
        this.eventType = eventType;
        this.event = event;
    }

    @Override
    public void run() {
        // One code byte and two 4-byte ints fill all 9 bytes exactly; a new ByteBuffer is
        // big-endian, so each int goes out high byte first.
        byte[] data = ByteBuffer.allocate(9).put((byte) 0).putInt(eventType).putInt(event).array();
        MFAWUtils.sendMessage(channel.context, channel.nodeId, channel.session, data);
    }
}
