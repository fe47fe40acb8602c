/*
 * Maps rows of the regist table: the database assigns id itself on insert, while code and password
 * hold one account and its password.
 */
package com.fenletro.sdk.domain;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 本机登录过的帐号, 存于userInfo.db
 */
@Table(name = "regist")
public class Regist {
	@Column(name = "id", isId = true, autoGen = true)
	public int id;
	@Column(name = "code")
	public String code;
	@Column(name = "password")
	public String password;
}
