package vpn.flashapp.vpn.android.flashid.service.proxy;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vpn.flashapp.app.VpnApplication;
import vpn.flashapp.vpn.android.common.utils.PrefixRepo;
import vpn.flashapp.vpn.android.flashid.service.vpn.LocalVpnService;
import vpn.flashapp.vpn.android.flashid.storage.repository.SystemRepository;
import vpn.flashapp.vpn.android.flashid.utils.LogUtils;

/**
 *         TcpProxySessionListener which adds HTTP Proxy functionality to the LocalVpnService.
 *         It implements a number of interface methods throughout the lifetime of the TCP connection between client and server.
 *         This allows us to place hooks for doing some work at key places (such as when the connection is first established).
 *         Implements following: Reading configuration to determine if proxy should be used,
 *          Deciding whether to proxy or not, Rewriting HTTP headers to add custom headers and rewriting HTTP request lines to use absolute URLs
 */
public class HttpProxySessionHandler implements TcpProxySessionListener {

	private static final String PROXY_PREFIX_STR = "http://";
	/**
	 * Latin-1 maps each char to exactly one byte, so char offsets found by the regex matchers can
	 * be used directly as byte counts when copying from the byte buffers.
	 */
	private static final byte[] PROXY_PREFIX = initHttpPrefix();

	/**
	 * Each verb is exactly 4 bytes ("GET " keeps its trailing space) so it can be compared against
	 * a 4-byte view of the first bytes of a connection.
	 */
	private static final ByteBuffer[] HTTP_VERBS = initHttpVerbs();
	private static final ByteBuffer PROXY_PREFIX_BUFFER = ByteBuffer.wrap(PROXY_PREFIX);

	/**
	 * Regex to to check the incoming request headers and detect HTTP requests
	 * that might need modification
	 */
	private final Pattern HTTP_REQUEST_HEADERS = Pattern
			.compile(
					"(?:GET|POST|OPTIONS|PUT|HEAD|CONNECT) ([^\\s]+) HTTP/1\\.\\d\\r\\n.*?Host: ([^\\s]+)\\r\\n",
					Pattern.DOTALL);

	
	/** Regex to detect HTTP request lines within the incoming data */
	private final Pattern HTTP_REQUEST_START = Pattern
			.compile("(?:GET|POST|OPTIONS|PUT|HEAD|CONNECT) ");

	/**
	 * repository that contains the IP prefixes that mustn't be sent via
	 * the proxy
	 */
	private final PrefixRepo TARGET_IPS_THAT_SHOULDNT_BE_PROXIED = new PrefixRepo()

	.addLiteralPrefix("10.0.").addLiteralPrefix("172.20.");
	
	/**
	 * Filled lazily from preferences in the constructor; an empty string is used when no user id
	 * is stored, giving the header "Fapp-DeviceId: " with no value.
	 */
	private String deviceId=null;
	
	private String sessionLogPrefix;

	// Per Session Variables
	private String appID;
	private boolean isProxyConfigured = false;
	private byte[] addedHeaders;
	private ByteBuffer outputBuffer;
	private InetSocketAddress proxyAddress;
	private ByteBuffer reservedBuffer;
	private boolean shouldProxy;
	private boolean isFirstBulk;
	private CharBuffer charInputBuffer;
	private CharsetDecoder decoder;
	private CharsetEncoder encoder;
	private Matcher headersMatcher;
	private Matcher requestStartMatcher;

    private SystemRepository systemRepository;

