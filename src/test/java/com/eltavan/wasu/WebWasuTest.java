/*
 * Robolectric tests of WebWasu against the Portal HTTP server and UartService's binder. Each test
 * launches a fresh activity through Host. It then drives the activity the way the page bridge, the
 * WebViewClient, the remote's keys and the buttons would. Finally it checks the WebView's last
 * loaded URL or string page, the dialogs, the system properties and the panel mode. Work that
 * other threads post to the main looper is run by idling that looper, or by polling through
 * waitFor.
 */
package com.eltavan.wasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import com.eltavan.uartservice.MyUartService;

import stubs.UartService;

@RunWith(RobolectricTestRunner.class)
public class WebWasuTest {
	/**
	 * The portal host that Portal answers for. The tests append paths to it.
	 */
	static final String PORTAL = "http://hisenseaml8726.itv.wasu.cn/";

	WebWasu activity;
	ShadowWebView screen;

	@Before
	public void launch() throws Exception {
		activity = Host.launch();
		screen = Host.screen(activity);
	}

	@After
	public void stopWatcher() {
		// @After runs even when a test fails, so stopDetectNetwork is called on every activity
		// launched.
		activity.stopDetectNetwork();
	}

	@Test
	public void launchLoadsTheKeysPageAndStartsTheDaemon() throws Exception {
		// Before any activation, the activity shows the keys page from its assets.
		assertEquals("file:///android_asset/setKeys.html?flag=active", screen.getLastLoadedUrl());
		// The property only reaches "1" asynchronously, so the test polls for it through waitFor.
		waitFor(() -> "1".equals(SystemProps.get(ForceControl.Prop_WasuTV)));
	}

