package vpn.flashapp.stubs;

/**
 * Stand-in for the kernel side of Android's VPN facility (libnetstub, stubs/native/netstub.c):
 * tun attachment and socket marks for the shadows beside it.
 */
public class NetStub {

    static {
        System.loadLibrary("netstub");
    }

    public static native int attachTun(int fd, String name);

    public static native int setMark(int fd, int mark);
}
