/*
 * Lets a user claim a gift code for one game. onCreate reads the game id and name from the intent
 * and shows hint-only spinners, then initData fetches the gift types. Picking a type stores
 * typeId, clears serverId and calls getServers, whose reply rebuilds the server spinner together
 * with the parallel serversId list; picking a server sets serverId. goToGetGift sends both ids
 * with Global.userName and shows the reply's message, offering to copy part of it. All requests
 * are xUtils GET calls that share one progress dialog.
 */
package com.fenletro.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.gson.Gson;
import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.domain.GiftDetail;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.wedgit.MyProgersssDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class GiftDetailActivity extends Activity implements View.OnClickListener {
	private TextView giftTitle;
	private Spinner giftTypeSpinner;
	private Spinner giftServerSpinner;
	private Button back;
	private String gameId;
	private MyProgersssDialog myProgressDialog;
	/**
	 * Set by initData's reply; spinner picks index its giftTypeList, so type selection relies on
	 * that reply having arrived.
	 */
	private GiftDetail giftDetail;
	private Button giftSummit;
	/**
	 * Holds ids in the order of the server spinner's entries after the hint at position 0, so
	 * spinner position p maps to serversId.get(p - 1).
	 */
	private ArrayList<String> serversId;
	private String typeId;
	/**
	 * Null or empty means no server picked yet; "-1" marks the all-servers entry.
	 */
	private String serverId;
	private Button goback;
	private ClipboardManager clipboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(FileUtil.getResIdFromFileName(this,
				"layout", "lewan_gift_detail"));
		gameId = getIntent().getStringExtra("id");
		String gameName = getIntent().getStringExtra("gameName");
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		initView(gameName);
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out); // 为activity添加退出的动画
		super.finish();
	}

	private void initView(String gameName) {
		giftTitle = (TextView) findViewById(FileUtil.getResIdFromFileName(this,
				"id", "lewan_giftdetail_title"));
		giftTypeSpinner = (Spinner) findViewById(FileUtil
				.getResIdFromFileName(this, "id",
						"lewan_giftdetail_type_spinner"));
		giftServerSpinner = (Spinner) findViewById(FileUtil
				.getResIdFromFileName(this, "id",
						"lewan_giftdetail_server_spinner"));
		back = (Button) findViewById(FileUtil.getResIdFromFileName(this,
				"id", "lewan_giftdetail_back_btn"));
		giftSummit = (Button) findViewById(FileUtil.getResIdFromFileName(this,
				"id", "lewan_giftdetail_btn"));
		goback = (Button) findViewById(FileUtil.getResIdFromFileName(this,
				"id", "goback"));

		back.setOnClickListener(this);
		giftSummit.setOnClickListener(this);
		goback.setOnClickListener(this);
		giftTitle.setText(gameName + "免费礼品卡");

		// 设置适配器
		ArrayList<String> typeHint = new ArrayList<String>();
		ArrayList<String> serverHint = new ArrayList<String>();
		typeHint.add("请选择礼包类型");
		serverHint.add("请选择区服信息");
		initDetailSpinner(giftTypeSpinner, typeHint, 1);
		// Each spinner starts with only its hint at position 0, which the selection listener
		// ignores.
		initDetailSpinner(giftServerSpinner, serverHint, 2);
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();

		} else if (v == giftSummit) {
			goToGetGift();
		} else if (v == goback) {
			finish();
		}
	}

	private void goToGetGift() {
		if (TextUtils.isEmpty(typeId)) {
			showToast("请选择礼包类型");
		} else if (TextUtils.isEmpty(serverId)) {
			showToast("请选择区服");
		} else {
			showDialog();
			// "-1"表示全服通用, 请求时以空值提交
			if (serverId.equals("-1")) {
				serverId = "";
			}
			RequestParams params = new RequestParams(
					"http://sdk.vendor.example/homejson/Client/doGetGift.html");
			params.addQueryStringParameter("id", gameId);
			params.addQueryStringParameter("typeId", typeId);
			params.addQueryStringParameter("serverId", serverId);
			params.addQueryStringParameter("code", Global.userName);
			// A fresh random number from 0 to 99999 is sent with every claim.
			params.addQueryStringParameter("call", new Random()
					.nextInt(100000) + "");
			x.http().get(params, new Callback.CommonCallback<String>() {

				@Override
				public void onSuccess(String result) {
					closeDialog();
					try {
						final JSONObject json = new JSONObject(result);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								GiftDetailActivity.this);
						builder.setTitle(json.getString("msg"));
						builder.setNegativeButton("确定", null);
						// The copy button appears only when success is true and copies the second
						// colon-separated piece of msg, so "code: ABC" copies "ABC".
						if (json.getBoolean("success")) {
							builder.setPositiveButton("复制",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											try {
												clipboard.setText(json.getString("msg")
														.split(":")[1].trim());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
						}
						builder.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFinished() {

				}

				@Override
				public void onError(Throwable error, boolean isOnCallback) {
					closeDialog();
					// Only an HttpException produces a toast, with codes of 500 and above treated
					// as server busy; any other error just closes the dialog.
					if (error instanceof HttpException) {
						HttpException ex = (HttpException) error;
						if (ex.getCode() >= 500) {
							showToast("服务器繁忙,请稍后重试");
						} else {
							showToast("请求网络失败,请检查您的网络连接是否正常");
						}
					}
				}

				@Override
				public void onCancelled(Callback.CancelledException cancelledException) {

				}
			});
			// This runs as soon as the request is queued, not after its reply, and puts back the
			// "-1" cleared above so that a later submit still passes the empty check.
			if(TextUtils.isEmpty(serverId)){
				serverId= "-1";
			}
		}
	}

	private void initData() {
		showDialog();
		RequestParams params = new RequestParams(
				"http://sdk.vendor.example/homejson/Client/getGiftDetail.html");
		params.addQueryStringParameter("id", gameId);
		x.http().get(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				closeDialog();
				Gson gson = new Gson();
				// Gson fills success and giftTypeList, each type carrying a name for display and
				// an id for requests.
				giftDetail = gson.fromJson(result, GiftDetail.class);
				if (giftDetail.success) {
					ArrayList<String> giftTypeList = new ArrayList<String>();
					for (int i = 0; i < giftDetail.giftTypeList.length; i++) {
						giftTypeList.add(giftDetail.giftTypeList[i].name);
					}
					// The hint at position 0 moves every type up one place, which is why the
					// listener reads index position - 1.
					giftTypeList.add(0, "请选择礼包类型");// 在位置0位置添加一个值
					initDetailSpinner(giftTypeSpinner, giftTypeList, 1);
				} else {
					showToast("获取礼包信息失败");
				}
			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onError(Throwable error, boolean isOnCallback) {
				closeDialog();
				if (error instanceof HttpException) {
					HttpException ex = (HttpException) error;
					if (ex.getCode() >= 500) {
						showToast("服务器繁忙,请稍后重试");
					} else {
						showToast("请求网络失败,请检查您的网络连接是否正常");
					}
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cancelledException) {

			}
		});
	}

	private void showToast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	// 设置Spinner样式
	public void initDetailSpinner(Spinner spinner,
			ArrayList<String> list, final int type) {
		// Rebuilds the given spinner from the list and installs a listener that updates the
		// selection state.
		int itemLayoutId = FileUtil.getResIdFromFileName(this, "layout",
				"lewan_spinner_item");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, itemLayoutId,
				list);
		adapter.setDropDownViewResource(FileUtil.getResIdFromFileName(this,
				"layout", "drop_down_item"));
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Type 1 means the gift-type spinner and any other value the server spinner;
				// position 0 is the hint in both and changes nothing.
				if (type == 1) {
					if (position != 0) {
						// 换了礼包类型, 区服要重新选
						serverId = null;
						// getServers gets the id as an argument, so setting typeId afterwards does
						// not affect the request.
						getServers(giftDetail.giftTypeList[position - 1].id);
						typeId = giftDetail.giftTypeList[position - 1].id;
					}
				} else {
					if (position != 0) {
						serverId = serversId.get(position - 1);
					}

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	// 获取区服id
	private void getServers(String typeId) {
		// Fetches the servers for one game and gift type; its reply replaces both the server
		// spinner and serversId as a whole.
		RequestParams params = new RequestParams(
				"http://sdk.vendor.example/homejson/Client/getNewServers.html");
		params.addQueryStringParameter("id", gameId);
		params.addQueryStringParameter("typeId", typeId);
		params.addQueryStringParameter("security", new Random()
				.nextInt(100000) + "");
		x.http().get(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				closeDialog();
				ArrayList<String> servers = new ArrayList<String>();
				// serversId is replaced before parsing, so a failed or empty reply leaves it
				// empty.
				serversId = new ArrayList<String>();

				try {
					JSONObject json = new JSONObject(result);
					boolean isSuccess = json.getBoolean("success");
					if (isSuccess) {
						String gameServers = json.getString("gameServers");
						JSONArray serverArray = JSON
								.parseArray(gameServers);
						Iterator<Object> serverIterator = serverArray.iterator();
						while (serverIterator.hasNext()) {
							Object object = serverIterator.next();
							// A null array element stands for the all-servers choice, added once
							// at the front with id "-1" so both lists stay aligned; for [null, {id
							// "7", name "S1"}] the spinner shows hint, all-servers, S1 and
							// position 2 picks "7".
							if (object != null) {
								JSONObject serverJson = new JSONObject(object.toString());
								String id = serverJson.getString("id");
								String name = serverJson.getString("name");
								servers.add(name);
								serversId.add(id);
							} else {
								if (!servers.contains("全服通用")) {
									servers.add(0, "全服通用");
									serversId.add(0, "-1");
								}
							}
						}
						servers.add(0, "请选择区服信息");// 在位置0位置添加一个值
					} else {
						// On failure only this entry is shown and serversId stays empty, so no
						// server can be picked.
						servers.add(0, "没有对应的礼包");
					}
					// 设置适配器
					initDetailSpinner(giftServerSpinner, servers, 2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onError(Throwable error, boolean isOnCallback) {
				closeDialog();
				if (error instanceof HttpException) {
					HttpException ex = (HttpException) error;
					if (ex.getCode() >= 500) {
						showToast("服务器繁忙,请稍后重试");
					} else {
						showToast("请求网络失败,请检查您的网络连接是否正常");
					}
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cancelledException) {

			}
		});
	}

	/**
	 * The dialog is created on first use and then reused.
	 */
	private void showDialog() {
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgersssDialog(this);
		}
		myProgressDialog.show();
	}

	private void closeDialog() {
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
	}
}
