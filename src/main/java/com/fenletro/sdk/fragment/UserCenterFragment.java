/*
 * Inflates the user center layout and finds its four entries by resource name through FileUtil.
 * Each tap builds a new subpage and puts it in place of the content of the container named
 * userCenter. The password entry picks its page from Global.contact, which LoginView fills from
 * the login answer. Every subpage goes on the back stack, so Back returns here.
 */
package com.fenletro.sdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.util.FileUtil;

/**
 * 个人中心: 绑定手机, 修改密码, 消息, 新闻
 */
public class UserCenterFragment extends BaseFragment implements View.OnClickListener {
	private View bindPhone, modifyPwd, message, news;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(FileUtil.getResIdFromFileName(getActivity(), "layout", "lewan_user_center"), null);
		bindPhone = root.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_uc_bind_phone"));
		modifyPwd = root.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_uc_modify_pwd"));
		message = root.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_uc_message"));
		news = root.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_uc_news"));
		bindPhone.setOnClickListener(this);
		modifyPwd.setOnClickListener(this);
		message.setOnClickListener(this);
		news.setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) {
		Fragment page;
		if (v == bindPhone) {
			page = new BindPhoneFragment();
		} else if (v == modifyPwd) {
			// 绑定了手机时先校验短信验证码
			page = TextUtils.isEmpty(Global.contact) ? new ModifyPwFragment() : new ModifyPwCodeFragment();
		} else if (v == message) {
			page = new MessageFragment();
		} else {
			// Any view other than the first three, which among the four views that have this
			// listener is news, opens MessageAndNewsFragment with index 0.
			MessageAndNewsFragment newsPage = new MessageAndNewsFragment();
			newsPage.setIndex(0);
			page = newsPage;
		}
		// A fresh fragment is made on every tap, so tapping twice stacks two copies; the container
		// id is looked up by name in the host activity's package.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(FileUtil.getResIdFromFileName(getActivity(), "id", "userCenter"), page)
				.addToBackStack(null).commit();
	}
}
