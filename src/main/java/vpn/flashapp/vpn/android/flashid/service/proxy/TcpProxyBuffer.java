package vpn.flashapp.vpn.android.flashid.service.proxy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vpn.flashapp.vpn.android.flashid.utils.BufferUtils;
import vpn.flashapp.vpn.android.flashid.utils.LogUtils;

class TcpProxyBuffer {
	/**
	 * Capacity of the read buffer; newHeaderBuffer gets URL_SIZE more bytes so the inserted
	 * prefix, host and header lines fit after a full read.
	 */
	private static final int BUFFER_SIZE = 1460;	
	/**
	 * Milliseconds readFrom sleeps after a read that returned zero bytes.
	 */
	private static final int IOTIMEOUT = 50;
	private static final int URL_SIZE = 1024;
	private static final String PROXY_PREFIX_STR = "http://";
	/**
	 * Updated only when LogUtils.debug is on, so otherwise toString() returns the empty string.
	 */
	private String toString = "";
	
	
	/**
	 * Group 1 is the request target and group 2 the Host value; DOTALL lets the reluctant .*?
	 * cross header lines, so the first Host line after the request line is taken.
	 */
	private static final Pattern HTTP_REQUEST_HEADERS_WITH_HOSTS = Pattern
			.compile(
					"(?:GET|POST|OPTIONS|PUT|HEAD|CONNECT) ([^\\s]+) HTTP/1\\.\\d(?:\\r\\n|\\n).*?Host: ([^\\s]+)(?:\\r\\n|\\n)",
					Pattern.DOTALL);
	
	
	/**
	 * Matches the request line alone, ending in CRLF; used when there is no Host header.
	 */
	private static final Pattern HTTP_REQUEST_HEADERS_NO_HOSTS = Pattern
			.compile(
					"(?:GET|POST|OPTIONS|PUT|HEAD|CONNECT) ([^\\s]+) HTTP/\\d\\.\\d\\r\\n",
					Pattern.DOTALL);
	
	private static final Pattern HTTP_REQUEST_START = Pattern
			.compile(
					"(?:GET|POST|OPTIONS|PUT|HEAD|CONNECT)*User-Agent:");
	
	/**
	 * The only pattern checkHttpHeader consults: a GET line with .jpg, .png or .gif before "
	 * HTTP/", so only such requests are flagged for rewriting.
	 */
	private static final Pattern HTTP_IMAGE_REQUEST = Pattern
			.compile("GET .*\\.((jpg)|(png)|(gif)) HTTP/.*");

	
	
	private boolean firstPackage = true;
	/**
	 * With a limit of 1, readFrom stops after a single empty read.
	 */
	private static final int MAX_ERROR_COUNTER = 1;	


	/**
	 * Set by checkHttpHeader and cleared only by resetBuffer; writeTo rewrites the request only
	 * while it is true.
	 */
	private boolean httpHeader = false;
	private static final byte[] PROXY_PREFIX = initHttpPrefix();
	private static final byte[] HOST_HEADER = "Host: "
			.getBytes(ProxyConsts.SAFE_CHARSET);
	private static final CharsetDecoder decoder = ProxyConsts.SAFE_CHARSET
			.newDecoder();

	
	
	/**
	 * After readFrom flips it, bytes 0 to limit are exactly the received data.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
	private ByteBuffer newHeaderBuffer = ByteBuffer
			.allocateDirect(BUFFER_SIZE + URL_SIZE);
	/**
	 * Decoded text of buffer; matcher offsets into it are used directly as byte offsets into
	 * buffer.
	 */
	private CharBuffer charInputBuffer;
	private Matcher headersMatcher;
	private String host;
	private byte[] hostBytes;

	
	private String urlAndHostString;
	private String httpTargetHost;
	private ByteBuffer outbuf = null;

	private enum BufferState {
		READY_TO_WRITE, READY_TO_READ
	};

	private BufferState state = BufferState.READY_TO_WRITE;
	private int httpTargetPort = 0;
	private int writeLength = 0;
	private int readLength = 0;
	
	/**
	 * Inserted verbatim right after the Host line, so each line it holds should end in CRLF for
	 * the request to stay well formed.
	 */
	private String headers;
	boolean keepReading = true;

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	/**
	 * Leaves the instance unusable, since reads, writes and resetBuffer all use buffer.
	 */
	public void destroy() {
		buffer = null;
		newHeaderBuffer = null;
	}

	@Override
	public String toString() {
		return this.toString;
	}

	private static byte[] initHttpPrefix() {
		return PROXY_PREFIX_STR.getBytes(ProxyConsts.SAFE_CHARSET);
	}

