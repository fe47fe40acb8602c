/*
 * Gives callers two ways to attach an empty view: a public setter and an internal one.
 */
package com.fenletro.sdk.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
	public void setEmptyViewInternal(View emptyView);
	public void setEmptyView(View emptyView);
}
