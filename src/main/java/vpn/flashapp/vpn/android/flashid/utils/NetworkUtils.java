/*
 * Network helpers: reading a MAC address from the device's interfaces, checking mobile data
 * connectivity, and opening an outgoing TCP channel. LocalVpnService must protect that channel
 * unless it targets the local host. getMacAddress and remoteSocketConnection report failure with
 * null rather than an exception.
 */
package vpn.flashapp.vpn.android.flashid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;

import vpn.flashapp.vpn.android.common.utils.IOUtils;
import vpn.flashapp.vpn.android.flashid.service.vpn.LocalVpnService;

public class NetworkUtils {

    /**
     * 返回第一个带硬件地址的网络接口的MAC地址，没有时返回null
     */
    public static String getMacAddress() {
        try {
            byte[] b = null;
            for (Enumeration<NetworkInterface> mEnumeration = NetworkInterface.getNetworkInterfaces(); mEnumeration.hasMoreElements(); ) {
                NetworkInterface mNetworkInterface = mEnumeration.nextElement();
                // The first non-null hardware address in enumeration order is used even if it is
                // not 6 bytes long, in which case changeToMAC gives null.
                b = mNetworkInterface.getHardwareAddress();
                if (b == null) {
                    continue;
                }
                break;
            }
            if (b == null) {
                return null;
            }
            return changeToMAC(b);
        } catch (Exception e) {
            return null;
        }

    }

    public static String changeToMAC(byte[] mac) {
        String macAddr = null;
        // Only 6-byte arrays are converted; any other length gives null.
        if (mac.length == 6) {
            macAddr = "";
            for (int i = 0; i < 6; i++) {
                // toHexString sign-extends a negative byte, so 0xAB gives "ffffffab" and the last
                // two digits are kept, while a single digit gets a leading zero. Bytes 00 1A 2B 3C
                // 4D 5E give "00-1a-2b-3c-4d-5e-", with a trailing hyphen.
                String hex = Integer.toHexString(mac[i]);
                int strLength = hex.length();
                if (strLength == 1) {
                    macAddr = macAddr + "0" + hex + "-";
                } else {
                    macAddr = macAddr
                            + hex.substring(
                            strLength - 2, strLength) + "-";
                }
            }
        } else {
            return macAddr;
        }
        return macAddr;
    }

    public static boolean isNetContected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // 获取代表联网状态的NetWorkInfo对象
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Only the mobile network type is queried, so a device on Wi-Fi alone gives false.
        return info != null && info.isConnected();

    }

    public static SocketChannel remoteSocketConnection(
            InetSocketAddress mInetSocketAddress) {
        SocketChannel outChannel = null;
        try {
            outChannel = SocketChannel.open();
            // A target equal to the local host address skips protect. For any other target the
            // socket is kept only if protect returns true; otherwise the channel is closed and
            // null returned.
            if (mInetSocketAddress.getAddress().equals(InetAddress.getLocalHost())
                    || LocalVpnService.getInstance().protect(outChannel.socket())) {
                outChannel.socket().setKeepAlive(true);
                outChannel.socket().setReuseAddress(true);
                try {
                    // The channel is in blocking mode, so connect returns only once connected, and
                    // an IOException closes the channel and yields null.
                    outChannel.connect(mInetSocketAddress); // blocking connection
                    if (!outChannel.finishConnect()) {
                        throw new ConnectException("Failed establishing connection ");
                    }
                } catch (IOException e) {
                    outChannel.close();
                    outChannel = null;
                }
            } else {
                outChannel.close();
                outChannel = null;
            }
        } catch (Exception e) {
            // Any failure, including a null address or service instance, closes the channel and
            // gives null rather than throwing.
            IOUtils.close(outChannel);
            outChannel = null;
        }

        return outChannel;
    }

}
