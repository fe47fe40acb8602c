/*
 * Base for the content center pages. newInstanse maps a page index to a new fragment; any index
 * other than 0 or 1, negative ones too, gives KefuFragment. The helpers show toasts and one
 * loading dialog per fragment, which is created on the first showDialog and reused afterwards;
 * closeDialog does nothing before that.
 */
package com.fenletro.sdk.fragment;

import android.support.v4.app.Fragment;

import com.fenletro.sdk.util.PromptManager;
import com.fenletro.sdk.wedgit.MyProgersssDialog;

/**
 * 内容中心各页的基类
 */
public class BaseFragment extends Fragment {
	protected MyProgersssDialog myProgressDialog;

	/**
	 * 内容中心的第position页: 0 礼包, 1 个人中心, 2 客服
	 */
	public static BaseFragment newInstanse(int position) {
		switch (position) {
		case 0:
			return new GiftFragment();
		case 1:
			return new UserCenterFragment();
		default:
			return new KefuFragment();
		}
	}

	protected void showToast(String text) {
		PromptManager.showToast(getActivity(), text);
	}

	// 展示加载弹框
	protected void showDialog() {
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgersssDialog(getActivity());
		}
		myProgressDialog.show();
	}

	// 取消加载弹框
	protected void closeDialog() {
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
	}
}
