/*
 * Tests TcpProxyBuffer reading a request from one socket, rewriting it, and finishing the write
 * after the sending socket accepts only part of it. Two loopback pairs stand for the app
 * connection and the onward connection. The onward send buffer is filled first, so writeTo must
 * resume across calls until the far end has received the full rewritten request.
 */
package vpn.flashapp.vpn.android.flashid.service.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

public class TcpProxyBufferTest {

    /**
     * Header text handed to the buffer, expected to appear right after the Host line.
     */
    private static final String HEADERS = "Fapp-DeviceId: d1\r\nFlashVpn: v1.0\r\n";

    @Test
    public void rewrittenRequestFinishesAfterAPartialWrite() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel app = SocketChannel.open(server.getLocalAddress());
                 SocketChannel client = server.accept();
                 SocketChannel out = SocketChannel.open(server.getLocalAddress());
                 SocketChannel far = server.accept()) {
                app.write(ByteBuffer.wrap("GET /a.png HTTP/1.1\r\nHost: h.example\r\nAccept: */*\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1)));
                TcpProxyBuffer buffer = new TcpProxyBuffer(HEADERS);
                // Reads the request the app side wrote to client.
                assertTrue(buffer.readFrom(client, 80, true) > 0);

                // The far side reads nothing until the sending socket is full, so the first
                // write can only be partial.
                out.configureBlocking(false);
                ByteBuffer filler = ByteBuffer.allocate(64 * 1024);
                long filled = 0;
                // A non-blocking write returns 0 once the send buffer is full. filled counts those
                // filler bytes so they can be skipped later.
                for (int n; (n = out.write(filler.clear())) > 0; ) {
                    filled += n;
                }
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                ByteBuffer chunk = ByteBuffer.allocate(64 * 1024);
                // Each round writes what now fits, then a blocking far read frees room. The loop
                // repeats while isReadyToRead() returns true.
                do {
                    buffer.writeTo(out, true);
                    chunk.clear();
                    received.write(chunk.array(), 0, far.read(chunk));
                } while (buffer.isReadyToRead());
                // Closing the sender makes the final reads end at end of stream.
                out.close();
                for (int n; (n = far.read(chunk.clear())) > 0; ) {
                    received.write(chunk.array(), 0, n);
                }
                // Skips the filler bytes, leaving only what the buffer wrote.
                String request = new String(received.toByteArray(), (int) filled, (int) (received.size() - filled),
                        StandardCharsets.ISO_8859_1);
                assertEquals("GET http://h.example/a.png HTTP/1.1\r\nHost: h.example\r\n" + HEADERS
                        + "Accept: */*\r\n\r\n", request);
            }
        }
    }
}
