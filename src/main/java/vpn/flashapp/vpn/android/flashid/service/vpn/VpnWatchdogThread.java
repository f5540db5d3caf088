package vpn.flashapp.vpn.android.flashid.service.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import vpn.flashapp.vpn.android.flashid.service.proxy.TcpProxyServer;
import vpn.flashapp.vpn.android.flashid.utils.LogUtils;

/**
 * VpnWatchdogThread monitor three Threads:<br>
 * * TunPacketHandler Thread<br>
 * * TcpProxyServer Thread<br>
 * * UdpHookHandler thread<br>
 */

public class VpnWatchdogThread extends Thread {
	private enum ThreadType {
		EMPTY, TUN_PACKET_HANDLER_THREAD, UDP_HOOK_HANDLER_THREAD, TCP_PROXY_SERVER_THREAD, ERROR_COLLECTOR_THREAD,
		VPN_WATCHDOG_THREAD, HTTP_CACHE_PROXY_SERVER_THREAD
	}

	/**
	 * Volatile because the service polls it from its executor thread while run() updates it.
	 */
	private volatile boolean isUP = false;
	private CountDownLatch stopSignal;

	private TcpProxyServer tcpProxyServer = null;
	private TunPacketHandler tunPacketHandler = null;
	private UdpHookHandler udpHookHandler = null;

	private long lastCheckTime = 0;
	private int errorsCount;
	private Context context;

	private ParcelFileDescriptor fd;

	public VpnWatchdogThread(Context context, ParcelFileDescriptor fd) {
		setName("vpnWatchDog");
		this.context = context;
		this.fd = fd;
		this.isUP = false;
		this.stopSignal = new CountDownLatch(1);
	}

	public void StartWaitThread() {
		// When not up, this only stops the threads. When up, it starts only the threads whose
		// fields are null and stores whether that worked.
		if (!isUP) {
			LogUtils.debug("StartWaitThread isUP", " " + isUP);
			shutDownThreads();
		} else {
			isUP = startThreads();
		}
	}

