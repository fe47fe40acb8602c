/*
 * Drives the SDK login screen. init inflates the form, fills in any saved account and schedules an
 * automatic login two seconds later, and any button tap cancels it. Logins and registrations go
 * through HttpManagerImpl, and a successful registration logs in at once. A successful login fills
 * Global and builds the map for the game, then either opens RealIdentView or passes the map to
 * Global.loginCall and finishes the activity. A second listener then saves the account in the
 * regist table, and onResume completes a login that waited for a real-name check.
 */
package com.fenletro.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.domain.Regist;
import com.fenletro.sdk.manager.MiddleManager;
import com.fenletro.sdk.net.IHttpListener;
import com.fenletro.sdk.net.Response;
import com.fenletro.sdk.net.httpImpl.HttpManagerImpl;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.MD5;
import com.fenletro.sdk.util.RoundView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;

/**
 * 登录页: 登录, 快速登录, 注册, 找回和修改密码的入口
 */
public class LoginView extends BaseView {

	/**
	 * 游戏实现的登录回调
	 */
	public interface LoginStateInfo {
		// 登录成功: code, app_id, token, password, 可交给LwService.goLoginVerify校验
		void onLoginSuccess(HashMap<String, Object> loginInfo);

		// 离开了登录页
		void onLoginCancel();
	}

	// 快速登录前的等待时间
	private static final long AUTO_LOGIN_DELAY = 2000;

	// 快速登录等待中
	public boolean autoLoginPending;
	private EditText editUser, editPwd;
	private Button login, register, findPwd, modifyPwd;
	private Handler handler;
	/**
	 * Kept so that stopAutoLogin can take this exact task off the handler.
	 */
	private Runnable autoLogin;
	// 登录成功, 等待实名认证后交给游戏的数据
	private HashMap<String, Object> loginInfo;

	public LoginView(Context context) {
		super(context);
	}

	@Override
	public int getID() {
		return 0;
	}

	@Override
	protected void init() {
		showInMiddle = (ViewGroup) View.inflate(context, FileUtil.getResIdFromFileName(context, "layout", "lewan_login_port"), null);
		editUser = (EditText) findViewById(FileUtil.getResIdFromFileName(context, "id", "edit_user"));
		editPwd = (EditText) findViewById(FileUtil.getResIdFromFileName(context, "id", "edit_pwd"));
		login = (Button) findViewById(FileUtil.getResIdFromFileName(context, "id", "login"));
		register = (Button) findViewById(FileUtil.getResIdFromFileName(context, "id", "register"));
		findPwd = (Button) findViewById(FileUtil.getResIdFromFileName(context, "id", "find_pwd"));
		modifyPwd = (Button) findViewById(FileUtil.getResIdFromFileName(context, "id", "modify_pwd"));
		// Created before initData, which posts the auto login to it; a Handler built this way runs
		// tasks on the looper of the thread that called init.
		handler = new Handler();
		initData();
	}

	@Override
	public void initData() {
		final Regist currentUser = fillCurrentUser();
		if (currentUser != null) {
			// 有保存的帐号时稍后自动登录
			autoLoginPending = true;
			autoLogin = new Runnable() {
				@Override
				public void run() {
					// The flag is cleared before doLogin runs, so it reads false during the
					// request.
					autoLoginPending = false;
					doLogin(currentUser.code, currentUser.password);
				}
			};
			handler.postDelayed(autoLogin, AUTO_LOGIN_DELAY);
		}
	}

	@Override
	protected void setListener() {
		login.setOnClickListener(this);
		register.setOnClickListener(this);
		findPwd.setOnClickListener(this);
		modifyPwd.setOnClickListener(this);
	}

	/**
	 * 取消等待中的快速登录
	 */
	public void stopAutoLogin() {
		autoLoginPending = false;
		// Removing a task that already ran or was never posted does nothing, so every click can
		// call this.
		handler.removeCallbacks(autoLogin);
	}

	@Override
	public void onResume() {
		// 实名认证成功返回后完成登录
		if (loginInfo != null && Global.isRealIdent) {
			// loginInfo is only kept between a login that went to RealIdentView and finishLogin,
			// so this completes that login once Global.isRealIdent is true.
			finishLogin();
		} else {
			// 修改密码等页面返回后填入保存的帐号
			fillCurrentUser();
		}
	}

	/**
	 * 把保存的帐号和密码填入表单
	 */
	private Regist fillCurrentUser() {
		Regist currentUser = getCurrentUser();
		// When getCurrentUser gives null the form is left as it is, and initData then schedules no
		// auto login.
		if (currentUser != null) {
			editUser.setText(currentUser.code);
			editPwd.setText(currentUser.password);
		}
		return currentUser;
	}

	@Override
	public void onClick(View v) {
		// The pending auto login is cancelled first, so the user's tap wins over the saved
		// account.
		stopAutoLogin();
		// Both fields are trimmed, so a password of only spaces counts as empty.
		String account = editUser.getText().toString().trim();
		String pwd = editPwd.getText().toString().trim();
		// The checks run in order: the two password pages and one-click registration need no
		// input, and only then must account and password be filled. Account registration sends the
		// MD5 of the password.
		if (v == findPwd) {
			MiddleManager.getInstance().changeUI(FindPwdView.class);
		} else if (v == modifyPwd) {
			MiddleManager.getInstance().changeUI(ModifyPwdView.class);
		} else if (v == register && Global.registWay == 1) {
			// 一键注册
			((HttpManagerImpl) HttpManagerImpl.getInstance()).doAutoRegister(2, Global.mAppId, null, new RegisterListener(null));
		} else if (TextUtils.isEmpty(account)) {
			showToast("帐号不能为空");
		} else if (TextUtils.isEmpty(pwd)) {
			showToast("密码不能为空");
		} else if (v == register) {
			((HttpManagerImpl) HttpManagerImpl.getInstance()).doRegister(7, Global.mAppId, account, MD5.md5(pwd), null,
					new RegisterListener(pwd), null);
		} else {
			// Here v is the login button; the plain password is passed on, and doLogin hashes it.
			doLogin(account, pwd);
		}
	}

