/*
 * Tests how HttpProxySessionHandler routes port-80 connections to the configured proxy and
 * rewrites the outgoing requests. setUp stores the proxy host, port and user id that
 * onNewConnection and the Fapp headers read. A redirected connection turns on bulk hooks, and
 * onOutgoingBulk then changes each request line to an absolute URL and inserts the Fapp headers
 * right after Host. It holds back an incomplete request until the rest arrives and lets bulk that
 * is too large through after the held bytes. Other ports, excluded addresses and Wi-Fi pass
 * through untouched.
 */
package vpn.flashapp.vpn.android.flashid.service.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import vpn.flashapp.app.VpnApplication;
import vpn.flashapp.vpn.android.flashid.storage.repository.SystemRepository;

@RunWith(RobolectricTestRunner.class)
public class HttpProxySessionHandlerTest {

    /**
     * Accept follows Host, so the expected output shows where the inserted headers go.
     */
    private static final String REQUEST = "GET /a.png HTTP/1.1\r\nHost: example.com\r\nAccept: */*\r\n\r\n";

    private HttpProxySessionHandler handler;

    @Before
    public void setUp() {
        VpnApplication.mPref.edit().putString("ValvizoProxyHost", "198.18.0.3")
                .putString("ValvizoProxyPort", "8888").putString("ValvizoUserId", "user-1").commit();
        handler = HttpProxySessionHandler.getInstance(new SystemRepository(), null, "app", "session");
    }

    @Test
    public void port80GoesToTheProxyWithAbsoluteUrlAndFappHeaders() throws Exception {
        InetSocketAddress dest = new InetSocketAddress("93.184.216.34", 80);
        // The handler returns the address to connect to instead: here the proxy host and port from
        // preferences.
        assertEquals(new InetSocketAddress("198.18.0.3", 8888),
                handler.onNewConnection("s1", dest, null, ByteBuffer.allocate(64)));
        // Bulk hooks are only on for a connection that was redirected.
        assertTrue(handler.shouldCallBulkHooks());

        ByteBuffer out = handler.onOutgoingBulk(ByteBuffer.wrap(REQUEST.getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("GET http://example.com/a.png HTTP/1.1\r\nHost: example.com\r\n"
                + "Fapp-DeviceId: user-1\r\nFapp: v1.0\r\nAccept: */*\r\n\r\n",
                StandardCharsets.ISO_8859_1.decode(out).toString());
    }

    @Test
    public void rewritesPipelinedSplitAndOffsetRequests() throws Exception {
        String added = "Fapp-DeviceId: user-1\r\nFapp: v1.0\r\n";
        // Two pipelined requests in one bulk are each rewritten. A port in Host stays in the URL,
        // and HEAD with HTTP/1.0 is handled the same way.
        assertEquals("GET http://a.example/1.png HTTP/1.1\r\nHost: a.example\r\n" + added
                + "\r\nHEAD http://b.example:8080/2.gif HTTP/1.0\r\nHost: b.example:8080\r\n" + added + "\r\n",
                bulk(proxied(), "GET /1.png HTTP/1.1\r\nHost: a.example\r\n\r\n"
                        + "HEAD /2.gif HTTP/1.0\r\nHost: b.example:8080\r\n\r\n", 0));
        // The URL host comes from the Host header, not from a URL in an earlier Referer line.
        assertEquals("GET http://d.example/r.gif HTTP/1.1\r\nReferer: http://ref.example/page\r\nHost: d.example\r\n"
                + added + "\r\n",
                bulk(proxied(), "GET /r.gif HTTP/1.1\r\nReferer: http://ref.example/page\r\nHost: d.example\r\n\r\n", 0));
        // Bytes before the buffer position are not part of the bulk, so the leading "12345" never
        // reaches the output.
        assertEquals("GET http://h.example/o.jpg HTTP/1.1\r\nHost: h.example\r\n" + added + "\r\n",
                bulk(proxied(), "12345GET /o.jpg HTTP/1.1\r\nHost: h.example\r\n\r\n", 5));

        // Requests split across bulks on one session; the last one outgrows the decoded text.
        HttpProxySessionHandler session = proxied();
        // The padding header comes after Host, so the Fapp headers still go between Host and the
        // padding.
        String pad = "X-Pad: " + "p".repeat(8200) + "\r\n";
        for (String[] halves : new String[][] {{"one.png", "f.example", ""}, {"two.png", "g.example", ""},
                {"big.gif", "k.example", pad}}) {
            // A request cut off inside "Host" produces nothing yet; its bytes are held for the
            // next bulk.
            assertEquals("", bulk(session, "GET /" + halves[0] + " HTTP/1.1\r\nHo", 0));
            // The second half completes the request, and the whole rewritten request comes out at
            // once.
            assertEquals("GET http://" + halves[1] + "/" + halves[0] + " HTTP/1.1\r\nHost: " + halves[1] + "\r\n"
                    + added + halves[2] + "\r\n",
                    bulk(session, "st: " + halves[1] + "\r\n" + halves[2] + "\r\n", 0));
        }
    }

    @Test
    public void bulkThatCannotBeRewrittenGoesOutAfterTheHeldBackBytes() throws Exception {
        String half = "GET /x.png HTTP/1.1\r\nHo";
        // Too long to decode, then short enough to decode but too long once rewritten.
        for (String rest : new String[] {"st: h\r\n\r\n" + "b".repeat(16 * 1024),
                "st: h\r\n\r\n" + "GET /i.png HTTP/1.1\r\nHost: h\r\n\r\n".repeat(400)}) {
            HttpProxySessionHandler session = proxied();
            assertEquals("", bulk(session, half, 0));
            // Output is the held-back half followed by the new bulk, both unchanged.
            assertEquals(half + rest, bulk(session, rest, 0));
        }
    }

    private HttpProxySessionHandler proxied() {
        HttpProxySessionHandler session = HttpProxySessionHandler.getInstance(new SystemRepository(), null, "app", "s");
        // A port-80 connection to a public address, so the returned handler has bulk rewriting on.
        session.onNewConnection("s1", new InetSocketAddress("93.184.216.34", 80), null, ByteBuffer.allocate(64));
        return session;
    }

    private static String bulk(HttpProxySessionHandler session, String text, int position) {
        ByteBuffer in = ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1));
        // Moving the position makes the bulk start partway into the backing array.
        in.position(position);
        return StandardCharsets.ISO_8859_1.decode(session.onOutgoingBulk(in)).toString();
    }

