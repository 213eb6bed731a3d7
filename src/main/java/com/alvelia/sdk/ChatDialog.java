/*
 * Shows a confirm screen for opening a QQ chat with a customer-service number, then opens that
 * chat through a view intent. getServiceNumber fetches the number and a mode flag on a background
 * thread and stores them in static fields. start, the screen's clicks and startQQDialog all read
 * those fields, so a start made before the reply arrives uses the earlier values. start must run
 * first, because it stores the Context that startQQDialog uses to query packages and launch
 * intents.
 */
package com.alvelia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvelia.sdk.utils.HashTool;
import com.alvelia.sdk.utils.MakeLog;
import com.alvelia.sdk.utils.ResUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatDialog extends Activity implements View.OnClickListener {
	private static String TAG = ChatDialog.class.getName();
	private Button btnConfirm;
	private Button btnCancel;
	private TextView textNumber;
	/**
	 * Value of the ac form field posted by getServiceNumber.
	 */
	private static final String AC = "get_qq";
	/**
	 * Number shown on the screen and opened in the chat; replaced by the trimmed qq field of a
	 * successful getServiceNumber reply.
	 */
	private static String serviceNumber = "123456789";
	/**
	 * Selects the web links (true) or the mqqwpa link and toast path (false) in startQQDialog; set
	 * from the reply's type field.
	 */
	private static boolean isMKQQ = true;
	/**
	 * Set by start and read by startQQDialog; it stays null until start has run once.
	 */
	private static Context mContext;
	private static String ret = null;
	private static final int TOT = 3;
	private static int count = 2;
	private static int interval = 1000;
	private static Handler handler = null;
	private static Runnable runnable = null;
	
	private static Map<String, String> msgParams = null;
	
	/**
	 * With isAsk true the confirm screen opens first; otherwise the chat opens at once. NEW_TASK
	 * is required because the stored context may not be an Activity.
	 */
	static void start(Context context, boolean isAsk) {
		mContext = context;
		if(isAsk) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			intent.setClass(mContext, ChatDialog.class);
			mContext.startActivity(intent);
		}
		else {
			startQQDialog(serviceNumber, isMKQQ);
		}		
	}
	
	static void startQQDialog(String qnumber, boolean ismkqq) {
		boolean canOpenQQ = false;

		// Walks every installed package looking for the mobile QQ package name; the found flag and
		// the mode then pick one of four outcomes.
		PackageManager packageManager = mContext.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if(pn.equals("com.tencent.mobileqq")) {
					canOpenQQ = true;
					break;
				}
			}
		}
		
		// App present with mode true opens the web wpa link, app present with mode false opens the
		// mqqwpa scheme, app absent with mode true opens a web portal page, and app absent with
		// mode false only shows a toast.
		if(canOpenQQ) {
			if(ismkqq){
				String qqurl = "http://wpa.b.qq.com/cgi/wpa.php?ln=2&uin="+qnumber;
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqurl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else {
				String qqurl = "mqqwpa://im/chat?chat_type=wpa&uin="+qnumber;
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqurl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}		
		} else {
			if(ismkqq){
				String qqurl = "http://crm2.qq.com/page/portalpage/wpa.php?aty=1&a=0&curl=&ty=1&uin="+qnumber;
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqurl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			else { 
				Toast.makeText(mContext, "未安装手机QQ，无法打开会话", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	static void getServiceNumber(final Info info) {
        final Map<String, String> params = new HashMap<String, String>();
		params.put("ac", AC);
		params.put("game_id", info.m_gameId);
		params.put("platform_id", info.m_platformId);
		params.put("ditch_id", info.m_ditchId);
		params.put("sdk_version", info.m_sdkVersion);
		// The signature is the MD5 of gameId, platformId, ditchId and gameKey joined in that
		// order; the key itself is not posted, so the server must rebuild the same string.
		String sign = HashTool.md5(info.m_gameId + info.m_platformId + info.m_ditchId + info.m_gameKey);	
		params.put("sign", sign);
		
		new Thread(new Runnable(){

			public void run() {
				try{
					// With no network, or on any failure below, the stored number and mode keep
					// their previous values.
					if(!HttpReq.isNetworkConnected(info.m_context)){
						MakeLog.w(TAG, "do getServiceNumber Request network not connected");
					} else {
						MakeLog.i(TAG, "do getServiceNumber Request");
						String ret = HttpReq.doRequest(UrlEnvSet.URL_GET_SER_NUMBER, params);
						MakeLog.i(TAG, "do getServiceNumber Request result:" + ret);
						JSONObject json = new JSONObject(ret);
						if(json.getInt("code") == 1) {
							JSONObject data = json.getJSONObject("data");
							
							serviceNumber = data.getString("qq").trim();
							
							int type = data.getInt("type");
							// Example: type 0 gives false, so with the app installed the mqqwpa
							// link is used; any other type gives true.
							isMKQQ = (type != 0);
						}
					}
				}catch(Exception e) { MakeLog.e(TAG, "do getServiceNumber Request error:" + e.toString()); }
			}			
		}).start();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MakeLog.d(TAG, "call ChatDialog onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        // The layout and each view id are resolved from their resource names through ResUtil.
        setContentView(ResUtil.getLayoutId(this, "alvelia_confirm_view"));
        
        btnConfirm = this.findViewById(ResUtil.getId(this, "alvelia_dialog_confirm"));
        btnConfirm.setOnClickListener(this);
        
        btnCancel = this.findViewById(ResUtil.getId(this, "alvelia_dialog_cancel"));
        btnCancel.setOnClickListener(this);
        
        textNumber = this.findViewById(ResUtil.getId(this, "alvelia_chat_number"));
        // Shows whichever number is stored when the screen is created; a reply that arrives later
        // does not update this view.
        textNumber.setText(serviceNumber);
        textNumber.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		// Confirm and the number text both open the chat; cancel skips this, and every click then
		// closes the screen.
		if(v.getId() == ResUtil.getId(this, "alvelia_dialog_confirm") || v.getId() == ResUtil.getId(this, "alvelia_chat_number")) {
			startQQDialog(serviceNumber, isMKQQ);
		}
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        MakeLog.d(TAG, "closed");
    }

}
