/*
 * Relays one intercepted TCP connection between the local client socket and either an HTTP proxy
 * or the original destination, using a Selector of its own. The constructor keeps the accepted
 * client channel and uses its remote port as the key into TcpSocketCache. run() resets the
 * buffers, then register() looks up the real destination, decides whether to proxy, connects and
 * registers interest, and the loop dispatches selected keys to process(). serverBuffer carries
 * client-to-server bytes and clientBuffer server-to-client bytes. Each handler ends in
 * reRegister() so interest sets follow buffer state, and destroy() closes both channels and
 * buffers.
 */
package vpn.flashapp.vpn.android.flashid.service.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import vpn.flashapp.app.VpnApplication;
import vpn.flashapp.vpn.android.common.utils.PrefixRepo;
import vpn.flashapp.vpn.android.flashid.service.vpn.LocalVpnService;
import vpn.flashapp.vpn.android.flashid.service.vpn.TcpSocketCache;
import vpn.flashapp.vpn.android.flashid.utils.LogUtils;

/**
 * 
 * TCP代理
 * 
 */
public class TcpProxySessionRunnable implements Runnable {

	/**
	 * 是否输出调试信息
	 */
	private final boolean debug = LogUtils.debug;

	/**
	 * socket连接超时
	 */
	private final int CONNECT_TIMEOUT = 30 * 1000; // 30 seconds

	/**
	 * Upstream channel to the proxy or the destination; null until connectToServer succeeds, and
	 * closed and nulled again when a proxied connection's first packet is not HTTP.
	 */
	private SocketChannel serverChannel;
	private SocketChannel clientChannel;
	/**
	 * Both channels register here with this session as attachment; run() closes it in its finally
	 * block.
	 */
	private Selector selector;
	/**
	 * 
	 * Selector超时时间
	 */
	private final int SELECTOR_TIMEOUT = 1 * 1000; // 1 seconds

	/**
	 * 
	 * TCP传输超时
	 */
	private final long DATA_TRANSFER_TIMEOUT = 30 * 1000; // 30 seconds

	/**
	 * keepalive超时，5分钟
	 */
	private final long KEEPALIVE_TIMEOUT = 5 * 60 * 1000; // 5 minutes

	/**
	 * 
	 * 直连时改写为80的端口
	 * 
	 */
	private final int PORT_REWRITE_HTTP = 1935;

	/**
	 * clientBuffer holds bytes read from the server waiting to be written to the client;
	 * serverBuffer holds bytes read from the client waiting for the server, and is built with the
	 * user info header.
	 */
	private TcpProxyBuffer clientBuffer;
	private TcpProxyBuffer serverBuffer;
	private InetAddress targetHost;
	private int targetPort;
	// 是否可进行代理
	private boolean canProxy;
	/**
	 * Remote port of the accepted client socket, set in the constructor and used by register() to
	 * find the original destination in TcpSocketCache.
	 */
	private int cacheKey;

	/**
	 * Picks the idle limit in isTransferTimeout: five minutes while true, thirty seconds once the
	 * first client packet is recognised as HTTP.
	 */
	private boolean keepalive = true;

	private long lastDataTransfer = 0;

	private InetSocketAddress proxyAddress;

	/**
	 * Cleared by destroy(); run() checks it at the top of each pass, so a destroy inside a handler
	 * stops the loop.
	 */
	private boolean keepRunning = true;

	/**
	 * 不需要代理的段
	 */
	// no proxy for inner network
	private final PrefixRepo TARGET_IPS_THAT_SHOULDNT_BE_PROXIED = new PrefixRepo()
			.addLiteralPrefix("10.").addLiteralPrefix("172.").addLiteralPrefix("192.");

	public InetAddress getTargetHost() {
		return targetHost;
	}

	public void setTargetHost(InetAddress targetHost) {
		this.targetHost = targetHost;
	}

	public long getLastDataTransfer() {
		return lastDataTransfer;
	}

