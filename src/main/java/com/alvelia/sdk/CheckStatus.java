/*
 * Sends three signed status queries to the server, each on its own background thread, and hands
 * the reply to the matching AlveliaSDKCallback method as a Bundle. Each query builds form
 * parameters from an Info, adds an MD5 signature over a fixed sequence of fields plus the game
 * key, and posts through HttpReq. The JSON reply's code, msg and optional data object are copied
 * into the Bundle, with data converted by JSONObjectToBundle. The callback runs on the worker
 * thread and is skipped when the network is down or any step throws.
 */
package com.alvelia.sdk;

import android.os.Bundle;

import com.alvelia.sdk.utils.HashTool;
import com.alvelia.sdk.utils.MakeLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CheckStatus {
	private static String TAG = CheckStatus.class.getName();
	
	/**
	 * Needs only the ids set by the Info constructor, so it can run before updateInfo.
	 */
	public static void checkAlveliaStatus(final Info info, final AlveliaSDKCallback callback) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", info.m_gameId);
        params.put("platform_id", info.m_platformId);
        params.put("ditch_id", info.m_ditchId);        
        //签名
        String sign = HashTool.md5(info.m_gameId
                           + info.m_platformId
                           + info.m_ditchId
                           + info.m_gameKey);
        params.put("sign", sign);
        
		// The reply must carry an integer code and a string msg; if either is missing the
		// JSONException is caught and the callback is never called.
		new Thread(new Runnable(){
			public void run() {
				try{
					if(!HttpReq.isNetworkConnected(info.m_context)){
						MakeLog.w(TAG, "do checkAlveliaStatus Request network not connected");
					} else {
						MakeLog.i(TAG, "do checkAlveliaStatus Request");
						String ret = HttpReq.doRequest(UrlEnvSet.URL_CHECK_SWITCH, params);
						MakeLog.i(TAG, "do checkAlveliaStatus Request result:" + ret);
						JSONObject json = new JSONObject(ret);
						Bundle bundle = new Bundle();
						bundle.putInt("code", json.getInt("code"));
						bundle.putString("msg", json.getString("msg"));
						if(json.has("data")) {
							Bundle data = JSONObjectToBundle(json.getJSONObject("data"));
							bundle.putBundle("data", data);
						}
						// Called on this worker thread, so a callback that touches views has to
						// move that work to the UI thread itself.
						callback.checkAlveliaStatusResult(bundle);
					}
				}catch(Exception e) { MakeLog.e(TAG, "do checkAlveliaStatus Request error:" + e.toString()); }
			}			
		}).start();
    }
	
	/**
	 * Reads serverId, uid, roleId and roleName, which stay empty strings until Info.updateInfo has
	 * been called.
	 */
	public static void checkSvipStatus(final Info info, final AlveliaSDKCallback callback) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", info.m_gameId);
        params.put("platform_id", info.m_platformId);
        params.put("server_id", info.m_serverId);
        params.put("user_number", info.m_uid);
        params.put("role_id", info.m_roleId);
        params.put("u_name", info.m_roleName);
        params.put("ditch_id", info.m_ditchId);        
        //签名
        String sign = HashTool.md5(info.m_gameId
                           + info.m_platformId
                           + info.m_serverId
                           + info.m_roleId
                           + info.m_uid
                           + info.m_gameKey);
        // The signed fields differ from the posted ones: ditch_id and u_name are sent but not
        // signed, and the order is gameId, platformId, serverId, roleId, uid, gameKey.
        params.put("sign", sign);
        
		new Thread(new Runnable(){
			public void run() {
				try{
					if(!HttpReq.isNetworkConnected(info.m_context)){
						MakeLog.w(TAG, "do checkSvipStatus Request network not connected");
					} else {
						MakeLog.i(TAG, "do checkSvipStatus Request");
						String ret = HttpReq.doRequest(UrlEnvSet.URL_CHECK_SVIP,params);
						MakeLog.i(TAG, "do checkSvipStatus Request result:" + ret);
						JSONObject json = new JSONObject(ret);
						Bundle bundle = new Bundle();
						bundle.putInt("code", json.getInt("code"));
						bundle.putString("msg", json.getString("msg"));
						if(json.has("data")) {
							Bundle data = JSONObjectToBundle(json.getJSONObject("data"));
							bundle.putBundle("data", data);
						}
						callback.checkSvipStatusResult(bundle);
					}
				}catch(Exception e){ MakeLog.e(TAG, "do checkSvipStatus Request error:" + e.toString()); }
			}			
		}).start();
    }
	
	/**
	 * Same flow as checkSvipStatus, but the signature uses ditchId where that one uses serverId:
	 * gameId, platformId, ditchId, roleId, uid, gameKey.
	 */
	public static void checkMessageAmount(final Info info, final AlveliaSDKCallback callback) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", info.m_gameId);
        params.put("platform_id", info.m_platformId);
        params.put("ditch_id", info.m_ditchId);
        params.put("role_id", info.m_roleId);
        params.put("server_id", info.m_serverId);
        params.put("user_number", info.m_uid); 
        //签名
        String sign = HashTool.md5(info.m_gameId
                           + info.m_platformId
                           + info.m_ditchId
                           + info.m_roleId
                           + info.m_uid
                           + info.m_gameKey);
        params.put("sign", sign);
        
		new Thread(new Runnable(){
			public void run() {
				try{
					if(!HttpReq.isNetworkConnected(info.m_context)){
						MakeLog.w(TAG, "do checkMessageAmount Request network not connected");
					} else {
						MakeLog.i(TAG, "do checkMessageAmount Request");
						String ret = HttpReq.doRequest(UrlEnvSet.URL_CHECK_MESSAGE,params);
						MakeLog.i(TAG, "do checkMessageAmount Request result:" + ret);
						JSONObject json = new JSONObject(ret);
						Bundle bundle = new Bundle();
						bundle.putInt("code", json.getInt("code"));
						bundle.putString("msg", json.getString("msg"));
						if(json.has("data")) {
							Bundle data = JSONObjectToBundle(json.getJSONObject("data"));
							bundle.putBundle("data", data);
						}
						callback.checkMessageAmountResult(bundle);
					}
				}catch(Exception e){ MakeLog.e(TAG, "do checkMessageAmount Request error:" + e.toString()); }
			}			
		}).start();
    }
	
	/**
	 * Copies only top-level String, Integer, Long, Double and Boolean values; nested objects,
	 * arrays, JSONObject.NULL and other types are dropped without notice. With Android's org.json
	 * parser, 5 arrives as an int, 10000000000 as a long and 1.5 as a double, so readers of the
	 * Bundle must use the matching getter.
	 */
	public static Bundle JSONObjectToBundle(JSONObject jsonObject) throws JSONException {
		Bundle bundle = new Bundle();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
        	String key = iter.next();
        	Object value = jsonObject.get(key);
        	if(value instanceof String)
        		bundle.putString(key, (String) value);
        	else if(value instanceof Integer)
        		bundle.putInt(key, (Integer) value);
        	else if(value instanceof Long)
        		bundle.putLong(key, (Long) value);
        	else if(value instanceof Double)
        		bundle.putDouble(key, (Double) value);
        	else if(value instanceof Boolean)
        		bundle.putBoolean(key, (Boolean) value);
        }
		return bundle;
	}
}