	/**
	 * When compression is disabled the per-session fields stay unset and every hook becomes a
	 * pass-through, because isProxyConfigured is false.
	 */
	public HttpProxySessionHandler(SystemRepository systemRepository,
			String proxyConfig, String appID, String sessionLogPrefix) {
		this.sessionLogPrefix = sessionLogPrefix;
		this.appID = appID;

		isProxyConfigured = initProxyParameters(systemRepository, proxyConfig);
		if(isProxyConfigured){
			StringBuilder headerBuilder = new StringBuilder();
			if(deviceId==null){
				deviceId = VpnApplication.mPref.getString("ValvizoUserId", "");
			}
			// Construct a list of headers that we'll add to each request
			// Each header is terminated by the standard CR-LF newline sequence
			headerBuilder.append("Fapp-DeviceId: "+deviceId+"\r\n");
			headerBuilder.append("Fapp: v1.0\r\n");

			// Encoded once per session and appended after every rewritten request line, so each
			// element must end with CR-LF to keep the header block valid.
			addedHeaders = headerBuilder.toString().getBytes(ProxyConsts.SAFE_CHARSET);
			decoder = ProxyConsts.SAFE_CHARSET.newDecoder();

			encoder = ProxyConsts.SAFE_CHARSET.newEncoder();

			// Buffers are not allocated yet; prepareForProxy does that only when a connection to
			// port 80 is actually redirected.
			shouldProxy = false;
			isFirstBulk = true;
			headersMatcher = HTTP_REQUEST_HEADERS.matcher("");
			requestStartMatcher = HTTP_REQUEST_START.matcher("");
		}
	}

	/**
	 * With preparedProxy set the buffers are allocated straight away, even if onNewConnection
	 * never redirects the connection.
	 */
	public HttpProxySessionHandler(SystemRepository systemRepository,
			String proxyConfig, String appID, String sessionLogPrefix, boolean preparedProxy)
			throws UnsupportedEncodingException {
		this(systemRepository, proxyConfig, appID, sessionLogPrefix);
		if (preparedProxy) {
			this.prepareForProxy();
		}
	}

	public static HttpProxySessionHandler getInstance(
			SystemRepository systemRepository, String proxyConfig, String appID,
			String sessionLogPrefix) {
		return new HttpProxySessionHandler(systemRepository, proxyConfig, appID,
				sessionLogPrefix);
	}

	private static byte[] initHttpPrefix() {
		return PROXY_PREFIX_STR.getBytes(ProxyConsts.SAFE_CHARSET);
	}

	/** HTTP verbs we might expect at the WAP proxy */
	private static ByteBuffer[] initHttpVerbs() {
		ByteBuffer[] result = { ByteBuffer.wrap("GET "
				.getBytes(ProxyConsts.SAFE_CHARSET)), ByteBuffer.wrap("POST"
				.getBytes(ProxyConsts.SAFE_CHARSET)), ByteBuffer.wrap("HEAD"
				.getBytes(ProxyConsts.SAFE_CHARSET)) };

		return result;
	}

	/**
	 * Initializes the proxy parameters. Returns false if the user disabled
	 * compression, which sets {@link #isProxyConfigured} to false.
	 *
	 * @param proxyConfig
	 *            the proxy configuration (currently not used)
	 */
	private boolean initProxyParameters(SystemRepository systemRepository2,
			String proxyConfig) {
		// Any exception from the repository is swallowed and the method reports true, leaving
		// systemRepository null.
		try {
			if (systemRepository2.isCompressionEnabled()) {
				systemRepository = systemRepository2;
			} else {
				LogUtils.debug("HttpProxySessionHandle",
						"The user disabled  vpn service for pagespeed...");
				return false;
			}
		} catch (Exception ex) {
			Log.e("2222222222222222222222===vvvv","========="+ex);
		}
		return true;
	}

	private void prepareForProxy() {
		// Init Buffers
		charInputBuffer = CharBuffer.allocate(8 * 1024);
		outputBuffer = ByteBuffer.allocate(16 * 1024);
		// Zero-capacity start; proxifyHttpHeaders replaces it only when a request is split across
		// bulks.
		reservedBuffer = ByteBuffer.allocate(0);
		shouldProxy = true; // We are proxying this session
	}

