/*
 * Lists forward targets from Global.contactListener's contact list. The account comes from the
 * "account" extra or, failing that, MelodyService.currentAccount. targets and names are filled in
 * the same order, so a tapped position indexes both lists. A room gets the text through its
 * MultiUserChat and a contact through sendMessageNew with a new ChatsDetails. Then
 * ActivityChatDetails opens for that jid and this screen finishes.
 */
package org.jalsazo.android.activity.filetransfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.Chats.ActivityChatDetails;
import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.Global;

import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * Forwards a text (EXTRA_TEXT) to another chat: the contacts and the joined rooms are listed, and
 * the picked one gets the text as a message and is opened.
 */
public class SendToActivity extends Activity {
    private String account;
    private String text;
    private List<Contact> targets = new ArrayList<Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_to);
        final MelodyService service = MelodyService.getInstance();
        account = getIntent().getStringExtra("account");
        if (account == null) account = MelodyService.currentAccount;
        // Without EXTRA_TEXT the text is null, and it is passed on unchanged to either send call.
        text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        String from = getIntent().getStringExtra("jid");
        List<String> names = new ArrayList<String>();
        // When the "jid" extra is absent, from is null, equals returns false and no contact is
        // skipped.
        for (Contact contact : Global.contactListener.mContactList) {
            // The chat the text comes from is left out; rooms only while joined.
            if (contact.jid.equals(from)) continue;
            if (isRoom(contact.jid) ? service.getJoinedConferences(account).containsKey(contact.jid)
                    : contact.type == Contact.Type.user) {
                targets.add(contact);
                // A contact with an empty name is listed by its jid instead.
                names.add(contact.name.length() > 0 ? contact.name : contact.jid);
            }
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = targets.get(position);
                if (isRoom(contact.jid)) {
                    // The room was listed because getJoinedConferences holds it. Its MultiUserChat
                    // is taken from getConferencesHash for the same account, and the message goes
                    // out under the room's current nickname.
                    MultiUserChat muc = service.getConferencesHash(account).get(contact.jid);
                    muc.sendMessage(text, PreferenceManager.getDefaultSharedPreferences(SendToActivity.this), contact, muc.getNickname());
                } else {
                    // The new message gets the current milliseconds as its id and the type msg, is
                    // marked fromMe, and starts in state send.
                    service.sendMessageNew(new ChatsDetails("" + System.currentTimeMillis(), Tools.GetTime(), contact, text, true, "msg", ChatsDetails.Reciv.send, false, false, null, null, null, 0));
                }
                // The chat screens share static fields: the chat the text comes from closes, as a
                // chat screen that opens another chat closes itself.
                Intent intent = new Intent(SendToActivity.this, ActivityChatDetails.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("account", account);
                intent.putExtra("jid", contact.jid);
                startActivity(intent);
                finish();
            }
        });
    }

    private static boolean isRoom(String jid) {
        return jid.contains("conference") && StringUtils.parseResource(jid).length() == 0;
    }
}
