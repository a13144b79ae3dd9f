package org.jalsazo.android.list;

import android.content.Intent;
import android.os.Bundle;

import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.Global;

import other.melody.ejabberd.ConnectionListener;

/**
 * The connection listener of one account. When the connection ends, every contact shows
 * offline and the account is out of its rooms; a broken connection is also told to the main
 * screen as CONNECTION_CLOSED with the reason.
 */
public class ConListener implements ConnectionListener {
    private String account;

    public ConListener(String account) {
        this.account = account;
    }

    @Override
    public void connectionClosed() {
        offline();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        MelodyService service = MelodyService.getInstance();
        service.sendBroadcast(new Intent("org.jalsazo.android.CONNECTION_CLOSED").putExtra("msg", e.getMessage()));
        offline();
    }

    private void offline() {
        MelodyService service = MelodyService.getInstance();
        service.getConferencesHash(account).clear();
        service.getJoinedConferences(account).clear();
        for (Contact contact : Global.contactListener.mContactMap.values()) {
            if (contact.type == Contact.Type.user) {
                contact.status = 6;
            }
        }
        Bundle b = new Bundle();
        b.putString("jid", "");
        Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "UPDATE_STATUS", b, null);
        service.sendBroadcast(new Intent("org.jalsazo.android.PRESENCE_CHANGED"));
    }
}