	/**
	 * Rewrites each request line in charInputBuffer into outputBuffer. The char offsets double as
	 * byte offsets across reservedBuffer followed by httpHeaderByteBuffer, so both sources must be
	 * consumed strictly in order.
	 */
	private boolean proxifyHttpHeaders(
			ByteBuffer httpHeaderByteBuffer) {
		int copiedLength = 0;
		ByteBuffer[] sources = new ByteBuffer[] { reservedBuffer,
				httpHeaderByteBuffer };
		boolean proxified = false;
		try {

			proxified = true;
			headersMatcher.reset(charInputBuffer);
			// While there are HTTP request headers
			while (headersMatcher.find()) {

				// The start position of the URI
				int urlBegin = headersMatcher.start(1);
				// The text of the host header
				byte[] hostBytes = headersMatcher.group(2).getBytes(
						ProxyConsts.SAFE_CHARSET);
				// The end position of the URI
				int urlAndHostEnd = headersMatcher.end();

				// We copy the bytes up to the start of the URI
				copyFromInputs(sources, outputBuffer, urlBegin - copiedLength);
				copiedLength = urlBegin;

				if (headersMatcher.group(1).indexOf(PROXY_PREFIX_STR) < 0) {
					// Now we add the prefix to the URL (making it an absolute
					// http://example.com/page URL)
					outputBuffer.put(PROXY_PREFIX);
					outputBuffer.put(hostBytes);
				}

				// For example, with urlBegin 4 and a match ending at 40, 36 bytes (URL, version
				// and headers up to the Host line) are copied after the prefix.
				int urlAndHostLength = urlAndHostEnd - urlBegin;
				// We add the URL itself to the output.
				copyFromInputs(sources, outputBuffer, urlAndHostLength);
				copiedLength += urlAndHostLength;

				// We add the new HTTP headers
				outputBuffer.put(addedHeaders);
			}

		} catch (Exception ex) {
			// Both sources are rewound for onOutgoingBulk, which sends them unchanged.
			reservedBuffer.rewind();
			httpHeaderByteBuffer.reset();
			throw ex;
		}

		// Check if there is another request within this packet (e.g. in
		// pipelining)
		requestStartMatcher.reset(charInputBuffer);
		// Searching only after copiedLength skips requests already rewritten above; a request
		// start that was found but not fully matched is held back for the next bulk.
		if (requestStartMatcher.find(copiedLength)) {
			// Copy into outputBuffer the section of the packet up to the
			// request (not headers)
			int headerLength = requestStartMatcher.start() - copiedLength;
			copyFromInputs(sources, outputBuffer, headerLength);
			int reservedBegin = copiedLength + headerLength;

			// We put the end of the charInput buffer aside to be processed in
			// the next TCPproxy exchange
			int reservedBufferSize = charInputBuffer.limit() - reservedBegin;

			reservedBuffer = ByteBuffer.allocate(reservedBufferSize);
			copyFromInputs(sources, reservedBuffer, reservedBufferSize);
			reservedBuffer.flip();
		}

		// Finally, copy the remainder of the packet and return.
		copyFromInputs(sources, outputBuffer, charInputBuffer.limit()
				- copiedLength);

		if (reservedBuffer.capacity() <= 0) {
			reservedBuffer = ByteBuffer.allocate(0);
		}
		return proxified;
	}

	/**
	 * Copies totalCopyLength bytes from the inputs in sequence, moving to the next input when one
	 * is drained, and restores each input's limit afterwards. It returns the count actually
	 * copied, which is smaller when the inputs run out; with no inputs it returns the requested
	 * length unchanged.
	 */
	private static int copyFromInputs(ByteBuffer[] inputs,
			ByteBuffer targetBuffer, int totalCopyLength) {

		if (inputs.length == 0) {
			return totalCopyLength;
		}

		int copylength = 0;
		int index = 0;
		ByteBuffer current = inputs[index];
		int input_remain_length;
		int input_limit;

		while (totalCopyLength > 0) {

			while (index < inputs.length && !current.hasRemaining()) {
				index++;
				if (index < inputs.length) {
					current = inputs[index];
				}
			}

			if (!current.hasRemaining()) {
				return copylength;
			}

			input_remain_length = Math.min(totalCopyLength,
					current.remaining());
			input_limit = current.limit();
			current.limit(current.position() + input_remain_length);
			try {
				targetBuffer.put(current);
			} finally {
				current.limit(input_limit);
			}
			totalCopyLength -= input_remain_length;
			copylength += input_remain_length;
		}

		return copylength;
	}

