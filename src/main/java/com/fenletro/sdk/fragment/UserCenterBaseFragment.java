/*
 * isMobileNum accepts exactly 11 digits that start with 13, 14, 15, 17 or 18, so 13800000000
 * passes and 12800000000 fails.
 */
package com.fenletro.sdk.fragment;

import java.util.regex.Pattern;

/**
 * 个人中心各页的基类
 */
public class UserCenterBaseFragment extends BaseFragment {

	// 验证手机号是否合格
	protected boolean isMobileNum(String num) {
		return Pattern.compile("^(1[34578][0-9])\\d{8}$").matcher(num).matches();
	}
}
