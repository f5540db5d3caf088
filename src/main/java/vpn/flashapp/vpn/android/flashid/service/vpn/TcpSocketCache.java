package vpn.flashapp.vpn.android.flashid.service.vpn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class TcpSocketCache {
	private int key;
	
	private int inet_port;
	private InetAddress inet_ip;
	
	private boolean isUsed;

	public TcpSocketCache(int entryKey) {
		this.key = entryKey;
		this.inet_port = 0;
		
		long ipPort = getCacheEntry(entryKey);
		if(0L == ipPort)
		{
			this.isUsed = false;
			this.inet_ip = null;
		} else {
			this.inet_port = (int)ipPort & 0xFFFF;
			this.isUsed = true;
			this.inet_ip = ipIntToAddress((int)(ipPort >> 32));
		}
	}

	// Converts the int form of an IPv4 address into an InetAddress.
	private static InetAddress ipIntToAddress(int ipInt) 
	{
		InetAddress inet_ip = null;
		try {
			// putInt writes big-endian, so the high byte of ipInt becomes the first octet.
			inet_ip = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ipInt).array());
		} catch (UnknownHostException e) { }
		return inet_ip;
	}
	
	public InetAddress getRemoteIP() throws Exception
	{
		if(!this.isUsed)
			throw new Exception("Tried to query an unset CacheEntry!");
		return this.inet_ip;
	}
	
	public int getRemotePort() throws Exception
	{
		if(!this.isUsed)
			throw new Exception("Tried to query an unset CacheEntry!");
		return this.inet_port;
	}
	
	public boolean isUsed()
	{
		return this.isUsed;
	}
	
	private static native long getCacheEntry(int cacheKey);
}