	/**
	 * Decodes reservedBuffer followed by the new bytes into charInputBuffer. reservedBuffer's
	 * position is restored through mark/reset so the later copy can read the same bytes again, and
	 * the input must be marked by the caller because reset() is called on it.
	 */
	private void decodeInput(ByteBuffer inputByteBuffer) throws BufferOverflowException {
		

		charInputBuffer.clear(); // discard content in buffer for new use
		CoderResult cResult;
		boolean decodeResult = false;
		int totalLength = reservedBuffer.remaining()
				+ inputByteBuffer.remaining();

		// adapt the size of charInputBuffer to reservedBuffer+inputBuffer
		if (charInputBuffer.capacity() < totalLength) {
			if(reservedBuffer.remaining() + inputByteBuffer.remaining()<(16 * 1024)){
				charInputBuffer = CharBuffer.allocate(totalLength);
			}
			
		}
		reservedBuffer.mark();
		cResult = decoder.decode(reservedBuffer, charInputBuffer, true);
		reservedBuffer.reset();
		decodeResult = (cResult == CoderResult.UNDERFLOW); // return true if
															// the buffer
															// is fully
															// decoded
		if (!decodeResult) {
			throw new BufferOverflowException("Couldn't decode the reservedBuffer (reservedSize="
					+ reservedBuffer.remaining() + " ,charInputSize="
					+ charInputBuffer.remaining() + ")");
		}
		cResult = decoder.decode(inputByteBuffer, charInputBuffer, true);
		inputByteBuffer.reset();

		decodeResult = (cResult == CoderResult.UNDERFLOW);

		if (!decodeResult)
			throw new BufferOverflowException("Couldn't decode the inputBuffer (inputSize="
					+ inputByteBuffer.remaining()
					+ ", reservedSize="
					+ reservedBuffer.remaining()
					+ ", charInputSize="
					+ charInputBuffer.remaining() + ")");
	}

	@Override
	public ByteBuffer onIncomingBulk(ByteBuffer buffer) {
		return buffer;
	}

	@Override
	public InetSocketAddress onNewConnection(
			final String sessionId, InetSocketAddress destAddress,
			SocketChannel channel, ByteBuffer reusableByteBuffer) {

		try {
			
			// Connections are passed through unchanged on Wifi (unless proxying on Wifi is
			// enabled), when proxying is off, or when the destination is in an excluded prefix;
			// the first reply bytes are still read into reusableByteBuffer.
			if ( (!LocalVpnService.ACTIVATE_PROXY_ON_WIFI && VpnApplication.isWifi())||(!isProxyConfigured
					|| !shouldProxyByMetaData(destAddress, sessionId))) {
				readCheckBuffer(channel, reusableByteBuffer);
			} else {
				// We only deal with HTTP (skip HTTPS connections): first
				// we try 'cheap' detection with the port number
				if (destAddress.getPort() == 80) {
					try {

						String proxyHost = systemRepository.getProxyHost();
						String proxyDomain = systemRepository.getProxyDomain();
						// A configured proxy domain is resolved and used in place of the host
						// string; if lookup fails, the catch branch falls back to resolving the
						// configured host.
						if (proxyDomain != null) {
							InetAddress proxyAddress = InetAddress
									.getByName(proxyDomain);
							proxyHost = proxyAddress.getHostAddress();
						}
						int proxyPort = systemRepository.getProxyPort();
						if (sessionId != null && proxyHost != null
								&& proxyPort != 0) {
							proxyAddress = new InetSocketAddress(proxyHost,
									proxyPort);
						} else {
							proxyHost = systemRepository.getProxyHost();
							proxyAddress = new InetSocketAddress(proxyHost,
									proxyPort);
						}

					} catch (Exception ex) {
						int proxyPort = systemRepository.getProxyPort();
						String proxyHost = systemRepository.getProxyHost();
						InetAddress proxyAddress1 = InetAddress
								.getByName(proxyHost);
						proxyAddress = new InetSocketAddress(
								proxyAddress1.getHostAddress(), proxyPort);
					}
					prepareForProxy();
					destAddress = proxyAddress;

				}
			}
		} catch (Exception ex) {
			try{
				VpnApplication.logFileUtils.logContent("HttpProxySessionHandler onNewConnection err "+ex.getMessage());
			}catch (Exception e){

			}
			ex.printStackTrace();
		}
		return destAddress;
	}

