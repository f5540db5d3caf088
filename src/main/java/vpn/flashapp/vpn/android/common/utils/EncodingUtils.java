package vpn.flashapp.vpn.android.common.utils;

import android.util.Base64;

/**
 * Abstraction to perform encoding operations.
 *
 */
public interface EncodingUtils {
  
  /**
   * Encode a byte array to a base64 string.
   * @param data bytes to encode.
   * @return base64 encoded string.
   */
  public String encodeBase64(byte[] data);
  
  public static class AndroidEncodingUtils implements EncodingUtils {
    
    @Override
    public String encodeBase64(byte[] data) {
      // NO_WRAP keeps the output on one line with no newlines.
      return Base64.encodeToString(data, Base64.NO_WRAP);
    }
  }
}
