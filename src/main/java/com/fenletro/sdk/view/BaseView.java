/*
 * Abstract base for a screen built around the root view group showInMiddle. The constructor opens
 * the xUtils database "userInfo.db" and the "config" preferences, then calls the subclass's init()
 * and setListener() in that order. So init must create showInMiddle before setListener or
 * findViewById use it. getChild hands that root to its host with full-size layout params if it has
 * none. The remaining helpers wrap preferences, the saved current login, toasts and one reused
 * progress dialog.
 */
package com.fenletro.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenletro.sdk.domain.Regist;
import com.fenletro.sdk.wedgit.MyProgersssDialog;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * 页面的基类
 */
public abstract class BaseView implements View.OnClickListener{

	protected ViewGroup showInMiddle;//View的布局
	protected Context context;
	protected Bundle bundle;
	private SharedPreferences spUser;//保存当前登录用户信息
	protected MyProgersssDialog myProgressDialog;//加载时的弹框
	protected DbManager db;
	protected SharedPreferences sp;
	
	public BaseView(Context context){
		this.context=context;
		
		DbManager.DaoConfig daoConfig =new DbManager.DaoConfig().setDbName("userInfo.db");
		
		db=x.getDb(daoConfig);//初始化数据库
		
		sp=context.getSharedPreferences("config", Context.MODE_PRIVATE);
	
		// init runs inside the superclass constructor, before the subclass's own field
		// initializers. A subclass field that init assigns and that also has an initializer would
		// be overwritten with the initializer's value afterwards.
		init();
		setListener();
	}
	
	/**
	 * 设置传到下个页面所需要的数据
	 * @param bundle
	 */
	public void setBundle(Bundle bundle){
		this.bundle = bundle;
	}
	
	//View的ID
	public abstract int getID();
	
	//初始化view
	protected abstract void init();
	
	//设置监听
	protected abstract void setListener();
	
	//初始化数据
	public void initData(){
		
	}
	
	//转成View
	public View getChild(){
		// Params are added only when the root has none, which happens when it was inflated with a
		// null parent. Params set by a layout or caller are kept.
		if (showInMiddle.getLayoutParams() == null) {
			// 没有布局参数时宽和高占满父控件
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			showInMiddle.setLayoutParams(params);
		}
		return showInMiddle;
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	public View findViewById(int id){
		return showInMiddle.findViewById(id);
	}
	
	//View出来显示的时候
	public void onResume(){};
	
	//View销毁的时候
	public void onPause(){};
	
	//把一个字符传存入shareprefres
	protected void putString(String key,String str){
		// commit writes synchronously, so the value is on disk when this returns.
		sp.edit().putString(key, str).commit();
	}
	
	//根据key取出一个String字符串
	protected String getString(String key){
		// A missing key yields "", never null.
		return sp.getString(key, "");
	}
	
	//保存当前正在登录的用户信息
	protected void putCurrentUser(String code,String pwd){
		// The login preferences file is opened lazily and shared with getCurrentUser, so either
		// method may run first.
		if(spUser==null)
			spUser=context.getSharedPreferences("currentlogin_file", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit=spUser.edit();
		edit.putString("current_name", code);
		edit.putString("current_password", pwd);
		edit.commit();
	}
	
	//显示Toast
	protected void showToast(String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	//获取当前正在登录的用户信息
	protected Regist getCurrentUser(){
		if(spUser==null)
			spUser=context.getSharedPreferences("currentlogin_file", Context.MODE_PRIVATE);
		Regist regist=new Regist();
		regist.code=spUser.getString("current_name", "");
		regist.password=spUser.getString("current_password", "");
		
		// Both values must be non-empty. For example, a stored name with an empty password makes
		// this return null, which callers read as "no one logged in".
		if(TextUtils.isEmpty(regist.code)||TextUtils.isEmpty(regist.password)){
			regist=null;
		}
		return regist;
	}
	
	public void setVisibility(int visibility){
		showInMiddle.setVisibility(visibility);
	}
	
	//展示加载弹框
	protected void showDialog(){
		// One dialog is created on first use and reused for every later call.
		if(myProgressDialog==null)
		myProgressDialog=new MyProgersssDialog(context);
		myProgressDialog.show();
	}
	
	//取消加载弹框
	protected void closeDialog(){
		// Does nothing if showDialog was never called.
		if(myProgressDialog!=null)
			myProgressDialog.dismiss();
	}
	
}
