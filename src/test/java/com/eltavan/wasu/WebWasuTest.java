package com.eltavan.wasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.UartService;

@RunWith(RobolectricTestRunner.class)
public class WebWasuTest {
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
		activity.stopDetectNetwork();
	}

	@Test
	public void launchLoadsTheKeysPageAndStartsTheDaemon() throws Exception {
		assertEquals("file:///android_asset/setKeys.html?flag=active", screen.getLastLoadedUrl());
		Thread.sleep(200);
		assertEquals("1", SystemProps.get(ForceControl.Prop_WasuTV));
	}

	@Test
	public void activationOfABoundBoxShowsTheHomePage() throws Exception {
		Host.bridge(activity, "activeOnAndroid", "8001", "tv8001");
		assertEquals(PORTAL + "index/tvportal_hisenseaml/", screen.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("Home", Host.title(activity));
		assertTrue(ReflectionHelpers.<Boolean>getField(activity, "authable"));
	}

	@Test
	public void activationOfAnUnboundBoxShowsTheBindingPage() throws Exception {
		Host.bridge(activity, "activeOnAndroid", "8002", "tv8002");
		ShadowWebView.LoadDataWithBaseURL page = screen.getLastLoadDataWithBaseURL();
		assertEquals(PORTAL + "boss-self/self/", page.baseUrl);
		assertTrue(page.data.contains("method=\"get\""));
		assertTrue(page.data.contains("document.getElementById(\"check_code\")"));
		assertFalse(ReflectionHelpers.<Boolean>getField(activity, "authable"));
	}

	@Test
	public void activationOfAnUnknownUserShowsTheErrorCode() throws Exception {
		Host.bridge(activity, "activeOnAndroid", "9999", "nokey");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error code:2", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void buttonAndKey110SwitchThePanelIn3d() {
		((Button) activity.findViewById(R.id.btn1)).performClick();
		assertEquals(UartService.MODE_3D, Host.uart.mode);
		assertTrue(screen.getLastLoadedUrl().contains("playrease.htm"));
		assertTrue(Host.key(activity, 110));
		assertEquals(UartService.MODE_2D, Host.uart.mode);
		Host.key(activity, 110);
		assertEquals(UartService.MODE_3D, Host.uart.mode);
	}

	@Test
	public void rebootStartsTheAppOverOnTheScreen() throws Exception {
		SystemProps.set(ForceControl.Prop_WasuTV, ForceControl.Prop_WasuTV_Stop);
		Host.bridge(activity, "rebootOnAndroid", 0);
		assertEquals("file:///android_asset/setKeys.html?flag=active", Host.screen(activity).getLastLoadedUrl());
		((Button) activity.findViewById(R.id.btn1)).performClick();
		assertEquals(UartService.MODE_3D, Host.uart.mode);
		assertTrue(ReflectionHelpers.<Thread>getField(activity, "networkThread").isAlive());
		Thread.sleep(200);
		assertEquals("1", SystemProps.get(ForceControl.Prop_WasuTV));
	}
}
