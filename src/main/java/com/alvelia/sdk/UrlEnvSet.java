/*
 * Builds the GET URLs for the help pages. Each gen method copies fields of an Info into a
 * parameter map and adds a sign computed with HashTool.md5 over a fixed sequence of those fields
 * plus the game key. genUrlString then turns the map into a query string that is appended to one
 * of the endpoint constants. The key itself never goes into the parameters, only the sign. The
 * other constants are package-private so other classes in the package can reach them.
 */
package com.alvelia.sdk;

import com.alvelia.sdk.utils.HashTool;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class UrlEnvSet {
	private static String URL_QUESTION_PAGE = "http://api.helpdesk.example/api/index_v2.0.php";
	private static String URL_SVIP_PAGE = "http://api.helpdesk.example/api/svip_v2.0.php";
	static String URL_GET_SER_NUMBER = "http://api.helpdesk.example/api/get_qq_v2.0.php";
	static String URL_CHECK_SWITCH = "http://api.helpdesk.example/api/check_status_v2.0.php";
	static String URL_CHECK_MESSAGE = "http://api.helpdesk.example/api/check_message_v2.0.php";
	static String URL_CHECK_SVIP = "http://api.helpdesk.example/api/check_svip_v2.0.php";
	
	static String genQuesPageURL(Info info){
		Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", info.m_gameId);
        params.put("platform_id", info.m_platformId);
        params.put("ditch_id", info.m_ditchId);
        params.put("user_number", info.m_uid);
        params.put("role_id", info.m_roleId);
        params.put("sdk_version", info.m_sdkVersion);
        params.put("cp_id", info.m_cpId);
        params.put("mobile_model", info.m_device);
        params.put("system_version", info.m_systemVersion);
        params.put("user_level", info.m_roleLevel);
        params.put("u_name", info.m_roleName);
        params.put("vip_level", info.m_vipLevel);
        params.put("mac", info.m_mac);
        params.put("imei", info.m_imei);
        //sign=md5(游戏id+平台id+渠道id+角色id+用户ID+游戏密钥)
        String sign = HashTool.md5(
            info.m_gameId +
            info.m_platformId +
            info.m_ditchId +
            info.m_roleId +
            info.m_uid +
            info.m_gameKey);
        
            // Fields are joined with no separator: game 10, platform 2, ditch 3, role 7, user 9
            // and key k give the md5 of 102379k.
            params.put("sign", sign);
            
		return URL_QUESTION_PAGE+"?"+genUrlString(params);
	}
	
	/**
	 * This uses the same scheme as genQuesPageURL with fewer parameters, but server_id goes into
	 * both the map and the signed string, between ditch and role.
	 */
	static String genSVIPPageURL(Info info){
		Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", info.m_gameId);
        params.put("platform_id", info.m_platformId);
        params.put("ditch_id", info.m_ditchId);
        params.put("server_id", info.m_serverId);
        params.put("role_id", info.m_roleId);
        params.put("user_number", info.m_uid);
        //sign=md5(游戏id+平台id+渠道id+服务器id+角色id+用户ID+游戏密钥)
        String sign = HashTool.md5(
            info.m_gameId +
            info.m_platformId +
            info.m_ditchId +
            info.m_serverId +
            info.m_roleId +
            info.m_uid +
            info.m_gameKey);
        
        params.put("sign", sign);
        
		return URL_SVIP_PAGE+"?"+genUrlString(params);
	}

	/**
	 * It builds on the URL_GET_SER_NUMBER endpoint and signs only the game, platform and ditch ids
	 * with the key, so it needs none of the player fields.
	 */
	static String genChatPageURL(Info info)
	{
		
		Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", info.m_gameId);
        params.put("platform_id", info.m_platformId);
        params.put("ditch_id", info.m_ditchId);
        params.put("sdk_version", info.m_sdkVersion);
        //sign=md5(游戏id+平台id+渠道id+游戏密钥)
        String sign = HashTool.md5(
            info.m_gameId +
            info.m_platformId +
            info.m_ditchId +
            info.m_gameKey);
        
        params.put("sign", sign);
		return URL_GET_SER_NUMBER+"?"+genUrlString(params);
	}
	
	/**
	 * Parameter order follows HashMap iteration, not insertion order, so no caller may depend on
	 * it.
	 */
	private static String genUrlString(Map<String, String> params){
    	StringBuffer buffer = new StringBuffer();  
        try { 
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator(); 
            while(iter.hasNext()) {  
                Map.Entry<String, String> element = iter.next(); 
               	// Null keys or values are dropped entirely, while empty strings stay, giving
               	// entries like role_id=.
               	if(element.getValue() == null || element.getKey() == null)
               		continue;
                // URLEncoder uses form encoding, so a value a b becomes a+b and & becomes %26.
                buffer.append(URLEncoder.encode(element.getKey().toString(), "UTF-8")); 
                buffer.append("="); 
                buffer.append(URLEncoder.encode(element.getValue().toString(), "UTF-8")); 
                buffer.append("&"); 
            } 
            // This removes the trailing ampersand left by the loop; an empty map yields an empty
            // string.
            if (buffer.length() > 0) 
                buffer = buffer.deleteCharAt(buffer.length() - 1); 
        } catch (Exception ex) { 
            ex.printStackTrace(); 
        } 
        return buffer.toString();
	}
}
