/*
 * Exercises MainActivity for a signed-in account against the XMPP server. The first test seeds two
 * roster items, one incoming message and two saved rooms, then checks that the three pages fill
 * and that the toolbar search filters each of them. The other two store a room chat in
 * MelodyProvider and tap its join button. This happens once with an account whose login fails,
 * where the button ends the process, and once after the service's connection was closed, where a
 * toast says so.
 */
package org.jalsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import java.security.Permission;

import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.Notify;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;

import org.jalsazo.android.MemberAdapter.ChatsAdeqter.Contactx;
import org.jalsazo.android.MemberAdapter.Member;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.room.Rooms;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;

/**
 * The main screen of a signed-in account: its recent chats, its contacts from the server roster
 * and its saved rooms, and the toolbar search over them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void showsChatsContactsAndRoomsAndSearchesThem() throws Exception {
		String me = Server.fresh("me"), amal = Server.fresh("amal"), basel = Server.fresh("basel");
		Server.register(me, "secret1");
		Server.register(amal, "secret1");
		XMPPConnection mine = Server.login(me, "secret1");
		// The roster items are set over a separate connection before the app logs in; only amal is
		// registered, so basel exists only as a roster item.
		for (String[] item : new String[][] {{amal, "Amal"}, {basel, "Basel"}})
			Server.ask(mine, Server.iq(IQ.Type.SET, "<query xmlns=\"jabber:iq:roster\"><item jid=\"" + item[0]
					+ "@chat.example\" name=\"" + item[1] + "\"/></query>"));
		mine.disconnect();
		XMPPConnection other = Server.login(amal, "secret1");
		// The message is sent before the app logs in, and the chats page is expected to list it as
		// its one chat with this body.
		Message hello = new Message(me + "@chat.example", Message.Type.chat);
		hello.setBody("مرحبا");
		other.sendPacket(hello);
		// Rooms are saved under the keys room_, nick_, password_ and autojoin_ followed by the
		// room address, with autojoin false.
		SharedPreferences saved = Device.app().getSharedPreferences("com.JalsaZo.chatr", 0);
		for (String room : new String[] {Server.fresh("alpha"), Server.fresh("beta")}) {
			String jid = room + "@conference.chat.example";
			saved.edit().putString("room_" + jid, jid).putString("nick_" + jid, me)
					.putString("password_" + jid, "").putBoolean("autojoin_" + jid, false).commit();
		}

		LoginTest.logIn(me, "secret1");
		MainActivity main = Device.next(MainActivity.class, 20);
		assertNotNull(main);
		ListView chats = (ListView) main.findViewById(R.id.users_chats);
		assertTrue(Device.waitFor(20, () -> chats.getCount() == 1));
		assertEquals("مرحبا", ((Contactx) chats.getItemAtPosition(0)).msg);
		// Both roster items count as contacts, basel included, though only amal was registered.
		assertTrue(Device.waitFor(15, () -> Member.mAdapter.getItemCount() == 2));
		assertTrue(Device.waitFor(5, () -> Rooms.mAdapter.getItemCount() == 2));

		// the chats page: a search typed again after closing it filters again
		for (int i = 0; i < 2; i++) {
			// Each round opens the search and types a text that no chat contains, so the list
			// empties; closing the search must bring the one chat back.
			main.findViewById(R.id.search_button).performClick();
			Device.type(main, R.id.search_text, "zz");
			assertTrue(Device.waitFor(5, () -> chats.getCount() == 0));
			main.findViewById(R.id.close_button).performClick();
			assertTrue(Device.waitFor(5, () -> chats.getCount() == 1));
		}
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Page 1 holds the contacts and page 2 the rooms; the search filters the current page, so
		// Amal leaves one contact and alpha leaves one room.
		pager.setCurrentItem(1);
		main.findViewById(R.id.search_button).performClick();
		Device.type(main, R.id.search_text, "Amal");
		assertTrue(Device.waitFor(5, () -> Member.mAdapter.getItemCount() == 1));
		pager.setCurrentItem(2);
		main.findViewById(R.id.search_button).performClick();
		Device.type(main, R.id.search_text, "alpha");
		assertTrue(Device.waitFor(5, () -> Rooms.mAdapter.getItemCount() == 1));
		other.disconnect();
	}

	/** A stored chat of a room, as the chats page lists it. */
	private static void roomChat() {
		ContentValues message = new ContentValues();
		message.put("id", "1");
		message.put("type", "message");
		message.put("jid", Server.fresh("room") + "@conference.chat.example");
		// A jid under the conference domain makes this stored message a room chat on the chats
		// page.
		message.put("stamp", Tools.GetTime());
		message.put("body", "مرحبا");
		message.put("cot", 0);
		Device.app().getContentResolver().insert(MelodyProvider.CONTENT_URI, message);
	}

	/** Taps the chats page's room and its join button; returns the screen's content, where the answer's toast and button show. */
	private static ViewGroup join(Activity main) {
		ListView chats = (ListView) main.findViewById(R.id.users_chats);
		assertTrue(Device.waitFor(10, () -> chats.getCount() == 1));
		// Clicking the row shows the view tagged good_tag_name, the join button; after that is
		// clicked, the wait looks for the next view with that tag, which the answer brings.
		chats.performItemClick(null, 0, 0);
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		content.findViewWithTag("good_tag_name").performClick();
		assertTrue(Device.waitFor(10, () -> content.findViewWithTag("good_tag_name") != null));
		return content;
	}

	/**
	 * An account whose login fails leaves the service without a connection: joining a room of the
	 * chats page then offers the restart button, which ends the app.
	 */
	@Test
	public void exitFromTheChatsPageStopsTheServiceAndClearsNotifications() throws Exception {
		Device.account(Server.fresh("gone") + "@chat.example", "secret1");
		roomChat();

		Activity main = Device.launch();
		Notify.offlineNotify(main, "غير متصل");
		ViewGroup content = join(main);
		// A security manager that throws on checkExit turns the app's System.exit into a
		// SecurityException the test can catch, while checkPermission allows everything else;
		// finally removes it.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			public void checkPermission(Permission permission) {
			}
		});
		try {
			content.findViewWithTag("good_tag_name").performClick();
			fail("the app did not end");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// One step is needed for Device to take the stop request and count MelodyService in
		// stopped.
		Device.step();
		assertEquals(Integer.valueOf(1), Device.stopped.get(MelodyService.class.getName()));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The offline notification posted before joining must have been cleared.
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(main.isFinishing());
	}

	/** Joining a room of the chats page after the connection closed tells so, with a button. */
	@Test
	public void joiningARoomWhileDisconnectedSaysSo() throws Exception {
		MelodyService service = Device.signIn(Server.register(Server.fresh("me"), "secret1") + "@chat.example", "secret1");
		roomChat();
		// Disconnecting after sign-in keeps the account row but leaves the service
		// unauthenticated, the state the join has to report.
		service.disconnect();
		assertTrue(Device.waitFor(10, () -> !service.isAuthenticated()));
		join(Device.launch());
		assertEquals("لا يتوفر اتصال حاليا ", ShadowToast.getTextOfLatestToast());
	}

	@After
	public void tearDown() {
		Device.shutdown();
	}
}
