package com.fenletro.sdk.common;

import com.fenletro.sdk.view.LoginView;

/**
 * sdk运行时的全局数据
 */
public class Global {
	// 屏幕宽高
	public static int width, height;
	// 设备信息
	public static String mac, deviceId, phoneNum;
	// 游戏id, 旧的用户信息, 渠道id
	public static String mAppId = "", mOldUserInfo, channel_id;
	// 当前登录的用户: 帐号, 密码, 绑定的手机
	public static String userName = "", password, contact;
	// 已读的消息id, 新闻id
	public static String isReadMsg = "", isReadNew = "";
	// 平台客户端的包名
	public static final String ClientpackageName = "com.fenletro.client";
	// 游戏的登录回调
	public static LoginView.LoginStateInfo loginCall;
	// 是否开启实名认证, 当前用户是否已实名认证
	public static boolean realIdent, isRealIdent;
	// 注册方式: 1 一键注册, 其他为帐号注册
	public static int registWay;
}
