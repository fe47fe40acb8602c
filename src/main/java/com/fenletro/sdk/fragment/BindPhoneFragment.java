/*
 * Shows the user's phone binding and runs the flow for binding a number. If Global.contact is set,
 * the screen shows that number masked and offers only a button that swaps in BindPhoneChange.
 * Otherwise the user enters a number and requests an SMS code with getBindNum. If the server
 * reports a message, showConfirmDialog lets the user rebind through sendContinueBindPhone. The
 * code is then submitted with doBandSubmit. The phoneNumber field is shared by all three requests.
 * Each sent code starts codetime, whose thread feeds mHandler a 60-second countdown that hides the
 * send button until it reaches zero.
 */
package com.fenletro.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.MD5;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class BindPhoneFragment extends UserCenterBaseFragment implements View.OnClickListener{

	private EditText bindAccount;
	private EditText bindPhNum;
	private EditText bindInputVc;
	private Button bindVc;
	private Button bindCancel;
	private Button bindOk;
	private Button bindchange;
	private View bind_linear;
	private TextView bindVc_s;
	/**
	 * Set from the number field in onClick and read later by the three requests, so it always
	 * holds the number the last code was requested for.
	 */
	private String phoneNumber;
	/**
	 * Created on first use and then reused, so repeated taps on the change button replace in the
	 * same instance.
	 */
	private BindPhoneChange bindChange;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout and every view id are looked up by resource type and name through FileUtil,
		// not through generated constants.
		int id = FileUtil.getResIdFromFileName(getActivity(), "layout", "lewan_bind_phone");
		ViewGroup showInMiddle = (ViewGroup) View.inflate(getActivity(), id, null);
		initBindPhoneView(showInMiddle);
		return showInMiddle;
	}
	
	private void initBindPhoneView(ViewGroup showInMiddle) {
		bindAccount = (EditText) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_name"));
		bindPhNum = (EditText) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_ph_vc"));
		bindInputVc = (EditText) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_input_vc"));
		bindVc = (Button) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_vc_image"));
		bindCancel = (Button) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_cancel"));
		bindOk = (Button) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_ok"));
		bindchange = (Button) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "Changethebinding"));
		bind_linear = showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_linear_th"));
		bindVc_s = (TextView) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "icon_bangding_vc_s"));
		bindchange.setOnClickListener(this);
		bindVc.setOnClickListener(this);
		bindCancel.setOnClickListener(this);
		bindOk.setOnClickListener(this);
	}
	
	private void initBindPhoneData(){
		bindAccount.setText(Global.userName);
		// Bound state: the field is disabled, the code row, send button, OK button and countdown
		// text are hidden, and only the change button is offered.
		if(!TextUtils.isEmpty(Global.contact)){
			// mask the middle four digits of the bound number
			bindPhNum.setText(Global.contact.substring(0, 3) + "****" + Global.contact.substring(7));
			bindPhNum.setEnabled(false);
			bind_linear.setVisibility(View.GONE);
			bindVc.setVisibility(View.GONE);
			bindOk.setVisibility(View.GONE);
			bindchange.setVisibility(View.VISIBLE);
			bindVc_s.setVisibility(View.GONE);
		}else{
			bindPhNum.setText("");
			bindInputVc.setText("");
			bindPhNum.setEnabled(true);
			bind_linear.setVisibility(View.VISIBLE);
			bindOk.setVisibility(View.VISIBLE);
			bindCancel.setVisibility(View.VISIBLE);
			bindchange.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so every view field used by initBindPhoneData is already
		// assigned.
		initBindPhoneData();
	}

	@Override
	public void onClick(View v) {
		if(v == bindVc){
			phoneNumber =  bindPhNum.getText().toString().trim();
			if (TextUtils.isEmpty(phoneNumber)) {
				showToast("请输入手机号!");
			}else if (!isMobileNum(phoneNumber)) {
				showToast("手机号不合法");
			}else{
				// Locks the number while a code request is pending. Failure paths in getBindNum
				// and the dialog's cancel button unlock it again.
				bindPhNum.setEnabled(false);
				getBindNum();
			}
		}else if(v == bindCancel){
			getActivity().finish();
		}else if(v == bindOk){
			// Re-read from the field, which stays disabled after a code was sent, so it still
			// holds that same number.
			phoneNumber =  bindPhNum.getText().toString().trim();
			String verification = bindInputVc.getText().toString().trim();
			if (TextUtils.isEmpty(verification)) {
				showToast("请输入验证码");
			}else{
				doBandSubmit(verification);
			}
		}else if(v == bindchange){
			FragmentTransaction ts = getActivity().getSupportFragmentManager().beginTransaction();
			// Added to the back stack so that Back returns to this fragment from BindPhoneChange.
			ts.addToBackStack(null);
			if(bindChange == null){
				bindChange = new BindPhoneChange();
			}
			ts.replace(FileUtil.getResIdFromFileName(getActivity(), "id", "userCenter"), bindChange);
			ts.commit();	
			// Runs the replace immediately instead of waiting for the next main-loop pass.
			getActivity().getSupportFragmentManager().executePendingTransactions();	
		}
	}
	
	private void getBindNum(){
		showDialog();
		RequestParams params = HttpManager.platformParams("https://android.sdk.example/mobile/user/verifyCode.html");
		params.addBodyParameter("code",Global.userName);
		params.addBodyParameter("currentcodenumb",Global.mAppId);
		params.addBodyParameter("phoneNum",phoneNumber);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
			   closeDialog();
			   try {
				JSONObject json = new JSONObject(result);
				// A success with an empty msg means the code was sent. A success with a non-empty
				// msg becomes the title of the rebind confirmation instead.
				if(json.getBoolean("success")){
					String msg = json.getString("msg");
					if(TextUtils.isEmpty(msg)){
						showToast("我们已向您的手机发送短信验证码,请注意查收");
						bindVc.setVisibility(View.GONE);
						bindVc_s.setVisibility(View.VISIBLE);
						codetime();
					}else{
						showConfirmDialog(msg);
					}
				}else{
					showToast(json.getString("msg"));
					bindPhNum.setEnabled(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast("发送验证码失败");
				bindPhNum.setEnabled(true);
			}
			}
			
			@Override
			public void onFinished() {
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				bindPhNum.setEnabled(true);
				// HTTP status 500 or above shows a server-busy toast, other HTTP errors show a
				// network toast, and any other exception shows a timeout toast.
				if(ex instanceof HttpException){
					HttpException httpEx = (HttpException)ex;
					if(httpEx.getCode()>=500){
						showToast("服务器繁忙");
					}else{
						showToast("网络异常,请检查您的网络连接是否打开");
					}
				}else{
					showToast("连接超时,请稍后重试!!!");
				}
			}
			
			@Override
			public void onCancelled(Callback.CancelledException cancelledEx) {
			}
		});
	}
	
	/**
	 * The negative button only unlocks the number field. The positive button resends for the same
	 * phoneNumber through the continue-bind endpoint.
	 */
	private void showConfirmDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(FileUtil.getResIdFromFileName(getActivity(), "drawable", "lewan_logo"));
		builder.setTitle(title);
		builder.setMessage("继续绑定,则自动与原帐号解绑");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bindPhNum.setEnabled(true);
			}
		});
		builder.setPositiveButton("继续绑定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendContinueBindPhone();
			}
		});
		builder.show();
	}
	
	private void sendContinueBindPhone(){
		showDialog();
		RequestParams params = HttpManager.platformParams("https://android.sdk.example/mobile/user/continueBind.html");
		params.addBodyParameter("code",Global.userName);
		params.addBodyParameter("currentcodenumb",Global.mAppId);
		params.addBodyParameter("phoneNum", phoneNumber);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				closeDialog();
				try {
					JSONObject json = new JSONObject(result);
					// On success it performs the same switch to the countdown as getBindNum, and
					// the number field stays locked.
					if(json.getBoolean("success")){
						bindVc.setVisibility(View.GONE);
						bindVc_s.setVisibility(View.VISIBLE);
						codetime();
						showToast("我们已向您的手机发送短信验证码,请注意查收");
					}else{
						showToast(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinished() {
				
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				// Errors that are not HttpException close the progress dialog without a toast.
				if(ex instanceof HttpException){
					HttpException httpEx = (HttpException)ex;
					if(httpEx.getCode()>=500){
						showToast("服务器繁忙");
					}else{
						showToast("网络异常,请检查您的网络连接是否打开");
					}
				}
			}
			
			@Override
			public void onCancelled(Callback.CancelledException cancelledEx) {
				
			}
		});
	}
	
	/**
	 * 绑定手机
	 */
	private void doBandSubmit(String verification) {
		RequestParams params = HttpManager.platformParams("https://android.sdk.example/mobile/user/bind.html");
		params.addBodyParameter("code", Global.userName);
		// The password goes out as the MD5 hash of Global.password, together with the code the
		// user typed.
		params.addBodyParameter("password", MD5.md5(Global.password));
		params.addBodyParameter("currentcodenumb", Global.mAppId);
		params.addBodyParameter("verifyCode", verification);
		params.addBodyParameter("phoneNum", phoneNumber);
		showDialog();
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				closeDialog();
				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")){
						showToast("绑定手机成功");
						// Records the new binding so the bound state shows when this screen is
						// opened again, then closes the hosting activity.
						Global.contact = phoneNumber;
						getActivity().finish();
					}else{
						showToast(json.getString("msg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				if(ex instanceof HttpException){
					HttpException httpEx = (HttpException)ex;
					if(httpEx.getCode()>=500){
						showToast("服务器繁忙");
					}else{
						showToast("网络异常,请检查您的网络连接是否打开");
					}
				}else{
					showToast("连接超时,请稍后重试!!!");
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}

		});
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int seconds = (Integer) msg.obj;
			bindVc_s.setText(seconds+"");
			if(seconds == 0){
				bindVc.setVisibility(View.VISIBLE);
				bindVc_s.setVisibility(View.GONE);
			}
		};
	};
	
	private void codetime(){
		// A new background thread per call posts 60, 59, …, 0, one second apart, which is 61
		// messages. Sleeping here keeps the UI thread free.
		new Thread(){
			public void run() {
				for(int i = 60 ; i>=0 ;i--){
					Message msg = Message.obtain();
					msg.obj = i;
					mHandler.sendMessage(msg);
					SystemClock.sleep(1000);
				}
			};
		}.start();
	}
}
