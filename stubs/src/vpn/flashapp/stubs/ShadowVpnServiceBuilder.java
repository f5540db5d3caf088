package vpn.flashapp.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's VpnService.Builder: records the MTU, addresses and routes, and
 * establish() makes a real tun0 on this machine from /dev/net/tun, set up with `ip`. Closing the
 * returned descriptor removes tun0.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static final String TUN = "tun0";

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String[]> linkCommands = new ArrayList<>();
    private final List<String[]> routeCommands = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        // The session name is ignored here, while Android's Builder keeps it as the name shown for
        // the VPN.
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        linkCommands.add(new String[] {"ip", "link", "set", "dev", TUN, "mtu", String.valueOf(mtu)});
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        linkCommands.add(new String[] {"ip", "addr", "add", address + "/" + prefixLength, "dev", TUN});
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routeCommands.add(new String[] {"ip", "route", "add", address + "/" + prefixLength, "dev", TUN});
        return realBuilder;
    }

    /**
     * Returns null on any failure to open or configure tun0, whereas Android's establish returns
     * null only when the app is not prepared and throws on invalid settings.
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(new File("/dev/net/tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE);
            if (NetStub.attachTun(tun.getFd(), TUN) != 0) {
                tun.close();
                return null;
            }
            List<String[]> commands = new ArrayList<>(linkCommands);
            commands.add(new String[] {"ip", "link", "set", "dev", TUN, "up"});
            commands.addAll(routeCommands);
            for (String[] command : commands) {
                if (new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor() != 0) {
                    tun.close();
                    return null;
                }
            }
            return tun;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
