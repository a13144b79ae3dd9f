/*
 * Reacts to group chat room invitations by recording the room as an invite-type contact in the
 * shared contact listener, broadcasting a contact-updated event, then posting a notification with
 * the invitation details.
 */
package org.jalsazo.android.list;

import android.os.Bundle;

import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.Notify;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.Global;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.muc.InvitationListener;

public class InviteListener implements InvitationListener {
    String account;
    private MelodyService service;

    public InviteListener(String account) {
        this.account = account;
    }

    @Override
    public void invitationReceived(Connection connection, String room, String from, String reason, String password,
                                   Message message) {

        // The room name is the part before the first @, so "team@rooms" gives "team", which
        // becomes both the contact jid and name.
        String name = room.split("\\@")[0];
        // An existing contact with that name is reused and turned into an invite, so a repeat
        // invitation updates it rather than adding a duplicate; statusText holds the inviter.
        if (Global.contactListener.getContact(name) == null) {
            Contact contact = new Contact();
            contact.jid = name;
            contact.type = Contact.Type.invite;
            contact.name = name;
            contact.statusText = from;
            contact.status = 1;
            Global.contactListener.addContact(contact);
        } else {
            Contact contact = Global.contactListener.getContact(name);
            contact.type = Contact.Type.invite;
            contact.status = 1;
            contact.name = name;
            contact.statusText = from;
            Global.contactListener.updateContact(contact);

        }

        Bundle bundle = new Bundle();
        Global.eventListener.sendEvent(EventListener.INVITE_ROOM, "CONTACT_UPDATED", bundle, null);

        Notify.inviteNotify(account, room, from, reason, password);
    }
}
