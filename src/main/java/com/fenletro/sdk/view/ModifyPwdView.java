/*
 * Lets a user change their password. init inflates the layout, prefills the account field from
 * getCurrentUser, and setListener routes both buttons to onClick. Pressing modify runs checkInfo
 * on the three fields, then posts the account, the old and new passwords (each passed through
 * MD5.md5) and a version flag to the server. On a success reply, the plaintext new password is
 * written to the current-user store, Global.password and the Regist rows whose code matches, and
 * the view navigates back. A failure reply shows the server's msg.
 */
package com.fenletro.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.domain.Regist;
import com.fenletro.sdk.manager.MiddleManager;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.MD5;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ModifyPwdView extends BaseView {
	
	private Button back, modify;
	private EditText editUser, editPwd, editNewPwd;

	public ModifyPwdView(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		// The layout is inflated first so the lookups below have views to find. Every id is
		// resolved by name at runtime through FileUtil.
		showInMiddle = (ViewGroup) View.inflate(context, FileUtil.getResIdFromFileName(context, "layout", "lewan_modify_pwd_port"), null);
		back = (Button) findViewById(FileUtil.getResIdFromFileName(context, "id", "back"));
		editUser = (EditText) findViewById(FileUtil.getResIdFromFileName(context, "id", "edit_user"));
		editPwd = (EditText) findViewById(FileUtil.getResIdFromFileName(context, "id", "edit_pwd"));
		editNewPwd = (EditText) findViewById(FileUtil.getResIdFromFileName(context, "id", "edit_new_pwd"));
		modify = (Button) findViewById(FileUtil.getResIdFromFileName(context, "id", "modify"));
		
		// Called at the end of init because it writes into editUser, which only exists after the
		// lookups above.
		initData();
	}

	@Override
	public void initData() {
		Regist currentUser = getCurrentUser();
		// With no stored user the account field stays empty, and the user must type the account
		// in.
		if(null != currentUser){
			editUser.setText(currentUser.code);
		}
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		modify.setOnClickListener(this);
		
	}

	@Override
	public int getID() {
		return 0;
	}
	
	@Override
	public void onClick(View v) {
		if(v == back) {
			MiddleManager.getInstance().goBack();
		} else if(v == modify) {
			doChangePs();
		}
	}

	private void doChangePs() {
		// userName and tempNewPassword are final because the asynchronous callback reads them
		// after this method has returned.
		final String userName = editUser.getText().toString();
		String tempPassword = editPwd.getText().toString();
		final String tempNewPassword = editNewPwd.getText().toString();
		
		// checkInfo shows its own toast when it fails, so nothing else happens here on false.
		if(checkInfo(userName, tempPassword, tempNewPassword)) {
			String password = MD5.md5(tempPassword);//md5接口
			String newPassword = MD5.md5(tempNewPassword);
		
			// The dialog opened here is closed only in onSuccess or onError. onFinished and
			// onCancelled leave it alone.
			showDialog();
			RequestParams params = HttpManager.platformParams("https://android.sdk.example/mobile/user/changePassword_updPwd.html");
			params.addBodyParameter("code", userName);
			// "password" carries the new hash and "oldPw" the old one, so swapping these two lines
			// would reverse the change.
			params.addBodyParameter("password", newPassword);
			params.addBodyParameter("oldPw", password);
			params.addBodyParameter("pwverison", "1");//密码加密的版本号
			// Each request gets a fresh random value from 0 to 999, sent as text such as "417".
			params.addBodyParameter("haha", new Random().nextInt(1000)+"");
			x.http().post(params, new Callback.CommonCallback<String>() {
				
				@Override
				public void onSuccess(String result) {
					closeDialog();
					try {
						JSONObject jsonObject = new JSONObject(result);//解析Json格式的数据
						boolean success = jsonObject.getBoolean("success");
						if(success) {//修改成功,刷新数据库
							Toast.makeText(context, "密码修改成功", Toast.LENGTH_LONG).show();
							// Local state receives the plaintext new password, not the hash sent
							// to the server.
							putCurrentUser(userName, tempNewPassword);
							Global.password = tempNewPassword;
							//根据code字段,对code中的user的password字段修改
							WhereBuilder whereBuilder = WhereBuilder.b("code", "=", userName);
							KeyValue keyValue = new KeyValue("password", tempNewPassword);
							// If this update throws DbException, the catch still navigates back.
							// The toast, putCurrentUser and Global.password changes have already
							// happened by then.
							db.update(Regist.class, whereBuilder, keyValue);
							MiddleManager.getInstance().goBack();
						} else {
							String msg = jsonObject.getString("msg");
							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						// Reached when the body is not JSON or lacks the "success" or "msg" key.
						// The view stays open.
						Toast.makeText(context, "数据丢失了,请检查您的版本是不是最新版本", Toast.LENGTH_LONG).show();
						
					} catch (DbException e) {
						e.printStackTrace();
						MiddleManager.getInstance().goBack();
					}
					
				}
				
				@Override
				public void onFinished() {
					
				}
				
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					// Transport failures only close the dialog, with no message, leaving the user
					// on the form.
					closeDialog();
				}
				
				@Override
				public void onCancelled(Callback.CancelledException cex) {
					
				}
			});
		}
	}

	/**
	 * Checks run in order and stop at the first failure, showing one toast. For example, ("bob",
	 * "x", "12345") passes the empty checks and fails only because the new password has 5 < 6
	 * characters. The old password's length is not checked.
	 */
	public boolean checkInfo(String name, String password, String newPassword) {
		if(TextUtils.isEmpty(name)) {
			Toast.makeText(context, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if(TextUtils.isEmpty(password)) {
			Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if(TextUtils.isEmpty(newPassword)) {
			Toast.makeText(context, "新设置的密码不能为空", Toast.LENGTH_SHORT).show();
		}  else if(newPassword.length() < 6) {
			Toast.makeText(context, "新设置的密码不能小于六位", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

}
