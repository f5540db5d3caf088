/*
 * Callbacks for network changes: paired connected and not-connected methods for Wi-Fi, mobile
 * data, and tethering or hotspot.
 */
package vpn.flashapp.vpn.android.flashid.monitor;

public interface NetworkStateListener {
	//Wifi
    void onConnectedToWifi();

    void onNotConnectedToWifi();

    //Mobile
    void onConnectedToMobile();

    void onNotConnectedToMobile();

    //Tether and Hotspot
    void onConnectedToTetheringOrHotspot();

    void onNotConnectedToTetheringOrHotspot();
}
