package org.jalsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.jalsazo.android.jhfss.SignupActivity;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.nawrs.rxsem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Log-in from the app's start: the sign-up screen's link opens the login screen rxsem.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	public static Activity logIn(String name, String password) {
		Device.launch();
		Device.next(SignupActivity.class, 5).findViewById(R.id.link_login).performClick();
		Activity login = Device.next(rxsem.class, 5);
		Device.type(login, R.id.account_jid, name);
		Device.type(login, R.id.account_password, password);
		login.findViewById(R.id.account_ok).performClick();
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
		assertEquals(name + "@chat.example", MelodyService.accuntsfull);
	}

	@Test
	public void showsTheWrongPasswordMessage() throws Exception {
		String name = Server.fresh("user");
		Server.register(name, "secret1");
		Activity login = logIn(name, "wrong1");
		Button ok = (Button) login.findViewById(R.id.account_ok);
		assertTrue(Device.waitFor(15, () -> ok.getText().toString().equals("كلمة المرور غير صحيحة")));
	}

	@After
	public void tearDown() {
		Device.shutdown();
	}
}
