package vpn.flashapp.vpn.android.flashid.service.vpn;

import android.os.ParcelFileDescriptor;

public class TunPacketHandler extends Thread{

	private ParcelFileDescriptor m_fd;
	
	public TunPacketHandler(ParcelFileDescriptor fd)
	{
		m_fd = fd;
	}
			
	@Override
	public void run() {
		try{
			// Runs the native loop on this thread. shutDownThreads calls terminate() and then
			// joins this thread.
			handleTun(m_fd.getFd());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void terminate()
	{
		stopServer();
	}
	
	private native void handleTun(int tunFd);
	private native void stopServer();
		
}
