/*
 * Collects an ID card number and a real name for identity verification and submits them with the
 * account held in Global.userName. init inflates the layout and prefills the account field from
 * Global.userName, and setListener routes both buttons to onClick. Pressing realIdent trims both
 * inputs and validates them with checkInfo: both must be non-empty, the ID must be 15 or 18
 * characters matching its pattern, and the name must contain only accepted CJK characters. It then
 * shows a dialog and posts them through sendRealIdent. A success reply sets Global.isRealIdent and
 * navigates back; other outcomes are reported as toasts.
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
import com.fenletro.sdk.manager.MiddleManager;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.util.FileUtil;

import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RealIdentView extends BaseView {

	private EditText userName, idCard, realName;
	private Button goBack, realIdent;

	public RealIdentView(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		//实名认证的布局
		showInMiddle = (ViewGroup) View.inflate(context,
				FileUtil
						.getResIdFromFileName(context, "layout", "lewan_real_ident_port"),
				null);
		// The lookups search showInMiddle, so they must come after the inflation above.
		userName = (EditText) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(context, "id", "edit_user_code"));
		idCard = (EditText) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(context, "id", "edit_idcard"));
		realName = (EditText) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(context, "id", "edit_real_name"));
		goBack = (Button) showInMiddle.findViewById(FileUtil
		.getResIdFromFileName(context, "id", "back"));
		realIdent = (Button) showInMiddle.findViewById(FileUtil
				.getResIdFromFileName(context, "id", "realIdent"));
		
		//设置初始填写的内容
		userName.setText(Global.userName);
	}

	@Override
	protected void setListener() {

		//设置监听事件
		goBack.setOnClickListener(this);
		realIdent.setOnClickListener(this);
	}

	@Override
	public int getID() {
		return 0;
	}
	
	@Override
	public void onClick(View v) {
		if(v == this.goBack) {
			MiddleManager.getInstance().goBack();
		} else if(v == realIdent) {
			// Trimming keeps stray leading or trailing spaces from breaking the length test in
			// isIdCardNum or the character test in isChinese.
			String idcard = idCard.getText().toString().trim();
			String realname = realName.getText().toString().trim();
			if(checkInfo(idcard, realname)) {//检查输入的信息是否符合条件,符合就发送数据,不符合就弹出提示信息
				// The dialog is closed in onSuccess or onError. A cancelled request leaves it
				// showing.
				showDialog();
				sendRealIdent(idcard, realname);
			}
		}
	}

	/**
	 * 提交实名认证信息
	 * @param idCard
	 * @param realName
	 */
	public void sendRealIdent(String idCard, String realName) {
		RequestParams realIdentParams = HttpManager.platformParams("https://android.sdk.example/mobile/user/realIdent.html");
		// The account sent is Global.userName, not the text in the userName field, so editing that
		// field does not change which account is submitted.
		realIdentParams.addBodyParameter("code", Global.userName);
		realIdentParams.addBodyParameter("idCard", idCard);
		realIdentParams.addBodyParameter("realName", realName);
		x.http().post(realIdentParams, new Callback.CommonCallback<String>() {
			
			@Override
			public void onSuccess(String result) {
				closeDialog();
				try {
					JSONObject json = new JSONObject(result);
					boolean success = json.getBoolean("success");
					if(success) {
						// Both branches show the server's msg. Only success sets the flag and
						// leaves the view.
						showToast(json.getString("msg"));
						Global.isRealIdent = true;
						MiddleManager.getInstance().goBack();
					} else {
						showToast(json.getString("msg"));
					}
				} catch (JSONException e) {
					// A malformed reply is only logged. The dialog is already closed and the user
					// stays on the form.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinished() {
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				if(ex instanceof HttpException) {//网络错误
					HttpException httpEx = (HttpException) ex;
					int responseCode = httpEx.getCode();
					// For example, 503 shows the busy message, while 404 falls through to the
					// connectivity message.
					if(responseCode >= 500) {
						showToast("服务器繁忙,请重试");
					} else {
						showToast("当前手机无法联网,请检查您的网络连接是否正常");
					}
				}
				// This is a separate check rather than an else branch. Exceptions of any other
				// type close the dialog silently.
				if(ex instanceof SocketTimeoutException) {
					showToast("链接超时,请稍后重试");
				}
			}
			
			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}
		});
	}

	/**判断身份证号,真实姓名的合法性
	 * @param idCard
	 * @param realName
	 * @return
	 */
	public boolean checkInfo(String idCard, String realName) {
		// The empty check comes first so later checks never see empty input, which matters because
		// isChinese("") returns true.
		if(TextUtils.isEmpty(idCard)||TextUtils.isEmpty(realName)) {
			Toast.makeText(context, "请完善身份信息", Toast.LENGTH_SHORT).show();
		} else if(!isIdCardNum(idCard)) {
			Toast.makeText(context, "身份证号有误", Toast.LENGTH_SHORT).show();
		} else if(!isChinese(realName)) {
			Toast.makeText(context, "姓名中含有非中文", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}
	
	/**
     * 利用正则表达式判断字符串是否是15位或18位身份证号
     * 
     * @param idCard
     * @return
     */
    private boolean isIdCardNum(String idCard) {
        //18位
        if (idCard.length() == 18) {
            // Only an 18-character input reaches this pattern. A trailing lowercase x never
            // matches, since only X is listed. Both patterns are compiled anew on every call.
            String regex = "^[1-9]\\d{5}[1-9]\\d{3}((0[1-9])||(1[0-2]))((0[1-9])||(1\\d)||(2\\d)||(3[0-1]))\\d{3}([0-9]||X)$";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(idCard);
            return m.matches();
        } else if (idCard.length() == 15) {
            String regex = "^[1-9]\\d{7}((0[1-9])||(1[0-2]))((0[1-9])||(1\\d)||(2\\d)||(3[0-1]))\\d{3}$";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(idCard);
            return m.matches();
        } else {
            // Any other length fails before a pattern is used; for example, a 17-character input
            // returns false.
            return false;
        }
    }
    
    /**
     * 验证是否是中文
     * @param strName
     * @return
     */
    public static boolean isChinese(String strName) {
    	// Returns false at the first rejected character. For example, "张三" gives true, while "张3"
    	// gives false because '3' is in the Basic Latin block.
    	char[] ch = strName.toCharArray();
    	for (int i = 0; i < ch.length; i++) {
			char c = ch[i];
			if(!isChinese(c)) {
				return false;
			}
		}
		return true;
    }
    
    /**
     * 判断是否是中文
     * @param c
     * @return
     */
    private static boolean isChinese(char c) {
        // Membership is decided by Unicode block alone, so besides ideographs, characters in the
        // CJK punctuation, general punctuation and halfwidth/fullwidth blocks also pass, such as
        // '、'.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }
}
