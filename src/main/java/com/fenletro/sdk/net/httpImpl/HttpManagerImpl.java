/*
 * Builds GET request URLs for a game SDK's account, phone-binding, message and gift endpoints, and
 * passes request parameters to the inherited send methods. The public request methods pack their
 * arguments into a HashMap under fixed keys and call send with an integer action. getUrl later
 * switches on that action and reads the same keys back to build the query string. Channel and app
 * identifiers live in static fields that getInstance refreshes from the Session on every call, so
 * getInstance must run before any request whose URL uses them. getBody and handleData return null
 * for every action.
 */
package com.fenletro.sdk.net.httpImpl;

import android.content.Context;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.net.IHttpListener;
import com.fenletro.sdk.net.Response;
import com.fenletro.sdk.service.Session;
import com.fenletro.sdk.util.MD5;
import com.fenletro.sdk.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManagerImpl extends HttpManager {
	/**
	 * Lazily created singleton shared by both getInstance overloads; it is built once, while the
	 * static identifiers below are rewritten on every call.
	 */
	private static HttpManager instance = null;
	/**
	 * Static and shared by all callers; overwritten by each getInstance call and read later by
	 * getUrl, getMsgNum and getMsgList, so a request uses whatever values the most recent
	 * getInstance stored.
	 */
	private static String app_Id,appChannelId, channel_id;
	
	/**
	 * Synchronized so that creating the instance and refreshing the three identifiers happen as
	 * one step for concurrent callers.
	 */
	public static synchronized HttpManager getInstance() {
		if (instance == null) {
			instance = new HttpManagerImpl();
		}
		Session session = Session.getSession();
		// String.valueOf turns a missing session entry into the text "null", which is why the
		// check below compares against that text as well as against empty.
		app_Id=String.valueOf(session.get("app_id"));
		appChannelId=String.valueOf(session.get("app_channel_id"));
		// Example: if the session has no app_channel_id, appChannelId becomes "null" and
		// channel_id is taken from the session's channel_id; if app_channel_id is 12, channel_id
		// becomes "12".
		if(StringUtil.isNullOrEmpty(appChannelId)||appChannelId.equals("null")){
			System.out.println("HttpManagerImpl channel_id is null");
			channel_id=String.valueOf(session.get("channel_id"));
		 }
		 else{
			 channel_id=appChannelId;
		 }
		 System.out.println("appChannelId="+appChannelId+" ||channel_id="+channel_id+"app_Id="+app_Id);
		return instance;
	}
/**
 * Same refresh as the no-argument overload, except that the channel_id fallback casts instead of
 * calling String.valueOf. The session value must therefore be a String or absent; if absent,
 * channel_id is null, and string concatenation in getUrl writes it as "null".
 */
public static synchronized HttpManager getInstance(Context context) {
		
		if (instance == null) {
			instance = new HttpManagerImpl();
		}
		Session session = Session.getSession();
		
		appChannelId=String.valueOf(session.get("app_channel_id"));

		app_Id=String.valueOf(session.get("app_id"));
		if(StringUtil.isNullOrEmpty(appChannelId)||appChannelId.equals("null")){

			channel_id=(String)session.get("channel_id");
		 }
		 else{
			 channel_id=appChannelId;
		 }
		 System.out.println("appChannelId="+appChannelId+" ||channel_id="+channel_id+"app_Id="+app_Id);
		return instance;
	}

	@Override
	protected String getUrl(int action, Map<String, Object> sendData) {

		// Stays null for an action with no case, or if encoding throws, and the caller then
		// receives null.
		String url = null;
		switch (action) {
		case 1: // login
			// Only the account is URL-encoded here; the other values are appended to the query as
			// they are. URLEncoder.encode throws NullPointerException on null, so "code" must be
			// present for this action.
			String account = (String) sendData.get("code");
			String password = (String) sendData.get("password");
			
			String appId=(String) sendData.get("currentcodenumb");
			try {
				// UTF-8 is always supported by the Java platform, so in practice this catch is not
				// reached.
				url = "https://android.sdk.game-vendor.example/mobile/user/login.html?channel=" + channel_id + "&code=" + URLEncoder.encode(account, "UTF-8") 
						+ "&password="+ password+"&currentcodenumb="+appId + "&appChannelId=" + appChannelId;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;

		case 2: // automatic registration
			String gamecodenumb = (String) sendData.get("gamecodenumb");
			String notifyurl = (String) sendData.get("notifyUrl");
			
			// Actions 2 and 7 both target the register endpoint. Action 2 sends no account or
			// password and identifies the device through Global.mac and Global.deviceId.
			url = "https://android.sdk.game-vendor.example/mobile/user/register.html?channel=" + channel_id + "&gamecodenumb=" + gamecodenumb 
			+ "&notifyUrl=" + notifyurl+ "&appChannelId=" + appChannelId + "&userMac=" + Global.mac + "&userDeviceId=" + Global.deviceId;

			break;
			
			case 7: // registration
				String gamecodenumb2= (String) sendData.get("gamecodenumb");
				String code2 = (String) sendData.get("code");
				String notifyUrl = (String) sendData.get("notifyUrl");
				String password2 = (String) sendData.get("password");
				try {
					url = "https://android.sdk.game-vendor.example/mobile/user/register.html?channel=" + channel_id +"&code=" + URLEncoder.encode(code2, "UTF-8") 
							+ "&password=" + password2 + "&gamecodenumb=" + gamecodenumb2+ "&notifyUrl=" + notifyUrl+ "&appChannelId=" + appChannelId + "&userMac=" + Global.mac + "&userDeviceId=" + Global.deviceId;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;

		case 3: // change password
			String account3 = (String) sendData.get("code");
			String password3 = (String) sendData.get("password");
			try {
				url = "https://android.sdk.game-vendor.example/mobile/user/changePassword.html?code=" + URLEncoder.encode(account3, "UTF-8") + "&password=" + password3;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case 8: // enter server
			String serverId =(String) sendData.get("serverId");
			String code9 =(String) sendData.get("code");
			// gamecodenumb2 is declared in case 7, and the whole switch body is one scope, so
			// later cases can reuse the name. Each case must assign it before use, because jumping
			// straight to case 8 skips case 7's initializer.
			gamecodenumb2 =(String) sendData.get("currentcodenumb");
			try {
				url = "https://android.sdk.game-vendor.example/mobile/user/inServer.html?channel=" + channel_id +"&code=" + URLEncoder.encode(code9, "UTF-8") 
						+ "&serverId=" + serverId + "&currentcodenumb=" + gamecodenumb2+ "&appChannelId=" + appChannelId;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			break;
		case 9: // logout
			serverId =(String) sendData.get("serverId");
			code9 =(String) sendData.get("code");
			gamecodenumb2 =(String) sendData.get("currentcodenumb");
			try {
				url = "https://android.sdk.game-vendor.example/mobile/user/logout.html?channel=" + channel_id +"&code=" + URLEncoder.encode(code9, "UTF-8") 
						+ "&serverId=" + serverId + "&currentcodenumb=" + gamecodenumb2+ "&appChannelId=" + appChannelId;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			break;
		case 10: // enter game
			serverId =(String) sendData.get("serverId");
			code9 =(String) sendData.get("code");
			gamecodenumb2 =(String) sendData.get("currentcodenumb");
			try {
				// Unlike the enter-server and logout cases, this URL carries no appChannelId.
				url = "https://android.sdk.game-vendor.example/mobile/user/inGame.html?channel=" + channel_id +"&code=" + URLEncoder.encode(code9, "UTF-8") 
						+ "&serverId=" + serverId + "&currentcodenumb=" + gamecodenumb2;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
			break;
		case 11: // verify login token
			
			String verifyToken = (String) sendData.get("token");
			String account7 = (String) sendData.get("code");
			String appId7= (String) sendData.get("currentcodenumb");
			String password6 = (String) sendData.get("password");
			String notify_url = (String) sendData.get("notifyUrl");
			try {
				// notifyUrl is encoded here because it is itself a URL, and its own ? and &
				// characters would otherwise split the outer query. Both "code" and "notifyUrl"
				// must be non-null.
				url = "https://android.sdk.game-vendor.example/mobile/user/verifyToken.html?channel=" + channel_id +"&code=" + URLEncoder.encode(account7, "UTF-8") + "&verifyToken=" + verifyToken + "&currentcodenumb=" + appId7 + "&password=" + password6 + "&notifyUrl=" + URLEncoder.encode(notify_url, "UTF-8") + "&appChannelId=" + appChannelId;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case 12: // report role info
			JSONObject  jsonObject= new JSONObject();
			
			// String.valueOf turns missing keys into "null" instead of throwing, so a role map
			// with gaps still produces a URL.
			code9 =String.valueOf(sendData.get("code"));
			String appid= String.valueOf(sendData.get("app_id"));
			String rolename =String.valueOf(sendData.get("roleName"));
			final String level =String.valueOf(sendData.get("level"));
			final String  server =String.valueOf(sendData.get("serverId"));
			final String createtime=String.valueOf(sendData.get("createtime"));
			
      try {
			
              jsonObject.put("code", code9);
	        
              jsonObject.put("roleName", rolename);

              jsonObject.put("level", level);
       
              jsonObject.put("serverId", server);
		
              jsonObject.put("createtime", createtime);
		
              jsonObject.put("app_id", appid);
	
		  }catch (JSONException e) {
			  e.printStackTrace();
		  }
            
       try {
			// The whole JSON object travels as one encoded notifyData parameter. For example,
			// {"level":"5"} is sent as %7B%22level%22%3A%225%22%7D.
			url = "https://android.sdk.game-vendor.example/GameCallBack/callback.html?notifyData="+URLEncoder.encode(jsonObject.toString(), "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			
			break;
			
		case 13: // request verification code

			String account11 = (String) sendData.get("code");
			String appId11= (String) sendData.get("gamecodenumb");
			String phoneNum11 = (String) sendData.get("phoneNum");
			try {
				url = "https://android.sdk.game-vendor.example/mobile/user/getVerifyCode.html?code=" + URLEncoder.encode(account11, "UTF-8")  + "&currentcodenumb=" + appId11 + "&phoneNum=" + phoneNum11;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;

			
		case 14: // bind phone

			String account12 = (String) sendData.get("code");
			String appId12= (String) sendData.get("gamecodenumb");
			String phoneNum12= (String) sendData.get("phoneNum");
			String password12 = (String) sendData.get("password");

			String verifyCode12 = (String) sendData.get("verifyCode");
			try {
				// This is the only case that passes the password through MD5.md5 before putting it
				// in the query; the other cases append it as received.
				url = "https://android.sdk.game-vendor.example/mobile/user/bind.html?code=" + URLEncoder.encode(account12, "UTF-8") + "&password=" + MD5.md5(password12) + "&currentcodenumb=" + appId12 + "&verifyCode=" + verifyCode12+ "&phoneNum=" + phoneNum12;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			break;
		case 19: // continue binding
			
			String account13 = (String) sendData.get("code");
			String appId13= (String) sendData.get("gamecodenumb");
			String phoneNum13= (String) sendData.get("phoneNum");
			try {
				url = "https://android.sdk.game-vendor.example/mobile/user/continueBind.html?code=" + URLEncoder.encode(account13, "UTF-8")  + "&currentcodenumb=" + appId13 + "&phoneNum=" + phoneNum13;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case 15: // check phone binding
			
			String account14 = (String) sendData.get("code");

			try {
				url = "https://android.sdk.game-vendor.example/mobile/user/isBindPhone.html?code=" + URLEncoder.encode(account14, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case 16: // unbind phone

			String account15= (String) sendData.get("code");
			String phoneNum15 = (String) sendData.get("phoneNum");
			try {
				url = "https://android.sdk.game-vendor.example/mobile/user/unBindPhone.html?code=" + URLEncoder.encode(account15, "UTF-8") + "&phoneNum=" + phoneNum15;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case 17: // message count

			String account16= (String) sendData.get("code");
			// Reuses the gamecodenumb variable declared in case 2, assigning it first for the same
			// scope reason as gamecodenumb2.
			gamecodenumb= (String) sendData.get("gamecodenumb");
			url = "https://android.sdk.game-vendor.example/homejson/Client/getMsgNum.html?gamecodenumb=" + gamecodenumb + "&code=" +account16;
			System.out.println("获取消息数目"+url);
			break;
			
case 18: // message list

			String account17= (String) sendData.get("code");
			gamecodenumb= (String) sendData.get("gamecodenumb");
			url = "https://android.sdk.game-vendor.example/homejson/Client/getMsgList.html?gamecodenumb=" + gamecodenumb + "&code=" +account17;
			System.out.println("获取消息列表"+url);
			break;
			
			case 20: // gift list
				gamecodenumb= (String) sendData.get("gamecodenumb");
				url = "https://android.sdk.game-vendor.example/homejson/Client/getGiftList.html?gamecodenumb=" + gamecodenumb;
				break;
				
			case 21: // gift detail
				// The cast checks for Long and then unboxes, so the stored value must be a Long;
				// getGiftDetail's long argument is autoboxed to one. A stored Integer would throw
				// ClassCastException, and a missing key would throw NullPointerException.
				long id=(Long) sendData.get("gameId");
				url = "https://android.sdk.game-vendor.example/homejson/Client/getGiftDetail.html?id=" + id;
				break;
				
			case 22: // gift servers
                 // Casting an Object to the primitive long performs the same checked cast to Long
                 // followed by unboxing.
                 long sid=(long) sendData.get("gameId");
				
				 long  typeId = (Long) sendData.get("typeId");
				
				
				url="https://android.sdk.game-vendor.example/homejson/Client/getServers.html?id=" + sid+ "&typeId=" +  typeId ;
				break;
		case 23: // claim gift
                 long sgameId=(long) sendData.get("gameId");
			
				 long  styleId = (Long) sendData.get("typeId");
				 // Kept boxed, so a missing serverId is written as "null" instead of throwing
				 // during unboxing.
				 Long serverid=(Long) sendData.get("serverId");

				 String code17= (String) sendData.get("code");
				
				url="https://android.sdk.game-vendor.example/homejson/Client/doGetGift.html?id=" + sgameId+ "&typeId=" +  styleId +"&serverId=" +  serverid +"&code=" + code17;
				break;

		default:
			break;
		}

		return url;
	}

	@Override
	protected String getBody(int action, Map<String, Object> sendData) {
		return null;
	}

	@Override
	protected Object handleData(int action, Map<String, Object> sendData, Response response) {
	   return null;
	}

	 /**
	  * The caller chooses the action, and both listeners are handed to the two-listener send
	  * overload. getUrl reads only "code", "password" and "currentcodenumb" for action 1.
	  */
	 public void doLogin(int action,String account,String password,final String appId,
			final  String notifyUrl, final IHttpListener listener,final IHttpListener localhttpListener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 sendData.put("password", password);
		 sendData.put("currentcodenumb", appId);
		 sendData.put("notifyUrl", notifyUrl);
		 send(action, sendData, listener,localhttpListener);
	}

	 public void doAutoRegister(final int action,String gamecodenumb,final String notifyurl,
				final  IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("gamecodenumb",gamecodenumb);
		 sendData.put("notifyUrl",notifyurl);
		 send(action, sendData, listener);
	}
	 
	 public void doRegister(final int action,final String gamecodenumb,final String account,
				final String password,final String notifyUrl, final IHttpListener listener,final IHttpListener localhttpListener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("gamecodenumb",gamecodenumb);
		 sendData.put("code", account);
		 sendData.put("password", password);
		 sendData.put("notifyUrl", notifyUrl);
		 send(action, sendData, listener,localhttpListener);
	}

	 public void doChange(final int action,final String account,final String password, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 sendData.put("password", password);
		 send(action, sendData, listener);
	}

	 public void doPayGameInfo(final int action,final String codeNumb, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("codeNumb", codeNumb);
		 send(action, sendData, listener);
	}

	 /**
	  * Fixed to action 8, the enter-server case in getUrl; doLogout and doInGame below likewise
	  * fix actions 9 and 10.
	  */
	 public void doInServer(final String serverId,final String account,final String appId, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("serverId", serverId);
		 sendData.put("code", account);
		 sendData.put("currentcodenumb", appId);
		 send(8, sendData, listener);
	}
	 
	 public void doLogout(final String serverId,final String account,final String appId, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("serverId", serverId);
		 sendData.put("code", account);
		 sendData.put("currentcodenumb", appId);
		 send(9, sendData, listener);
	}
	 
	 public void doInGame(final String serverId,final String account,final String appId, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("serverId", serverId);
		 sendData.put("code", account);
		 sendData.put("currentcodenumb", appId);
		 send(10, sendData, listener);
	}
	
	 public void doLoginVerify(final String account,final String appId, final String verifyToken, final String password, 
			 final String notify_url, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 sendData.put("currentcodenumb", appId);
		 sendData.put("token", verifyToken);
		 sendData.put("password", password);
		 sendData.put("notifyUrl", notify_url);
		 send(11, sendData, listener);
	}

	 /**
	  * The caller's map is forwarded unchanged as action 12 data. getUrl reads its code, app_id,
	  * roleName, level, serverId and createtime keys into the JSON payload.
	  */
	 public void userRoleInfo(final HashMap<String, Object> map,  final IHttpListener listener) {
		  System.out.println(map.toString());
		 send(12, map, listener);
		 
	}
	 
	 /**
	   * 发送网络请求 获取验证码
	   */ 
	 public void doGetVerify(final int action, final String account, final String appId,  final String phoneNum, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 // Stored under "gamecodenumb", which getUrl's cases 13, 14 and 19 send as the
		 // currentcodenumb query parameter.
		 sendData.put("gamecodenumb", appId);
		 sendData.put("phoneNum", phoneNum);
		 send(action, sendData, listener);
	 }
	 public void doContinueBind(final int action, final String account, final String appId,  final String phoneNum,final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 sendData.put("gamecodenumb", appId);
		 sendData.put("phoneNum", phoneNum);
		 send(action, sendData, listener);
	 }
	 /**
	  * The password is stored as given; getUrl's case 14 hashes it while building the URL.
	  */
	 public void doBandSubmit(final int action, final String account,final String appId, final String password,  final String verifyCode,final String phoneNum,final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 sendData.put("gamecodenumb", appId);
		 sendData.put("verifyCode", verifyCode);
		 sendData.put("password", password);
		 sendData.put("phoneNum", phoneNum);
		 send(action, sendData, listener);
	 }
	 public void isBandPhone(final int action, final String account,final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 send(action, sendData, listener);
	 }
     public void unbind(final int action, final String account, final String phoneNum, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 sendData.put("phoneNum", phoneNum);
		 send(action, sendData, listener);
	 }
     public void getMsgNum(final int action, final String account, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 // Takes the static app_Id rather than a parameter, so the value comes from the last
		 // getInstance call.
		 sendData.put("gamecodenumb", app_Id);
		 send(action, sendData, listener);
	 }
     public void getMsgList(final int action, final String account, final IHttpListener listener) {
		 HashMap<String, Object> sendData = new HashMap<String, Object>();
		 sendData.put("code", account);
		 sendData.put("gamecodenumb", app_Id);
		 send(action, sendData, listener);
	 }
     /**
      * This parameter shadows the static app_Id, so the gift list uses the caller's value and not
      * the session's.
      */
     public void getGiftList(int action, String app_Id, IHttpListener listener){
    	 HashMap<String, Object> sendData = new HashMap<String, Object>();
    	
		 sendData.put("gamecodenumb", app_Id);
		 send(action, sendData, listener);
     }

     public void getGiftDetail(int action, long id, IHttpListener listener){
    	 HashMap<String, Object> sendData = new HashMap<String, Object>();
    
    	 // The long is autoboxed to Long, which getUrl's cases 21 to 23 cast back and unbox.
    	 sendData.put("gameId", id);
    	 send(action, sendData, listener);
     }
     public void getServers(int action, long id, long typeId, IHttpListener listener){
    	 HashMap<String, Object> sendData = new HashMap<String, Object>();
    	
    	 sendData.put("gameId", id);
    	 sendData.put("typeId", typeId);
    	 send(action, sendData, listener);
     }
     public void doGetGift(int action, long id, long typeId, long serverId, String code, IHttpListener listener){
    	 HashMap<String, Object> sendData = new HashMap<String, Object>();
    	
    	 sendData.put("gameId", id);
    	 sendData.put("typeId", typeId);
    	 sendData.put("serverId", serverId);
    	 sendData.put("code", code);
    	 send(action, sendData, listener);
     }
}
