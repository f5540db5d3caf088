/*
 * Tests StrUtil's request signatures against an independently computed MD5, along with its length
 * checks for phone numbers and passwords and its truncation of long strings for display.
 */
package vpn.flashapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import vpn.flashapp.R;
import vpn.flashapp.app.VpnApplication;

@RunWith(RobolectricTestRunner.class)
public class StrUtilTest {

    /**
     * %032x keeps leading zeros that BigInteger would otherwise drop, matching a fixed 32-digit
     * hash.
     */
    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void signsMdnWithChannelDescodeAndRandom() throws Exception {
        // Reads the code from resources so the expected value follows whatever the build defines.
        String des = VpnApplication.mContext.getString(R.string.descode);
        // The signature is MD5 of mdn + "flashvpn" + descode + random; the limit variant appends
        // its third argument at the end.
        assertEquals(md5("13800138000" + "flashvpn" + des + "r4nd"), StrUtil.getValidateCode("r4nd", "13800138000"));
        assertEquals(md5("13800138000" + "flashvpn" + des + "r4nd" + "500"),
                StrUtil.getValidateCodeForLmt("r4nd", "13800138000", "500"));
        // An empty mdn gives "" instead of a hash.
        assertEquals("", StrUtil.getValidateCode("r4nd", ""));
        assertEquals("", StrUtil.getValidateCodeForLmt("r4nd", "", "500"));
    }

    @Test
    public void validatesByLength() {
        assertTrue(StrUtil.validateMoblie("13800138000"));
        // Eleven digits pass and ten fail.
        assertFalse(StrUtil.validateMoblie("1380013800"));
        assertTrue(StrUtil.validatepwd("secret"));
        // Six characters pass and five fail.
        assertFalse(StrUtil.validatepwd("short"));
    }

    @Test
    public void cutsLongStringsForDisplay() {
        // Text longer than the limit keeps that many characters plus "...". Text of exactly the
        // limit is unchanged, and null gives "".
        assertEquals("abc...", StrUtil.getStrSub(3, "abcdef"));
        assertEquals("abc", StrUtil.getStrSub(3, "abc"));
        assertEquals("", StrUtil.getStrSub(3, null));
    }
}
