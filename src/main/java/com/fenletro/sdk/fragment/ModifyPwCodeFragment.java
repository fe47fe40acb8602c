/*
 * Runs the SMS-check step of changing the password. It shows the masked phone number, sends a code
 * to Global.contact on request, counts down 60 seconds before another code can be asked for, and
 * then checks the typed code with the server. Both requests send the user name, app id and phone
 * number as POST fields and show a progress dialog until they answer. A passed check swaps this
 * screen for ModifyPwFragment in the "userCenter" container, with a back-stack entry. Cancel
 * finishes the whole activity.
 */
package com.fenletro.sdk.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 认证验证码
 * 
 */
public class ModifyPwCodeFragment extends UserCenterBaseFragment implements
		View.OnClickListener {
	private TextView title;
	private TextView code_s;
	/**
	 * code asks for an SMS, and code_s shows the countdown in its place. GetNext submits the typed
	 * code, and Getcancel leaves.
	 */
	private Button code, GetNext, Getcancel;
	private EditText Getcode;
	/**
	 * Created on the first successful check and reused if the check passes again.
	 */
	private ModifyPwFragment modifyPw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int id = FileUtil.getResIdFromFileName(getActivity(), "layout",
				"lewan_update_pwd");
		ViewGroup showInMiddle = (ViewGroup) View.inflate(getActivity(), id,
				null);
		initUpdateView(showInMiddle);
		return showInMiddle;
	}

	private void initUpdateView(ViewGroup showInMiddle) {
		title = (TextView) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(getActivity(), "id", "changePwdcodetitle"));

		code = (Button) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(getActivity(), "id", "Getverificationcode"));
		code_s = (TextView) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(getActivity(), "id", "Getverificationcode_s"));

		GetNext = (Button) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(getActivity(), "id", "GetverificationNext"));
		Getcode = (EditText) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(getActivity(), "id", "Getcode"));
		Getcancel = (Button) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(getActivity(), "id", "GetverificationNextcancel"));
		Getcancel.setOnClickListener(this);
		code.setOnClickListener(this);
		GetNext.setOnClickListener(this);
	}

	private void initUpdateData() {
		// Keeps the first three characters and everything from index 7 on, with four stars between
		// them. For example, "12345678901" becomes "123****8901".
		title.setText("请输入"
				+ Global.contact.substring(0, 3) + "****" + Global.contact.substring(7)
				+ "收到的短信校验码");
		title.setGravity(Gravity.CENTER);
		// The input is emptied each time the activity is created again.
		Getcode.setText("");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUpdateData();
	}

	@Override
	public void onClick(View v) {
		if (v == code) {
			getCodeUpdate();
		} else if (v == GetNext) {
			String code = Getcode.getText().toString().trim();
			// Only a trimmed, non-empty code is sent. Otherwise a toast asks for one and no
			// request is made.
			if (TextUtils.isEmpty(code)) {
				showToast("请输入验证码");
			} else {
				determineverification(code);
			}
		} else if (v == Getcancel) {

			getActivity().finish();
		}

	}

	private void determineverification(String verification) {
		RequestParams params = HttpManager.platformParams("https://android.sdk.gamesdk.example/mobile/user/verify_checkCode.html");
		params.addBodyParameter("code", Global.userName);
		params.addBodyParameter("currentcodenumb", Global.mAppId);
		params.addBodyParameter("verifyCode", verification);
		params.addBodyParameter("phoneNum", Global.contact);
		showDialog();
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				// Only an HttpException shows a toast: status 500 or higher means the server is
				// busy, and any lower status gives the network message. Other failures just close
				// the dialog.
				if (ex instanceof HttpException) {
		            HttpException httpEx = (HttpException) ex;
		            if (httpEx.getCode() >= 500) {
		            	showToast("服务器繁忙");
		            }else {
		            	showToast("网络异常,请检查您的网络连接是否打开");
					}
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
					boolean success = json.getBoolean("success");
					if (success) {
						showModifyPwFragment();
					} else {
						// On failure the server's own "msg" text is shown.
						showToast(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("校验验证码失败");
				}
			}
		});

	}

	private void showModifyPwFragment() {
		FragmentTransaction ts = getActivity().getSupportFragmentManager().beginTransaction();
		// Adding to the back stack lets the back key return to this code screen from the password
		// screen.
		ts.addToBackStack(null);
		if(modifyPw == null){
			modifyPw = new ModifyPwFragment();
		}
		ts.replace(FileUtil.getResIdFromFileName(getActivity(), "id", "userCenter"), modifyPw);
		ts.commit();
		// Runs the replace at once instead of waiting for the next main-loop pass.
		getActivity().getSupportFragmentManager().executePendingTransactions();
	}

	private void getCodeUpdate() {
		RequestParams params = HttpManager.platformParams("https://android.sdk.gamesdk.example/mobile/user/code_updPwd.html");
		params.addBodyParameter("code", Global.userName);
		params.addBodyParameter("currentcodenumb", Global.mAppId);
		params.addBodyParameter("phoneNum", Global.contact);
		showDialog();
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				if (ex instanceof HttpException) {
		            HttpException httpEx = (HttpException) ex;
		            if (httpEx.getCode() >= 500) {
		            	showToast("服务器繁忙");
		            }else {
		            	showToast("网络异常,请检查您的网络连接是否打开");
					}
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
					boolean isSuccess = json.getBoolean("success");
					if (isSuccess) {
						showToast("我们已向您的手机发送短信验证码,请注意查收");
						// The send button is hidden while the countdown shows, so a second code
						// cannot be asked for until the count reaches 0.
						code.setVisibility(View.GONE);
						code_s.setVisibility(View.VISIBLE);
						codetime();
					} else {
						showToast(json.getString("msg"));
					}
				} catch (JSONException e) {
					showToast("发送验证码失败");

					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int seconds = (Integer) msg.obj; 
			code_s.setText(seconds + "");
			// At 0 the countdown view is hidden and the send button comes back.
			if (seconds == 0) {
				code.setVisibility(View.VISIBLE);
				code_s.setVisibility(View.GONE);
			}
		}

	};

	private void codetime() {
		new Thread() {
			public void run() {
				// Sends 61 messages, from 60 down to 0, one second apart. The first one goes out
				// at once, so the button returns about 60 seconds after the send succeeds.
				for (int i = 60; i >= 0; i--) {
					Message msg = Message.obtain();
					msg.obj = i;
					mHandler.sendMessage(msg);

					SystemClock.sleep(1000);

				}
			};
		}.start();
	}
	
}
