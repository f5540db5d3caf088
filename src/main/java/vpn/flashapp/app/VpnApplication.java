/*
 * Sets up process-wide statics that other code reads without a Context: the application context,
 * the default shared preferences and a started log writer. All three are null until onCreate has
 * run, and isWifi depends on mContext being set.
 */
package vpn.flashapp.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import vpn.flashapp.vpn.android.common.network.NetworkType;
import vpn.flashapp.vpn.android.common.network.NetworkUtils;
import vpn.flashapp.vpn.android.flashid.utils.LogUtils;

public class VpnApplication extends Application {

    public static Context mContext;
    public static SharedPreferences mPref;
    public static LogUtils logFileUtils;

    public static boolean isWifi() {
        return NetworkUtils.getNetworkType(mContext) == NetworkType.WIFI;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // LogUtils.start只打开文件，目录不存在时先创建
        File logDir = new File(Environment.getExternalStorageDirectory(), ".ValviZo/Vpn");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        logFileUtils = new LogUtils();
        logFileUtils.start();
    }
}
