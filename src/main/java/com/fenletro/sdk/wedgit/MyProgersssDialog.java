/*
 * Progress dialog whose style and layout are both resolved by resource name through FileUtil.
 */
package com.fenletro.sdk.wedgit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.fenletro.sdk.util.FileUtil;

public class MyProgersssDialog extends Dialog{
	
	private Context context = null;
	public MyProgersssDialog(Context context) {
		// The style id is looked up inline because the super call must come first.
		super(context, FileUtil.getResIdFromFileName(context, "style", "iphone_progress_dialog"));
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved context resolves the layout name; outside touches won't dismiss it.
		this.setContentView(FileUtil.getResIdFromFileName(context, "layout", "lewan_myprogressbar"));
		this.setCanceledOnTouchOutside(false);
	}
	
}
