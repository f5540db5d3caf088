/*
 * Runs the network helpers against Robolectric's ConnectivityManager shadow. The common
 * getNetworkType, this package's isNetContected and VpnApplication.isWifi follow the network infos
 * the test sets. changeToMAC formats six bytes as hex. remoteSocketConnection gives a connected
 * SocketChannel to a loopback server, or null once nothing listens.
 */
package vpn.flashapp.vpn.android.flashid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;

import vpn.flashapp.app.VpnApplication;
import vpn.flashapp.vpn.android.common.network.NetworkType;

/** Network facts: the common NetworkUtils and this one. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void networkTypeComesFromTheConnectivityManager() {
        Context context = VpnApplication.mContext;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with a connected mobile network, so the type is MOBILE before any
        // change.
        assertEquals(NetworkType.MOBILE, vpn.flashapp.vpn.android.common.network.NetworkUtils.getNetworkType(context));
        assertTrue(NetworkUtils.isNetContected(context));
        // Clearing the mobile network info makes isNetContected report no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(NetworkUtils.isNetContected(context));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkType.WIFI, vpn.flashapp.vpn.android.common.network.NetworkUtils.getNetworkType(context));
        assertTrue(VpnApplication.isWifi());

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkType.UNKNOWN, vpn.flashapp.vpn.android.common.network.NetworkUtils.getNetworkType(context));
    }

    @Test
    public void macAddressesAreDashSeparatedHex() {
        // Each byte becomes two lowercase hex digits and a dash, so 0x0b gives "0b-" and the
        // string ends with a dash.
        assertEquals("00-1a-ff-80-0b-7f-",
                NetworkUtils.changeToMAC(new byte[] {0, 0x1a, (byte) 0xff, (byte) 0x80, 0x0b, 0x7f}));
        // A four-byte array yields null rather than a shorter string.
        assertNull(NetworkUtils.changeToMAC(new byte[4]));
        assertTrue(NetworkUtils.getMacAddress().matches("([0-9a-f]{2}-){6}"));
    }

    @Test
    public void remoteConnectionIsProtectedAndConnectedOrNull() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
        // connect.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InetSocketAddress address = new InetSocketAddress(server.getInetAddress(), server.getLocalPort());
            try (SocketChannel channel = NetworkUtils.remoteSocketConnection(address)) {
                assertTrue(channel.isConnected());
            }
            // The early close makes the next connect fail, which remoteSocketConnection reports as
            // null rather than by throwing.
            server.close();
            assertNull(NetworkUtils.remoteSocketConnection(address));
        }
    }
}
