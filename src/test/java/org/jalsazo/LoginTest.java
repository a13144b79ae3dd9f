/*
 * Drives the login screen rxsem against the XMPP server. loginScreen and logIn reach it from the
 * launcher through SignupActivity's link, fill in the account and press OK. The tests then wait
 * for MainActivity, for a failure toast, or for a login started directly with no crash. One test
 * instead registers a user through the server's data form and proves it by logging in.
 */
package org.jalsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalsazo.android.jhfss.SignupActivity;
import org.jalsazo.android.nawrs.DataFormActivity;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.nawrs.rxsem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Log-in from the app's start: the sign-up screen's link opens the login screen rxsem.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * If the first next returns null, the chained findViewById throws NullPointerException; the
	 * second next's null is returned as is.
	 */
	static Activity loginScreen() {
		Device.launch();
		Device.next(SignupActivity.class, 5).findViewById(R.id.link_login).performClick();
		return Device.next(rxsem.class, 5);
	}

	public static Activity logIn(String name, String password) {
		Activity login = loginScreen();
		Device.type(login, R.id.account_jid, name);
		Device.type(login, R.id.account_password, password);
		login.findViewById(R.id.account_ok).performClick();
		// One step lets the click's main-thread work run and starts any service it asked for;
		// callers wait for the outcome themselves.
		Device.step();
		return login;
	}

	@Test
	public void logsInAndOpensTheMainScreen() throws Exception {
		String name = Server.fresh("user");
		Server.register(name, "secret1");
		logIn(name, "secret1");
		assertNotNull(Device.next(MainActivity.class, 20));
		assertTrue(MelodyService.getInstance().isAuthenticated());
		assertEquals(name + "@chat.example", MelodyService.currentAccount);
	}

	@Test
	public void showsThatAWrongPasswordFails() throws Exception {
		String name = Server.register(Server.fresh("user"), "secret1");
		Activity login = logIn(name, "wrong1");
		Button ok = (Button) login.findViewById(R.id.account_ok);
		String label = ok.getText().toString();
		// The wait matches the exact toast text, so changing that message in the app breaks this
		// test.
		assertTrue(Device.waitFor(15, () -> "قم باعادة تسجيل حسابك من جديد".equals(ShadowToast.getTextOfLatestToast())));
		// The OK button must stay shown while its label differs from the one read before the
		// answer came.
		assertTrue(Device.waitFor(5, () -> ok.isShown() && !ok.getText().toString().equals(label)));
		assertNull(Device.next(MainActivity.class, 1));
	}

	/**
	 * Android's "add account" opens the login screen in a new process, before the service is
	 * created; an exception on any thread would end the app there.
	 */
	@Test
	public void logsInFromAddAccountBeforeTheServiceIsCreated() throws Exception {
		String name = Server.register(Server.fresh("user"), "secret1");
		// Clearing the static instance through reflection gives the state where MelodyService has
		// not been created yet.
		Field instance = MelodyService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Collects exceptions from any thread instead of letting them end the run; the finally
		// puts the default handler back for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			Activity login = Device.start(new Intent(Device.app(), rxsem.class));
			Device.type(login, R.id.account_jid, name);
			Device.type(login, R.id.account_password, "secret1");
			login.findViewById(R.id.account_ok).performClick();
			assertNotNull(Device.next(MainActivity.class, 20));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		// Comparing with an empty list puts any collected crash into the failure message.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void registersThroughTheServersForm() throws Exception {
		loginScreen().findViewById(R.id.reg_form).performClick();
		Activity form = Device.next(DataFormActivity.class, 10);
		LinearLayout fields = (LinearLayout) form.findViewById(R.id.fields);
		// a label and a field each for the username and the password
		assertTrue(Device.waitFor(10, () -> fields.getChildCount() == 4));
		assertEquals("Username", ((TextView) fields.getChildAt(0)).getText().toString());
		String name = Server.fresh("form");
		((EditText) fields.getChildAt(1)).setText(name);
		((EditText) fields.getChildAt(3)).setText("secret1");
		form.findViewById(R.id.submit).performClick();
		// A finishing form is taken as the submit's end; logging in with the new name and password
		// then shows the server holds the account.
		assertTrue(Device.waitFor(10, () -> form.isFinishing()));
		Server.login(name, "secret1").disconnect();
	}

	@After
	public void tearDown() {
		Device.shutdown();
	}
}
