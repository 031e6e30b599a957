/*
 * Builds a fixed ten-byte control packet: a '$' marker, the type byte -1, a six-byte size field
 * holding 2, then the byte 1 and the subtype. The stream is filled once in create and never
 * changed afterwards, so size and toBytes both see the same ten bytes.
 */
package renlario.client.protocol.packets;

import java.io.ByteArrayOutputStream;

public class ExtendedHeaderPacket implements Packet
{
	private ByteArrayOutputStream	buffer;
	private byte					type;
	private byte					subtype;

	public static Packet create(byte type, byte subtype)
	{
		ExtendedHeaderPacket pkt = new ExtendedHeaderPacket();
		
		// The stored type is always -1, written below as 0xFF, and getType returns that value.
		pkt.type = -1;
		pkt.subtype = subtype;
		pkt.buffer = new ByteArrayOutputStream();
		
		// Special Header
		pkt.buffer.write('$');

		// Type
		pkt.buffer.write((byte) pkt.type);

		// Frame Size : six bytes
		pkt.buffer.write((byte) 0);
		pkt.buffer.write((byte) 0);
		pkt.buffer.write((byte) 0);
		pkt.buffer.write((byte) 0);
		// frame size value 2, followed by the two payload bytes
		pkt.buffer.write((byte) 0);
		pkt.buffer.write((byte) 2);
		// The byte 1 in this slot is what separates this packet from SimpleHeaderPacket, which
		// writes 2 here.
		pkt.buffer.write((byte) 1);
		pkt.buffer.write((byte) pkt.subtype);

		return pkt;
	}

	@Override
	public int size()
	{
		// Copies the whole stream just to count it, which gives 10 after create.
		return (this.buffer != null) ? this.buffer.toByteArray().length : 0;
	}

	@Override
	public byte[] toBytes()
	{
		if (this.buffer != null)
		{

			return this.buffer.toByteArray();
		}
		else
		{
			return null;
		}
	}

	@Override
	public byte getType()
	{
		return this.type;
	}
}
