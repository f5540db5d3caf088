/*
 * Callbacks a proxy session can use: onNewConnection returns an upstream address for a domain, and
 * the bulk hooks, gated by shouldCallBulkHooks, return buffers per direction.
 */
package vpn.flashapp.vpn.android.flashid.service.proxy;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface TcpProxySessionListener {
	public InetSocketAddress onNewConnection(String domain, InetSocketAddress inetSocketAddress, SocketChannel tcpServerAccept, ByteBuffer inboundBuffer);

	public ByteBuffer onOutgoingBulk(ByteBuffer buffer);

	public ByteBuffer onIncomingBulk(ByteBuffer buffer);

	public boolean shouldCallBulkHooks();
}
