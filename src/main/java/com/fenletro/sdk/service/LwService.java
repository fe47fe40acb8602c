/*
 * Serves as the entry point the game client calls into. A lazily created singleton keeps the host
 * Activity and the app credentials in static fields, so init must run before anything else: it
 * sets mActivity and initialises xUtils. init copies app_id, app_key and app_channel_id into the
 * shared Session, then posts the game id to fetch registration and real-name settings into Global.
 * The login and pay methods pass callbacks and parameters through Session to the Activity they
 * start. The verify, logout, server, game and role methods hand their request to HttpManagerImpl.
 */
package com.fenletro.sdk.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.fenletro.sdk.activity.ILewanPayCallBack;
import com.fenletro.sdk.activity.LewanPayActivity;
import com.fenletro.sdk.activity.MainActivity;
import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.net.IHttpListener;
import com.fenletro.sdk.net.Response;
import com.fenletro.sdk.net.httpImpl.HttpManagerImpl;
import com.fenletro.sdk.view.LoginView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * sdk与游戏client的交互类
 */
public class LwService {
	protected static Handler callback = null;
	/**
	 * Set only by init; goToLogin and goToYBALPay start their Activities from it, so they depend
	 * on init having run.
	 */
	protected static Activity mActivity = null;
	protected static int mode = 0;
	private static String oldVersion = "N";
	protected static boolean dlNew = false;
	public static int height = 0, width = 0;
	public static float density = 0.f;
	/**
	 * Filled by init through String.valueOf, so a missing map key is stored as the four-character
	 * text "null", not as a null reference.
	 */
	protected static String appId= null, appKey=null, appChannelId=null, code=null;
    private static LwService service = null;