	public int getTargetPort() {
		return targetPort;
	}

	public void setTargetPort(int targetPort) {
		this.targetPort = targetPort;
	}

	public InetSocketAddress getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(InetSocketAddress proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public void setCanProxy(boolean canProxy) {
		this.canProxy = canProxy;
	}

	/**
	 * Connects in blocking mode with the given timeout after protecting the socket through
	 * LocalVpnService; on any failure it closes the channel and returns null instead of throwing,
	 * and callers treat null as failure.
	 */
	private SocketChannel establishRemoteConnection(InetSocketAddress remoteSocketAddress, int timeout) throws Exception {
		SocketChannel remoteSocketChannel = SocketChannel.open();
		LocalVpnService.getInstance().protect(remoteSocketChannel.socket());
		try {
			remoteSocketChannel.socket().connect(remoteSocketAddress, timeout);
			remoteSocketChannel.socket().setKeepAlive(true);
			remoteSocketChannel.socket().setReuseAddress(true);
		} catch (Exception e) {
			LogUtils.debug("TcpProxySessionRunnable", e.getMessage());
			remoteSocketChannel.close();
			remoteSocketChannel = null;
		}
		return remoteSocketChannel;
	}

	/**
	 * Can only clear canProxy, never set it, so the value given to setCanProxy is the start.
	 * Proxying is turned off for dotted addresses starting with the literal text 10., 172. or
	 * 192., on wifi unless ACTIVATE_PROXY_ON_WIFI is set, and for any port but 80; e.g. a target
	 * on port 443 ends with canProxy false.
	 */
	public void checkCanProxy() {

		if (TARGET_IPS_THAT_SHOULDNT_BE_PROXIED.matches(targetHost.getHostAddress())) {
			canProxy = false;
		}

		// wifi网不需要代理
		if (!LocalVpnService.ACTIVATE_PROXY_ON_WIFI) {
			if (VpnApplication.isWifi()) {
				canProxy = false;
			}
		}

		if (targetPort != 80) {
			canProxy = false;
		}

	}

	/**
	 * 接收到客户端的请求和数据
	 * 
	 * @throws Exception
	 */
	public void readFromClient() throws Exception {
		int bytesRead = 0;
		if (serverBuffer.isReadyToWrite()) {
			try {
				// An IOException leaves bytesRead at 0, so no server connection is attempted for
				// that read, and ends reading from the client.
				bytesRead = serverBuffer.readFrom(clientChannel, targetPort, canProxy);
			} catch (IOException e) {
				serverBuffer.setKeepReading(false);
				if (debug) {
					e.printStackTrace();
				}
			}

			// A local copy lets a non-HTTP first packet send this connection direct while
			// canProxy, which later reads still pass to readFrom, stays unchanged.
			boolean isNeedProxy = canProxy;// 本地变量
			if (bytesRead > 0) {

				if (serverBuffer != null) {
					// When a proxied connection's first packet is not HTTP, the open proxy channel
					// is dropped so the connectToServer call below reaches the real target
					// instead.
					if (serverBuffer.isFirstPackage() && !serverBuffer.isHttpRequest() && canProxy) {// 不是http请求直接通过原始方式传输
						isNeedProxy = false;// 直接访问目标地址
						if (serverChannel != null) {
							serverChannel.close();
							serverChannel = null;
						}
					}
				}
				// 首个包是http请求时，不使用keepAlive
				if (serverBuffer != null && serverBuffer.isFirstPackage() && serverBuffer.isHttpRequest()) {
					keepalive = false;
				}
				lastDataTransfer = System.currentTimeMillis();
				if (serverChannel == null) {
					// reuse serverChannel if possible && keep it open
					connectToServer(isNeedProxy);
				}
			}
		}
		reRegister();
	}

	/**
	 * 
	 * 从服务器接收到请求数据
	 * 
	 * @throws Exception
	 */
	public void readFromServer() throws Exception {
		// Reads only while clientBuffer has room; a non-positive count leaves the idle clock
		// untouched.
		if (clientBuffer.isReadyToWrite()) {
			int bytesRead = clientBuffer.readFrom(serverChannel, targetPort, false);
			if (bytesRead > 0) {
				lastDataTransfer = System.currentTimeMillis();
			}
		}
		reRegister();
	}

	/**
	 * 
	 * 向客户端写数据
	 * 
	 * @throws IOException
	 */
	public void writeToClient() throws IOException {
		if (clientBuffer.isReadyToRead()) {
			clientBuffer.writeTo(clientChannel);
		}
		// Once the server channel is missing or closed nothing more can arrive for the client, so
		// the session ends; reRegister then returns at once because destroy nulled the buffers.
		if (serverChannel == null || !serverChannel.isOpen()) {
			destroy();
		}
		reRegister();
	}

	/**
	 * 
	 * 向服务器写数据
	 * 
	 * @throws IOException
	 */
	public void writeToServer() throws IOException {
		if (serverBuffer.isReadyToRead()) {
			serverBuffer.writeTo(serverChannel, true);
		}

		reRegister();
	}

	/**
	 * 
	 * 为客户端和服务器注册Selector，等待网络事件
	 * 
	 * @throws ClosedChannelException
	 */
	public void reRegister() throws ClosedChannelException {
		// Returns early after destroy() has nulled the buffers.
		if (null == serverBuffer || null == clientBuffer) {
			return;
		}

		// Only select for reads when the buffer can take more data
		// - and ONLY
		// write when the buffer actually contains data.
		// Otherwise this would be a tight busy-spin loop
		int keyInterestsForClient = 0;
		// The client is read only while serverBuffer has room and reading has not stopped, and
		// written only when clientBuffer holds data; the server side mirrors this. Registering an
		// already registered channel updates its existing key, and an interest set of 0 keeps the
		// key but selects nothing.
		if (serverBuffer.isReadyToWrite() && serverBuffer.isKeepReading()) {
			keyInterestsForClient |= SelectionKey.OP_READ;
		}
		if (clientBuffer.isReadyToRead()) {
			keyInterestsForClient |= SelectionKey.OP_WRITE;
		}

		if (clientChannel != null && clientChannel.isOpen()) {
			clientChannel.register(selector, keyInterestsForClient, this);
		}

		int keyInterestsForServer = 0;
		if (clientBuffer.isReadyToWrite() && clientBuffer.isKeepReading()) {
			keyInterestsForServer |= SelectionKey.OP_READ;
		}

		if (serverBuffer.isReadyToRead()) {
			keyInterestsForServer |= SelectionKey.OP_WRITE;
		}

		if (serverChannel != null && serverChannel.isOpen()) {
			serverChannel.register(selector, keyInterestsForServer, this);
		}

	}

	/**
	 * Swallows close errors so destroy() still goes on to the other channel and the buffers.
	 */
	private static void closeQuietly(final SocketChannel channel) {
		if (channel == null) {
			return;
		}
		try {
			channel.close();
		} catch (IOException e) {
			LogUtils.debug("Could not close channel properly.", e.toString());
		}
	}

	/**
	 * 连接到服务器
	 * 
	 * @param sendVia 是否经代理连接
	 * @throws Exception
	 */
	public void connectToServer(boolean sendVia) throws Exception {
		// 获取服务器连接地址
		InetSocketAddress serverAddress;
		// With sendVia the proxy address is used; otherwise the target, with port 1935 rewritten
		// to 80 and written back into targetPort, so later reads and the fallback below see 80.
		if (sendVia) {
			serverAddress = proxyAddress;
		} else {
			if (targetPort == PORT_REWRITE_HTTP)
				targetPort = 80;

			serverAddress = new InetSocketAddress(targetHost, targetPort);
		}
		LogUtils.debug("connectToServer", serverAddress.getHostName() + ":" + serverAddress.getPort());
		// 建立连接
		serverChannel = establishRemoteConnection(serverAddress, CONNECT_TIMEOUT);

		// 直接访问目标地址
		if (serverChannel == null && sendVia) {
			// If the proxy cannot be reached, one direct connection to the target is tried with
			// the same 30 second timeout.
			serverChannel = establishRemoteConnection(new InetSocketAddress(targetHost, targetPort), CONNECT_TIMEOUT);
		}
		// When every attempt fails the session is destroyed; on success the channel turns
		// non-blocking only after its blocking connect finished, so the selector never sees a
		// pending connect.
		if (serverChannel == null) {
			if (debug) {
				LogUtils.debug("connectToServer", "================serverChannel is null ");
			}
			destroy();
		} else {
			serverChannel.configureBlocking(false);
		}

	}

	/**
	 * 注册
	 */
	public void register() {
		try {
			// An entry that is not in use means no destination was recorded for this local port,
			// and the catch below destroys the session.
			TcpSocketCache tcpCache = new TcpSocketCache(cacheKey);
			if (!tcpCache.isUsed()) {
				throw new Exception("Started a TcpSession of an unknown local Socket (no CacheEntry found!)");
			}

			targetHost = tcpCache.getRemoteIP();
			targetPort = tcpCache.getRemotePort();
			lastDataTransfer = System.currentTimeMillis();

			// serverBuffer learns the real destination before any client data is read.
			serverBuffer.setTarget(targetHost.getHostAddress(), targetPort);

			if (debug) {
				LogUtils.debug("TcpProxySessionRunnable", "localCacheKey is " + cacheKey + ", targetHost="
						+ targetHost.getHostAddress() + ":" + targetPort);
			}
			// Must follow the assignments above, since it reads targetHost and targetPort.
			checkCanProxy();
			// 建立服务器通道
			connectToServer(canProxy);
			// 注册回调
			if (clientChannel != null) {
				clientChannel.configureBlocking(false);
				// Only reads are wanted at first, on both channels, since either side may send
				// first; reRegister() widens the interest set once a buffer holds data.
				reRegister();
			}
		} catch (Exception e) {
			// After this destroy, run() sees keepRunning false and leaves the loop on its first
			// check.
			destroy();
			LogUtils.debug("TcpProxySessionRunnable", "register()  " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the idle clock and resets both buffers; run() calls it before register().
	 */
	public void resetTcpProxyBuffers() {
		lastDataTransfer = System.currentTimeMillis();
		if (clientBuffer != null) {
			clientBuffer.reset();
		}
		if (serverBuffer != null) {
			serverBuffer.reset();
		}
	}

	/**
	 * 
	 * 处理数据传输
	 * 
	 * @param key
	 * @throws Exception
	 */
	public void process(SelectionKey key) throws Exception {
		// Matches the key's channel against the two session channels, reading before writing;
		// isValid is checked again because a read handler may close the channel, which cancels the
		// key.
		if (clientChannel != null && key.channel() == clientChannel && clientChannel.isOpen()) {
			if (key.isValid() && key.isReadable()) {
				readFromClient();
			}
			if (key.isValid() && key.isWritable()) {
				writeToClient();
			}
		}

		if (serverChannel != null && key.channel() == serverChannel && serverChannel.isOpen()) {
			if (key.isValid() && key.isReadable()) {
				readFromServer();
			}
			if (key.isValid() && key.isWritable()) {
				writeToServer();
			}
		}
	}

	/**
	 * 
	 * 关闭客户端和服务器之间的连接
	 * 
	 */
	public void destroy() {
		// A second call finds the buffers already null, and closing an already closed channel has
		// no effect, so the repeated calls from run() do nothing more.
		closeQuietly(clientChannel);
		closeQuietly(serverChannel);
		if (clientBuffer != null) {
			clientBuffer.destroy();
			clientBuffer = null;
		}
		if (serverBuffer != null) {
			serverBuffer.destroy();
			serverBuffer = null;
		}

		keepRunning = false;
	}

	public TcpProxySessionRunnable(SocketChannel tcpServerAccept, String userInfoHeader) throws Exception {
		
		selector = Selector.open();
		clientChannel = tcpServerAccept;
		clientBuffer = new TcpProxyBuffer();
		serverBuffer = new TcpProxyBuffer(userInfoHeader);

		// The client socket's remote port identifies this connection in TcpSocketCache.
		cacheKey = tcpServerAccept.socket().getPort();
	}

	/**
	 * 是否超时
	 * 
	 * @return
	 */
	public boolean isTransferTimeout() {
		// Measures time since lastDataTransfer against the limit keepalive selects; e.g. 40
		// seconds idle times out an HTTP session (limit 30 s) but not a keepalive one (limit 300
		// s).
		boolean ret = false;
		if (keepalive) {
			if ((System.currentTimeMillis() - lastDataTransfer) > KEEPALIVE_TIMEOUT) {
				ret = true;
			}
		} else {
			if ((System.currentTimeMillis() - lastDataTransfer) > DATA_TRANSFER_TIMEOUT) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public synchronized void run() {
		try {
			// 初始化并注册
			resetTcpProxyBuffers();
			// Each run starts with the five minute limit until readFromClient sees an HTTP first
			// packet.
			keepalive = true;
			register();

			lastDataTransfer = System.currentTimeMillis();

			while (true) {
				if (!keepRunning || Thread.interrupted()) {
					return;
				}

				// Waits at most one second, so the close, timeout and stop checks below run even
				// without traffic.
				if (selector.select(SELECTOR_TIMEOUT) > 0) {
					// 有数据时读取
					if (isTransferTimeout()) {
						return;
					}
					for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
						SelectionKey key = it.next();
						// Each key must leave the selected set, or it would stay selected and be
						// processed again on the next pass.
						it.remove();
						process(key);
					}
				}

				// 已经断开连接
				if ((null == clientChannel || !clientChannel.isOpen())
						&& (null == serverChannel || !serverChannel.isOpen())) {
					// Both channels gone leaves nothing to relay.
					if (debug) {
						LogUtils.debug("run",
								"channel is null,serverChannel is " + serverChannel + ",clientChannel is "
										+ clientChannel);
					}
					destroy();
					return;
				}
				/**
				 * 上次传输时间超出范围，要断开
				 */
				if (isTransferTimeout()) {
					if (debug) {
						LogUtils.debug("run", "Transfer Timeout...,lastDataTransfer is "
								+ lastDataTransfer + ",now is " + System.currentTimeMillis() + ",KeepAlive is "
								+ keepalive);
					}
					destroy();
					return;
				}
				// 任一方向停止读取时结束
				if (keepRunning && (!clientBuffer.isKeepReading() || !serverBuffer.isKeepReading())) {
					break;
				}
			}

			keepRunning = false;
			LogUtils.debug("everthing done well!", ",clientBuffer (for server) keepReading=" + clientBuffer.isKeepReading()
					+ ",serverBuffer keepReading=" + serverBuffer.isKeepReading());

			destroy();

		} catch (ClosedChannelException cce) {
			destroy();
			if (debug) {
				LogUtils.debug("Channel was closed.", cce.toString());
			}
			if (debug) {
				cce.printStackTrace();
			}
		} catch (Exception e) {
			destroy();
			if (debug) {
				LogUtils.debug("Could not process.", e.toString());
			}
			if (debug) {
				e.printStackTrace();
			}
		} finally {
			// Runs on every exit path; closing the selector also deregisters any keys still held.
			destroy();
			if (selector != null) {
				try {
					selector.close();
				} catch (IOException e) {
					if (debug) {
						LogUtils.debug("Could not close selector properly.", e.toString());
					}
				}
			}
		}
	}
}
