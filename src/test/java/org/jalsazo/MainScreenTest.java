package org.jalsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.jalsazo.android.MemberAdapter.ChatsAdeqter.Contactx;
import org.jalsazo.android.MemberAdapter.Member;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.room.Rooms;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		Server.ask(mine, Server.iq(IQ.Type.SET, "<query xmlns=\"jabber:iq:roster\"><item jid=\"" + amal
				+ "@chat.example\" name=\"Amal\"/><item jid=\"" + basel + "@chat.example\" name=\"Basel\"/></query>"));
		mine.disconnect();
		XMPPConnection other = Server.login(amal, "secret1");
		Message hello = new Message(me + "@chat.example", Message.Type.chat);
		hello.setBody("مرحبا");
		other.sendPacket(hello);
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
		assertTrue(Device.waitFor(15, () -> chats.getCount() == 1));
		assertEquals("مرحبا", ((Contactx) chats.getItemAtPosition(0)).msg);
		assertTrue(Device.waitFor(15, () -> Member.mAdapter.getItemCount() == 2));
		assertTrue(Device.waitFor(5, () -> Rooms.mAdapter.getItemCount() == 2));

		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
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

	@After
	public void tearDown() {
		Device.shutdown();
	}
}
