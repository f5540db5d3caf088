/*
 * Runs SystemRepository against Robolectric's application preferences. With empty preferences it
 * gives no host or domain and port 7080. setProxyHost stores its value under ValvizoProxyIp and
 * reads it back. The domain and port are read from the ValvizoProxyHost and ValvizoProxyPort
 * strings, and a non-numeric port surfaces as NumberFormatException.
 */
package vpn.flashapp.vpn.android.flashid.storage.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpn.flashapp.app.VpnApplication;
import vpn.flashapp.vpn.android.common.client.ClientIdentity;

@RunWith(RobolectricTestRunner.class)
public class SystemRepositoryTest {

    private final SystemRepository repository = new SystemRepository();

    @Test
    public void proxySettingsComeFromThePreferences() {
        // These defaults hold only while none of the three proxy keys is stored.
        assertNull(repository.getProxyHost());
        assertNull(repository.getProxyDomain());
        assertEquals(7080, repository.getProxyPort());

        // SharedPreferences.commit writes synchronously, so the repository's next read already
        // sees both strings.
        VpnApplication.mPref.edit().putString("ValvizoProxyHost", "proxy.example.com")
                .putString("ValvizoProxyPort", "8888").commit();
        repository.setProxyHost("203.0.113.9");
        assertEquals("203.0.113.9", repository.getProxyHost());
        assertEquals("203.0.113.9", VpnApplication.mPref.getString("ValvizoProxyIp", null));
        assertEquals("proxy.example.com", repository.getProxyDomain());
        assertEquals(8888, repository.getProxyPort());

        VpnApplication.mPref.edit().putString("ValvizoProxyPort", "eighty").commit();
        try {
            repository.getProxyPort();
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void identityIsValidOnlyWithEveryPart() {
        ClientIdentity identity = repository.getRegisteredIdentity();
        assertTrue(identity.isValid());
        assertFalse(new ClientIdentity("p", null, "s").isValid());
        // A null part makes an identity invalid, while empty strings still count as present.
        assertTrue(new ClientIdentity("", "", "").isValid());
    }
}
