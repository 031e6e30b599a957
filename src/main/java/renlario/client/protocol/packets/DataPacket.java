package renlario.client.protocol.packets;

public class DataPacket implements Packet
{
	private byte								type			= 0;
	private int								sessionNumber	= 0;
	private int								timestamp		= 0;
	private int								extra			= 0;
	// byte array which is filled with the data
	private byte[]							payload;
	private byte[]							source			= null;
	private int								offset			= 0;
	private int								length			= 0;

	/**
	 * isFirst is not used. extra is only kept until fill() builds the header.
	 */
	public static Packet create(byte type, int sessionNumber, int timestamp, int extra, boolean isFirst)
	{
		DataPacket pkt = new DataPacket();
		pkt.type = type;
		pkt.sessionNumber = sessionNumber;
		pkt.timestamp = timestamp;
		// temporaly stored - set on real packet fill
		pkt.extra = extra;
		
		pkt.source = null;
		pkt.offset = 0;
		pkt.length = 0;
		
		return pkt;
	}

	@Override
	public byte[] toBytes()
	{
		return payload;
	}

	@Override
	public int size()
	{
		return (payload != null) ? payload.length : 0;
	}

	/**
	 * Header layout: '$', type, 6-byte size, 0x80 0xE0, 2-byte session, 4-byte timestamp, 4-byte
	 * extra or session. payload stays null until fill runs.
	 */
	public void fill( byte[] source, int offset, int length )
	{           
		this.offset = offset; 
		this.length = length;
		this.source = source;

		//for allocation buffer
		byte[] tmpBuffer = new byte[] { '$', 0, 0, 0, 0, 0, 0, 0, (byte) 0x80, (byte) 0xE0, 0,
										0, 0, 0, 0, 0, 0, 0, 0, 0 };

		
		// if length==0 it means we don't use offset and length from parameters - the whole array is needed
		if (length == 0){            
			this.offset = 0;
			this.length = source.length;
		}
		
		// The size field counts the 12 header bytes after the size field plus the data, so 100
		// data bytes give 112.
		int dataSize = this.length + 12;
		            
		// type
		tmpBuffer[1] = this.type;
		
		// packet size
		tmpBuffer[2] = 0;
		tmpBuffer[3] = 0;
		tmpBuffer[4] = (byte)(( dataSize >> 24 ) & 0xFF);
		tmpBuffer[5] = (byte)(( dataSize >> 16 ) & 0xFF);
		tmpBuffer[6] = (byte)(( dataSize >>  8 ) & 0xFF);
		tmpBuffer[7] = (byte)(( dataSize >>  0 ) & 0xFF);
        
        // session or stream number
        if( this.sessionNumber <= 0xFFFF )
        {
            tmpBuffer[10] = (byte)((this.sessionNumber >> 8) & 0xFF);
            tmpBuffer[11] = (byte)((this.sessionNumber >> 0) & 0xFF);
        }
        else
        {
            tmpBuffer[10] = (byte)0xFF;
            tmpBuffer[11] = (byte)0xFF;
        }
        
		// The timestamp field is always present
		tmpBuffer[12] = (byte)((this.timestamp >> 24) & 0xFF);
		tmpBuffer[13] = (byte)((this.timestamp >> 16) & 0xFF);
		tmpBuffer[14] = (byte)((this.timestamp >> 8) & 0xFF);
		tmpBuffer[15] = (byte)((this.timestamp >> 0) & 0xFF);
		
		// put extra in the packet only when the session number fits in two bytes
		if (this.sessionNumber <= 0xFFFF){
			// extra
			tmpBuffer[16] = (byte)((this.extra >> 24) & 0xFF);
			tmpBuffer[17] = (byte)((this.extra >> 16) & 0xFF);
			tmpBuffer[18] = (byte)((this.extra >> 8) & 0x000000FF);
			tmpBuffer[19] = (byte)(this.extra & 0x000000FF);
		}
		else{
			// put stream id instead of extra
			tmpBuffer[16] = (byte)((this.sessionNumber >> 24) & 0xFF);
			tmpBuffer[17] = (byte)((this.sessionNumber >> 16) & 0xFF);
			tmpBuffer[18] = (byte)((this.sessionNumber >> 8) & 0xFF);
			tmpBuffer[19] = (byte)((this.sessionNumber >> 0) & 0xFF);
		}

		this.payload = new byte[this.length + 20];
		System.arraycopy(tmpBuffer, 0, this.payload, 0, 20);
		// copy the data starting at the given offset after the header
		System. arraycopy(this.source, this.offset, this.payload, 20, this.length);            
		
	}

	@Override
	public byte getType()
	{
		return this.type;
	}
}
