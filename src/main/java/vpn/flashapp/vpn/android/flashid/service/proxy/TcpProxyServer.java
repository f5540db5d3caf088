/*
 * Listens on a fixed local address with a non-blocking ServerSocketChannel and a Selector, and
 * hands each accepted connection to a TcpProxySessionRunnable on a cached thread pool, together
 * with header lines carrying the stored device id. Each loop pass waits up to one second for
 * accepts, then refreshes the resolved upstream proxy address (hourly) and prunes dead connections
 * (every 150 seconds). Each session receives proxyAddress and canProxy when it is accepted, so a
 * refresh only affects later sessions. shutDown stops the loop and closes the listener, the
 * tracked sockets and the pool.
 */
package vpn.flashapp.vpn.android.flashid.service.proxy;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vpn.flashapp.app.VpnApplication;
import vpn.flashapp.vpn.android.flashid.storage.repository.SystemRepository;
import vpn.flashapp.vpn.android.flashid.utils.LogUtils;

public class TcpProxyServer extends Thread {


	private ServerSocketChannel serverSocketChannel;

	private Selector serverChannelSelector;

	private volatile boolean keepRunning = true;

	/**
	 * Weak references keep this set from holding channels alive; cleared or closed entries are
	 * removed by collectGarbage.
	 */
	private Set<WeakReference<SocketChannel>> connections;

	private ExecutorService sessionsThreadPool;
	
	private long lastProxyDnsChecktime = 0L;
	private InetSocketAddress proxyAddress = null;
	private boolean canProxy = true;
	/**
	 * One hour, in milliseconds.
	 */
	private final long PROXY_DNS_CACHE_TIME = 60 * 60 * 1000;
	private SystemRepository systemRepository;
	
	/**
	 * 150 seconds, in milliseconds.
	 */
	private final long THREAD_COLLECTION_INTERVAL = 150 * 1000;
	private long lastProxyThreadCollection;
	private final long SELECT_TIMEOUT = 1000L; // timeout within which
														// selector.select()
														// will block (ms)
	
	private final int CORE_POOL_SIZE = 20;
	private final int QUEUE_SIZE = 3;
	private final int MAX_POOL_SIZE = 50;
	private final long KEEP_ALIVE_MINUTES = 2;
	private BlockingQueue<Runnable> threadQueue = new LinkedBlockingQueue<>(
			QUEUE_SIZE);
	
	private SelectionKey key;

	private String userInfoHeader;
	
	/**
	 * Produces two CRLF-terminated lines, with an empty id if the preference is missing; built
	 * once, so a later change of the stored id is not seen by this server.
	 */
	private void createUserInfoHeader() {		
        String deviceId = VpnApplication.mPref.getString("ValvizoUserId","");  	
		userInfoHeader = "Fapp-DeviceId: "+deviceId+"\r\n";
		userInfoHeader += "FlashVpn: v1.0"+"\r\n";
	}
	
	/**
	 * No socket is opened here; binding happens in run().
	 */
	public TcpProxyServer(Context context) throws IOException {
		systemRepository = new SystemRepository();
		connections = new HashSet<WeakReference<SocketChannel>>();
		sessionsThreadPool = Executors.newCachedThreadPool();
		createUserInfoHeader();
	}
	
	/**
	 * Binds with a backlog of 100; a failed bind is retried once, on the same channel if it is
	 * still open or else on a fresh one, and a second failure propagates to run and ends the
	 * server. The returned selector is not yet registered; callers register the channel
	 * themselves.
	 */
	private Selector initSelector() throws IOException {
		LogUtils.debug("tcpProxyServer", "initSelector");
		// Create a new selector
		Selector socketSelector = Selector.open();
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.configureBlocking(false);
		InetSocketAddress isa = new InetSocketAddress("10.25.1.1", 1337);
		try {
			serverSocketChannel.socket().bind(isa, 100);
		} catch (Exception e) {
			e.printStackTrace();
			if (serverSocketChannel != null && serverSocketChannel.isOpen()) {
				serverSocketChannel.socket().bind(isa, 100);
			} else {
				serverSocketChannel = ServerSocketChannel.open();
				serverSocketChannel.configureBlocking(false);
				serverSocketChannel.socket().bind(isa, 100);
			}

		}
		return socketSelector;
	}

	

	/**
	 * The client channel is made non-blocking and tracked before its session is started.
	 */
	private synchronized void accept(SelectionKey key) throws Exception {
		SocketChannel tcpServerAccept = serverSocketChannel.accept();
		tcpServerAccept.configureBlocking(false);
		WeakReference<SocketChannel> weakReference = new WeakReference<SocketChannel>(tcpServerAccept);
		connections.add(weakReference);

		TcpProxySessionRunnable tcpProxySession = new
		 TcpProxySessionRunnable(tcpServerAccept, userInfoHeader);
		 tcpProxySession.setProxyAddress(proxyAddress);
		 tcpProxySession.setCanProxy(canProxy);
		if (sessionsThreadPool != null)
			sessionsThreadPool.execute(tcpProxySession);
	}

	private Iterator<SelectionKey> selectedKeys;

	/**
	 * Each key is removed from the selected set so the next select does not report it again. The
	 * maintenance calls run on every pass, including after a timeout with no accepts.
	 */
	private void process() throws Exception {
		if (serverChannelSelector.select(SELECT_TIMEOUT) > 0) {
			selectedKeys = serverChannelSelector.selectedKeys().iterator();

			while (selectedKeys.hasNext()) {
				key = selectedKeys.next();
				selectedKeys.remove();

				if (!key.isValid()) {
					continue;
				}

				// Check what event is available and deal with it
				if (key.isAcceptable()) {
					if (key.channel() == serverSocketChannel)
						accept(key);
				}
			}
		}
		checkProxyAddress();
		collectGarbage();
	}
	
