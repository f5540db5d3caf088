/*
 * Makes random tokens from SecureRandom's SHA1PRNG. Bits are rounded up to whole bytes and written
 * as unpadded single-line Base64.
 */
package vpn.flashapp.vpn.android.common.utils;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RandomTokenGenerator {

  private final SecureRandom random;
  
  public RandomTokenGenerator() {
    try {
      // A missing SHA1PRNG provider becomes an unchecked exception, so construction fails
      // outright.
      random = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public String nextTokenWithBits(int numBits) {
    // Rounds up to whole bytes: 128 bits gives 16 bytes and 22 Base64 characters, and 129 bits
    // gives 17 bytes.
    final byte[] tokenBytes = new byte[(numBits + 7) / 8];
    random.nextBytes(tokenBytes);
    return Base64.encodeToString(tokenBytes, Base64.NO_WRAP | Base64.NO_PADDING);
  }
  
}
