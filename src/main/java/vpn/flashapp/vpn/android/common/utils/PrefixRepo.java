/*
 * Tests a string against a list of literal prefixes, added in chainable calls. An empty list
 * matches nothing, and the first hit returns true.
 */
package vpn.flashapp.vpn.android.common.utils;

import java.util.ArrayList;
import java.util.List;

public class PrefixRepo {

  private List<String> prefixes = new ArrayList<String>();
  
  public PrefixRepo addLiteralPrefix(String prefix) {
    prefixes.add(prefix);
    return this;
  }
  
  public boolean matches(String str) {
    for (String prefix : prefixes) {
      if (str.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