	private void checkThreads() throws IOException, TooManyChecksFailedException {
		// Full restart path: a new descriptor is established if the current one is null, all three
		// threads are stopped, and they are started again together. No sleep follows, so run()
		// checks again at once.
		if ((udpHookHandler == null) || !tunPacketHandler.isAlive()) {
			LogUtils.debug("=============================vpnwatchdog", "TunPacketHandler has died!");
			if (this.fd == null) {
				this.fd = LocalVpnService.createVpnFD();
				LocalVpnService.setVpnFD(this.fd);
			}
			shutDownThreads();

			boolean succeeded = startThreads();
			if (!succeeded) {
				throw new IOException("Failed Starting Threads!");
			}
		} else {
			// Otherwise only the dead UDP or TCP thread is replaced, and the existing descriptor
			// is reused.
			if ((udpHookHandler == null) || !udpHookHandler.isAlive()) {
				LogUtils.debug("vpnwatchdog", "UdpHookHandler has died! Restarting it...");
				if (udpHookHandler != null) {
					udpHookHandler.terminate();
				}

				udpHookHandler = new UdpHookHandler(fd);
				udpHookHandler.setName("udpHookHandler");
				udpHookHandler.start();
			}

			if ((tcpProxyServer == null) || !tcpProxyServer.isAlive()) {
				LogUtils.debug("vpnwatchdog", "TcpProxyServer has died! Restarting it...");

				if (tcpProxyServer != null) {
					tcpProxyServer.shutDown();
				}

				tcpProxyServer = new TcpProxyServer(context);
				tcpProxyServer.setName("tcpProxyServer");
				tcpProxyServer.start();
			}

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the loop in run() sees interrupted() and stops.
				interrupt();
			}
		}
	}

	private void closeFD() {
		try {
			if (fd != null) {
				fd.close();
				fd = null;
			}
		} catch (IOException e) {
		}
	}

	/**
	 * increments the errorCountNumber.
	 * 
	 * @throws TooManyChecksFailedException
	 *             thrown if errorsCount > 5
	 */
	private void onFailedCheck() throws TooManyChecksFailedException {
		// The sixth failure throws. lastCheckTime is the start time set in run().
		errorsCount++;
		if (errorsCount > 5) {
			throw new TooManyChecksFailedException(String.format(
					"Too Many Errors (%d) Occurred in TimeRange! First error was at: '%s'", errorsCount, lastCheckTime));
		}
	}

	public void ShutDown() {
		isUP = false;
		shutDownThreads();
	}

	public boolean IsConnect() {
		return tcpProxyServer != null && tunPacketHandler != null;
	}

	private void shutDownThreads() {
		LogUtils.debug("vpnWatchDog", "Shutting down threads..");

		if (tcpProxyServer != null) {
			tcpProxyServer.shutDown();
		}

		if (udpHookHandler != null) {
			udpHookHandler.terminate();
		}

		try {
			if (tcpProxyServer != null) {
				tcpProxyServer.join(5000);

				if (tcpProxyServer.isAlive()) {
					tcpProxyServer.interrupt();
				}
			}

			if (udpHookHandler != null) {
				udpHookHandler.join(5000);

				if (udpHookHandler.isAlive()) {
					udpHookHandler.interrupt();
				}
			}

			if (tunPacketHandler != null) {
				tunPacketHandler.terminate();
				tunPacketHandler.join(5000);

				if (tunPacketHandler.isAlive()) {
					tunPacketHandler.interrupt();
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();

			if (tcpProxyServer != null && tcpProxyServer.isAlive()) {
				tcpProxyServer.interrupt();
			}

			if (udpHookHandler != null && udpHookHandler.isAlive()) {
				udpHookHandler.interrupt();
			}

			if (tunPacketHandler != null && tunPacketHandler.isAlive()) {
				tunPacketHandler.interrupt();
			}
		}
		// startThreads starts only the threads whose fields are null.
		tcpProxyServer = null;
		udpHookHandler = null;
		tunPacketHandler = null;
	}

	private boolean startThreads() {
		boolean startedThreadsSuccessfully = false;

		LogUtils.debug("vpnWatchDog", "Starting threads...");
		try {
			// Threads start in the order TCP proxy, UDP, tun. An exception leaves the earlier
			// threads running and returns false.
			if (tcpProxyServer == null) {
				LogUtils.debug("vpnWatchDog", "Starting tcpProxyServer ...");
				tcpProxyServer = new TcpProxyServer(context);
				tcpProxyServer.setName("tcpProxyServer");
				tcpProxyServer.start();
			}

			if (udpHookHandler == null) {
				LogUtils.debug("vpnWatchDog", "Starting udpHookHandler ...");
				udpHookHandler = new UdpHookHandler(fd);
				udpHookHandler.setName("udpHookHandler");
				udpHookHandler.start();
			}

			if (tunPacketHandler == null) {
				LogUtils.debug("vpnWatchdog", "Starting tunPacketHandler");
				tunPacketHandler = new TunPacketHandler(fd);
				tunPacketHandler.setName("tunPacketHandler");
				tunPacketHandler.start();
			}
			startedThreadsSuccessfully = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return startedThreadsSuccessfully;
	}

	@Override
	public void finalize() {
		// The descriptor is closed here only when garbage collection finalizes this object.
		if (fd != null) {
			closeFD();
		}
	}

	public boolean isUP() {
		return isUP;
	}

	@Override
	public void run() {
		try {
			// Checked once before any thread starts, so terminate() before start() makes run()
			// return without starting anything.
			boolean can_run = stopSignal.getCount() > 0;
			if (!can_run) {
				return;
			}

			errorsCount = 0;
			lastCheckTime = System.currentTimeMillis();

			boolean connected = startThreads();
			if (connected) {
				LogUtils.debug("vpnWatchDog", "Threads are up. Beginning watch..");
				// isUP stays false when startThreads fails, so the loop below is skipped and
				// waitForWatchdogStart times out.
				isUP = true;
			}
			// Failures inside checkThreads are only printed, and the loop keeps going.
			while (isUP && !interrupted() && stopSignal.getCount() > 0) {
				try {
					checkThreads();

				} catch (TooManyChecksFailedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Reset on every exit, so callers polling isUP() see the watchdog as down.
			isUP = false;
		}
	}

	public void terminate() {
		this.stopSignal.countDown();
	}

	private class TooManyChecksFailedException extends IOException {
		public TooManyChecksFailedException(String detailMessage) {
			super(detailMessage);
		}
	}

}
