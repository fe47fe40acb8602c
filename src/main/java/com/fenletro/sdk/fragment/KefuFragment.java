/*
 * Shows one button that dials a support number taken from the string resource lw_kefu_phone_call
 * with ACTION_CALL. On Android this intent places the call directly and needs the CALL_PHONE
 * permission.
 */
package com.fenletro.sdk.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenletro.sdk.util.FileUtil;

public class KefuFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup fl = (ViewGroup) inflater.inflate(FileUtil.getResIdFromFileName(getActivity(), "layout", "lewan_kefu_layout"), null);
		fl.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_call_kefu")).setOnClickListener(this);
		return fl;
	}

	@Override
	public void onClick(View v) {
		// The click is ignored when the fragment is not attached, because resources and
		// startActivity need the activity.
		if (getActivity() != null) {
			String kefu_Phone = getResources().getString(FileUtil.getResIdFromFileName(getActivity(), "string", "lw_kefu_phone_call"));
			Uri uri = Uri.parse("tel:" + kefu_Phone);
			Intent call = new Intent(Intent.ACTION_CALL, uri);
			getActivity().startActivity(call);
		}
	}

}
