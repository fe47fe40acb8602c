/*
 * Lets the logged-in user change their password. The form is prefilled from the stored login in
 * SharedPreferences. On submit the input is checked, and the old and new passwords are posted as
 * MD5 hashes. When the server reports success, the new plain password is written to the
 * preferences, to Global.password and to the Regist rows in userInfo.db, and then the host
 * activity closes. onCreateView must run before onActivityCreated so that the fields exist when
 * initModifPwData fills them.
 */
package com.fenletro.sdk.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.domain.Regist;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.MD5;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 修改密码
 */
public class ModifyPwFragment extends UserCenterBaseFragment implements View.OnClickListener {

    /**
     * Set by initModifPwView and read by initModifPwData and onClick, so it is non-null only after
     * onCreateView.
     */
    private EditText editUser;
    private EditText editOldPs;
    private EditText editNewPs;
    private Button submit;
    private Button cancel;
    /**
     * Opened lazily by getCurrentUser or putCurrentUser, whichever runs first, and reused
     * afterwards.
     */
    private SharedPreferences spUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id is looked up by resource name at runtime through FileUtil, not taken from
        // a generated R constant.
        int id = FileUtil.getResIdFromFileName(getActivity(), "layout", "lewan_modifypwd");
        // Inflated with no parent, so the view is not attached here and the fragment attaches the
        // view it returns.
        ViewGroup showInMiddle = (ViewGroup) View.inflate(getActivity(), id, null);
        initModifPwView(showInMiddle);
        return showInMiddle;
    }

    private void initModifPwView(ViewGroup showInMiddle) {
        // Every one of these ids must exist in the layout, otherwise findViewById returns null and
        // setOnClickListener below throws.
        editUser = (EditText) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id",
                "lewan_change_username"));
        editOldPs = (EditText) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id",
                "lewan_change_oldps"));
        editNewPs = (EditText) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id",
                "lewan_change_newps"));
        submit = (Button) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id",
                "lewan_change_submit_btn"));
        cancel = (Button) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id",
                "lewan_change_back_btn"));

        // Both buttons share this fragment's onClick, which tells them apart by reference.
        submit.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    // 数据填充
    private void initModifPwData() {
        // Null means the stored name or password is empty, and then the fields keep their layout
        // defaults.
        Regist userInfo = getCurrentUser();
        if (userInfo == null) {
            return;
        }
        editUser.setText(userInfo.code);
        // The old-password field is prefilled with the stored plain password, so the user usually
        // only types the new one.
        editOldPs.setText(userInfo.password);
        editNewPs.setText("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the EditText fields are already bound.
        super.onActivityCreated(savedInstanceState);
        initModifPwData();
    }

    @Override
    public void onClick(View v) {
        if (v == submit) {
            String userName = editUser.getText().toString();
            String password = editOldPs.getText().toString();
            String newPassword = editNewPs.getText().toString();
            // checkInfo shows its own toast when it rejects the input, so nothing else is needed
            // on failure.
            if (checkInfo(userName, password, newPassword)) {
                doChangePs(userName, password, newPassword);
            }

        } else if (v == cancel) {// 返回
            // Cancel closes the whole host activity, not only this fragment.
            getActivity().finish();
        }
    }

    // 联网修改
    private void doChangePs(final String userName, String password, final String newPassword) {
        RequestParams params = HttpManager.platformParams(
                "https://api.gamevendor.example/mobile/user/changePassword_updPwd.html");
        params.addBodyParameter("code", userName);
        // Only MD5 hashes of the old and new passwords are sent, while the plain new password is
        // kept locally after success.
        params.addBodyParameter("oldPw", MD5.md5(password));
        params.addBodyParameter("password", MD5.md5(newPassword));
        params.addBodyParameter("phoneNum", Global.contact);
        params.addBodyParameter("pwverison", "1");
        // A new value from 0 to 999999, sent as a decimal string, is drawn on every call.
        params.addBodyParameter("verification", new Random().nextInt(1000000)+"");

        showDialog();
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The dialog is closed first so it disappears whatever the response contains.
                closeDialog();
                // 响应数据
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getBoolean throws JSONException when the key is missing or not a boolean,
                    // which leads to the catch below.
                    boolean success = jsonObject.getBoolean("success");
                    // 修改密码操作成功
                    if (success) {
                        // 把新设置的密码保存到本地
                        putCurrentUser(userName, newPassword);
                        // Keeps the in-memory copy in Global in step with the preferences written
                        // just above.
                        Global.password = newPassword;
                        // Opens userInfo.db through the xUtils DbManager.
                        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig().setDbName("userInfo.db");
                        DbManager db = x.getDb(daoConfig);

                        // Sets the password column of every Regist row whose code equals the user
                        // name; if no row matches, nothing changes. The preferences and Global are
                        // already updated before this runs.
                        db.update(Regist.class, WhereBuilder.b("code", "=", userName), new KeyValue("password", newPassword));
                        // 页面已关闭时只保存新密码
                        if (getActivity() == null) {
                            // The callback can arrive after the fragment is detached, so the
                            // stored data is updated but no UI is touched.
                            return;
                        }

                        Toast.makeText(getActivity(), "密码修改成功", Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    } else if (getActivity() != null) {
                        // 修改密码操作失败
                        Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Reached when the response is not JSON or lacks "success", or lacks "msg" on
                    // failure.
                    Toast.makeText(getActivity(), "数据丢失了,请检查您的版本是不是最新版本", Toast.LENGTH_LONG)
                            .show();
                } catch (DbException e) {
                    // A database failure is only logged: the preferences and Global keep the new
                    // password, and the activity stays open with no toast.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                // Only HttpException carries an HTTP status code.
                if (ex instanceof HttpException) {
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    // For example, 503 gives the server-busy message and 404 gives the network
                    // message.
                    if (responseCode >= 500) {
                        showToast("服务器繁忙，请稍后重试");
                    } else {
                        showToast("网络连接失败,请检查您的网络设置");
                    }
                } else {
                    // Any error that is not an HTTP status gets the network message.
                    showToast("网络连接失败,请检查您的网络设置");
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

    // 检查输入是否合法
    private boolean checkInfo(String userName, String password, String newPassword) {
        // The checks run in order and only the first failure shows a toast; for example, an empty
        // user name together with a short password reports only the user name.
        boolean result = false;

        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(getActivity(), "用户名不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), "密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(newPassword)) {
            Toast.makeText(getActivity(), "新设置的密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (newPassword.length() < 6) {
            Toast.makeText(getActivity(), "新设置的密码不能小于六位", Toast.LENGTH_SHORT).show();
        } else {// 输入合法
            result = true;
        }

        return result;
    }

    protected Regist getCurrentUser() {
        if (spUser == null)
            spUser = getActivity().getSharedPreferences("currentlogin_file", Context.MODE_PRIVATE);
        Regist user = new Regist();
        // The "" defaults make missing keys count as empty, so getCurrentUser returns null.
        user.code = spUser.getString("current_name", "");
        user.password = spUser.getString("current_password", "");
        if (TextUtils.isEmpty(user.code) || TextUtils.isEmpty(user.password)) {
            user = null;
        }
        return user;
    }

    protected void putCurrentUser(String username, String password) {
        if (spUser == null)
            spUser = getActivity().getSharedPreferences("currentlogin_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = spUser.edit();
        edit.putString("current_name", username);
        edit.putString("current_password", password);
        // commit writes synchronously on the calling thread, here the UI thread, and its boolean
        // result is ignored.
        edit.commit();
    }
}
