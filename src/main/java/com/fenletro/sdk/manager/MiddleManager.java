/*
 * A single shared instance switches full-screen BaseView screens inside one RelativeLayout and
 * keeps a back stack of screen names. Screens are built by reflection, cached by simple class name
 * and reused. Observers are notified on every forward switch and on every back step. setMiddle
 * must be called before changeUI, goBack or getContext, since they all use the layout.
 */
package com.fenletro.sdk.manager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.MemoryManager;
import com.fenletro.sdk.util.PromptManager;
import com.fenletro.sdk.util.SoftMap;
import com.fenletro.sdk.view.BaseView;
import com.fenletro.sdk.view.LoginView;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;

@SuppressWarnings("deprecation")
public class MiddleManager extends Observable {
	private RelativeLayout middle;//操作此视图控制层级的改变
	/**
	 * Holds simple class names, newest first, each at most once.
	 */
	private LinkedList<String> history = new LinkedList<String>();//保存屏幕转换的历史记录
	private BaseView currentUI = null;//当前屏幕的视图
	/**
	 * The cache is static and chosen once when the class loads: a plain HashMap when memory is
	 * available, otherwise a SoftMap.
	 */
	private static Map<String,BaseView> UICACHE;//内存足够时，使用map缓存多个视图
	static{
		boolean hasMemory = MemoryManager.hasAcailMemory();
		if(hasMemory){
			UICACHE = new HashMap<String,BaseView>();
		}else{
			UICACHE = new SoftMap<String,BaseView>();
		}
	}
	private static MiddleManager middleManager = new MiddleManager();//饿汉模式单例
	private MiddleManager(){}
	public static MiddleManager getInstance() { return middleManager;}
	public void setMiddle(RelativeLayout middle) {this.middle = middle; }
	public BaseView getCurrentUI() { return currentUI; }
	
	
	public void changeUI(Class<? extends BaseView> targetUIClass,Bundle bundle){
		// Asking for the screen already shown does nothing: the bundle is ignored and no observer
		// is notified.
		if(currentUI!=null && currentUI.getClass()==targetUIClass) return;
		String key = targetUIClass.getSimpleName();
		BaseView targetUI = null;
		
		if(UICACHE.containsKey(key)){
			targetUI = UICACHE.get(key);
		}else{
			try {
				// The target class needs a public constructor taking a Context; otherwise the
				// exception is logged, targetUI stays null and the RuntimeException below is
				// thrown.
				Constructor<? extends BaseView> constructor = targetUIClass.getConstructor(Context.class);
				targetUI = constructor.newInstance(getContext());
			}catch (Exception e) { e.printStackTrace();}
		}
		if(targetUI==null){
			throw new RuntimeException("界面加载失败");
		}
		// The bundle is set before onResume so the screen can read it while resuming.
		targetUI.setBundle(bundle);
		if(currentUI!=null)currentUI.onPause();
		View child = targetUI.getChild();
		// 缓存的视图还留在当前视图下面时, 先取下再放到最上面
		middle.removeView(child);
		// Adding the child last places it on top of any screens still in the layout.
		middle.addView(child);
		targetUI.onResume();
		Animation animation = AnimationUtils.loadAnimation(getContext(), FileUtil.getResIdFromFileName(getContext(),"anim", "ia_view_change"));
		child.startAnimation(animation);

		// Putting the screen every time ensures that a newly built screen is cached.
		UICACHE.put(key, targetUI);
		currentUI = targetUI;
		// Removing and then adding the key moves it to the front; for example, history [B, A]
		// becomes [A, B] after changeUI(A).
		history.remove(key);
		history.addFirst(key);


		changeObservers();
	}
	public void changeUI(Class<? extends BaseView> targetUIClass){
		changeUI(targetUIClass, null);
	}
	public Context getContext() {
		return middle.getContext();
	}
	/**
	 * Returns true when the back press was handled. It returns false when fewer than two screens
	 * are in history and no automatic login is pending, so the caller can fall back to default
	 * handling.
	 */
	public boolean goBack(){

		boolean isOk = false;

		// 在两个以上的时候
		if (history.size() >= 2) {
			// Unlike changeUI, observers are notified before the switch happens.
			changeObservers();

			String key = history.getFirst();
			BaseView targetUI = UICACHE.get(key);
			Animation animation = AnimationUtils.loadAnimation(getContext(), FileUtil.getResIdFromFileName(getContext(),"anim", "ia_view_goback"));
			targetUI.getChild().startAnimation(animation);
			targetUI.onPause();
			middle.removeView(targetUI.getChild());

			// The leaving screen is dropped from both the cache and the history, so it is rebuilt
			// next time. For example, history [C, B, A] becomes [B, A] and B is shown.
			UICACHE.remove(history.removeFirst());
			currentUI = UICACHE.get(history.getFirst());
			if(currentUI == null){
				/**
				 * 如果内存过低 缓存管理器会被系统回收
				 */
				changeUI(LoginView.class);
				PromptManager.showToast(getContext(), "应用在低内存下运行");
				isOk = true;
			}else{
				currentUI.onResume();
				isOk = true;
			}

		} else {
			//针对快速登录移除view时的操作
			if (getCurrentUI() instanceof LoginView && ((LoginView) getCurrentUI()).autoLoginPending) {
				((LoginView) getCurrentUI()).stopAutoLogin();
				isOk = true;
			}

		}

		return isOk;

	}
	
	private void changeObservers() {
		// Observable's notifyObservers does nothing unless setChanged is called first; observers
		// receive a null argument.
		super.setChanged();
		super.notifyObservers();
	}
	/**
	 * Empties the history and the cache, but any screen views stay attached to the middle layout.
	 */
	public  void clear(){
		history.clear();
		currentUI = null;
		UICACHE.clear();
	}
}
