/*
 * Declares the setters a pull-to-refresh loading header or footer offers for its pull, release,
 * refreshing and last-updated labels, its loading drawable and its text typeface.
 */
package com.fenletro.sdk.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);
	public void setLastUpdatedLabel(CharSequence label);
	public void setLoadingDrawable(Drawable imageDrawable);

    void setTextTypeface(Typeface tf);

}