	@Test
	public void activationOfABoundBoxShowsTheHomePage() throws Exception {
		// 8001 is bound to tv8001, so Portal issues a token. The test expects the home page to be
		// loaded as a string, with the portal index as base URL, and authable to become true.
		Host.bridge(activity, "activeOnAndroid", "8001", "tv8001");
		assertEquals(PORTAL + "index/tvportal_hisenseaml/", screen.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("Home", Host.title(activity));
		assertTrue(ReflectionHelpers.<Boolean>getField(activity, "authable"));
	}

	@Test
	public void anUnboundBoxGetsTheBindingPageAndBinds() throws Exception {
		// Portal answers code 1 with a register-url when the tv id is not bound to the user. The
		// test expects the binding page to load under boss-self/self/ and authable to stay false.
		Host.bridge(activity, "activeOnAndroid", "8002", "tv8002");
		ShadowWebView.LoadDataWithBaseURL page = screen.getLastLoadDataWithBaseURL();
		assertEquals(PORTAL + "boss-self/self/", page.baseUrl);
		assertFalse(ReflectionHelpers.<Boolean>getField(activity, "authable"));
		// the binding page, rewritten: its form is sent as a GET link that the app follows
		assertTrue(page.data.contains("<form method=\"get\""));
		// Portal's page posts its form and names softkeyborad.js and ipanelUtil.js. The test
		// expects the loaded copy to use GET, to name the scripts with a "1" suffix, and to look
		// up check_code by id.
		assertTrue(page.data.contains("softkeyborad1.js") && page.data.contains("ipanelUtil1.js"));
		assertTrue(page.data.contains("document.getElementById(\"check_code\")"));
		// The five-digit code that Portal stored for this tv id and printed in the page.
		Matcher code = Pattern.compile("Enter the code (\\d+)").matcher(page.data);
		assertTrue(code.find());
		// Hands the form's GET link to the client as a page click would. Portal binds the tv id
		// only when tvId, userKey and check_code match what it issued.
		screen.getWebViewClient().shouldOverrideUrlLoading(webView(), PORTAL + "boss-self/self/bind.jsp?act=doBind&tvId="
				+ activity.tvid + "&userKey=8002&check_code=" + code.group(1));
		assertEquals("Bound", Host.title(activity));
		// The same activation now finds the tv id bound, gets code 0, and shows "Home".
		Host.bridge(activity, "activeOnAndroid", "8002", "tv8002");
		assertEquals("Home", Host.title(activity));
	}

	@Test
	public void activationOfAnUnknownUserShowsTheErrorCode() throws Exception {
		// 9999 is expected to be unknown to Portal, which answers code 2, and the activity is
		// expected to show that code in an alert.
		Host.bridge(activity, "activeOnAndroid", "9999", "nokey");
		// Runs whatever the main looper has queued before the dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error code:2", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void buttonAndKey110SwitchThePanelIn3d() throws Exception {
		((Button) activity.findViewById(R.id.btn1)).performClick();
		// btn1 is expected to send 3D mode to the panel and to load the player page.
		assertEquals(UartService.MODE_3D, Host.uart.mode);
		assertTrue(screen.getLastLoadedUrl().contains("playrease.htm"));
		// Key 110 is consumed and switches the mode each time it is pressed: 3D to 2D here, then
		// back to 3D.
		assertTrue(Host.key(activity, 110));
		assertEquals(UartService.MODE_2D, Host.uart.mode);
		Host.key(activity, 110);
		assertEquals(UartService.MODE_3D, Host.uart.mode);
		Host.bridge(activity, "close3dOnAndroid");
		assertEquals(UartService.MODE_2D, Host.uart.mode);
		Host.bridge(activity, "open3dOnAndroid");
		assertEquals(UartService.MODE_3D, Host.uart.mode);
		// a serial service that never answers done must not hold the UI thread for ever
		int[] sent = { 0 };
		// Replaces the bound service with one that answers 0 and never 11.
		activity.TvConnection.onServiceConnected(null, new MyUartService.Stub() {
			public int sendData(int data) throws RemoteException {
				// The exception ends any retry loop that would otherwise spin for ever. If the
				// activity kept retrying past 100 sends regardless, the assertion below fails.
				if (++sent[0] > 100)
					throw new RemoteException();
				return 0;
			}
		});
		Host.key(activity, 110);
		assertTrue(sent[0] <= 100);
	}

	@Test
	public void rebootStartsTheAppOverOnTheScreen() throws Exception {
		// Sets the property to stop first, so the final waitFor can pass only if the reboot sets
		// it back to "1".
		SystemProps.set(ForceControl.Prop_WasuTV, ForceControl.Prop_WasuTV_Stop);
		// After the reboot the test expects the keys page, a working 3D button and a live network
		// watcher again.
		Host.bridge(activity, "rebootOnAndroid", 0);
		assertEquals("file:///android_asset/setKeys.html?flag=active", Host.screen(activity).getLastLoadedUrl());
		((Button) activity.findViewById(R.id.btn1)).performClick();
		assertEquals(UartService.MODE_3D, Host.uart.mode);
		assertTrue(ReflectionHelpers.<Thread>getField(activity, "networkThread").isAlive());
		waitFor(() -> "1".equals(SystemProps.get(ForceControl.Prop_WasuTV)));
	}

	@Test
	public void navigationFollowsThePortalsLinksAndBackWalksTheHistory() throws Exception {
		WebViewClient client = screen.getWebViewClient();
		Host.bridge(activity, "activeOnAndroid", "8001", "tv8001");
		// The space in the search URL is expected to reappear as '+' in the page loaded for it.
		client.shouldOverrideUrlLoading(webView(), PORTAL + "searcher?key=a b&page=1");
		assertTrue(screen.getLastLoadDataWithBaseURL().data.contains("\"" + PORTAL + "searcher?key=a+b&page=1\""));
		// The auth page is expected to get an amlLocationSearch that adds logo=hisenseaml and the
		// tv id before the original returnURL.
		client.shouldOverrideUrlLoading(webView(), PORTAL + "nettv/auth?returnURL=x");
		assertTrue(screen.getLastLoadDataWithBaseURL().data.contains(
				"amlLocationSearch=\"?logo=hisenseaml&tvId=" + activity.tvid + "&returnURL=x\""));
		// The error page is expected with its body set to white text.
		client.shouldOverrideUrlLoading(webView(), PORTAL + "index/tvportal_hisenseaml/error.jsp");
		assertEquals("Error", Host.title(activity));
		assertTrue(screen.getLastLoadDataWithBaseURL().data.contains("<body style=\"color:white;\">"));
		ShadowWebView.LoadDataWithBaseURL shown = screen.getLastLoadDataWithBaseURL();
		// The help page link is consumed but loads nothing, which assertSame proves by finding the
		// same load record as before.
		assertTrue(client.shouldOverrideUrlLoading(webView(), PORTAL + "boss-self/jsp/help_text.jsp"));
		assertSame(shown, screen.getLastLoadDataWithBaseURL());
		client.shouldOverrideUrlLoading(webView(), PORTAL + "index/hisense/index.jsp");
		assertEquals("Home", Host.title(activity));
		// Because the help page never loaded, BACK walks Home, then Error, then Search.
		Host.key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals("Error", Host.title(activity));
		Host.key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals("Search", Host.title(activity));
	}

	@Test
	public void portalPagesAreAdaptedToTheRemote() {
		// A portal page is expected to come back with a doctype and the two asset scripts added,
		// and with grabEvent taking event as a parameter.
		String page = activity.editWasuHtml(PORTAL + "list.jsp?id=7", "<html><script>function moveFocus(){}"
				+ "function grabEvent(){switch(event.which){case 1:moveFocus();}}x.innerText=location.search;</script></html>");
		assertTrue(page.contains("<!DOCTYPE HTML PUBLIC"));
		assertTrue(page.contains("file:///android_asset/js/wr.js") && page.contains("file:///android_asset/js/aml_ui.js"));
		// case 1 is expected to gain case 38, the code that the arrow table below gives to
		// DPAD_UP.
		assertTrue(page.contains("function grabEvent(event)") && page.contains("case 1:case 38:"));
		// The page's moveFocus is renamed old_moveFocus, and its reads of location.search are
		// turned into innerHTML from amlLocationSearch.
		assertTrue(page.contains("function old_moveFocus") && page.contains("x.innerHTML=amlLocationSearch"));
		// amlLocationSearch holds the query of the page's own URL, "?id=7".
		assertTrue(page.contains("var amlLocationSearch=\"?id=7\""));
		assertTrue(page.endsWith("document.onkeydown = grabEvent;}catch(e){}</script>"));
		// The player page is expected to gain 3D key cases calling the bridge, and to have its own
		// onkeydown assignment commented out.
		String play = activity.editWasuHtml(PORTAL + "player/hisenseaml/playrease.htm?type=3d",
				"<script>function grabEvent(event){switch(event.which){case 1:up();}}document.onkeydown = grabEvent;</script>");
		assertTrue(play.contains("case 10000:window.demo.open3dOnAndroid();break;"
				+ "case 10001:window.demo.close3dOnAndroid();break;case 1:case 38:"));
		assertTrue(play.contains("//document.onkeydown = grabEvent;"));
	}

	@Test
	public void remoteKeysReachThePage() throws Exception {
		// Remote keys are expected to reach the page as event_notify calls carrying a page-side
		// code. The second argument is that code: 13 for DPAD_CENTER and 832 for key 113.
		Host.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("javascript:event_notify(0,13,0)", screen.getLastLoadedUrl());
		Host.key(activity, 113);
		assertEquals("javascript:event_notify(0,832,0)", screen.getLastLoadedUrl());
		int[][] arrows = { { KeyEvent.KEYCODE_DPAD_UP, 38 }, { KeyEvent.KEYCODE_DPAD_DOWN, 40 },
				{ KeyEvent.KEYCODE_DPAD_LEFT, 37 }, { KeyEvent.KEYCODE_DPAD_RIGHT, 39 } };
		for (int[] arrow : arrows) {
			Host.key(activity, arrow[0]);
			assertEquals("javascript:event_notify(0," + arrow[1] + ",0)", screen.getLastLoadedUrl());
		}
		// On the keys page, before activation, MENU is not consumed.
		assertFalse(Host.key(activity, KeyEvent.KEYCODE_MENU));
		Host.bridge(activity, "activeOnAndroid", "8001", "tv8001");
		screen.getWebViewClient().shouldOverrideUrlLoading(webView(), PORTAL + "index/tvportal_hisenseaml/error.jsp");
		// Once activated, MENU from the error page is consumed and reloads "Home".
		assertTrue(Host.key(activity, KeyEvent.KEYCODE_MENU));
		assertEquals("Home", Host.title(activity));
		// HOME is expected to ask the confirm_exit question. Choosing the negative button leaves
		// the activity running.
		Host.key(activity, KeyEvent.KEYCODE_HOME);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_exit), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void confirmedHomeKeyExitsTheApp() throws Exception {
		Host.key(activity, KeyEvent.KEYCODE_HOME);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the exit is expected to set the daemon property to stop and to unbind the
		// UART connection.
		assertEquals(ForceControl.Prop_WasuTV_Stop, SystemProps.get(ForceControl.Prop_WasuTV));
		assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(activity.TvConnection));
		Thread watcher = ReflectionHelpers.getField(activity, "networkThread");
		// Allows the watcher thread up to 2 s to end on its own.
		watcher.join(2000);
		assertFalse(watcher.isAlive());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void buttonsShowTheHomePageAndFinish() {
		((Button) activity.findViewById(R.id.btn)).performClick();
		// btn loads the home page. btn2 finishes the activity.
		assertEquals("Home", Host.title(activity));
		((Button) activity.findViewById(R.id.btn2)).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bridgeRunsAjaxAndKeepsTheKeys() throws Exception {
		// ajaxOnAndroid is expected to call the named JavaScript function once the URL loads.
		Host.bridge(activity, "ajaxOnAndroid", PORTAL + "index/tvportal_hisenseaml/error.jsp", "done");
		assertEquals("javascript:done()", screen.getLastLoadedUrl());
		// A 404 loads nothing, so the last loaded URL is still the earlier "javascript:done()".
		Host.bridge(activity, "ajaxOnAndroid", PORTAL + "missing.jsp", "failed");
		assertEquals("javascript:done()", screen.getLastLoadedUrl());
		// authOnAndroid is expected to keep the user key and the DES key, so active() with no
		// arguments can later reach "Home" with them.
		Host.bridge(activity, "authOnAndroid", "8001", "tv8001");
		activity.active();
		assertEquals("Home", Host.title(activity));
	}

	@Test
	public void networkWatcherShowsAndDismissesTheNoNetDialog() throws Exception {
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network: the watcher runs on its own thread, so the test polls until the
		// no_net dialog shows.
		shadowOf(cm).setActiveNetworkInfo(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_net), shadowOf(dialog).getMessage().toString());
		// Restoring the network is expected to dismiss that same dialog.
		shadowOf(cm).setActiveNetworkInfo(network);
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void networkWatcherTellsThePlayerPageOnTheMainThread() throws Exception {
		// Opens the player page, which the watcher is expected to notify with code 5500.
		screen.getWebViewClient().shouldOverrideUrlLoading(webView(), PORTAL + "player/hisenseaml/playrease.htm?id=1");
		Thread.sleep(1200);
		// After 1.2 s the notification has still not been loaded, showing that it waits on the
		// main looper rather than being loaded from the watcher's thread.
		assertFalse("javascript:event_notify(0,5500,0)".equals(screen.getLastLoadedUrl()));
		// Idling the main looper delivers the queued notification.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:event_notify(0,5500,0)", screen.getLastLoadedUrl());
	}

	@Test
	public void visitSiteLoadsPortalAndBindingPages() {
		// "epg" with a portal URL shows "Home".
		assertTrue(activity.visitSite("epg", PORTAL + "index/tvportal_hisenseaml/index_hisenseaml.jsp"));
		assertEquals("Home", Host.title(activity));
		// "boss" with a bind URL shows Portal's "Bind" page.
		assertTrue(activity.visitSite("boss", PORTAL + "boss-self/self/bind.jsp?act=bind&tvId=1&userKey=8002"));
		assertEquals("Bind", Host.title(activity));
		// Any other site name is refused and loads nothing.
		assertFalse(activity.visitSite("other", PORTAL));
	}

	WebView webView() {
		return activity.findViewById(R.id.wv1);
	}

	/** idles the main thread until the watcher's messages have done what is waited for */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Makes up to 50 rounds, 100 ms apart, which is about 5 s. Each round idles the main
		// looper so that work posted from other threads runs.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the condition is still false after the last round, this assertion reports the
		// timeout.
		assertTrue(done.getAsBoolean());
	}
}
