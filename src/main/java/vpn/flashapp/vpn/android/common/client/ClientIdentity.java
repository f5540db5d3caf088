/*
 * Groups a public id, a device id and a secret. isValid requires all three to be non-null, and
 * empty strings still count as valid.
 */
package vpn.flashapp.vpn.android.common.client;

public class ClientIdentity {

  public String publicId;
  public String deviceId;
  public String secret;
  
  public ClientIdentity(String publicId, String deviceId, String secret) {
    this.publicId = publicId;
    this.deviceId = deviceId;
    this.secret = secret;
  }
  
  public boolean isValid() {
    return publicId != null && deviceId != null && secret != null;
  }
  
  @Override
  public String toString() {
    return "[publicId=" + publicId + ", deviceId=" + deviceId +
        ", secret=" + secret + "]";
  }
}
