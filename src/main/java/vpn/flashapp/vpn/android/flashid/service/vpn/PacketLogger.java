package vpn.flashapp.vpn.android.flashid.service.vpn;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class PacketLogger {

	/**
	 * Written once at the top of the file. Each log call then appends one record.
	 */
	private static final byte[] PCAP_FILE_HEADER = new byte[] {
		(byte)0xd4,
		(byte)0xc3,
		(byte)0xb2,
		(byte)0xa1,
		2, 0,
		4, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		(byte)0xff,(byte)0xff, 0, 0,
		1, 0, 0, 0
	};
	
	private static final byte[] VIRTUAL_ETHERNET_HEADER = new byte[] {
		   0, 0, 0, 0, 0, 0,
		   0, 0, 0, 0, 0, 0,
		   0x08, 0x00
	};
	
	private static final byte[] VIRTUAL_ETHERNET_HEADER_BAD = new byte[] {
		   1, 0, 0, 0, 0, 0,
		   0, 0, 0, 0, 0, 0,
		   0x08, 0x00
	};
	
	private static DataOutputStream pcapFile = null; 
	
	private static void initPcapFile()
	{
		try {
			// Opened lazily on the first log call at a fixed path. Any failure becomes a
			// RuntimeException that carries only the message.
			pcapFile = new DataOutputStream(new FileOutputStream("/sdcard/onavo.cap"));
			pcapFile.write(PCAP_FILE_HEADER);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	private static void initPcapFileIfNeeded()
	{
		try {
			if(pcapFile == null)
				initPcapFile();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public static void log(byte[] packet, boolean isBad)
	{
		initPcapFileIfNeeded();
		Date d = new Date();
		try {
			// The record header is four little-endian ints: seconds, microseconds, saved length
			// and original length. A time of 1234 ms writes 1 and 234000.
			writeInt((int)(d.getTime() / 1000L));
			writeInt((int)(d.getTime() % 1000 * 1000));
			// Both lengths include the 14-byte link header, so a 60-byte packet records 74 twice.
			writeInt(packet.length + VIRTUAL_ETHERNET_HEADER.length);
			writeInt(packet.length + VIRTUAL_ETHERNET_HEADER.length);
			if(!isBad)
			{
				pcapFile.write(VIRTUAL_ETHERNET_HEADER);
				pcapFile.write(packet);
			} else {
				// The bad header differs only in its first byte, which marks flagged packets in
				// the capture.
				pcapFile.write(VIRTUAL_ETHERNET_HEADER_BAD);
				pcapFile.write(packet);
			}
			pcapFile.flush();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
    
    private static void writeInt(int n)
    {
    	try {
			// The least significant byte goes first, so 0x01020304 is written as 04 03 02 01.
			pcapFile.write((byte)((n >> (8*0)) & 0xFF));
			pcapFile.write((byte)((n >> (8*1)) & 0xFF));
			pcapFile.write((byte)((n >> (8*2)) & 0xFF));
			pcapFile.write((byte)((n >> (8*3)) & 0xFF));
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
    }    
}
