/*
 * A WebView subclass whose only addition is the boolean bWasu, with a getter and a setter. The
 * flag starts false, and the view itself never reads it.
 */
package com.eltavan.wasu;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The TV's WebView: it keeps whether it shows a portal page (bWasu) or a binding page.
 */
public class WasuWebView extends WebView {
	private boolean bWasu;

	/**
	 * This (Context, AttributeSet) constructor is the one layout inflation calls, so the view can
	 * be declared in XML.
	 */
	public WasuWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isbWasu() {
		return bWasu;
	}

	public void setbWasu(boolean b) {
		bWasu = b;
	}
}
