/*
 * Runs payment through a separately installed plugin package, com.CalteVik.pay. checkUpdata
 * fetches a version record and compares it with the installed plugin's versionCode string
 * resource. When the server version is newer, it offers a download, checks that the APK matches
 * the installed plugin's package name and signatures, and opens the system installer. Every other
 * outcome continues with LewanPayActivity.WXPayPage. LwWxSDKPay loads the plugin's LwWxService
 * through the plugin's class loader and reflectively calls getInstance, then WxPayPlugin. The
 * version check and the download each keep their own progress dialog in a field.
 */
package com.fenletro.sdk.service;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.fenletro.sdk.activity.LewanPayActivity;
import com.fenletro.sdk.net.HttpManager;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.wedgit.MyProgersssDialog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LwWxPay {
	private ProgressDialog progressDialog;
	private MyProgersssDialog myProgressDialog;
	
	 /**
	  * Must be a LewanPayActivity whenever checkUpdata or the update dialog is used, because their
	  * callbacks cast it to call WXPayPage.
	  */
	 private Context mContext;
	public LwWxPay(Context context) {
		 mContext = context;
	}
	/**
	 * 调用支付方法
	 */
	public void LwWxSDKPay(String wxPayParams){
		Context  pluginContext ;

		try {
			// If the plugin is absent, the user gets the install prompt and no reflective call is
			// attempted.
			if (!checkPackage("com.CalteVik.pay")){
				 showAlertDialog();
				 return;
			 }
			 
			 // CONTEXT_INCLUDE_CODE makes the plugin's classes loadable through this context's
			 // class loader; without it loadClass would fail.
			 pluginContext = mContext.createPackageContext("com.CalteVik.pay", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			 Class<?> serviceClass = pluginContext.getClassLoader().loadClass("com.CalteVik.pay.service.LwWxService");
			 
			 // Parameter types are looked up by name, so getMethod matches whatever signature the
			 // plugin declares. If no method has that name the result is null, which getMethod
			 // treats as no parameters.
			 Class[] paramTypes =  getParamTypes(serviceClass, "getInstance");
			 Method method = serviceClass.getMethod("getInstance", paramTypes);
			 // The null target means getInstance is called as a static method; its return value is
			 // the instance used next.
			 Object service = method.invoke(null);
			 
			 paramTypes =  getParamTypes(serviceClass, "WxPayPlugin");
			 method = serviceClass.getMethod("WxPayPlugin", paramTypes);
			 // Passes the plugin's own context and the raw parameter string unchanged.
			 method.invoke(service,pluginContext,wxPayParams);

		 } catch (PackageManager.NameNotFoundException e) {
			 e.printStackTrace();
		 } catch (ClassNotFoundException e) {
			 e.printStackTrace();
		 } catch (NoSuchMethodException e) {
			 e.printStackTrace();
		 } catch (IllegalArgumentException e) {
			 e.printStackTrace();
		 } catch (IllegalAccessException e) {
			 e.printStackTrace();
		 } catch (InvocationTargetException e) {
			 e.printStackTrace();
		 }
		 
	}


	/**
	 * An empty name returns false without a lookup; otherwise the package counts as present when
	 * getApplicationInfo finds it.
	 */
	public boolean checkPackage(String appPackageName) {
		if (TextUtils.isEmpty(appPackageName)) {
			return false;
		}
		try {
			mContext.getPackageManager().getApplicationInfo(appPackageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	public void checkUpdata() {
		// Initialised here too, because this request may run before LwService.init has set up
		// xUtils.
		x.Ext.init((Application)mContext.getApplicationContext());
		RequestParams params = HttpManager.platformParams("https://update.sdk.gamesdk.example/json/AndroidClient/pluginVersions.html");
		// Each branch of the callback below closes this dialog before either offering the update
		// or continuing to WXPayPage.
		showDialog();
		x.http().get(params, new Callback.CommonCallback<String>() {

			@Override
			public void onFinished() {
				
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				closeDialog();
				 ((LewanPayActivity)mContext).WXPayPage();
			}
			
			@Override
			public void onCancelled(Callback.CancelledException cex) {
				
			}
			
			@Override
			public void onSuccess(String result) {
				// An empty body or "{}" means there is no update record, so payment goes straight
				// on.
				if (TextUtils.isEmpty(result)||"{}".equals(result)) {
					closeDialog();
					 ((LewanPayActivity)mContext).WXPayPage();
				}else{
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						int version = jsonObject.getInt("version");
						String versionCode = getVersionCode();
						// Example: server version 3 against installed "2" offers the update, while
						// 2 against "2" goes on to pay. A malformed record lands in the
						// JSONException branch, which also goes on to pay.
						if (version>Integer.parseInt(versionCode)) {
							String message = jsonObject.getString("msg");
							String uri = jsonObject.getString("url");
							closeDialog();
							showUpdataPlugin(message, uri);
						}else{
							closeDialog();
							 ((LewanPayActivity)mContext).WXPayPage();
						}
					} catch (JSONException e) {
						closeDialog();
						 ((LewanPayActivity)mContext).WXPayPage();
					}
				}
			}
		});
	}

	/**
	 * Reads the plugin's string resource named versionCode and falls back to "1" only when the
	 * plugin package cannot be found.
	 */
	private String getVersionCode() {
		String versionCode = "1";
		Context pluginContext;
		try {
			pluginContext = mContext.createPackageContext("com.CalteVik.pay",Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			int id = pluginContext.getResources().getIdentifier("versionCode","string",pluginContext.getPackageName());
			versionCode = pluginContext.getString(id);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return versionCode;
	}
	private void showUpdataPlugin(String message,final String uri) {
		// The dialog is not cancellable, so the user must choose either to continue with the
		// installed plugin or to download.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,FileUtil.getResIdFromFileName(mContext,"style", "AlertDialogStyle"))
				.setCancelable(false)
				.setTitle("版本更新")
				.setMessage(message)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 不更新时用已装的插件支付
						((LewanPayActivity)mContext).WXPayPage();
					}
				}).setPositiveButton("下载", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The download dialog is shown before the request starts and is closed in
						// both onSuccess and onError.
						showUpdataDialog();
						x.Ext.init((Application)mContext.getApplicationContext());
						RequestParams params = HttpManager.platformParams(uri);
						params.setAutoRename(true);
						// Resume lets an interrupted download continue from the partial file, and
						// rename keeps the name the download is saved under.
						params.setAutoResume(true);
						// 存在本应用自己的目录, 不放公共存储
						params.setSaveFilePath(mContext.getExternalFilesDir(null)+"/UpdataPlugin.apk");
						x.http().get(params, new Callback.CommonCallback<File>() {
							
							@Override
							public void onError(Throwable ex, boolean isOnCallback) {
								 closeUpdataDialog();
								 ((LewanPayActivity)mContext).WXPayPage();
							}
							
							@Override
							public void onCancelled(Callback.CancelledException cex) {
								
							}
							
							@Override
							public void onSuccess(File file) {
								closeUpdataDialog();
								// Only a verified APK reaches the installer; any other file is
								// deleted and payment continues with the installed plugin.
								if (isPluginUpdate(file)) {
									install(file);
								} else {
									deleteFile(file.getPath());
									((LewanPayActivity)mContext).WXPayPage();
								}
							}
							
							@Override
							public void onFinished() {
								
							}
						});
					}
				});
		builder.show();
	}
	/**
	 * 下载的文件须是本插件, 且与已装的插件签名相同
	 */
	private boolean isPluginUpdate(File file) {
		PackageManager pm = mContext.getPackageManager();
		// getPackageArchiveInfo returns null for a file it cannot parse, which fails the check
		// below.
		PackageInfo update = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		try {
			PackageInfo installed = pm.getPackageInfo("com.CalteVik.pay", PackageManager.GET_SIGNATURES);
			// Both the package name and the signature arrays must match; Arrays.equals compares
			// the signatures element by element and in order. If the plugin is no longer
			// installed, the lookup throws and the result is false.
			return update != null && installed.packageName.equals(update.packageName)
					&& installed.signatures != null && Arrays.equals(installed.signatures, update.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Reports whether the package named below is installed, using the same getApplicationInfo
	 * lookup as checkPackage.
	 */
	public boolean checkWx() {
		try {
			mContext.getPackageManager().getApplicationInfo("com.tencent.mm",
					PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	private void install(File file) {
		// Returns silently when the path is missing or is not a regular file, so no installer is
		// opened.
		if (!file.exists()||!file.isFile()) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// ACTION_VIEW with the APK MIME type hands the file to the system package installer.
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	
	/**
	 * 获取指定名称方法的参数类型
	 * @param clazz
	 * @param methodName
	 * @return
	 */
	public Class[] getParamTypes(Class clazz, String methodName) {
		Class[] paramTypes = null;
		// Only methods declared on the class itself are searched, not inherited ones. With
		// overloads, the last match in getDeclaredMethods order wins, and that order is not
		// specified.
		Method[] methods = clazz.getDeclaredMethods();
		for (int i=0;i<methods.length;i++) {
			if (methods[i].getName().equals(methodName)) {
				paramTypes = methods[i].getParameterTypes();
			}
		}
		return paramTypes;
	}
	
	/**
	 * 微信支付插件安装提示
	 */
	public void showAlertDialog() {
		AlertDialog alertDialog= new AlertDialog.Builder(mContext,FileUtil.getResIdFromFileName(mContext,"style", "AlertDialogStyle"))
				.setCancelable(false)
				.setMessage("安装微信支付服务插件")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The file path is built from the parent of the app's files directory plus
						// /lib/libWxPay.so, and it goes through the same install checks.
						File file = new File(mContext.getFilesDir().getParent()+"/lib/libWxPay.so");
						install(file);
					}
				}).create();
		alertDialog.show();
		
	}
	/**
	 * 删除文件
	 * @param sPath
	 * @return
	 */
	public boolean deleteFile(String sPath) {
		boolean deleted = false;
		File file = new File(sPath);
		// True means a regular file existed at the path and delete was called; the boolean
		// returned by delete itself is not checked.
		if (file.isFile() && file.exists()) {
			file.delete();
			deleted= true;
		}
		return deleted;
	}
	/**
	 * 微信支付提示
	 */
	public void wxDialog() {
		// A single confirm button only closes the dialog; it does not start or retry payment.
		AlertDialog alertDialog= new AlertDialog.Builder(mContext,FileUtil.getResIdFromFileName(mContext,"style", "AlertDialogStyle"))
				.setCancelable(false)
				.setTitle("提示")
				.setMessage("请安装微信客户端")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		alertDialog.show();
	}
	private void showUpdataDialog() {
		// Each call builds a fresh ProgressDialog and replaces the field, so closeUpdataDialog
		// dismisses only the latest one.
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage("正在下载,请稍后...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private void closeUpdataDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	private void showDialog() {
		// One MyProgersssDialog is reused across version checks instead of being rebuilt each
		// time.
		if (myProgressDialog==null) {
			myProgressDialog = new MyProgersssDialog(mContext);
		}
		myProgressDialog.show();
	}
	private void closeDialog() {
		// Dismisses only when the dialog is showing, so calling this twice or before showDialog
		// has no effect.
		if (myProgressDialog!=null&&myProgressDialog.isShowing())
			myProgressDialog.dismiss();
	}
}
