/*
 * Binder interface for a cache: clear it, read its current size in bytes, and read or set its byte
 * limit; every call may throw RemoteException.
 */
package vpn.flashapp.vpn.android.flashid.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICacheService extends IInterface {
    boolean clearCache() throws RemoteException;

    long getMaxSizeInBytes() throws RemoteException;

    void setMaxCacheSizeBytes(long sizeInBytes) throws RemoteException;

    long getActualSizeInBytes() throws RemoteException;
}
