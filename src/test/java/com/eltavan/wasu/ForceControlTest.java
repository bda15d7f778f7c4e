package com.eltavan.wasu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.P2pDaemon;

@RunWith(RobolectricTestRunner.class)
public class ForceControlTest {

	@Test
	public void controlsTheDaemonsChannels() throws Exception {
		// start returns at once if the server is already running, so starting it here does no harm
		// if another test started it first.
		P2pDaemon.start();
		ForceControl force = new ForceControl();
		assertTrue(force.openChannel("cr2.wasu.cn", "a1"));
		assertTrue(force.pauseChannel("a1"));
		assertTrue(force.resumeChannel("a1"));
		assertTrue(force.closeChannel("a1"));
		// The close on the line above removed a1 from the daemon's table, so the daemon answers
		// 404 here.
		assertFalse(force.resumeChannel("a1"));
		assertFalse(force.closeChannel("a1"));
		assertTrue(force.openChannel("cr2.wasu.cn", "b2"));
		assertTrue(force.stopAllchan());
		// stop_all_chan emptied the whole table, so b2 is gone without being closed by id.
		assertFalse(force.closeChannel("b2"));
		assertTrue(force.exitForcetv());
		// once the daemon has gone, its commands fail
		boolean answered = true;
		// The daemon stops its server on another thread and allows up to 1 s for it. The loop
		// therefore retries an open up to 20 times, 100 ms apart, until one is refused.
		for (int i = 0; i < 20 && answered; i++) {
			Thread.sleep(100);
			answered = force.openChannel("cr2.wasu.cn", "c3");
		}
		assertFalse(answered);
	}
}
