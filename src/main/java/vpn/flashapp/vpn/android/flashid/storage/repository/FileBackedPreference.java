/*
 * Supplies the fixed registration public id, device id and secret strings that
 * SystemRepository.getRegisteredIdentity combines into a ClientIdentity.
 */
package vpn.flashapp.vpn.android.flashid.storage.repository;

public class FileBackedPreference {


    public static String registrationDeviceId() {
        return "YOUR_REGISTRATION_DEVICE_ID";
    }

    public static String registrationPublicId() {
        return "YOUR_REGISTRATION_PUBLIC_ID";
    }

    public static String registrationSecret() {
        return "YOUR_REGISTRATION_SECRET";
    }

}
