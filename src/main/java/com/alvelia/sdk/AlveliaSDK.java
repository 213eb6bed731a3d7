/*
 * Front object the host game creates once. The constructor starts the log file and builds an Info
 * that holds the game ids and the context. Each public method logs its call and hands off to
 * CheckStatus, ChatDialog, UrlEnvSet or Webview with that shared Info, and query results arrive
 * later through the AlveliaSDKCallback given to the constructor. onEnterServer fills the player
 * fields of Info that the page URLs and status checks read, so it should run before those, and
 * onLogout blanks them again.
 */
package com.alvelia.sdk;

import android.content.Context;

import com.alvelia.sdk.utils.MakeLog;

public class AlveliaSDK {
	Info m_info;
	AlveliaSDKCallback m_callback;
	private static String TAG = AlveliaSDK.class.getName();
	
	/**
	 * 初始化SDK
	 * gameId Webus游戏id
	 * gameKey Webus游戏密钥
	 * platformId Webus游戏所属平台id
	 * ditchId Webus游戏所属渠道id
	 * callback SDK回调
	 */
	public AlveliaSDK(String gameId, String gameKey, String platformId, String ditchId, AlveliaSDKCallback callback, Context context) {
		MakeLog.initMakeLog("alvelia.log", context);
		MakeLog.i(TAG, "call AlveliaSDK with gameId:"+gameId+" platformId:"+platformId+" ditchId:"+ditchId);
		m_callback = callback;
		m_info = new Info(gameId, gameKey, platformId, ditchId, context);
		ChatDialog.getServiceNumber(m_info);
	}
	
	/**
	 * 玩家进入服务器时调用，更新玩家信息并查询未读消息数与svip状态
	 * uid 用户登录游戏获得的用户id
	 * roleId 玩家角色id
	 * roleName 玩家角色名
	 * roleLevel 玩家角色等级
	 * serverId 服务器id
	 * vipLevel  VIP等级
	 * cpId 游戏编号
	 */
	public void onEnterServer(String uid, String roleId, String roleName, String roleLevel,
			String serverId, String vipLevel, String cpId)
	{
		MakeLog.i(TAG, "call onEnterServer uid:"+uid+" roleId:"+roleId+" roleName:"+roleName+" roleLevel:"+roleLevel+" serverId:"+serverId+" vipLevel:"+vipLevel+" cpId:"+cpId);
		// Info.updateInfo takes serverId first and uid fifth, an order unlike this method's
		// parameters, so keep the mapping in step when either side changes.
		m_info.updateInfo(serverId, roleId, roleName, roleLevel, uid, vipLevel, cpId);
		// Both checks read the Info just updated, so they must follow updateInfo; their answers
		// come back through m_callback.
		checkMessageAmount();
		checkSvipStatus();
	}
	
	/**
	 * 玩家切换账号或登出时调用
	 */
	public void onLogout()
	{
		MakeLog.i(TAG, "call onLogout");
		// These are empty strings, not null, so genUrlString still sends these keys with empty
		// values.
		m_info.updateInfo("", "", "", "", "", "", "");
	}
	
	/**
	 * 启动对话
	 */
	public void callIMQQService(boolean isAsk)
	{
		MakeLog.i(TAG, "call callIMQQService");
		ChatDialog.start(m_info.m_context, isAsk);
	}
	
	/**
	 * 打开网页式的QQ聊天
	 */
	public void callChatPage()
	{
		MakeLog.i(TAG, "call callChatPage");
		String url = UrlEnvSet.genChatPageURL(m_info);
		Webview.start(m_info, url, false, false);
	}
	
	/**
	 * 打开问答列表界面
	 */
	public void callQuesPage(String roleName, String roleLevel, String vipLevel)
	{
		MakeLog.i(TAG, "call callQuesPage roleName:"+roleName+" roleLevel:"+roleLevel+" vipLevel:"+vipLevel);
		// The three arguments are only logged; the URL takes role and VIP data from what
		// onEnterServer stored in m_info.
		String url = UrlEnvSet.genQuesPageURL(m_info);
		Webview.start(m_info, url, true, true);
	}
	
	public void callSVIPPage(String roleName, String roleLevel, String vipLevel)
	{
		MakeLog.i(TAG, "call callSVIPPage roleName:"+roleName+" roleLevel:"+roleLevel+" vipLevel:"+vipLevel);
		String url = UrlEnvSet.genSVIPPageURL(m_info);
		Webview.start(m_info, url, false, false);
	}
	
	/**
	 * 查询sdk功能是否开启
	 */
	public void checkAlveliaStatus()
	{
		MakeLog.i(TAG, "call checkAlveliaStatus");
		CheckStatus.checkAlveliaStatus(m_info, m_callback);
	}
	
	/**
	 * 查询svip功能是否开启
	 */
	public void checkSvipStatus()
	{
		MakeLog.i(TAG, "call checkSvipStatus");
		CheckStatus.checkSvipStatus(m_info, m_callback);
	}
	
	/**
	 * 查询未读消息数
	 */
	public void checkMessageAmount()
	{
		MakeLog.i(TAG, "call checkMessageAmount");
		CheckStatus.checkMessageAmount(m_info, m_callback);
	}
	
	public String getSvnVersion()
	{
		MakeLog.i(TAG, "call getSvnVersion");
		return m_info.m_sdkVersion;
	}
}
