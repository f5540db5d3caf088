/*
 * Collects compiled patterns through chainable adders. matches is true if any pattern matches the
 * whole string, and it checks them in the order they were added.
 */
package vpn.flashapp.vpn.android.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RegexRepo {

  private List<Pattern> patterns = new ArrayList<Pattern>();
  
  public RegexRepo addLiteral(String literal) {
    // With LITERAL the whole string must equal the text, so "a.b" matches only "a.b".
    patterns.add(Pattern.compile(literal, Pattern.LITERAL));
    return this;
  }
  
  public RegexRepo addLiteralPrefix(String prefix) {
    // The prefix is quoted, so its regex characters are taken literally. The ".*" does not cross
    // line terminators, so a remainder containing a newline fails.
    patterns.add(Pattern.compile("^" + Pattern.quote(prefix) + ".*"));
    return this;
  }
  
  public RegexRepo addRegex(String regex) {
    patterns.add(Pattern.compile(regex));
    return this;
  }
  
  public boolean matches(String str) {
    for (Pattern p : patterns) {
      // matches() needs the whole string to fit, not just a substring.
      if (p.matcher(str).matches()) {
        return true;
      }
    }
    return false;
  }
}
