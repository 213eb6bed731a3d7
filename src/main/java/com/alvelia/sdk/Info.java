/*
 * Holds the identifiers and device details that the request classes read when building and signing
 * parameters. The constructor fills the game ids, a fixed SDK version and the device fields
 * gathered by the static helpers. updateInfo later fills the server, role and user fields, which
 * stay empty strings until then. The device helpers put "default" in place of a missing value or a
 * lookup that throws, and getVersion returns an empty string when the package lookup fails.
 */
package com.alvelia.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alvelia.sdk.utils.MakeLog;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

class Info {
	private static String TAG = Info.class.getName();
	
	/**
	 * Fields start as empty strings, so a request sent before they are set posts and signs empty
	 * values.
	 */
	public String m_gameId = "" ;
	public String m_gameKey = "";
	public String m_platformId = "";
	public String m_ditchId = "";	
	public String m_serverId = "";
	public String m_roleId = "";	
	public String m_roleName = "";
	public String m_roleLevel = "";
	public String m_uid = "";
	public String m_vipLevel = "";
	public String m_cpId = "";

	public String m_sdkVersion = "";
	public String m_device = "";
	public String m_systemVersion = "";
	public String m_imei = "";
	public String m_mac = "";
	public String m_packageName = "";
	public String m_packageVersion = "";
	
	public Context m_context;
	
	public Info(String gameId, String gameKey, String platformId, String ditchId, Context context) {
		m_context = context;
		m_gameId = gameId;
		m_gameKey = gameKey;
		m_platformId = platformId;
		m_ditchId = ditchId;		
		// Posted as sdk_version by ChatDialog.getServiceNumber.
		m_sdkVersion = "400";
		m_device = getDevType();
		m_systemVersion = getSystemVersion();
		m_imei = getIMEI(context);
		m_mac = getLocalMacAddress(context);
		m_packageName = context.getPackageName();
		m_packageVersion = getVersion(context);
	}
	
	/**
	 * Must be called before CheckStatus.checkSvipStatus or checkMessageAmount, which sign and send
	 * these fields.
	 */
	public void updateInfo(String serverId, String roleId, String roleName, String roleLevel, String uid, String vipLevel, String cpId) {
		m_serverId = serverId;
		m_roleId = roleId;
		m_roleName = roleName;
		m_roleLevel = roleLevel;
		m_uid = uid;
		m_vipLevel = vipLevel;
		m_cpId = cpId;
	}
	
	public static String getDevType() {				
		if(Build.MODEL == null || Build.MODEL.equals(""))
			return "default";
		else
			return Build.MODEL;
	}
	
	public static String getSystemVersion() {
		if(Build.VERSION.RELEASE == null || Build.VERSION.RELEASE.equals(""))
			return "default";
		else 
			return Build.VERSION.RELEASE;
	}
	
	public static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = "default";
		try {
			// getDeviceId can throw when the phone-state permission is missing; the catch and the
			// null check both leave "default".
			IMEI = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (IMEI != null) ? IMEI : "default";
	}
	
	public static String getLocalMacAddress(Context context) {
		String Mac = "default";
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		
		// The Wi-Fi MAC is tried first; only when it is null or empty are the network interfaces
		// scanned, and if that also gives nothing usable the result stays "default".
		if(info.getMacAddress() != null && !info.getMacAddress().equals("")) {
			Mac = info.getMacAddress();
		}
		else if(getMACAddress() != null && !getMACAddress().equals("")) {
			Mac = getMACAddress();
		}
		return Mac;
	}
	
	public static String getMACAddress() {
		String macaddress = "default";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) continue;
                StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++){
                	// Each byte becomes two uppercase hex digits and a colon, with negative bytes
                	// shown unsigned, and the last colon is dropped: bytes 0x0A and 0xFF give
                	// 0A:FF.
                	buf.append(String.format("%02X:", mac[idx]));
                }
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                macaddress = buf.toString();
                // Stops at the first interface with a non-empty address; a zero-length address
                // leaves an empty string and the scan continues.
                if(!macaddress.equals("")) break;
            }
        } catch (Exception ex) {            
        	MakeLog.e(TAG, "fatal error: fail acquiring device mac address");
        }
        return macaddress;
	}
	
	static String getVersion(Context context) {
		String version = "";
		try {
			String pkName = context.getPackageName();
			// Reads the app's own versionName; any exception from the lookup leaves the empty
			// string.
			version = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (Exception e) {
			MakeLog.e(TAG, "get android version failure");
		}
		return version;
	}
	
	@Override
	public String toString() {
		return "gameId:" + m_gameId + " gameKey:" + m_gameKey + " platformId:" + m_platformId + " ditchId:" + m_ditchId 
		+ " serverId:" + m_serverId + " roleId:" + m_roleId + " roleName:" + m_roleName + " roleLevel:" + m_roleLevel 
		+ " uid:" + m_uid + " vipLevel:" + m_vipLevel + " cpId:" + m_cpId + " sdkVersion:" + m_sdkVersion 
		+ " device:" + m_device + " systemVersion:" + m_systemVersion + " imei:" + m_imei + " mac:" + m_mac 
		+ " packageName:" + m_packageName + " packageVersion:" + m_packageVersion;
	}
}