	private void doLogin(final String account, final String pwd) {
		// The MD5 is both sent to the platform and given to the game as password; the plain text
		// only goes to Global.password and the saved account.
		final String password = MD5.md5(pwd);
		IHttpListener listener = new ProgressListener() {
			@Override
			public void onResult(int action, Response response) {
				// On any failure answer has already shown a toast, and the login stops here.
				JSONObject json = answer(response);
				if (json == null) {
					return;
				}
				// The account code from the answer wins; the typed account is used only when the
				// answer has none.
				Global.userName = json.optString("code", account);
				Global.password = pwd;
				Global.contact = json.optString("contact");
				// A missing isRealIdent reads as 0, so the user counts as not verified.
				Global.isRealIdent = json.optInt("isRealIdent") == 1;
				loginInfo = new HashMap<String, Object>();
				loginInfo.put("code", Global.userName);
				loginInfo.put("app_id", Global.mAppId);
				loginInfo.put("token", json.optString("token"));
				loginInfo.put("password", password);
				// A real-name check is only needed when Global.realIdent is on and this user is
				// not yet verified; loginInfo then waits for onResume.
				if (Global.realIdent && !Global.isRealIdent) {
					MiddleManager.getInstance().changeUI(RealIdentView.class);
				} else {
					finishLogin();
				}
			}
		};
		// 登录成功的帐号保存为当前用户, 并存入userInfo.db
		IHttpListener localListener = new IHttpListener() {
			@Override
			public void onResult(int action, Response response) {
				try {
					// Checks success on its own and shows no toast; a body that is not JSON ends
					// in the catch. HttpManager calls this after the main listener, so the account
					// is saved after finishLogin has already run.
					if (response.error != null || !new JSONObject(response.body).getBoolean("success")) {
						return;
					}
					putCurrentUser(account, pwd);
					// The lookup by account makes a repeat login update the same row instead of
					// adding another; a new Regist gets its id from the database on save.
					Regist regist = db.selector(Regist.class).where("code", "=", account).findFirst();
					if (regist == null) {
						regist = new Regist();
						regist.code = account;
					}
					// The typed password is stored, not its MD5. doLogin hashes its argument, so a
					// stored value given back to it, as the auto login does, must be the plain
					// one.
					regist.password = pwd;
					db.saveOrUpdate(regist);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgress(boolean isInProgress) {
			}
		};
		((HttpManagerImpl) HttpManagerImpl.getInstance()).doLogin(1, account, password, Global.mAppId, null, listener, localListener);
	}

	private void finishLogin() {
		// loginInfo is cleared before the game is called, so a later onResume cannot finish the
		// same login twice.
		HashMap<String, Object> info = loginInfo;
		loginInfo = null;
		RoundView.getExistInstance().checkMessage();
		// Without a game callback the login still completes; context must be an Activity for the
		// finish that follows.
		if (Global.loginCall != null) {
			Global.loginCall.onLoginSuccess(info);
		}
		((Activity) context).finish();
	}

	/**
	 * 平台应答成功时的json; 否则提示原因, 返回null
	 */
	private JSONObject answer(Response response) {
		// Three outcomes: a network failure, a success flag of false with the platform's msg, or a
		// body that cannot be read. Each shows a toast and gives null.
		if (response.error != null) {
			showToast("网络异常,请检查您的网络连接是否打开");
			return null;
		}
		try {
			JSONObject json = new JSONObject(response.body);
			// getBoolean throws when success is missing or not a boolean, which lands in the catch
			// just as unreadable text does.
			if (json.getBoolean("success")) {
				return json;
			}
			showToast(json.optString("msg"));
		} catch (JSONException e) {
			showToast("数据丢失了,请检查您的版本是不是最新版本");
		}
		return null;
	}

	/**
	 * 请求期间显示加载弹框
	 */
	private abstract class ProgressListener implements IHttpListener {
		@Override
		public void onProgress(boolean isInProgress) {
			// Follows HttpManager's progress calls: the dialog opens when the request starts and
			// closes when it ends, including on failure.
			if (isInProgress) {
				showDialog();
			} else {
				closeDialog();
			}
		}
	}

	/**
	 * 注册成功后立即登录
	 */
	private class RegisterListener extends ProgressListener {
		// 输入的密码; 一键注册时为null, 由应答给出
		private final String pwd;

		RegisterListener(String pwd) {
			this.pwd = pwd;
		}

		@Override
		public void onResult(int action, Response response) {
			// Registration sent the MD5 of the typed password, and doLogin hashes the same plain
			// text again, so the login sends the hash the platform just stored.
			JSONObject json = answer(response);
			if (json != null) {
				showToast("注册成功");
				doLogin(json.optString("code"), pwd != null ? pwd : json.optString("password"));
			}
		}
	}
}
