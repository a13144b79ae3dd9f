package org.jalsazo;

import android.app.Activity;
import android.widget.Button;

import org.jalsazo.android.jhfss.SignupActivity;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.rxsem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would: the manifest's Application, its launcher activity, the
 * service it asks for, and the screen the launcher hands over to. Prints that screen's view tree
 * and draws it into target/launch.png. Not a test (its name does not end in Test); run it with
 * the XMPP server up (bash server/start.sh):
 *
 *     mvn -q test -Dtest=LaunchApp
 *     mvn -q test -Dtest=LaunchApp -Djalsazo.user=NAME -Djalsazo.password=PASSWORD
 *
 * With a user and password it logs in on the login screen first and shows the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Device.launch();
		Device.next(SignupActivity.class, 2);
		String user = System.getProperty("jalsazo.user");
		if (user != null && Device.shown instanceof SignupActivity) {
			((Button) Device.shown.findViewById(R.id.link_login)).performClick();
			Activity login = Device.next(rxsem.class, 5);
			Device.type(login, R.id.account_jid, user);
			Device.type(login, R.id.account_password, System.getProperty("jalsazo.password", ""));
			login.findViewById(R.id.account_ok).performClick();
			Device.next(MainActivity.class, 20);
		}
		// Lets the lists fill from the server before the screen is drawn.
		Device.run(3000);
		Activity shown = Device.shown;
		System.out.println("== " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"");
		System.out.print(Device.tree(shown.getWindow().getDecorView(), ""));
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Device.png(shown, "target/launch.png");
		System.out.println("== drawn into target/launch.png");
	}

	@After
	public void tearDown() {
		Device.shutdown();
	}
}
