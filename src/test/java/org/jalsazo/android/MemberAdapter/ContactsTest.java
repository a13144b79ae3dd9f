/*
 * Drives the app's contacts page and profile screens under Robolectric against a local chat
 * server. One account is signed into the app, and a second, the friend, is held on a plain
 * connection. setUp registers both accounts, and each test opens the main screen on its second
 * pager page. Tests then push presence, roster, vCard or message packets from the friend's side
 * and poll the page's rows, the service's roster or the notification count. Helpers set up roster
 * state, find a bound row by its shown name and read text views, and tearDown passes the friend's
 * connection to Device.shutdown.
 */
package org.jalsazo.android.MemberAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.jalsazo.Device;
import org.jalsazo.LoginTest;
import org.jalsazo.R;
import org.jalsazo.Server;
import org.jalsazo.android.Chats.ActivityChatDetails;
import org.jalsazo.android.Constants;
import org.jalsazo.android.MemberAdapter.profail.PageProfailShow;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.nawrs.ProfailActivity;
import org.jalsazo.android.talk.Global;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.RosterPacket;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.CapsExtension;
import other.melody.xmpp.packet.VCard;
import other.melody.xmpp.packet.Version;

/**
 * The contacts page and the profiles of a signed-in account; a second account on a plain
 * connection is the friend.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private String me, friend;
	/**
	 * The friend's own connection. The tests send presence, vCards and answers from it.
	 */
	private XMPPConnection other;
	/**
	 * Set only by open(), so it is null until a test calls it.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Each test registers its own pair of accounts before any screen opens.
		me = Server.register(Server.fresh("me"), "secret1");
		friend = Server.register(Server.fresh("fr"), "secret1");
		// Logs in with the bare name; the domain is appended only afterwards, for the comparisons
		// the tests make.
		other = Server.login(friend, "secret1");
		friend += "@chat.example";
	}

	/**
	 * Signs the app in, waits up to 20 for MainActivity, then switches the pager to index 1, whose
	 * RecyclerView the row helper scans.
	 */
	private void open() {
		LoginTest.logIn(me, "secret1");
		main = Device.next(MainActivity.class, 20);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
	}

	/**
	 * Matches presence packets of one type only; used to catch each step of the subscription
	 * handshake.
	 */
	private static PacketFilter presence(Presence.Type type) {
		return p -> p instanceof Presence && ((Presence) p).getType() == type;
	}

	/**
	 * subscribe, subscribed and unsubscribed presences sent through this drive the roster
	 * handshake between the two accounts.
	 */
	private static void send(XMPPConnection from, Presence.Type type, String to) {
		Presence p = new Presence(type);
		p.setTo(to);
		from.sendPacket(p);
	}

	/** The friend in the own roster as "Friend"; with both, each sees the other's presence. */
	private void inRoster(boolean both) throws Exception {
		// A separate session for me, so the roster is set up on the server before the app signs
		// in; it is closed at the end.
		XMPPConnection mine = Server.login(me, "secret1");
		// The roster set gives the item the name Friend, so its row later shows "Friend" rather
		// than the address.
		Server.ask(mine, Server.iq(IQ.Type.SET, "<query xmlns=\"jabber:iq:roster\"><item jid=\"" + friend + "\" name=\"Friend\"/></query>"));
		if (both) {
			// Both collectors exist before anything is sent, so a request that arrives quickly is
			// not missed.
			PacketCollector mineAsked = mine.createPacketCollector(presence(Presence.Type.subscribe));
			PacketCollector otherAsked = other.createPacketCollector(presence(Presence.Type.subscribe));
			// Four steps make the subscription mutual: me asks, the friend approves and asks back,
			// then me approves. Each wait makes sure a request has arrived before it is answered.
			send(mine, Presence.Type.subscribe, friend);
			assertNotNull(otherAsked.nextResult(5000));
			// getUser carries a resource after the slash; split keeps only the bare address the
			// subscription belongs to.
			send(other, Presence.Type.subscribed, mine.getUser().split("/")[0]);
			send(other, Presence.Type.subscribe, mine.getUser().split("/")[0]);
			assertNotNull(mineAsked.nextResult(5000));
			send(mine, Presence.Type.subscribed, friend);
		}
		Server.ask(mine, Server.iq(IQ.Type.GET, "<query xmlns=\"jabber:iq:roster\"/>"));
		mine.disconnect();
	}

	/** The row of the contacts page showing that name, once bound. */
	private ChatsListAdapter.ViewHolder row(String name) {
		// Looks only at children laid out now, so an unbound or off-screen row gives null; callers
		// poll with Device.waitFor until it appears.
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
		for (int i = 0; i < list.getChildCount(); i++) {
			ChatsListAdapter.ViewHolder holder = (ChatsListAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
			// Exact match on the shown text: a named roster item shows its name, an unnamed one
			// its full address.
			if (holder.name.getText().toString().equals(name))
				return holder;
		}
		return null;
	}

	private int notifications() {
		// Counts the notifications the app has posted; a pending friend request accounts for one.
		return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Adding with an empty address keeps the dialog open; then the friend accepts and asks back. */
	@Test
	public void addsAFriendWhoAcceptsAndAsksBack() throws Exception {
		// Created before the app signs in, so the request sent from the dialog is caught.
		PacketCollector asked = other.createPacketCollector(presence(Presence.Type.subscribe));
		open();
		shadowOf(main).clickMenuItem(R.id.add_friend);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// First click with the address field still empty; the dialog must stay open.
		dialog.findViewById(R.id.positive_button).performClick();
		assertTrue(dialog.isShowing());
		((TextView) dialog.findViewById(R.id.userjid)).setText(friend.split("@")[0]);
		dialog.findViewById(R.id.positive_button).performClick();
		Presence subscribe = (Presence) asked.nextResult(10000);
		assertNotNull(subscribe);
		// Approves and asks back to the sender address as received. The app then shows the
		// incoming request as a row with its add button.
		send(other, Presence.Type.subscribed, subscribe.getFrom());
		send(other, Presence.Type.subscribe, subscribe.getFrom());
		assertTrue(Device.waitFor(10, () -> row(friend) != null && row(friend).add.isShown()));
		// One notification while the request is pending; accepting it must clear it.
		assertEquals(1, notifications());
		// Accepting makes the subscription run both ways, checked on the service's roster.
		row(friend).add.performClick();
		assertTrue(Device.waitFor(10, () -> MelodyService.getInstance().getRoster(MelodyService.currentAccount)
				.getEntry(friend).getType() == RosterPacket.ItemType.both));
		assertEquals(0, notifications());
	}

	/** The server's roster item of someone who asked has no name: the row shows the address. */
	@Test
	public void acceptsAFriendRequest() throws Exception {
		// With no inRoster call, the friend has no named item, so the row is found by the full
		// address.
		open();
		send(other, Presence.Type.subscribe, me + "@chat.example");
		assertTrue(Device.waitFor(10, () -> row(friend) != null && row(friend).add.isShown()));
		row(friend).add.performClick();
		// After accepting, the row stays but loses its add button.
		assertTrue(Device.waitFor(10, () -> MelodyService.getInstance().getRoster(MelodyService.currentAccount)
				.getEntry(friend) != null && row(friend) != null && !row(friend).add.isShown()));
	}

	@Test
	public void declinesAFriendRequest() throws Exception {
		// Declining must reach the friend as an unsubscribed presence.
		PacketCollector answer = other.createPacketCollector(presence(Presence.Type.unsubscribed));
		open();
		send(other, Presence.Type.subscribe, me + "@chat.example");
		// del is the decline button of a request row.
		assertTrue(Device.waitFor(10, () -> row(friend) != null && row(friend).del.isShown()));
		row(friend).del.performClick();
		assertNotNull(answer.nextResult(5000));
		// Declining removes the row and its notification.
		assertTrue(Device.waitFor(5, () -> row(friend) == null));
		assertEquals(0, notifications());
	}

	/** A swipe builds the page again from the roster: people who only wrote are dropped. */
	@Test
	public void refreshDropsThoseOutsideTheRoster() throws Exception {
		// A third account that only sends a message.
		String third = Server.register(Server.fresh("th"), "secret1");
		XMPPConnection stranger = Server.login(third, "secret1");
		open();
		// the page's own refresh on showing runs first
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// Neither address is in my roster here, since inRoster is not called, so a refresh must
		// drop both.
		String[] jids = {friend, third + "@chat.example"};
		for (XMPPConnection from : new XMPPConnection[] {other, stranger}) {
			Message hi = new Message(me + "@chat.example", Message.Type.chat);
			hi.setBody("مرحبا");
			from.sendPacket(hi);
		}
		// The incoming messages register both senders with the contact listener before the
		// refresh.
		assertTrue(Device.waitFor(10, () -> Global.contactListener.getContact(jids[0]) != null
				&& Global.contactListener.getContact(jids[1]) != null));
		// Calls onRefresh directly on each Member fragment instead of simulating the swipe
		// gesture.
		for (android.support.v4.app.Fragment page : main.getSupportFragmentManager().getFragments())
			if (page instanceof Member)
				((Member) page).onRefresh();
		assertTrue(Device.waitFor(10, () -> Global.contactListener.getContact(jids[0]) == null
				&& Global.contactListener.getContact(jids[1]) == null));
		// Only the third connection is closed here; the friend's is closed in tearDown.
		stranger.disconnect();
	}

	@Test
	public void opensAndRemovesAContact() throws Exception {
		// A one-way roster item named Friend, with no subscription.
		inRoster(false);
		open();
		assertTrue(Device.waitFor(10, () -> row("Friend") != null));
		// Tapping the row body opens the chat screen.
		row("Friend").lyt_parent.performClick();
		assertNotNull(Device.next(ActivityChatDetails.class, 5));
		// more opens a popup menu; position 1 of its list is the entry that removes the contact,
		// as the checks below show.
		row("Friend").more.performClick();
		ListView menu = (ListView) shadowOf(Device.app()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, 1, 0);
		assertTrue(Device.waitFor(10, () -> row("Friend") == null
				&& MelodyService.getInstance().getRoster(MelodyService.currentAccount).getEntry(friend) == null));
		// A new session confirms that the server's roster lost the item, not just the app's copy.
		XMPPConnection mine = Server.login(me, "secret1");
		assertNull(mine.getRoster().getEntry(friend));
		mine.disconnect();
		// the friend's request takes the removed row's place; tapping it or its avatar opens nothing
		send(other, Presence.Type.subscribe, me + "@chat.example");
		assertTrue(Device.waitFor(10, () -> row(friend) != null && row(friend).add.isShown()));
		// Tapping the body and then the avatar of a pending request row must start no activity.
		row(friend).lyt_parent.performClick();
		row(friend).image.performClick();
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
	}

	@Test
	public void profileOfAContactShowsItsVCardVersionAndStatus() throws Exception {
		// Mutual subscription, so the friend's presence and caps reach the app.
		inRoster(true);
		// An 8x8 PNG used as the avatar; the file the app caches must hold the same bytes.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		VCard card = new VCard();
		card.setNickName("فادي");
		card.setEmailHome("fadi@mail.example");
		card.setField("BDAY", "1991-02-03");
		card.setAddressHome("القاهرة");
		card.setPhoneHome("0100");
		card.setField("URL", "http://fadi.example");
		card.setField("DESC", "مرحبا بكم");
		card.setAvatar(png.toByteArray());
		// Stored on the server under the friend's account before the app signs in.
		card.save(other);
		// Answers each version request with a fixed name and version and echoes the packet id, so
		// the reply matches the question. The page shows the two values joined by a newline.
		other.addPacketListener(p -> {
			IQ version = Server.iq(IQ.Type.RESULT, "<query xmlns=\"jabber:iq:version\"><name>Psi</name><version>1.4</version></query>");
			version.setTo(p.getFrom());
			version.setPacketID(p.getPacketID());
			other.sendPacket(version);
		}, p -> p instanceof Version && ((IQ) p).getType() == IQ.Type.GET);
		open();
		assertTrue(Device.waitFor(10, () -> row("Friend") != null));
		// A dnd presence with a status text and a caps element; the row must show the status and
		// its caps view.
		Presence busy = new Presence(Presence.Type.available);
		busy.setMode(Presence.Mode.dnd);
		busy.setStatus("في العمل");
		busy.addExtension(new CapsExtension("http://chatserver.example/caps", "1", "sha-1"));
		other.sendPacket(busy);
		assertTrue(Device.waitFor(10, () -> row("Friend").status.getText().toString().equals("في العمل")));
		assertTrue(row("Friend").caps.isShown());
		// The avatar is cached under Constants.PATH, in a file named by the friend's full address.
		File cached = new File(Constants.PATH + "/" + friend);
		assertTrue(Device.waitFor(10, () -> cached.exists()));
		assertArrayEquals(png.toByteArray(), ProfailActivity.readFile(cached.getPath()));
		row("Friend").image.performClick();
		PageProfailShow page = Device.next(PageProfailShow.class, 5);
		// Waits up to 15 for both the version answer and the vCard before checking the remaining
		// fields.
		assertTrue(Device.waitFor(15, () -> text(page, R.id.version).equals("Psi\n1.4") && text(page, R.id.myname).equals("فادي")));
		assertEquals("fadi@mail.example", text(page, R.id.mail));
		assertEquals("1991-02-03", text(page, R.id.mylad));
		assertEquals("القاهرة", text(page, R.id.addres));
		assertEquals("0100", text(page, R.id.phone));
		assertEquals("http://fadi.example", text(page, R.id.wep));
		assertEquals("مرحبا بكم", text(page, R.id.frommy));
		assertEquals("في العمل", text(page, R.id.status_title));
		// The label for the dnd mode set above.
		assertEquals("مشغول", text(page, R.id.status_icon));
		// bouth shows the subscription type, which is both after inRoster(true).
		assertEquals("both", text(page, R.id.bouth));
	}

	@Test
	public void ownProfileIsSeenByTheOtherAccount() throws Exception {
		// No roster setup: the friend later loads my vCard directly by address.
		open();
		shadowOf(main).clickMenuItem(R.id.profile);
		Activity profile = Device.next(ProfailActivity.class, 5);
		Device.run(2000);
		Device.type(profile, R.id.nick, "سلمى");
		Device.type(profile, R.id.email, "salma@mail.example");
		Device.type(profile, R.id.address, "عمان");
		Device.type(profile, R.id.web, "http://salma.example");
		Device.type(profile, R.id.description, "أهلا");
		Device.type(profile, R.id.birthday, "1990-01-02");
		Device.type(profile, R.id.phone, "0123");
		// The photo pick is answered by hand: a PNG is written to the cache dir and returned as
		// the result of the started activity.
		profile.findViewById(R.id.pick_photo).performClick();
		File photo = new File(Device.app().getCacheDir(), "photo.png");
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(photo));
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(photo)));
		profile.findViewById(R.id.save).performClick();
		// The screen finishing marks the save as done; only then is the vCard read back.
		assertTrue(Device.waitFor(10, () -> profile.isFinishing()));
		VCard card = new VCard();
		// Loaded over the friend's connection, so this checks what the server stored.
		card.load(other, me + "@chat.example");
		assertEquals("سلمى", card.getNickName());
		assertEquals("salma@mail.example", card.getEmailHome());
		assertEquals("عمان", card.getAddressHome());
		assertEquals("http://salma.example", card.getField("URL"));
		assertEquals("أهلا", card.getField("DESC"));
		assertEquals("1990-01-02", card.getField("BDAY"));
		assertEquals("0123", card.getPhoneHome());
		// The avatar must equal the picked file's bytes, read with the same readFile call.
		assertArrayEquals(ProfailActivity.readFile(photo.getPath()), card.getAvatar());
	}

	/** The occupant's client answers the profile's question with its friend count and real address. */
	@Test
	public void profileOfARoomOccupantShowsItsRoleAndAddsItAsFriend() throws Exception {
		open();
		// A freshly named room on the conference host; the app joins it with the nick boss.
		String room = Server.fresh("r") + "@conference.chatserver.example";
		MelodyService.getInstance().joinRoom(MelodyService.currentAccount, room, "boss", "");
		// Waits until the service lists the room as joined before the friend enters.
		assertTrue(Device.waitFor(10, () -> MelodyService.getInstance().getJoinedConferences(MelodyService.currentAccount).containsKey(room)));
		// Answers any message carrying a "test" property with a normal message whose mael7
		// property is 4 and whose thread holds the friend's real address; the page later shows
		// that address.
		other.addPacketListener(p -> {
			Message answer = new Message(p.getFrom(), Message.Type.normal);
			answer.setProperty("mael7", 4);
			answer.setThread(friend);
			other.sendPacket(answer);
		}, p -> p instanceof Message && p.getPropertyNames().contains("test"));
		MultiUserChat muc = new MultiUserChat(other, room);
		muc.join("guest");
		// The app's own occupant presence must carry caps before the friend sends its own.
		assertNotNull(muc.getOccupantPresence(room + "/boss").getExtension("c", CapsExtension.NAMESPACE));
		// An occupant presence with caps sent to the room; the service records a node for guest
		// once it arrives.
		Presence caps = new Presence(Presence.Type.available);
		caps.setTo(room + "/guest");
		caps.addExtension(new CapsExtension("http://chatserver.example/caps", "1", "sha-1"));
		other.sendPacket(caps);
		assertTrue(Device.waitFor(10, () -> MelodyService.getInstance().getNode(MelodyService.currentAccount, room + "/guest") != null));

		// Opens the room's chat screen and the user menu for guest; menu item 0 opens the profile.
		ActivityChatDetails chat = Device.start(new Intent(Device.app(), ActivityChatDetails.class).putExtra("jid", room));
		chat.userMenu(room, "guest");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PageProfailShow page = Device.next(PageProfailShow.class, 5);
		// Waits for addfrind to become enabled before reading any field.
		assertTrue(Device.waitFor(15, () -> page.findViewById(R.id.addfrind).isEnabled()));
		assertEquals(" زائر/مشارك", text(page, R.id.bouth));
		assertEquals(friend, text(page, R.id.email));
		assertEquals("[7]", text(page, R.id.frindnumber));
		// Adding from the occupant's page puts the real address, not the room nick, into the
		// roster.
		page.findViewById(R.id.addfrind).performClick();
		assertTrue(Device.waitFor(10, () -> MelodyService.getInstance().getRoster(MelodyService.currentAccount).getEntry(friend) != null));
	}

	@After
	public void tearDown() {
		// Only the friend's connection is handed over here; the app's session is left to Device.
		Device.shutdown(other);
	}
}
