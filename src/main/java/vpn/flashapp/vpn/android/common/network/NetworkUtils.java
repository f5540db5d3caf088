/*
 * Reads the active network from ConnectivityManager and maps its type to NetworkType. The enum
 * value fields line up with the platform type codes, so mobile is 0 and WiFi is 1.
 */
package vpn.flashapp.vpn.android.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility class for getting information about the network.
 */
public class NetworkUtils {

  public static NetworkInfo getActiveNetworkInfo(final Context context) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      return cm.getActiveNetworkInfo();
  }
  
  public static NetworkType getNetworkType(final Context context) {
    NetworkInfo networkInfo = getActiveNetworkInfo(context);
    // No active network, e.g. airplane mode, gives UNKNOWN.
    if (networkInfo == null) {
      return NetworkType.UNKNOWN;
    }
    
    int networkType = networkInfo.getType();
    if (networkType == NetworkType.WIFI.value) {
      return NetworkType.WIFI;
    } else if (networkType == NetworkType.MOBILE.value) {
      return NetworkType.MOBILE;
    }
    
    // Any other type, such as Ethernet or Bluetooth, is also reported as UNKNOWN.
    return NetworkType.UNKNOWN;
  }
  
}
