/*
 * A runnable demonstration that asserts nothing. It starts P2pDaemon and the activity through
 * Host, calls activeOnAndroid as the page would, and prints the URL last loaded, the base URL and
 * title of the page last loaded from a string, and the private authable field.
 */
package com.eltavan.wasu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.P2pDaemon;

/**
 * The start: launches WebWasu with Robolectric, Android's host here, beside the stand-ins of
 * stubs/, activates the box as the setKeys page does, and prints what the screen shows.
 * Run it with `mvn -q test -Dtest=StartWebWasu`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWebWasu {

	@Test
	public void start() throws Exception {
		P2pDaemon.start();
		WebWasu activity = Host.launch();
		System.out.println("WebWasu shows: " + Host.screen(activity).getLastLoadedUrl());
		System.out.println("The setKeys page activates the user key 8001");
		// WebWasuTest expects user key 8001 with tv8001 to lead to the page titled "Home", with
		// authable true.
		Host.bridge(activity, "activeOnAndroid", "8001", "tv8001");
		System.out.println("WebWasu shows: " + Host.screen(activity).getLastLoadDataWithBaseURL().baseUrl
				+ " \"" + Host.title(activity) + "\"");
		// authable is private, so it is read by reflection.
		System.out.println("The box is authorised: " + ReflectionHelpers.getField(activity, "authable"));
	}
}
