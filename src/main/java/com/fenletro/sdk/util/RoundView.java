package com.fenletro.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.fenletro.sdk.activity.ContentActivity;
import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.domain.MessageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RoundView implements OnClickListener{
	public View view;
	private WindowManager mWM;
	private WindowManager.LayoutParams params;
	private SharedPreferences sp;
	private SharedPreferences sp_msg;
	private boolean isClick = true;
	private boolean isShowInLeft = true;//是否显示在左侧
	private Button m_iv_gift;
	private Button m_iv_account;
	private Button m_iv_kefu;
	private ImageView roundImageView;
	private Activity activity;
	private PopupWindow pw;
	private View tv_msg;
	private boolean isNotShowRoundView = false;//不再显示悬浮球
	private boolean isNotReadMessage = false;//是否有未读取的消息
	private Button m_iv_install;//安装插件
	private Button m_iv_hide;//隐藏悬浮球
	private boolean isRuning = false;//闪烁线程是否在运行标记
	private boolean isNotReadNew = false;//是否有未读取的新闻
	private PopupWindow installPop;//安装插件弹窗
	private Dialog dialog;
	private View installPlugDialog;
	private CheckBox nextIsShow;
	private Context context;
	private RoundView(Context ctx){
		context=ctx.getApplicationContext();
		sp=context.getSharedPreferences("config",Context.MODE_PRIVATE);
		sp_msg=context.getSharedPreferences("config_msg",Context.MODE_PRIVATE);
		mWM=(WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
	}

	/**
	 * 显示安装插件的对话框
	 * @param context
	 */
	public void showInstallPlugDialog(Context context) {
		if (installPlugDialog == null && sp.getBoolean("nextIsShow", true)) {
			installPlugDialog  = View.inflate(context, FileUtil.getResIdFromFileName(context, "layout", "lewan_install_dialog"), null);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			//指定布局在屏幕中的位置
			params.gravity = Gravity.LEFT + Gravity.TOP;
			params.x = 0;
			params.y = 0;
			//指定布局的宽，高
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			//指定其他相关属性
			params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.format = PixelFormat.TRANSLUCENT;//半透明
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			initInstallPlugDialog();
			mWM.addView(installPlugDialog, params);

		}
	}
	//显示安装插件提示，点击确定安装插件
	public void showInstallPop() {
		if(installPop == null){
			initInstallPopWindow();

		}
		installPop.showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT + Gravity.TOP, 0, 0);
	}

	//安装App到手机中
	private void initInstallPopWindow() {
		ViewGroup popRootView = (ViewGroup) View.inflate(context, FileUtil.getResIdFromFileName(context, "layout", "lewan_install_app"), null);//根布局
		//创建PopupWindow
		installPop = new PopupWindow(popRootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);//是否能获取焦点
		//设置背景
		installPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//颜色透明
		///设置能否点击外面
		installPop.setOutsideTouchable(false);
		//关闭时重新显示悬浮球
		installPop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if(view != null){
					view.setVisibility(View.VISIBLE);
				}
			}
		});

		popRootView.findViewById(FileUtil.getResIdFromFileName(context, "id", "icon_install_button_ok")).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						File newFile = new File(activity.getFilesDir().getParent()+"/lib/liblewan.so");
						install(newFile);

						installPop.dismiss();
					}
				});
		//监听点击事件
		popRootView.findViewById(FileUtil.getResIdFromFileName(context, "id", "icon_install_button_cancel")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				installPop.dismiss();
			}
		});
	}

	//点击进行插件安装弹窗后
	private void initInstallPlugDialog() {
		Button cancel = (Button) installPlugDialog.findViewById(FileUtil.getResIdFromFileName(context, "id", "cancel"));
		Button ok = (Button) installPlugDialog.findViewById(FileUtil.getResIdFromFileName(context, "id", "ok"));
		nextIsShow = (CheckBox)installPlugDialog.findViewById(FileUtil.getResIdFromFileName(context, "id", "isShow"));

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sp.edit().putBoolean("nextIsShow",!nextIsShow.isChecked()).commit();
				mWM.removeView(installPlugDialog);
				installPlugDialog = null;
			}
		});
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sp.edit().putBoolean("nextIsShow",!nextIsShow.isChecked()).commit();
				mWM.removeView(installPlugDialog);
				installPlugDialog = null;
                //安装插件
				File file = new File(context.getFilesDir().getParent()+"/lib/libPlug.so");
				RoundView.this.install(file);
			}
		});

	}

	public static RoundView getInstance(Activity activity) {
		if(roundView  == null){
			synchronized (RoundView.class) {
				if(roundView  == null){
					roundView = new RoundView(activity);
				}
			}
		}
		roundView.activity = activity;
		return roundView;
	}


	public static RoundView getExistInstance(){
		return roundView;
	}
	private static RoundView roundView=null ;

	/**
	 *查询手机中是否有指定的包
	 */
	public boolean checkPackage(String packageName)
	{
		if (TextUtils.isEmpty(packageName))
			return false;
		try
		{
			context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		}
		catch (NameNotFoundException e)
		{
			return false;
		}
	}

	public void showRoundView(){
		if(!isNotShowRoundView){
			params = new WindowManager.LayoutParams();
			params.gravity = Gravity.LEFT + Gravity.TOP;
			params.x = sp.getInt("lastx", 0);
			params.y = sp.getInt("lasty", mWM.getDefaultDisplay().getHeight()/2);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.format = PixelFormat.TRANSLUCENT;//半透明
			if("Xiaomi".equals(Build.MANUFACTURER)){
				if("pisces".equals(Build.DEVICE) || "cancro".equals(Build.DEVICE)){
					params.type = WindowManager.LayoutParams.TYPE_TOAST;
				}else{
					params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				}
			}else{
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			}//设置window type
			if(view == null){
				view = View.inflate(context, FileUtil.getResIdFromFileName(context, "layout", "lewan_round_view"), null);
				mWM.addView(view, params);
			}else{
				mWM.updateViewLayout(view, params);
			}
			//设置监听浮动窗口的触摸移动
			view.setOnTouchListener(new OnTouchListener() {
				private int startX;
				private int startY;
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							startX = (int) event.getRawX();
							startY = (int) event.getRawY();
							isClick = false;
							//判断是在左边还是右边 根据按下的位置
							isShowInLeft = startX + view.getWidth()/2 <= mWM.getDefaultDisplay().getWidth()/2;
							break;
						case MotionEvent.ACTION_MOVE:
							int newX = (int) event.getRawX();
							int newY = (int) event.getRawY();

							int dx = newX - startX;
							int dy = newY - startY;
							//更新浮动窗口位置参数
							params.x += dx;
							params.y += dy;
							if(params.x < 0){
								params.x = 0;
							}
							if(params.y < 10){
								params.y = 10;
							}
							if(params.x > mWM.getDefaultDisplay().getWidth() - view.getWidth()){
								params.x = mWM.getDefaultDisplay().getWidth() - view.getWidth();
							}
							if(params.y > mWM.getDefaultDisplay().getHeight() - view.getHeight() - 10){
								params.y = mWM.getDefaultDisplay().getHeight() - view.getHeight() - 10;
							}
							if ((Math.abs(dx) > 3 || Math.abs(dy) > 3)) {
								isClick = true;
							}
							if((Math.abs(dx) > 5 || Math.abs(dy) > 5) && pw != null){
								pw.dismiss();
							}
							//判断是在左边还是右边 根据当前的位置
							isShowInLeft = params.x + view.getWidth()/2 <= mWM.getDefaultDisplay().getWidth()/2;
							mWM.updateViewLayout(view, params);//刷新显示
							startX = (int) event.getRawX();
							startY = (int) event.getRawY();
							break;
						case MotionEvent.ACTION_UP:
							//判断是在左边还是右边 根据抬起的位置
							SharedPreferences.Editor editor = sp.edit();
							editor.putInt("lastx", params.x);
							editor.putInt("lasty", params.y);
							editor.commit();
							isShowInLeft = params.x + view.getWidth()/2 <= mWM.getDefaultDisplay().getWidth()/2;
							break;
						default:
							break;
					}
					return isClick;
				}
			});
			//设置悬浮窗的点击事件
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(pw == null || !pw.isShowing()){
						ViewGroup popWindowView = null;
						if(isShowInLeft){
							popWindowView = (ViewGroup) View.inflate(context,FileUtil.getResIdFromFileName(context, "layout", "lewan_pop_left") , null);
						}else{
							popWindowView = (ViewGroup) View.inflate(context,FileUtil.getResIdFromFileName(context, "layout", "lewan_pop_right") , null);
						}
						initView(popWindowView);
						View content = popWindowView.findViewById(FileUtil.getResIdFromFileName(context, "id", "content"));//弹窗根布局
						int widthpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);//获取宽度
						int heightpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);//获取高度
						content.measure(widthpec, heightpec);//主动测量宽高
						m_iv_kefu.measure(widthpec, heightpec);//主动测量宽高
						//参1得指定填充内容的view，否则不显示内容，2，3以像素为单位
						pw = new PopupWindow(popWindowView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT ,false);//是否获取焦点
						pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//颜色透明
						pw.setOutsideTouchable(false);
						int vtop = (view.getHeight() - m_iv_kefu.getMeasuredHeight() + 15)/2;//微调
						if(isShowInLeft){
							pw.showAsDropDown(v, v.getWidth(), vtop -v.getHeight());
						}else{
							pw.showAsDropDown(v, - content.getMeasuredWidth(), vtop - v.getHeight());
						}
					}else{
						pw.dismiss();
					}
				}
			});
			roundImageView = (ImageView) view.findViewById(FileUtil.getResIdFromFileName(context, "id", "iv_content"));
		}
	}

	/**
	 * 获取是否有未读消息
	 */
	public void getMessageList(){
		RequestParams params = new RequestParams("http://sdk.example/homejson/Client/getMsgList.html");
		params.addBodyParameter("gamecodenumb", Global.mAppId);
		params.addBodyParameter("code",Global.userName);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String s) {
				try {
					JSONObject json = new JSONObject(s);
					boolean isSuccess = json.getBoolean("success");
					if(isSuccess){
						JSONArray msgList = json.getJSONArray("msgList");
						int notReadMsgCount = 0;
						Global.isReadMsg = "";
						for (int i = 0; i < msgList.length(); i++) {
							JSONArray msgInfoArray = msgList.getJSONArray(i);
							MessageInfo messageInfo = new MessageInfo();
							messageInfo.title = msgInfoArray.getString(0);//标题
							messageInfo.id = msgInfoArray.getString(1);//id
							messageInfo.time = msgInfoArray.getString(2);//时间
							messageInfo.type = msgInfoArray.getString(3);//type
							Global.isReadMsg += messageInfo.id + ",";
							boolean isNotRead = sp.getBoolean("isNotReadMsg" + messageInfo.id, true);
							if(isNotRead){
								notReadMsgCount++;
							}
						}
						if(notReadMsgCount > 0){
							isNotReadMessage = true;
							sp_msg.edit().putBoolean("msg",true).commit();
							if(!isRuning){
								twinkleRoundView();
							}
						}else{
							sp_msg.edit().putBoolean("msg",false).commit();
							isNotReadMessage = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			@Override
			public void onError(Throwable throwable, boolean b) {

			}

			@Override
			public void onCancelled(CancelledException e) {

			}

			@Override
			public void onFinished() {

			}
		});

	}

	/**
	 * 获取有无未读读新闻
	 */
	public void getNew(){
		RequestParams params = new RequestParams("http://news.example/NewInfo/newsForSdk.html");
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String s) {
				try {
					JSONObject json = new JSONObject(s);
					boolean isSuccess = json.getBoolean("success");
					if(isSuccess){
						JSONArray data = json.getJSONArray("data");
						JSONObject jsonObject = data.getJSONObject(0);
						String id = jsonObject.getString("id");
						Global.isReadNew = id;//未读新闻id
						boolean isNotRead = sp.getBoolean("isNotReadNew" + id, true);
						if(isNotRead){
							isNotReadNew = true;
							sp_msg.edit().putBoolean("new",true).commit();
							if(!isRuning){
								twinkleRoundView();
							}
						}else{
							sp_msg.edit().putBoolean("new",false).commit();
							isNotReadNew = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(Throwable throwable, boolean b) {

			}

			@Override
			public void onCancelled(CancelledException e) {

			}

			@Override
			public void onFinished() {

			}
		});

	}


	public void checkMessage(){
		getMessageList();
		getNew();
	}

	/**
	 * 闪烁悬浮球
	 */
	public void twinkleRoundView(){
		TwinkleThread thread = new TwinkleThread();
		isRuning = true;
		thread.start();
	}
	private int currentImageRes;
	public class TwinkleThread extends Thread{
		@Override
		public void run() {
			while(isNotReadMessage || isNotReadNew){
				isRuning = true;
				SystemClock.sleep(500);
				if(activity == null){
					break;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(tv_msg != null){
							tv_msg.setVisibility(View.VISIBLE);
						}
						if(currentImageRes == FileUtil.getResIdFromFileName(context,"drawable","icon_point")){
							roundImageView.setImageResource(FileUtil.getResIdFromFileName(context,"drawable","icon_point_red1"));
							currentImageRes = FileUtil.getResIdFromFileName(context,"drawable","icon_point_red1");
						}else{
							roundImageView.setImageResource(FileUtil.getResIdFromFileName(context,"drawable","icon_point"));
							currentImageRes = FileUtil.getResIdFromFileName(context,"drawable","icon_point");
						}
					}
				});
			}
			//当取消消息时候
			if(activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						roundImageView.setImageResource(FileUtil.getResIdFromFileName(context, "drawable", "icon_point"));
						currentImageRes = FileUtil.getResIdFromFileName(context, "drawable", "icon_point");
						isRuning = false;
						if (tv_msg != null) {
							tv_msg.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	private void initView(ViewGroup popWindowView) {
		//礼包
		m_iv_gift = (Button) popWindowView.findViewById(FileUtil.getResIdFromFileName(context, "id", "iv_gift"));
		//账号
		m_iv_account = (Button) popWindowView.findViewById(FileUtil.getResIdFromFileName(context, "id", "iv_account"));
		//客服
		m_iv_kefu = (Button) popWindowView.findViewById(FileUtil.getResIdFromFileName(context, "id", "iv_kefu"));
		//安装插件
		m_iv_install = (Button) popWindowView.findViewById(FileUtil.getResIdFromFileName(context, "id", "iv_install"));
		//隐藏
		m_iv_hide = (Button) popWindowView.findViewById(FileUtil.getResIdFromFileName(context, "id", "iv_hide"));
		//小红点
		tv_msg = popWindowView.findViewById(FileUtil.getResIdFromFileName(context, "id", "tv_msg"));
		m_iv_gift.setOnClickListener(this);
		m_iv_account.setOnClickListener(this);
		m_iv_kefu.setOnClickListener(this);
		m_iv_hide.setOnClickListener(this);
		m_iv_install.setOnClickListener(this);
	}

	/**
	 *隐藏悬浮球
	 */
	public RoundView dismissRoundView(){
		if(view != null){
			mWM.removeView(view);
			view = null;
		}
		return roundView;
	}

	/**
	 * 销毁悬浮球
	 */
	public void removeView(){
		dismissRoundView();
		roundView = null;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, ContentActivity.class);
		//礼包
		if(v == m_iv_gift){
			intent.putExtra("index", 0);
		}
		//账号
		else if(v == m_iv_account){
			intent.putExtra("index", 1);
		}
		//客服
		else if(v == m_iv_kefu){
			intent.putExtra("index", 2);
		}
		//提示框
		else if(v == m_iv_hide){
			pw.dismiss();
			showExitRound();
			return;
		}
		//安装插件
		else if(v == m_iv_install){
			pw.dismiss();
			if(checkPackage(Global.ClientpackageName)){
				//已安装则打开
				OpenApp();
			}else {
				view.setVisibility(View.INVISIBLE);
				showInstallPop();
			}
			return;
		}
		activity.startActivity(intent);
		pw.dismiss();
	}

	//隐藏悬浮球提示框
	public void showExitRound() {
		if(dialog == null || !dialog.isShowing()){
			dialog = new Dialog(activity,FileUtil.getResIdFromFileName(context,"style","translucent_dialog"));
			View dialogView = View.inflate(activity,FileUtil.getResIdFromFileName(context,"layout","lewan_dialog2") ,null);
			initDialogView(dialogView);
			dialog.setContentView(dialogView);
			dialog.show();
		}
	}

	//悬浮球隐藏提示框布局
	private void initDialogView(View dialogView) {
		dialogView.findViewById(FileUtil.getResIdFromFileName(context,"id","v_get")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				isNotShowRoundView = true;//不再显示悬浮球
				dismissRoundView();
			}
		});
		dialogView.findViewById(FileUtil.getResIdFromFileName(context,"id","concer")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	//移动文件
	public boolean reNameTo(String ordFilePath,String newFilePath) {
		try
		{
			File ordFile = new File(ordFilePath);
			if (ordFile.exists())
			{
				try (FileInputStream fis = new FileInputStream(ordFile);
						FileOutputStream fos = new FileOutputStream(new File(newFilePath))) {
					int len = -1;
					byte[] buf = new byte[1024];
					while((len = fis.read(buf)) != -1)
					{
						fos.write(buf,0,len);
						fos.flush();
					}
				}
				ordFile.delete();
				return true;
			}
		}
		catch (IOException e)
		{
		}
		return false;
	}
	/**
	 * 安装apk
	 */
	private void install(File file)
	{
		if (file.exists() && file.isFile()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// 文件的type和打开的方式
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			roundView.activity.startActivity(intent);
		}
	}

	//打开app
	private void OpenApp() {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(Global.ClientpackageName);
		if(intent == null){
			//已卸载(留有数据)或不能启动: 当作未安装
			view.setVisibility(View.INVISIBLE);
			showInstallPop();
			return;
		}
		roundView.activity.startActivity(intent);// 去打开
	}

}
