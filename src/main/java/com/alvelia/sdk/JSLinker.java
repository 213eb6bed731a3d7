/*
 * Bridge that page scripts in Webview call through the QdazzleJSLinker overloads. An instruction
 * name is mapped to a number via instructCodes, a switch dispatches it, and the page gets back the
 * string SUCCESS or FAIL. The actions show a toast, open the dialer, open a chat through
 * startQQDialog, or pass a web link to the system browser, all using the Context given to the
 * constructor.
 */
package com.alvelia.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alvelia.sdk.utils.MakeLog;

import java.util.HashMap;
import java.util.List;

public class JSLinker { 
	
	private HashMap<String, Integer> instructCodes;
	/**
	 * It is static, so every instance shares it and the most recent constructor call decides which
	 * Context all actions use.
	 */
	private static Context m_context;
	private static String TAG = JSLinker.class.getName();
	
	public JSLinker(Context context) { 

		m_context = context;
		
		instructCodes = new HashMap<String, Integer>();
		
		instructCodes.put("getLogFiles", 1);
		instructCodes.put("toastMessage", 2);
		instructCodes.put("makeCall", 3);
		instructCodes.put("startDialog", 4);
		instructCodes.put("mkqqDialog", 5);
		instructCodes.put("openBrowser", 6);
		
	} 
	
	@JavascriptInterface  
	public String QdazzleJSLinker() { 
		return "FAIL";
	}  
	 
	@JavascriptInterface  
	public String QdazzleJSLinker(String instruct) {
		MakeLog.i(TAG, "call QdazzleJSLinker instruct:" + instruct);
		
		// Names missing from the map stay at 0 and fall to the default branch, so any unknown
		// instruction returns FAIL.
		int instructCode = 0;
		if(instructCodes.containsKey(instruct))
			instructCode = instructCodes.get(instruct);
		
		switch (instructCode) {
		case 1: 
			return "SUCCESS"; 
		default: 
			return "FAIL";
		} 
	}  
	
	@JavascriptInterface  
	public String QdazzleJSLinker(String instruct, String msg) {
		MakeLog.i(TAG, "call QdazzleJSLinker instruct:" + instruct + " msg:" + msg);
		int instructCode = 0;
		if(instructCodes.containsKey(instruct))
			instructCode = instructCodes.get(instruct);
		
		switch (instructCode) {
		case 1:
			break;
		case 2:
			toastMessage(msg);
			break;
		case 3:
			makeCall(msg);
			break;
		case 4:
			startQQDialog(msg, false);
			break;
		case 5:
			startQQDialog(msg, true);
			break;
		case 6:
			// Only openBrowser can fail after dispatch; for example openBrowser with an ftp link
			// returns FAIL, while any other known instruction returns SUCCESS.
			if(!openBrowser(msg))
				return "FAIL";
			break;
		default:
			return "FAIL";
		}
		
		return "SUCCESS";
	}
	
	private void toastMessage(String message) {
		MakeLog.i(TAG, "H5 will toast a message");
		
		Toast.makeText(m_context, message, Toast.LENGTH_LONG).show();
	}
	
	private void makeCall(String pnumber) {
		MakeLog.i(TAG, "H5 will makeCall");
		
		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		m_context.startActivity( new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+pnumber)) );
	}
	
	private void startQQDialog(String qnumber, boolean isMKQQ) {
		MakeLog.i(TAG, "H5 will start normal qq dialog");
		
		PackageManager packageManager = m_context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		boolean canOpenQQ = false;
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mobileqq")) {
					canOpenQQ = true;
					break;
				}
			}
		}
		
		// There are four cases: with the app installed, isMKQQ picks a web link when true or the
		// app's own link scheme when false; without it, isMKQQ true gets a web portal link and
		// false only shows a toast.
		if(canOpenQQ) {
			if(isMKQQ){
				String qqurl = "http://wpa.b.qq.com/cgi/wpa.php?ln=2&uin="+qnumber;
				m_context.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(qqurl)) );
			} else {
				String qqurl = "mqqwpa://im/chat?chat_type=wpa&uin="+qnumber;
				m_context.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(qqurl)) );
			}
		} else {
			if(isMKQQ){
				// 还没有安装QQ，但企业QQ托管
				String qqurl = "http://crm2.qq.com/page/portalpage/wpa.php?aty=1&a=0&curl=&ty=1&uin="+qnumber;
				m_context.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(qqurl)) );
			} else {
				Toast.makeText(m_context, "未安装手机QQ，无法打开会话", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	boolean openBrowser(String url) {
		Uri uri = Uri.parse(url);
		// 只打开网页
		if(!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
			return false;
		Intent brointent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK lets the browser start even when m_context is not an Activity.
		brointent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_context.startActivity(brointent);
		return true;
	}
}
