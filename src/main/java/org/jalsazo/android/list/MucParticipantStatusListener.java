/*
 * Turns occupant events in one multi-user room into status entries in that room's message log.
 * Every callback passes through status, which makes sure the room exists as a room contact and
 * then writes an entry stamped now, carrying the occupant's nick and a fixed Arabic text.
 */
package org.jalsazo.android.list;

import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.MessageLog;
import org.jalsazo.android.talk.Global;

import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.ParticipantStatusListener;

/**
 * Writes the occupants' comings and goings and role changes into the room's chat as status
 * lines (type "status", the occupant's nick as nick), which the chat screen shows centred with
 * the nick in red and a leave icon for "غادر" (left).
 */
public class MucParticipantStatusListener implements ParticipantStatusListener {
    private String account;
    private String room;

    public MucParticipantStatusListener(String account, String room) {
        this.account = account;
        this.room = room;
    }

    /**
     * The contact is looked up again after any add, so the entry always points at the stored
     * contact. parseResource keeps the part after the slash: room@service/nick gives nick. The
     * entry id is the current time in milliseconds.
     */
    private void status(String participant, String text) {
        if (Global.contactListener.getContact(room) == null) {
            Contact contact = new Contact();
            contact.jid = room;
            contact.type = Contact.Type.room;
            Global.contactListener.addContact(contact);
        }
        Contact contact = Global.contactListener.getContact(room);
        MessageLog.writeMessageNew(new ChatsDetails(Long.toString(System.currentTimeMillis()), Tools.GetTime(), contact,
                text, false, "status", ChatsDetails.Reciv.none, false, true, null,
                StringUtils.parseResource(participant), null, 0));
    }

    @Override
    public void joined(String participant) {
        status(participant, "دخل الغرفة");
    }

    @Override
    public void left(String participant) {
        status(participant, "غادر الغرفة");
    }

    /**
     * Only the nick and a fixed text go into the entry; actor and reason are not written.
     */
    @Override
    public void kicked(String participant, String actor, String reason) {
        status(participant, "تم طرده من الغرفة");
    }

    @Override
    public void banned(String participant, String actor, String reason) {
        status(participant, "تم حظره من الغرفة");
    }

    @Override
    public void nicknameChanged(String participant, String newNickname) {
        // The old nick stays as the sender, and the new one is appended after the text meaning
        // changed his name to.
        status(participant, "غير اسمه الى " + newNickname);
    }

    @Override
    public void roleChanged(String participant, String role) {
        // role is appended as given after the text meaning his role is now.
        status(participant, "صلاحيته الان " + role);
    }
}
