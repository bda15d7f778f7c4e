/*
 * Shared helpers for the Robolectric tests. launch starts Portal, creates UartService, registers
 * its binder for the UART service's intent, and only then builds the activity. The other helpers
 * reach into the activity's WebView: its shadow, its "demo" JavaScript interface, its key
 * listener, and the title of the page last loaded from a string.
 */
package com.eltavan.wasu;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.Portal;
import stubs.UartService;

/** The host's part: the stand-ins, the UART service's binder, the launch, the bridge and the remote. */
class Host {
	/**
	 * Static so tests can read the mode last sent, as in Host.uart.mode. Each launch replaces it.
	 */
	static UartService uart;

	static WebWasu launch() throws Exception {
		Portal.start();
		uart = Robolectric.setupService(UartService.class);
		// Robolectric's bindService hands out this binder only for an intent equal to this action
		// and package. It must be registered before buildActivity, because setup runs the
		// activity's onCreate.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.eltavan.uartservice.UartService").setPackage("com.eltavan.uartservice"),
				new ComponentName("com.eltavan.uartservice", UartService.class.getName()), uart.onBind(null));
		// setup takes the activity through create, start and resume, so whatever those steps load
		// is already visible to the test.
		return Robolectric.buildActivity(WebWasu.class).setup().get();
	}

	static ShadowWebView screen(WebWasu activity) {
		return shadowOf((WebView) activity.findViewById(R.id.wv1));
	}

	/** calls the page bridge "demo" as the page's JavaScript does */
	static void bridge(WebWasu activity, String name, Object... args) throws Exception {
		// This is null if nothing was registered under "demo", and then the loop below throws a
		// NullPointerException.
		Object demo = screen(activity).getJavascriptInterface("demo");
		// getMethods lists only public methods. Every method with this name is invoked with the
		// same arguments, so an overload whose parameters do not match throws.
		for (Method m : demo.getClass().getMethods())
			if (m.getName().equals(name)) {
				// This lets invoke work even when the interface object's class is not itself
				// public.
				m.setAccessible(true);
				m.invoke(demo, args);
			}
	}

	/** a key of the remote, as the WebView's key listener gets it */
	static boolean key(WebWasu activity, int keyCode) {
		View webView = activity.findViewById(R.id.wv1);
		// View exposes no getter for its OnKeyListener, so its private fields are read. If no
		// listener was set, either field is null and onKey throws.
		Object info = ReflectionHelpers.getField(webView, "mListenerInfo");
		View.OnKeyListener listener = ReflectionHelpers.getField(info, "mOnKeyListener");
		// Only an ACTION_UP event is delivered, never the ACTION_DOWN before it.
		return listener.onKey(webView, keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** the title of the page last loaded from a string */
	static String title(WebWasu activity) {
		String data = screen(activity).getLastLoadDataWithBaseURL().data;
		// 7 is the length of "<title>". If the page has no title, both indexOf calls return -1 and
		// substring(6, -1) throws.
		return data.substring(data.indexOf("<title>") + 7, data.indexOf("</title>"));
	}
}
