/*
 * Checks the recent-chats list of MainActivity for account me after friend, logged in on a plain
 * connection, sends one text. setUp registers two fresh names, logs me in through LoginTest.logIn,
 * waits for the main screen and requires exactly one chat in the list; the tests read that row by
 * asking the adapter for a new view of position 0. Unread count and chat-state text, history
 * export to a dated text file and history deletion through the long-press bottom sheet each have
 * their own test.
 */
package org.jalsazo.android.MemberAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.BuildConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jalsazo.Device;
import org.jalsazo.LoginTest;
import org.jalsazo.R;
import org.jalsazo.Server;
import org.jalsazo.android.Chats.ActivityChatDetails;
import org.jalsazo.android.MessageItem;
import org.jalsazo.android.MessageLog;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.Contactx;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.nawrs.ProfailActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.ChatStateExtension;

/**
 * The recent chats page of a signed-in account with a message from a second account.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
	private String me, friend;
	private XMPPConnection other;
	private ListView chats;

	@Before
	public void setUp() throws Exception {
		me = Server.register(Server.fresh("me"), "secret1");
		friend = Server.register(Server.fresh("fr"), "secret1");
		other = Server.login(friend, "secret1");
		// Appended only after Server.login, which takes the bare name.
		friend += "@chat.example";
		LoginTest.logIn(me, "secret1");
		MainActivity main = Device.next(MainActivity.class, 20);
		chats = (ListView) main.findViewById(R.id.users_chats);
		// This first text creates the single chat row every test works on.
		send("مرحبا", null);
		assertTrue(Device.waitFor(15, () -> chats.getCount() == 1));
	}

	/**
	 * A null body sends a state-only message, a null state a plain text.
	 */
	private void send(String body, ChatState state) {
		Message message = new Message(me + "@chat.example", Message.Type.chat);
		message.setBody(body);
		if (state != null)
			message.addExtension(new ChatStateExtension(state));
		other.sendPacket(message);
	}

	private String shown(int id) {
		// Draws row 0 anew from the adapter instead of reading a visible child, so it reflects the
		// latest data.
		return ((TextView) chats.getAdapter().getView(0, null, chats).findViewById(id)).getText().toString();
	}

	/** Long-presses the chat and picks the sheet's item. */
	private void sheet(int item) {
		// Calls the long-click listener directly, then picks from the latest dialog's bottom-sheet
		// grid by position: 0 exports, 1 deletes.
		chats.getOnItemLongClickListener().onItemLongClick(chats, chats.getChildAt(0), 0, 0);
		AbsListView items = (AbsListView) ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
		items.performItemClick(null, item, item);
	}

	@Test
	public void unreadCountAndChatStateShowAndOpeningClearsTheCount() throws Exception {
		// The state-only message must not be counted: the setup text and this one give a count of
		// 2.
		send(null, ChatState.composing);
		send("كيف حالك", null);
		assertTrue(Device.waitFor(10, () -> shown(R.id.counter).equals("2")));
		send(null, ChatState.composing);
		// A later composing state shows in the status line of the row.
		assertTrue(Device.waitFor(10, () -> shown(R.id.statusx).equals("يكتب الأن...")));
		chats.performItemClick(null, 0, 0);
		Device.next(ActivityChatDetails.class, 5);
		// Opening the chat resets the contact's count to 0 and hides the counter.
		assertEquals(0, ((Contactx) chats.getItemAtPosition(0)).count);
		assertEquals(View.GONE, chats.getAdapter().getView(0, null, chats).findViewById(R.id.counter).getVisibility());
	}

	@Test
	public void exportsTheHistoryToATextFile() throws Exception {
		// The export takes the history lines of type 'message', as MessageLog's MessageItem writer stores them.
		MessageItem line = new MessageItem(MelodyService.currentAccount, friend);
		line.setBody("سلام");
		// Writes one history line straight through MessageLog, so the export has a known text to
		// include.
		MessageLog.writeMessage(MelodyService.currentAccount, friend, line);
		sheet(0);
		// The export file is HISTORY_PATH, today's dd_MM folder and friend's name part, ending in
		// .txt.
		File file = new File(BuildConfig.HISTORY_PATH + new SimpleDateFormat("dd_MM/").format(new Date())
				+ friend.split("@")[0] + ".txt");
		assertTrue(Device.waitFor(10, () -> file.exists() && file.length() > 0));
		assertTrue(new String(ProfailActivity.readFile(file.getPath()), "UTF-8").contains("سلام"));
	}

	@Test
	public void deletesTheHistory() throws Exception {
		sheet(1);
		// Deletion must empty both the chat list and the provider's stored rows for friend.
		assertTrue(Device.waitFor(10, () -> chats.getCount() == 0 && Device.app().getContentResolver()
				.query(MelodyProvider.CONTENT_URI, null, "jid = ?", new String[] {friend}, null).getCount() == 0));
	}

	@After
	public void tearDown() {
		Device.shutdown(other);
	}
}
