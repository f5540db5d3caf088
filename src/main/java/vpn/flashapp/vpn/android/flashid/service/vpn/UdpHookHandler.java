package vpn.flashapp.vpn.android.flashid.service.vpn;

import android.os.ParcelFileDescriptor;

public class UdpHookHandler extends Thread{

	private final int m_tunFd;
	
	public UdpHookHandler(ParcelFileDescriptor fd)
	{
		// The raw descriptor number is read here, so the ParcelFileDescriptor must stay open while
		// this thread runs. A null fd throws at construction.
		m_tunFd = fd.getFd();
	}
			
	@Override
	public void run() {
		try{
			handleUDP(m_tunFd);
		}
		catch(Exception e)
		{
		}
	}
	
	public void terminate()
	{
		try{
			stopServer();
		}
		catch(Exception e)
		{
			
		}
	}
	
	private native void handleUDP(int fd);
	private native void stopServer();
}
