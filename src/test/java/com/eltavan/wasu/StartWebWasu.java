package com.eltavan.wasu;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches WebWasu with Robolectric, Android's host here, and prints what the screen shows.
 * Run it with `mvn -q test -Dtest=StartWebWasu`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWebWasu {

	@Test
	public void start() {
		WebWasu activity = Robolectric.buildActivity(WebWasu.class).setup().get();
		WebView webView = activity.findViewById(R.id.wv1);
		System.out.println("WebWasu shows: " + shadowOf(webView).getLastLoadedUrl());
	}
}