	/**
	 * Throttled to one sweep per interval; the first call always runs because
	 * lastProxyThreadCollection starts at 0.
	 */
	private synchronized void collectGarbage() {
		long date = System.currentTimeMillis();
		if (date - lastProxyThreadCollection < THREAD_COLLECTION_INTERVAL) {
			return;
		}
		lastProxyThreadCollection = date;
		int closed = 0;
		int open = 0;
		Iterator<WeakReference<SocketChannel>> it = connections.iterator();
		while (it.hasNext()) {
			WeakReference<SocketChannel> weakReference = it.next();
			SocketChannel socketChannel = weakReference.get();
			if (socketChannel == null || !socketChannel.isOpen()) {
				it.remove();
				++closed;
				try {
					if (socketChannel != null)
						socketChannel.socket().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				open++;
			}
		}
		LogUtils.debug("tcpProxyServer", "collectGarbage completed! "+open + " busy, "+closed + " idle");
	}

	/**
	 * The timestamp is set before the lookup, so a failed lookup is retried only after the cache
	 * period unless proxyAddress is still null. A successful resolution saves the address through
	 * the repository, and a later UnknownHostException falls back to that saved host.
	 */
	private void fetchProxyAddress() {
			lastProxyDnsChecktime = System.currentTimeMillis();
			String proxyHostname = systemRepository.getProxyDomain();
			if (proxyHostname != null) {
				try {	
					String hostAddress = InetAddress.getByName(proxyHostname).getHostAddress();
					proxyAddress = new InetSocketAddress(hostAddress, systemRepository.getProxyPort());
					systemRepository.setProxyHost(hostAddress);
					canProxy = true;
				} catch (UnknownHostException e) {
					String proxyHost = systemRepository.getProxyHost();
					if (proxyHost != null) {
						proxyAddress = new InetSocketAddress(proxyHost, systemRepository.getProxyPort());						
						if (proxyAddress != null)
							canProxy = true;
						LogUtils.debug("dns error", "proxyHostname is " + proxyHostname +",can not resolve,so use proxyHost "+ proxyHost + ":"+systemRepository.getProxyPort());
					}
				} 
			} 
			if (proxyAddress !=null) {
				LogUtils.debug("tcpProxyServer fetchProxyAddress", proxyAddress.getHostName() + ":" + proxyAddress.getPort());	
			}
		
	}
	
	/**
	 * Refreshes when never fetched, when there is no address, or when the last fetch is over an
	 * hour old; with no address this retries on every loop pass, at most about one second apart.
	 */
	private synchronized void checkProxyAddress() {
		if (lastProxyDnsChecktime == 0L
				|| proxyAddress == null
				|| (System.currentTimeMillis() - lastProxyDnsChecktime) > PROXY_DNS_CACHE_TIME) {
			fetchProxyAddress();
		}
	}

	private void safeCloseServerSocket() {
		if (this.serverSocketChannel != null)
			try {
				this.serverSocketChannel.close();
			} catch (IOException e) {
				// nop
			}
	}

	/**
	 * Closes the listener first so no new connections are accepted. Returns true only when a pool
	 * exists and the shutdown completes without an exception, waiting up to five seconds before
	 * forcing it.
	 */
	private synchronized boolean terminateSessions() {
		safeCloseServerSocket();
		boolean ok = false;
		try {
			LogUtils.debug("tcpServer", "terminateSessions");
			if (connections != null) {
				Iterator<WeakReference<SocketChannel>> it = connections.iterator();
				while (it.hasNext()) {
					WeakReference<SocketChannel> weakReference = it.next();
					SocketChannel socketChannel = weakReference.get();
					it.remove();
					if (socketChannel != null){
						try {
							socketChannel.socket().close();
							socketChannel.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					connections.remove(socketChannel);
				}
			}

			if (sessionsThreadPool != null) {
				sessionsThreadPool.shutdown();
				if (!sessionsThreadPool.awaitTermination(5000L,
						TimeUnit.MILLISECONDS))
					sessionsThreadPool.shutdownNow();
				ok = true;
			}
		} catch (Exception e) {
			// nop
		}
		return ok;
	}

	@Override
	public void finalize() {
		safeCloseServerSocket();
	}

	/**
	 * The proxy address is resolved before binding. The loop rebuilds the listener and selector
	 * whenever the channel is found closed. Any exception ends the thread; sessions are terminated
	 * here only if shutDown has not already done so.
	 */
	@Override
	public void run() {
		LogUtils.debug("tcpProxyServer", "Starting");
		fetchProxyAddress();
		try {
			serverChannelSelector = initSelector();
			serverSocketChannel.register(serverChannelSelector,
					SelectionKey.OP_ACCEPT);
			while (keepRunning && !Thread.interrupted()) {
				if (serverSocketChannel == null || (!serverSocketChannel.isOpen())) {
					if (serverSocketChannel != null) {
						serverSocketChannel.close();
					}
					serverChannelSelector.close();
					serverChannelSelector = initSelector();
					serverSocketChannel.register(serverChannelSelector,
							SelectionKey.OP_ACCEPT);
				}
				process();
			}
		} catch (Exception e) {
			if (keepRunning) {
				terminateSessions();
			}
			e.printStackTrace();
		} finally {
			if (serverChannelSelector != null) {
				try {
					serverChannelSelector.close();
				} catch (IOException e2) {
					LogUtils.debug("Could not close selector properly.",
							e2.toString());
				}
			}
		}
	}
	
	/**
	 * keepRunning is volatile, so the loop sees it within one select timeout.
	 */
	public boolean shutDown() {
		keepRunning = false;
		return terminateSessions();
	}
}
