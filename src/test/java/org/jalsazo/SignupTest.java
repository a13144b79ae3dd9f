/*
 * Starts the app under Robolectric, reaches the sign-up screen through the launcher and checks
 * both outcomes against the local XMPP server used through Server. A good sign-up must reach
 * MainActivity with an authenticated MelodyService, one enabled row in the provider's account
 * table and a matching Android account of type JalsaZo, and the new name must then log in from a
 * separate connection. A bad one must show the expected error on the right field, or on the button
 * for a taken name, and leave no enabled account row and no JalsaZo account. tearDown shuts the
 * Device down after each test.
 */
package org.jalsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;

import java.util.Arrays;

import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.jhfss.SignupActivity;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-up from the app's start: the launcher hands a new user to the sign-up screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	/**
	 * Each test gets its screen from a fresh Device.launch, taking the SignupActivity that is
	 * started next.
	 */
	private Activity signupScreen() {
		Device.launch();
		return Device.next(SignupActivity.class, 5);
	}

	/**
	 * Fills all three fields before clicking, so one screen can be reused for several attempts,
	 * and calls Device.step before the caller checks the screen.
	 */
	private void signUp(Activity screen, String name, String password, String repeat) {
		Device.type(screen, R.id.input_name, name);
		Device.type(screen, R.id.input_password, password);
		Device.type(screen, R.id.input_repassword, repeat);
		screen.findViewById(R.id.btn_signup).performClick();
		Device.step();
	}

	/**
	 * Counts only rows whose enabled column is the string '1', and closes the cursor before
	 * returning the count.
	 */
	private int enabledAccounts() {
		Cursor c = Device.app().getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void signsUpANewNameAndOpensTheMainScreen() throws Exception {
		// Server.fresh appends System.nanoTime to the prefix, so each run signs up a name the
		// server has not seen, e.g. new123456789.
		String name = Server.fresh("new");
		signUp(signupScreen(), name, "secret1", "secret1");

		assertNotNull(Device.next(MainActivity.class, 20));
		assertTrue(Device.waitFor(10, () -> MelodyService.getInstance().isAuthenticated()));
		// The app keeps the account as the bare name plus @chat.example, the same host
		// Server.register uses for a name without @.
		assertEquals(name + "@chat.example", MelodyService.currentAccount);
		Cursor c = Device.app().getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(name + "@chat.example", c.getString(c.getColumnIndex("jid")));
		c.close();
		Account[] accounts = AccountManager.get(Device.app()).getAccountsByType("JalsaZo");
		assertTrue(Arrays.asList(accounts).contains(new Account(name + "@chat.example", "JalsaZo")));
		// registered: the name logs in from elsewhere
		Server.login(name, "secret1").disconnect();
	}

	@Test
	public void showsEachMistakeAndCreatesNothing() throws Exception {
		Activity screen = signupScreen();
		// Each row holds name, password, repeat, the field that should carry the error and the
		// expected text; the rows cover a two-letter name, a space, an @, a three-letter password
		// and a repeat that differs.
		String[][] mistakes = {
				{"ab", "secret1", "secret1", "name", "اسم الحساب قصير جداً الحد الادنى 3"},
				{"ab cd", "secret1", "secret1", "name", "يجب الا يحتوي الحساب على اي فراغ"},
				{"ab@cd", "secret1", "secret1", "name", "لا تستخدم رموز غريبة"},
				{"abcd", "abc", "abc", "password", "كلمة المرور يجب ان تكون اكبر من 3 احرف"},
				{"abcd", "secret1", "secret2", "repassword", "كلمتي المرور غير متطابقة"}};
		// Every row runs on the same screen instance, and signUp overwrites all three fields each
		// time.
		for (String[] m : mistakes) {
			signUp(screen, m[0], m[1], m[2]);
			// Maps the field column to a view id; anything other than name or password falls
			// through to the repeat field.
			int field = m[3].equals("name") ? R.id.input_name
					: m[3].equals("password") ? R.id.input_password : R.id.input_repassword;
			// The name is the assertion message, so a failure shows which row broke;
			// String.valueOf turns an absent error into the text null, which fails the comparison
			// instead of throwing.
			assertEquals(m[0], m[4], String.valueOf(((EditText) screen.findViewById(field)).getError()));
		}

		// Registered from a separate connection first, so the app's attempt collides with an
		// account that already exists.
		String taken = Server.fresh("taken");
		Server.register(taken, "other1");
		signUp(screen, taken, "secret1", "secret1");
		Button button = (Button) screen.findViewById(R.id.btn_signup);
		// For a taken name the message replaces the button's text rather than appearing as a field
		// error.
		assertTrue(Device.waitFor(15, () -> button.getText().toString().equals("هذا الأسم مسجل مسبقا قم بتسجيل باسم مختلف")));
		// the attempt's temporary connection is closed
		assertTrue(Device.waitFor(5, () -> MelodyService.getInstance().getConnection("tmp") == null));

		// Neither the mistakes nor the collision may leave an enabled account row or a JalsaZo
		// account behind.
		assertEquals(0, enabledAccounts());
		assertEquals(0, AccountManager.get(Device.app()).getAccountsByType("JalsaZo").length);
	}

	@After
	public void tearDown() {
		Device.shutdown();
	}
}