	/**
	 * The first call creates the instance and later calls return the same one; the instance itself
	 * carries no state, since every field is static.
	 */
	public static LwService getInstance(){
		if(service == null){
			synchronized (LwService.class){
				service = new LwService();
	        }
	    }
	    return service;
	}
	private LwService(){
	}
    /**
     * sdk初始化
     * @param activity  主activity
     */
    public void init(Activity activity, HashMap<String, Object> params){
    	mActivity = activity;
    	// x.http() in realInit needs xUtils initialised with the Application first, so this step
    	// must come before realInit.
    	x.Ext.init(activity.getApplication());
		Session session = Session.getSession();
		appId	= String.valueOf(params.get("app_id"));
		appKey = String.valueOf(params.get("app_key"));
		appChannelId = String.valueOf(params.get("app_channel_id"));
		session.put("app_id", appId);
		session.put("app_key", appKey);
		session.put("app_channel_id", appChannelId);
		// realInit posts asynchronously, so init returns before Global.registWay or
		// Global.realIdent have been updated.
		realInit(appId);
	}
	private void realInit(String gameId) {
		// platformParams builds the shared request parameters for this address, and the game id is
		// added as the only extra body field.
		RequestParams params = HttpManager.platformParams("https://android.sdk.gamesdk.example/mobile/user/register4Status.html");
		params.addBodyParameter("gameId", gameId);
		x.http().post(params, new Callback.CommonCallback<String>(){
			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (ex instanceof HttpException) { // 网络错误
					HttpException httpEx = (HttpException)ex;
					int responseCode = httpEx.getCode();
				}
			}
			@Override
			public void onFinished() { }
			@Override
			public void onSuccess(String result) {
				// Both fields arrive as numeric strings. For example,
				// {"registWay":"2","isOpenRealIdent":"1"} sets registWay to 2 and realIdent to
				// true. A missing key throws JSONException and ends parsing at that point, so
				// registWay may already be set when isOpenRealIdent is absent.
				try {
					JSONObject json	=	new JSONObject(result);
					Global.registWay	=	Integer.parseInt(json.getString("registWay"));
					String realIdent	=	json.getString("isOpenRealIdent");
					// Only the value 1 switches realIdent on; any other number leaves it
					// unchanged, and it is never reset to false here.
					if(1==Integer.parseInt(realIdent)){
						Global.realIdent	=	true;
					}
				} catch (JSONException e) {
				}
			}
			});
	}


	/**
	 * 进入登录页
	 * @param paramsMap
	 * @param loginCall
	 */
	@Deprecated
	public void goToLogin(HashMap<String, Object> paramsMap, final LoginView.LoginStateInfo loginCall){
		// Ignores paramsMap and forwards only the callback.
		goToLogin(loginCall);
	}

	/**
	 * 进入登录页
	 * @param loginCall
	 */
	public void goToLogin(final LoginView.LoginStateInfo loginCall){
		Intent intent = new Intent();
		intent.setClass(mActivity, MainActivity.class);
		// The callback is placed in Session under "loginCall" before the Activity starts, so it is
		// already there when MainActivity is created.
		Session.getSession().put("loginCall", loginCall);
		mActivity.startActivity(intent);
	}

	/**
	 * 进入易宝快捷支付
	 * @param paramsMap
	 * @param payCallBack
	 */
	public void goToYBALPay(HashMap<String, Object> paramsMap, ILewanPayCallBack payCallBack){
		Intent intent = new Intent();
		intent.setClass(mActivity, LewanPayActivity.class);
		Session mSession = Session.getSession();
		// The listener and every pay field are handed over through Session rather than Intent
		// extras. Each value goes through String.valueOf, so an absent key becomes "null"; the
		// map's "app_id" is stored as "gameId".
		mSession.put("payListener",payCallBack);
		mSession.put("gameId", String.valueOf(paramsMap.get("app_id")));
		mSession.put("code", String.valueOf(paramsMap.get("code")));
		mSession.put("userRole",String.valueOf(paramsMap.get("rolename")));
		mSession.put("gameServerId", String.valueOf(paramsMap.get("serverId")));
		mSession.put("expandMsg", String.valueOf(paramsMap.get("expandMsg")));
		mSession.put("gamePrivateKey", String.valueOf(paramsMap.get("gamePrivateKey")));
		mSession.put("lewanPublicKey", String.valueOf(paramsMap.get("lewanPublicKey")));
		mSession.put("gameOrderId", String.valueOf(paramsMap.get("gameOrderId")));
		mSession.put("gameUserCreateTime", String.valueOf(paramsMap.get("gameUserCreateTime")));
		mSession.put("gameProductName", String.valueOf(paramsMap.get("gameProductName")));
		mSession.put("gameBackUrl", String.valueOf(paramsMap.get("gameBackUrl")));
		mSession.put("gameFrontUrl", String.valueOf(paramsMap.get("gameFrontUrl")));
		mSession.put("testOrOk", String.valueOf(paramsMap.get("testOrOk")));
		mSession.put("gamePayMod", String.valueOf(paramsMap.get("gamePayMod")));
		mSession.put("gamePayMoney", String.valueOf(paramsMap.get("gamePayMoney")));
		mActivity.startActivity(intent);
	}

	/**
	 * 调用登录校验,并向游戏方发送登录校验数据
	 * @param paramsMap
	 * @param httpListener
	 */
	public void goLoginVerify(HashMap<String,Object> paramsMap, IHttpListener httpListener){
		// Reads the five values by key with String.valueOf, so any key the caller leaves out is
		// passed on as "null".
		String code 	= String.valueOf(paramsMap.get("code"));
		String appId 	= String.valueOf(paramsMap.get("app_id"));
		String token 	= String.valueOf(paramsMap.get("token"));
		String password	= String.valueOf(paramsMap.get("password"));
		String notifyUrl= String.valueOf(paramsMap.get("notify_url"));
		// Casts the shared HttpManager instance to HttpManagerImpl to reach doLoginVerify; the
		// caller's listener receives the outcome.
		HttpManagerImpl httpManagerImpl	= (HttpManagerImpl)HttpManagerImpl.getInstance();
		httpManagerImpl.doLoginVerify(code, appId,  token, password, notifyUrl,httpListener);
	}

	/**
	 * 游戏注销
	 * @param params
	 */
	public void goLogout(HashMap<String,Object> params){
		String serverId 	= String.valueOf(params.get("serverId"));
		String code 	= String.valueOf(params.get("code"));
		String appId 	= String.valueOf(params.get("app_id"));
         HttpManagerImpl httpManagerImpl = (HttpManagerImpl)HttpManagerImpl.getInstance();
		// The listener has empty bodies, so the game gets no result or progress from logout; the
		// request is fire-and-forget.
		httpManagerImpl.doLogout(serverId, code, appId, new IHttpListener() {
			@Override
			public void onResult(int action, Response response) {

			}

			@Override
			public void onProgress(boolean isInProgress) {

			}
		});
	}

	/**
	 * 游戏登录服务器
	 * @param params
	 */
	public void goInServer(HashMap<String,Object> params){
		String serverId 	= String.valueOf(params.get("serverId"));
		String code 	= String.valueOf(params.get("code"));
		String appId 	= String.valueOf(params.get("app_id"));
		HttpManagerImpl httpManagerImpl	= (HttpManagerImpl)HttpManagerImpl.getInstance();
		// As with logout, the empty listener discards the server-entry result.
		httpManagerImpl.doInServer(serverId, code, appId, new IHttpListener() {
			@Override
			public void onResult(int action, Response response) {

			}

			@Override
			public void onProgress(boolean isInProgress) {

			}
		});
	}

	/**
	 * 游戏进入游戏
	 * @param params
	 */
	public void goInGame(HashMap<String,Object> params){
		String serverId 	= String.valueOf(params.get("serverId"));
		String code 	= String.valueOf(params.get("code"));
		String appId 	= String.valueOf(params.get("app_id"));
		HttpManagerImpl	httpManagerImpl	= (HttpManagerImpl)HttpManagerImpl.getInstance();
		// The empty listener discards the game-entry result and progress.
		httpManagerImpl.doInGame(serverId, code, appId, new IHttpListener() {
			@Override
			public void onResult(int action, Response response) {

			}

			@Override
			public void onProgress(boolean isInProgress) {

			}
		});
	}

	/**
	 * 收集用户角色等信息
	 * @param params
	 */
	public void userRoleInfo(HashMap<String,Object> params){
		HttpManagerImpl httpManagerImpl = (HttpManagerImpl)HttpManagerImpl.getInstance();
		// The caller's map is passed through unchanged, and the empty listener discards the reply.
		httpManagerImpl.userRoleInfo(params, new IHttpListener() {
			@Override
			public void onResult(int action, Response response) {

			}

			@Override
			public void onProgress(boolean isInProgress) {

			}
		});
	}




}
