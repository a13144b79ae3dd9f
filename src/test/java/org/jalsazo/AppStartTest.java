/*
 * Checks under Robolectric that launching the app, with an account row already stored, shows
 * MainActivity and its pager. MelodyService must then authenticate that same account and hold a
 * roster for it. Device plays Android's part, and tearDown shuts everything down.
 */
package org.jalsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.JalsaZoApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's whole start for a signed-in account: the manifest's Application, the launcher and the
 * service it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsTheMainScreenAndTheServiceLogsTheAccountIn() throws Exception {
		String me = Server.fresh("me");
		Server.register(me, "secret1");
		// The row is stored before launch so that the start sees this account; the domain added
		// here must match what currentAccount later reports.
		Device.account(me + "@chat.example", "secret1");

		Activity main = Device.launch();
		assertTrue(Device.app() instanceof JalsaZoApp);
		assertTrue(main instanceof MainActivity);
		assertFalse(main.isFinishing());
		assertTrue(main.findViewById(R.id.pager).isShown());
		// Authentication goes over the network, so this polls for up to 15 seconds while Device
		// steps the looper and services.
		assertTrue(Device.waitFor(15, () -> MelodyService.getInstance().isAuthenticated()));
		assertEquals(me + "@chat.example", MelodyService.currentAccount);
		assertNotNull(MelodyService.getInstance().getRoster(MelodyService.currentAccount));
	}

	@After
	public void tearDown() {
		Device.shutdown();
	}
}
