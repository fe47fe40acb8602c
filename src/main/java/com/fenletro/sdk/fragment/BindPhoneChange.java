/*
 * Replaces the phone number bound to the current user. The screen shows the old number masked,
 * sends a verification code to it, then submits that code together with a new number. Each request
 * is built with HttpManager.platformParams and posted with x.http().post; it opens a progress
 * dialog with showDialog, and onError or onSuccess closes it. A sent code swaps the send button
 * for a countdown label, fed by a background thread in codetime through mHandler. A change either
 * finishes the activity and stores the new number in Global.contact, or asks for confirmation and
 * retries through continuechangeBind.
 */
package com.fenletro.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class BindPhoneChange extends UserCenterBaseFragment implements OnClickListener {
	private EditText newPhoneNum;
	private TextView oldPhoneNum;
	private Button changeVc;
	private TextView changeVc_s;
	private EditText changeInputVc;
	private Button changeCancel;
	private Button changOk;
	/**
	 * Holds the trimmed new number from the last OK click that passed the empty check; changePhone
	 * receives it as an argument.
	 */
	private String phoneNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout and every view id are looked up by resource name at runtime, so the names in
		// these calls must match the packaged resources exactly.
		int id = FileUtil.getResIdFromFileName(getActivity(), "layout", "lewan_change_phone");
		ViewGroup showInMiddle = (ViewGroup) View.inflate(getActivity(), id, null);
		initChangePhone(showInMiddle);
		return showInMiddle;
	}

	private void initChangePhone(ViewGroup showInMiddle) {
			newPhoneNum = (EditText) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_newPhoneNum"));
			oldPhoneNum = (TextView) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_oldPhoneNum"));
			changeVc = (Button) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_change"));
			changeVc_s = (TextView) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_change_s"));
			changeInputVc = (EditText) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_changebang_input_vc"));
			changeCancel = (Button) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_changebang_cancel"));
			changOk = (Button) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_changebang_ok"));
			changeVc.setOnClickListener(this);
			changeCancel.setOnClickListener(this);
			changOk.setOnClickListener(this);
		
	}
	private void initchangePhoneData() {
		// Runs from onActivityCreated, after onCreateView has filled the view fields.
		// Global.contact needs at least seven characters or substring throws; for example
		// "12345678901" is shown as "123****8901".
		newPhoneNum.setText("");
		// Mask the middle four digits of the bound number
		oldPhoneNum.setText(Global.contact.substring(0, 3) + "****" + Global.contact.substring(7));
		changeInputVc.setText("");
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initchangePhoneData();
	}
	@Override
	public void onClick(View v) {
		// Buttons are matched by reference to the fields set in initChangePhone.
		if(v == changeVc){
			getupdBindNum();
		}else if(v == changeCancel){
			getActivity().finish();
		}else if(v == changOk){
			phoneNumber = newPhoneNum.getText().toString().trim();
			String code = changeInputVc.getText().toString().trim();
			// Checks run in this order and stop at the first failure: an empty number, then a
			// number isMobileNum rejects, then an empty code. Only the number's format is checked,
			// not the code's.
			if(TextUtils.isEmpty(phoneNumber)){
				showToast("请输入新手机号!");
			}else if(!isMobileNum(phoneNumber)){
				showToast("新手机号不合法");
			}else if(TextUtils.isEmpty(code)){
				showToast("请输入验证码");
			}else{
				changePhone(code,phoneNumber);
			}
		}
	}
	/**
	 * Requests a code for the currently bound number, Global.contact, not the number typed into
	 * the new-number field.
	 */
	private void getupdBindNum() {
		showDialog();
		RequestParams params = HttpManager.platformParams("https://sdk.vendor.example/mobile/user/code_updBind.html");
		params.addBodyParameter("code",Global.userName);
		params.addBodyParameter("currentcodenumb",Global.mAppId);
		params.addBodyParameter("phoneNum",Global.contact);
		x.http().post(params, new CommonCallback<String>() {

			@Override
			public void onCancelled(CancelledException cex) {
				
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallack) {
				closeDialog();
				// An HTTP status of 500 or more shows the busy-server message, any other HTTP
				// status shows the network message, and any other Throwable, such as a timeout,
				// shows the timeout message.
				if (ex instanceof HttpException) { 
					HttpException httpEx = (HttpException) ex;
					int responseCode = httpEx.getCode();
					if(responseCode >= 500){
						showToast("服务器繁忙");
					}else{
						showToast("网络异常,请检查您的网络连接是否打开");
					}
				} else {
					showToast("连接超时,请稍后重试!!!");
				}
			}

			@Override
			public void onFinished() {
				
			}

			@Override
			public void onSuccess(String result) {
				closeDialog();
				JSONObject json;
				try {
					json = new JSONObject(result);
					// Only success true with an empty msg counts as sent and starts the countdown.
					// A non-empty msg is shown as a toast instead. A missing success or msg key
					// throws JSONException, which leads to the send-failed toast.
					if (json.getBoolean("success")) {
						String msg = json.getString("msg");
						if(TextUtils.isEmpty(msg)){
							showToast("我们已向您的手机发送短信验证码,请注意查收");
							// Hiding the button prevents another request while the countdown runs;
							// mHandler shows it again when the count reaches zero.
							changeVc.setVisibility(View.GONE);
							changeVc_s.setVisibility(View.VISIBLE);
							codetime();
						}else{
							showToast(msg);
						}
					} else {
						showToast(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("发送验证码失败");
				}
			
			}
		});
	}
	
	/**
	 * Sends the code, the old number and the new number. The server's answer decides between
	 * finishing and asking the user to confirm.
	 */
	private void changePhone(String verification,String newphone) {
		RequestParams params = HttpManager.platformParams("https://sdk.vendor.example/mobile/user/upd_bindPhone.html");
		params.addBodyParameter("code",Global.userName);
		params.addBodyParameter("currentcodenumb", Global.mAppId);
		params.addBodyParameter("verifyCode", verification);
		params.addBodyParameter("oldPhoneNum", Global.contact);
		params.addBodyParameter("newPhoneNum", newphone);
		
		showDialog();
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException cex) {
			}			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				if (ex instanceof HttpException) { 
					HttpException httpEx = (HttpException) ex;
					int responseCode = httpEx.getCode();
					if(responseCode >= 500){
						showToast("服务器繁忙");
					}else{
						showToast("网络异常,请检查您的网络连接是否打开");
					}
				} else {
					showToast("连接超时,请稍后重试!!!");
				}
			}	
			@Override
			public void onFinished() {
			}
			@Override
			public void onSuccess(String result) {
				closeDialog();
				
				JSONObject json;
				try {
					json = new JSONObject(result);
					if (json.getBoolean("success")) {
						String msg = json.getString("msg");
						// With success true, an empty msg means the change is done. A non-empty
						// msg becomes the title of the confirmation dialog, whose text says
						// continuing unbinds the number from its previous account.
						if(TextUtils.isEmpty(msg)){
							showToast("更改绑定手机成功");
							// Global.contact is updated only after the server confirms, so later
							// requests and the masked display use the new number.
							Global.contact = newphone;
							getActivity().finish();
						}else{
							showConfirmDialog(msg);
						}
					} else {
						showToast(json.getString("msg"));
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("更改绑定手机失败");
				}
			}
		});
	}
	/**
	 * Created without a Looper argument, so it runs handleMessage on the thread that built the
	 * fragment. That lets codetime's worker thread change views safely through it. msg.obj is
	 * always the boxed Integer codetime puts there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int seconds = (Integer) msg.obj;
			changeVc_s.setText(seconds+"");
			// Zero is the last value codetime sends, so this is where the send button comes back.
			if(seconds == 0){
				changeVc.setVisibility(View.VISIBLE);
				changeVc_s.setVisibility(View.GONE);
			}
		};
	};
	private void showConfirmDialog(String title){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(FileUtil.getResIdFromFileName(getActivity(), "drawable", "lewan_logo"));
		builder.setTitle(title);
		builder.setMessage("继续绑定,则自动与原帐号解绑");
		// Cancelling only dismisses the dialog and re-enables the new-number field. No request is
		// sent.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {     
            public void onClick(DialogInterface dialog, int which) {     
            	newPhoneNum.setEnabled(true);
            }   
       });     
            builder.setPositiveButton("继续绑定", new DialogInterface.OnClickListener() {     
                public void onClick(DialogInterface dialog, int which) {
                	// The inputs are read again here rather than taken from phoneNumber, and they
                	// are not validated a second time.
                	String newphone = newPhoneNum.getText().toString().trim();
            		String code = changeInputVc.getText().toString().trim();
                	continuechangeBind(code,newphone);
                 }   
            });      
            builder.show();
	}
	/**
	 * Sends the same parameters as changePhone to a different endpoint. On success the msg is
	 * ignored, and success true alone completes the change.
	 */
	private void continuechangeBind(String verification,String newphone) {
		RequestParams params = HttpManager.platformParams("https://sdk.vendor.example/mobile/user/continueUPD_bind.html");
		params.addBodyParameter("code",Global.userName);
		params.addBodyParameter("currentcodenumb", Global.mAppId);
		params.addBodyParameter("verifyCode", verification);
		params.addBodyParameter("oldPhoneNum", Global.contact);
		params.addBodyParameter("newPhoneNum", newphone);
		showDialog();
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException cex) {
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				if (ex instanceof HttpException) { 
					HttpException httpEx = (HttpException) ex;
					int responseCode = httpEx.getCode();
					if(responseCode >= 500){
						showToast("服务器繁忙");
					}else{
						showToast("网络异常,请检查您的网络连接是否打开");
					}
				} else {
					showToast("连接超时,请稍后重试!!!");
				}
			}
			@Override
			public void onFinished() {
			}
			@Override
			public void onSuccess(String result) {
				closeDialog();
				JSONObject json;
				try {
					json = new JSONObject(result);
					if (json.getBoolean("success")) {
						showToast("更改绑定手机成功");
						Global.contact = newphone;
						getActivity().finish();
					} else {
						showToast(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("更改绑定手机失败");
				}
			}
		});
	}
	// Counts down 60 seconds before another code can be requested
	private void codetime() {
		new Thread(){
			public void run() {
				// Runs 61 times, for i from 60 down to 0, sleeping one second after each message.
				// The label therefore shows 60 through 0, and the button returns about sixty
				// seconds after the code was sent.
				for(int i =60;i>=0;i--){
					Message msg = Message.obtain();
					msg.obj = i;
					mHandler.sendMessage(msg);
					SystemClock.sleep(1000);
				}
			};
		}.start();
	}
	
}
