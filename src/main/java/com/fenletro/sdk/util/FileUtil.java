/*
 * Finds resources by name at run time in the app's own package; Resources.getIdentifier gives 0
 * when no such resource exists.
 */
package com.fenletro.sdk.util;

import android.content.Context;

public class FileUtil {
	/**
	 * 按名称取应用包中的资源id
	 * @param type 资源类型, 如 layout, id, string
	 */
	public static int getResIdFromFileName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