	@Override
	public ByteBuffer onOutgoingBulk(ByteBuffer outGoingByteBuffer) {
		try {
			// Both flags must hold; shouldProxy turns true only after prepareForProxy has
			// allocated the buffers, so the buffers are never touched before that.
			if (isProxyConfigured && shouldProxy) {
				int limit = outGoingByteBuffer.limit();

				// We must determine whether we can treat this set of bytes as
				// valid HTTP headers.
				// If not it can't be HTTP, so there's no need to apply a hook.
				outGoingByteBuffer.mark();
				int startPosition = outGoingByteBuffer.position();
				boolean proxified = false;

				outputBuffer.clear(); // discard content in buffer for new use

				decodeInput(outGoingByteBuffer);

				// We put the input as read-mode
				charInputBuffer.flip();

				// proxification of HTTP headers
				proxified = proxifyHttpHeaders(outGoingByteBuffer);

				// Either the buffer is restored to its original window, or, when rewritten,
				// outputBuffer is returned in its place from 0 with a new limit.
				outGoingByteBuffer.limit(limit).reset();
				if (proxified) {
					outputBuffer.flip();
					outGoingByteBuffer = outputBuffer;
					limit = outputBuffer.limit();
					startPosition = 0;
				} else if (isFirstBulk) {
					// On the first bulk we set the position of the next
					// reading to 0
					charInputBuffer.position(0);
				}

				// The returned buffer's window is rebuilt from startPosition and the saved limit;
				// a rewritten outputBuffer is cleared first, so its limit has to be set again
				// here.
				charInputBuffer.clear();
				outputBuffer.clear();
				outGoingByteBuffer.position(startPosition);
				outGoingByteBuffer.mark();
				outGoingByteBuffer.limit(limit).reset();

				isFirstBulk = false;

			}
		} catch (Exception ex) {
			try{
				VpnApplication.logFileUtils.logContent("HttpProxySessionHandler onOutgoingBulk err "+ex.getMessage());
			}catch (Exception e){

			}
			// A bulk that cannot be decoded or rewritten goes out unchanged, after the held-back
			// bytes.
			if (reservedBuffer.hasRemaining()) {
				ByteBuffer joined = ByteBuffer.allocate(reservedBuffer.remaining() + outGoingByteBuffer.remaining());
				joined.put(reservedBuffer).put(outGoingByteBuffer).flip();
				outGoingByteBuffer = joined;
			}
		}
		return outGoingByteBuffer;

	}

	@Override
	public boolean shouldCallBulkHooks() {
		return isProxyConfigured && shouldProxy;
	}


