/*
 * Contract for a protocol packet: its bytes, size and type byte.
 */
package renlario.client.protocol.packets;

public interface Packet {
    byte[] toBytes();
    int size();
    byte getType();
}
