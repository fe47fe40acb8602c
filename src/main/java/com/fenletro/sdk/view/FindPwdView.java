/*
 * Password-reset screen. One button sends a phone number to ask for an SMS code; another posts the
 * phone, that code and the MD5 of the new password, then goes back on success. After a code is
 * sent, the button is hidden and a label counts down from 60. A background thread posts each
 * second to mHandler, which updates the views on the main thread and shows the button again at 0.
 * onPause sets a flag that makes the thread post 0 at once and stop.
 */
package com.fenletro.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.sdk.manager.MiddleManager;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.MD5;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

@SuppressLint("HandlerLeak")
public class FindPwdView extends BaseView {
	
	private Button back;
	private Button code;
	private Button reset;
	private EditText phone;
	private EditText code_txt;
	private EditText new_pwd;
	private TextView code_s;
	
	public FindPwdView(Context context) {
		super(context);
	}

	@Override
	public int getID() {
		return 0;
	}

	@Override
	protected void init() {
		// The layout and all ids are looked up by resource name through FileUtil. The layout is
		// inflated with a null parent, so getChild supplies its layout params.
		showInMiddle= (ViewGroup) View.inflate(context, FileUtil.getResIdFromFileName(context, "layout", "lewan_find_pwd_port"), null);
		back=(Button) findViewById(FileUtil.getResIdFromFileName(context, "id", "back"));
		code=(Button) findViewById(FileUtil.getResIdFromFileName(context, "id", "get_code"));
		reset=(Button) findViewById(FileUtil.getResIdFromFileName(context, "id", "reset_pwd"));
		phone=(EditText) findViewById(FileUtil.getResIdFromFileName(context, "id", "edit_phone"));
		code_txt=(EditText) findViewById(FileUtil.getResIdFromFileName(context, "id", "edit_code"));
		new_pwd=(EditText) findViewById(FileUtil.getResIdFromFileName(context, "id", "edit_new_pwd"));
		code_s=(TextView) findViewById(FileUtil.getResIdFromFileName(context, "id", "get_code_s"));
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		code.setOnClickListener(this);
		reset.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks are matched by reference against the button fields.
		if(v==back){
			MiddleManager.getInstance().goBack();
		}else if(v==code){
			String phones=phone.getText().toString().trim();
			// The empty case is checked first so it gets its own message before the format check.
			if(TextUtils.isEmpty(phones)){
				showToast("请输入已绑定的手机号");
			}else if(!isMobileNum(phones)){
				showToast("手机号格式不正确");
			}else{
				showDialog();
				
				RequestParams params=HttpManager.platformParams("https://android.sdk.vendor.example/mobile/user/verifycodeByphone.html");
				params.addBodyParameter("phoneNum", phones);
				params.addBodyParameter("currentcodenumb", "YOUR_APP_ID");
				
				x.http().post(params, new CommonCallback<String>() {
					
					@Override
					public void onSuccess(String result) {
						closeDialog();
						
						try {
							
							JSONObject json=new JSONObject(result);
							// A successful send swaps the button for the countdown label. This
							// stops a second request until the countdown ends.
							if(json.getBoolean("success")){
								code.setVisibility(View.GONE);
								code_s.setVisibility(View.VISIBLE);
								showToast("我们已向您的手机发送短信验证码,请注意查收");
								codetime();
							}else{
								showToast(json.getString("msg"));
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							showToast("发送验证码失败");
						}
						
					}
					
					@Override
					public void onFinished() {
						
					}
					
					@Override
					public void onError(Throwable ex, boolean isOnCallBack) {
						
						closeDialog();
						// Only HTTP errors raise a toast. For example, 503 gives "server busy" and
						// 404 gives the connection message. Any other failure only closes the
						// dialog.
						if (ex instanceof HttpException) { // 网络错误
							HttpException httpEx = (HttpException) ex;
							int responseCode = httpEx.getCode();
							if (responseCode >= 500) {
								showToast("服务器繁忙");
							} else {
								showToast("网络异常,请检查您的网络连接是否打开");
							}
						}
					}
					
					@Override
					public void onCancelled(CancelledException cex) {
						
					}
				});
			}
		}else if(v==reset){
			String phones=phone.getText().toString().trim();
			// This local shadows the Button field code inside this branch.
			String code=code_txt.getText().toString().trim();
			String pwd=new_pwd.getText().toString().trim();
			
			if(TextUtils.isEmpty(phones)){
				showToast("手机号不能为空");
			}else if(TextUtils.isEmpty(code)){
				showToast("验证码不能为空");
			}else if(TextUtils.isEmpty(pwd)){
				showToast("密码不能为空");
			}else if(!isMobileNum(phones)){
				// Format is checked last, so an empty field always gets the more specific empty
				// message.
				showToast("手机号格式不正确");
			}else{
				showDialog();
				
				RequestParams params=HttpManager.platformParams("https://android.sdk.vendor.example/mobile/user/resetPwd.html");
				params.addBodyParameter("phoneNum", phones);
				params.addBodyParameter("verifyCode", code);
				params.addBodyParameter("currentcodenumb", "YOUR_APP_ID");
				// The new password is sent as its MD5 hash, not as typed.
				params.addBodyParameter("password", MD5.md5(pwd));
				
				x.http().post(params, new CommonCallback<String>() {
					
					@Override
					public void onSuccess(String result) {
						closeDialog();
						try {
							
							JSONObject json=new JSONObject(result);
							if(json.getBoolean("success")){
								showToast("重置成功");
								MiddleManager.getInstance().goBack();
							}else{
								showToast(json.getString("msg"));
							}
							
						} catch (JSONException e) {
							// A response that is not valid JSON only closes the dialog and shows
							// no message.
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFinished() {
						
					}
					
					@Override
					public void onError(Throwable ex, boolean isOnCallBack) {
						
						closeDialog();
						if (ex instanceof HttpException) { // 网络错误
							HttpException httpEx = (HttpException) ex;
							int responseCode = httpEx.getCode();
							if (responseCode >= 500) {
								showToast("服务器繁忙");
							} else {
								showToast("网络异常,请检查您的网络连接是否打开");
							}
						}
					}
					
					@Override
					public void onCancelled(CancelledException cex) {
						
					}
				});
			}
		}
	}
	
	//验证手机号是否合格
	private boolean isMobileNum(String num){
		// Accepts exactly 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more digits. For
		// example, 13812345678 matches, while 16012345678 and 1381234567 do not. Callers trim the
		// input first.
		Pattern p = Pattern.compile("^(1[34578][0-9])\\d{8}$");
		Matcher m = p.matcher(num);
		return m.matches();
	}
	
	/**
	 * 验证码倒计时
	 */
	private boolean isPaused=false;
	
	public void onPause(){
		super.onPause();
		// The countdown thread reads this flag once per tick.
		isPaused=true;
	}
	
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				// obj carries the seconds left as an Integer, shown as the label text.
				int i=(Integer) msg.obj;
				code_s.setText(i+"");
				
				// At 0 the label is hidden and the button returns, whether the count ran out or
				// was cut short by a pause.
				if(i==0){
					//验证码重新可以点击
					code.setVisibility(View.VISIBLE);
					code_s.setVisibility(View.GONE);
				}
			}
		};
	};
	
	private void codetime(){
		new Thread(){
			public void run() {
				// Counts from 60 down to 0, which is 61 messages about a second apart, so the
				// button returns after about a minute.
				for(int i=60;i>=0;i--){
					// The flag is checked before each tick, so a pause takes effect within about
					// one second. The 0 message goes through mHandler because views may only
					// change on the main thread.
					if(isPaused){
						//验证码重新可以点击: 视图只在主线程改, 交给mHandler按0秒处理
						mHandler.sendMessage(mHandler.obtainMessage(1, 0));
						break;
					}
					
					Message message=Message.obtain();
					message.what=1;
					message.obj=i;
					mHandler.sendMessage(message);
					// The thread also sleeps after sending 0 and only then leaves the loop.
					SystemClock.sleep(1000);
				}
			};
		}.start();
	}
}