	public TcpProxyBuffer() {
		firstPackage = true;
	}
	
	public TcpProxyBuffer(String string) {
		headers = string;
		firstPackage = true;

	}
	
	public void setTarget(String host, int port) {
		httpTargetHost = host;
		httpTargetPort = port;
	}

	/**
	 * Decoding advances buffer's position to its limit, so the saved position is restored for the
	 * later write. A match sets httpHeader, which stays set until resetBuffer; a decoding error
	 * leaves it unchanged.
	 */
	public boolean checkHttpHeader() {
		int i = buffer.position();
	
		try {
			charInputBuffer = decoder.decode(buffer);
			 headersMatcher = HTTP_IMAGE_REQUEST
			 			.matcher(charInputBuffer);
			if (headersMatcher.find()) {
				httpHeader=true;
			}
		} catch (Exception ex) {
			ex.getStackTrace();
		}
		buffer.position(i);
		return httpHeader;
	}

	public boolean reWriteHeaderAndHost() throws Exception {
		boolean rewrite = false;
		headersMatcher = HTTP_REQUEST_HEADERS_WITH_HOSTS
		.matcher(charInputBuffer);
		
		if(headersMatcher.find()) {
			int urlBegin = headersMatcher.start(1);
			hostBytes = headersMatcher.group(2).getBytes(
					ProxyConsts.SAFE_CHARSET);
			int urlAndHostPosition = headersMatcher.end();
			host = new String(hostBytes);
			urlAndHostString = new String(BufferUtils.copy(
					buffer, urlBegin, urlAndHostPosition),
					"UTF-8");
			BufferUtils.copy(buffer, 0, urlBegin,
					newHeaderBuffer);
			int position = urlAndHostString.indexOf(PROXY_PREFIX_STR);
			if(position<0 || position>7){
				newHeaderBuffer.put(PROXY_PREFIX);
				newHeaderBuffer.put(hostBytes);
			}
			BufferUtils.copy(buffer, urlBegin, urlAndHostPosition,
					newHeaderBuffer);
			newHeaderBuffer.put(headers.getBytes(ProxyConsts.SAFE_CHARSET));
			BufferUtils.copy(buffer, urlAndHostPosition,
					buffer.limit(), newHeaderBuffer);
			// Flipped so writeTo drains the rewritten request from offset 0.
			newHeaderBuffer.flip();
			urlAndHostString = null;
			rewrite = true;
			
		}
		return rewrite;
	}

	
	public boolean rewriteWithoutHost() {
		boolean rewrite = false;
		int i = buffer.position();
		headersMatcher = HTTP_REQUEST_HEADERS_NO_HOSTS
				.matcher(charInputBuffer);
		if(headersMatcher.find()) {
			int urlBegin = headersMatcher.start(1);
			int urlEnd = headersMatcher.end();
			BufferUtils.copy(buffer, 0, urlBegin,
							newHeaderBuffer);
			newHeaderBuffer.put(PROXY_PREFIX);
			newHeaderBuffer.put(httpTargetHost
							.getBytes(ProxyConsts.SAFE_CHARSET));
			BufferUtils.copy(buffer, urlBegin,
					urlEnd, newHeaderBuffer);
			newHeaderBuffer.put(HOST_HEADER);
			String hostHeader = httpTargetHost;
			// Port 80 is left out of the Host value.
			if(httpTargetPort!=80) {
				hostHeader +=":"+httpTargetPort;
			}
			newHeaderBuffer.put(hostHeader
							.getBytes(ProxyConsts.SAFE_CHARSET));
			newHeaderBuffer.put(("\r\n"+headers).getBytes(ProxyConsts.SAFE_CHARSET));
			BufferUtils.copy(buffer, urlEnd,
					buffer.limit(), newHeaderBuffer);
			newHeaderBuffer.flip();
			rewrite = true;
		}
		buffer.position(i);
		return rewrite;
	}
	
	/**
	 * Any exception, such as a rewritten request too large for newHeaderBuffer, makes this return
	 * false, and prepareWriteBuffer then sends the original bytes.
	 */
	public boolean addUserInfoToHeader() {
		boolean rewrite = false;
		int i = buffer.position();
		try {
			charInputBuffer = decoder.decode(buffer);			
			rewrite = reWriteHeaderAndHost();
			if(!rewrite) {
				rewrite = rewriteWithoutHost();
			}
		} catch (Exception ex){
			ex.getStackTrace();
		}
		buffer.position(i);
		return rewrite;
	}
	