    @Test
    public void otherPortsExcludedAddressesAndWifiPassThrough() throws Exception {
        InetSocketAddress https = new InetSocketAddress("93.184.216.34", 443);
        // Port 443 comes back as the same object, with bulk hooks off.
        assertSame(https, handler.onNewConnection("s1", https, null, ByteBuffer.allocate(64)));
        assertFalse(handler.shouldCallBulkHooks());
        ByteBuffer bulk = ByteBuffer.wrap(REQUEST.getBytes(StandardCharsets.ISO_8859_1));
        // The bulk is returned as the same buffer with its content unchanged.
        assertSame(bulk, handler.onOutgoingBulk(bulk));
        assertEquals(REQUEST, StandardCharsets.ISO_8859_1.decode(bulk).toString());

        // A pass-through still reads the first bytes the channel has into the buffer.
        assertPassesThrough(new InetSocketAddress("10.0.0.5", 80));

        ConnectivityManager cm = (ConnectivityManager) VpnApplication.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network Wi-Fi, after which even a port-80 public address passes
        // through.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertPassesThrough(new InetSocketAddress("93.184.216.34", 80));
    }

    private void assertPassesThrough(InetSocketAddress dest) throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            // Port 0 lets the system pick a free loopback port.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel client = SocketChannel.open(server.getLocalAddress());
                 SocketChannel accepted = server.accept()) {
                // These five bytes are what the handler must read into the buffer it is given.
                client.write(ByteBuffer.wrap("hello".getBytes(StandardCharsets.US_ASCII)));
                ByteBuffer first = ByteBuffer.allocate(64);
                assertSame(dest, handler.onNewConnection("s2", dest, accepted, first));
                // Position 5 shows all five bytes were read and the buffer was left unflipped.
                assertEquals(5, first.position());
                assertFalse(handler.shouldCallBulkHooks());
            }
        }
    }
}
