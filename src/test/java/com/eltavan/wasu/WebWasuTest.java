package com.eltavan.wasu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebWasuTest {

	@Test
	public void launchLoadsTheKeysPageAndStartsTheDaemon() throws Exception {
		WebWasu activity = Robolectric.buildActivity(WebWasu.class).setup().get();
		WebView webView = activity.findViewById(R.id.wv1);
		assertEquals("file:///android_asset/setKeys.html?flag=active", shadowOf(webView).getLastLoadedUrl());
		Thread.sleep(200);
		assertEquals("1", SystemProps.get(ForceControl.Prop_WasuTV));
	}
}