	/**
	 * Reads from a socket in non-blocking mode after waiting up to 10 seconds
	 * for it to become readable. We return true if data was read and
	 * false otherwise. The bytes are stored within the supplied buffer
	 * (reading continues until the buffer is full or there are no more bytes).
	 */
	private boolean readCheckBuffer(SocketChannel remoteChannel,
			ByteBuffer buffer) {

		boolean check = false;
		Selector readSelector = null;
		try {
			int totalLength = 0;
			int readLength = 0;

			remoteChannel.configureBlocking(false);
			readSelector = Selector.open();
			if (readSelector == null) {
				return false;
			}

			SelectionKey readKey = remoteChannel.register(readSelector,
					SelectionKey.OP_READ, Boolean.FALSE);
			if (readSelector.select(10 * 1000) != 0) { // READ_SELECTOR_TIMEOUT
				// in ms
				Set<SelectionKey> keys = readSelector.selectedKeys();
				if (keys.contains(readKey)) {
					try {
						

						do {

							readLength = remoteChannel.read(buffer);
							totalLength += readLength;
						} while (readLength > 0);
						if (totalLength > 0)
							check = true;
						if (totalLength <= 0) {

							LogUtils.debug("HttpProxySessionHandle","readCheckBuffer() but read nothing,totalLength="
									+ totalLength);

						}
					} catch (IOException ex) {

						LogUtils.debug("HttpProxySessionHandle",ex.getMessage());
					}
				}
			}
		} catch (IOException ex) {

			LogUtils.debug("HttpProxySessionHandle",ex.getMessage());
		} finally {
			try {
				if (readSelector != null)
					readSelector.close();
			} catch (IOException ex) {
			}

		}
		return check;
	}

	private boolean shouldProxyByCheckBuffer(String sessionId,
			InetSocketAddress destAddress, SocketChannel channel,
			ByteBuffer reusableByteBuffer) {

		boolean shouldProxy = false;
		reusableByteBuffer.clear(); // We clear the buffer

		if (readCheckBuffer(channel, reusableByteBuffer)) {

			int position = reusableByteBuffer.position(); // look at position
			// also for full buffer
			reusableByteBuffer.flip(); // after this we can read it

			// Assumes at least 4 bytes were read; limit(4) fails when the buffer holds fewer than
			// that.
			reusableByteBuffer.limit(4); // we limit the view to the first 4
											// bytes
			reusableByteBuffer.mark(); // we mark this content to be able to
										// compare more verbs. Last verb should
										// call a reset() only

			ByteBuffer verb = null;
			for (int i = 0; i < HTTP_VERBS.length; i++) {
				verb = HTTP_VERBS[i];
				if (reusableByteBuffer.compareTo(verb) == 0
						&& reusableByteBuffer.compareTo(PROXY_PREFIX_BUFFER) != 0) {
					// first: to realize if we are talking with http protocol
					// second: to verify that we are not talking to the proxy
					shouldProxy = true;
					// No need to look further
					break;
				}
			}
			if (verb != null) {
				verb.clear();
			}
			reusableByteBuffer.reset();
			reusableByteBuffer.limit(reusableByteBuffer.capacity()); // we
																		// return
																		// to
																		// original
																		// limit
																		// status
			reusableByteBuffer.position(position); // we restore the position

			return shouldProxy;
		}
		reusableByteBuffer.clear(); // We clear the buffer
		return shouldProxy;

	}

	/**
	 * Only resolved addresses can be proxied; unresolved destinations and those beginning with the
	 * excluded literal prefixes are not.
	 */
	private boolean shouldProxyByMetaData(InetSocketAddress destAddress,
			String sessionID) {

		boolean shouldProxy = false;
		InetAddress address = destAddress.getAddress();

		if (address != null) {
			String ipAddressAsString = address.getHostAddress();
			if (ipAddressAsString != null
					&& !TARGET_IPS_THAT_SHOULDNT_BE_PROXIED
							.matches(ipAddressAsString)) {
				shouldProxy = true;
			}
		}
		return shouldProxy;
	}

	/**
	 * The message is only logged and not passed to IOException, so getMessage() on this exception
	 * returns null.
	 */
	public class BufferOverflowException extends IOException {

		public BufferOverflowException(String message) {
			LogUtils.debug("HttpProxySession",message);
		}
	}

}