	/**
	 * Unlike reset(), leaves firstPackage and keepReading as they are.
	 */
	private void resetBuffer() {
		if (LogUtils.debug) {
			if (outbuf != null) {
				toString = "total " + outbuf.limit() + " bytes,write " + writeLength
						+ " byte.";
			} else {
				toString = "total " + buffer.limit() + " bytes,write " + writeLength
						+ " byte.";
			}
		}

		readLength = 0;
		writeLength = 0;
		outbuf = null;
		buffer.clear();
		httpHeader = false;
		if (newHeaderBuffer != null) {
			newHeaderBuffer.clear();
		}

		state = BufferState.READY_TO_WRITE;
	}
	
	public void reset() {
		resetBuffer();
		firstPackage = true;
		keepReading = true;
	}
	
	public boolean isKeepReading() {
		return keepReading;
	}
	
	public void setKeepReading(boolean reading) {
		this.keepReading = reading;
	}

	public boolean isReadyToRead() {
		return state == BufferState.READY_TO_READ;
	}

	public boolean isReadyToWrite() {
		return state == BufferState.READY_TO_WRITE;
	}
	
	/**
	 * Ports exempt from readFrom's first-packet rejection.
	 */
	public boolean inWhiteList(int port) {
		return (port == 8080 || port == 1935 || port == 5287 );
	}
	
	/**
	 * Returns the number of bytes held, or -1 when nothing was read or the packet was rejected.
	 * The loop ends on a positive read, end of stream, a full buffer, or one empty read followed
	 * by a 50 ms sleep. readLength accumulates until resetBuffer.
	 */
	public int readFrom(SocketChannel channel, int port, boolean checkHttpHeader) throws IOException {		
		int size = -1;	
		
		int errorCounter = 0;
		int read;
		
		while (true) {
			if ((read = channel.read(buffer)) > 0) {
				readLength += read;
				break;
			}

			if (read == 0) {
				errorCounter++;
				try {
					Thread.sleep(IOTIMEOUT);
				} catch (InterruptedException ex) {
				}
			}

			if (read == -1) {
				break;
			}
			// A full buffer can only read zero bytes, so retrying is pointless.
			if (buffer.remaining() <= 0) {
				break;
			}
			if (errorCounter >= MAX_ERROR_COUNTER) {
				break;
			}
		}

		if (readLength > 0) {

			if (LogUtils.debug) {
				toString = "limit: " + buffer.limit() + ",position: "
						+ buffer.position() + ",read " + readLength + " bytes.";
				
			}
			buffer.flip();
			if (checkHttpHeader) {
				checkHttpHeader();
				// Example: the first packet on port 443 that is not an image GET is discarded and
				// reading stops, while port 80 (not above 1000) or 8080 (listed) passes.
				if (!httpHeader && firstPackage && port > 1000) {
					if (!inWhiteList(port)) {
						resetBuffer();
						keepReading = false;
						LogUtils.debug("RejectContent", "port is " + port);
						return size;
					}
				}
			}
			state = BufferState.READY_TO_READ;
			size=readLength;
		} else {
			// Reached both at end of stream and after a single empty poll, so either one ends
			// reading.
			keepReading = false;
			resetBuffer();
		}
		return size;
	}

	/**
	 * Cleared first because addUserInfoToHeader writes into it from position 0.
	 */
	public void prepareWriteBuffer() throws IOException {

		newHeaderBuffer.clear();

		if (addUserInfoToHeader()) {
			outbuf = newHeaderBuffer;
		} else {
			outbuf = buffer;
		}
	}

	public boolean isHttpRequest() {
		return httpHeader;
	}

	public boolean isFirstPackage() {
		return firstPackage;
	}

	/**
	 * outbuf is chosen once per cycle and kept across partial writes; only a full drain resets the
	 * buffers. After the first call, firstPackage stays false until reset().
	 */
	public void writeTo(SocketChannel channel, boolean checkHeader)
			throws IOException {
		if (checkHeader && outbuf == null && httpHeader) {
			prepareWriteBuffer();
		} else if (outbuf == null) {
			outbuf = buffer;
		}
		writeLength += writeBuffer(channel);

		if (outbuf.remaining() == 0) {
			resetBuffer();
		}
		firstPackage = false;
	}

	public void writeTo(SocketChannel channel) throws IOException {
		writeTo(channel, false);
	}

	/**
	 * A single write that may send only part of outbuf, advancing its position.
	 */
	public int writeBuffer(SocketChannel channel) throws IOException {
		return channel.write(outbuf);
	}
	
}
