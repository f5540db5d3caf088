/*
 * Holds an invite text and simple checks on phone numbers and passwords. Builds request signatures
 * as an Md5.md5 hash of the phone number, the VALVIZO_CHANNEL manifest meta-data, the descode
 * string resource and a random value. Also trims strings for display.
 */
package vpn.flashapp.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import vpn.flashapp.R;
import vpn.flashapp.app.VpnApplication;

public class StrUtil {
	public static String sms = "推荐上网加速流量节省软件“飞速”，流量节省可高达80%，手机上网必备！免费下载:";
	public static boolean validateMoblie(String phone){
		
		// Only the length is checked, so any 11 characters pass. A null phone throws
		// NullPointerException.
		if(phone.length() == 11){
			return true;
			
		}else{
			return false;
		}
	}
	public static boolean validatepwd(String pwd){
		if(pwd.length()<6){
			return false;
		}
		return true;
	}
	public static String getValidateCode(String Random,String mdn){
		
		String des = VpnApplication.mContext.getString(R.string.descode);
		String valvizo_id = "";
	    try {
			ApplicationInfo appInfo = VpnApplication.mContext.getPackageManager()
			.getApplicationInfo(VpnApplication.mContext.getPackageName(),PackageManager.GET_META_DATA);
			// If the package lookup fails, the channel stays "" and the hash is still computed
			// without it.
			valvizo_id =  appInfo.metaData.getString("VALVIZO_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String validate="";
		if(!"".equals(mdn)){
			// The order of the joined parts sets the hash, so the other side must join them in the
			// same order. An empty mdn gives "".
			validate = Md5.md5(mdn+valvizo_id + des +Random);
		}
	
	return validate;
		
	}
	//附带lmtVal的签名
	public static String getValidateCodeForLmt(String Random,String mdn,String lmtVal){
		String validate ="";
		String des = VpnApplication.mContext.getString(R.string.descode);
		String valvizo_id = "";
	    try {
			ApplicationInfo appInfo = VpnApplication.mContext.getPackageManager()
			.getApplicationInfo(VpnApplication.mContext.getPackageName(),PackageManager.GET_META_DATA);
		    valvizo_id =  appInfo.metaData.getString("VALVIZO_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(!"".equals(mdn)){
			// Same signature as getValidateCode, with lmtVal appended last.
			validate = Md5.md5(mdn+valvizo_id + des + Random + lmtVal);
		}
	
	return validate;
		
	}
	/**
	 * 只截取指定长度的字符串作为显示
	 * 如果超出指定长度就会在后面加上...
	 */
	public static String getStrSub(int length,String str){
		String mystr = "";
		// A string that fits is returned whole; null returns an empty string.
		if(str != null && str.length() > length){
			mystr = str.substring(0, length)+"...";
		}else if(str != null){
			mystr = str;
		}
		
		return mystr;
		
	}

}
