package vpn.flashapp.vpn.android.flashid.service.proxy;

import java.nio.charset.Charset;

/**
 *         Definition of various constants used as Response Headers from the Vpn Service or as parameters to external commands
 */
public class ProxyConsts {
	// HTTP headers starting with X- are considered unofficial ones
	public static final String VALVIZO_SESSION_ID_HEADER = "X-Session";
	// Charset used for encoding/decoding normal HTTP headers
	public static final Charset SAFE_CHARSET = Charset.forName("latin1");
	
	//char decoding
	static public final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	
}
