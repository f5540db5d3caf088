package vpn.flashapp.vpn.android.common.network;

/**
 * Enumeration that represents the types of networks.
 */
public enum NetworkType {
  
  /**
   * The value fields are compared directly against NetworkInfo.getType() in NetworkUtils.
   */
  MOBILE("MOBILE", 0),
  WIFI("WIFI", 1),
  UNKNOWN("UNKNOWN", 2);
  
  public String name;
  public int value;
  
  NetworkType(String name, int value) {
    this.name = name;
    this.value = value;
  }
}
