/*
 * Exposes app settings read from VpnApplication.mPref: proxy host, domain and port. It also has
 * two switches fixed to true and a registration identity built from FileBackedPreference. Missing
 * keys give null, except the port.
 */
package vpn.flashapp.vpn.android.flashid.storage.repository;

import android.content.SharedPreferences;

import vpn.flashapp.app.VpnApplication;
import vpn.flashapp.vpn.android.common.client.ClientIdentity;

public class SystemRepository {



    public SystemRepository() {

    }

    public boolean isCompressionEnabled() {
        return true;
    }

    public boolean shouldExtendLocalCache() {
        return true;
    }

    public String getProxyHost() {
        // Stored under "ValvizoProxyIp", while getProxyDomain reads "ValvizoProxyHost"; the two
        // keys are different.
        return VpnApplication.mPref.getString("ValvizoProxyIp", null);
    }

    public void setProxyHost(String host) {
        SharedPreferences.Editor editor = VpnApplication.mPref.edit();
        editor.putString("ValvizoProxyIp", host);
        // commit writes synchronously, so the caller blocks until the preference is stored.
        editor.commit();
    }

    public String getProxyDomain() {
        return VpnApplication.mPref.getString("ValvizoProxyHost", null);
    }

    public int getProxyPort() {
        // 7080 is returned when "ValvizoProxyPort" is unset. The port is stored as a string, so a
        // non-numeric value makes parseInt throw NumberFormatException.
        int port = 7080;
        String sport = VpnApplication.mPref.getString("ValvizoProxyPort", null);
        if (null != sport) {
            port = Integer.parseInt(sport);
        }
        return port;
    }

    public ClientIdentity getRegisteredIdentity() {
        // A new identity is built on each call, with arguments in public id, device id, secret
        // order.
        ClientIdentity identity = new ClientIdentity(
                FileBackedPreference.registrationPublicId(),
                FileBackedPreference.registrationDeviceId(),
                FileBackedPreference.registrationSecret()
        );
        return identity;
    }

}
