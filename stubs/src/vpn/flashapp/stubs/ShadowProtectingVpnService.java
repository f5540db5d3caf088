package vpn.flashapp.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.net.Socket;

/**
 * Stand-in for VpnService.protect on a phone: marks the socket with SO_MARK 0x100, which the test
 * network (stubs/netns/bin/java) routes out by veth0 instead of into the VPN.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {

    private static final int PROTECT_MARK = 0x100;

    @Implementation
    protected boolean protect(int socket) {
        // Ignores setMark's result; Android's protect returns false when protection fails.
        NetStub.setMark(socket, PROTECT_MARK);
        return true;
    }

    @Implementation
    @Override
    protected boolean protect(Socket socket) {
        try {
            // A Socket from SocketChannel.socket() keeps its descriptor in the channel.
            Field fdVal = socket.getChannel().getClass().getDeclaredField("fdVal");
            fdVal.setAccessible(true);
            return protect(fdVal.getInt(socket.getChannel()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
