/*
 * Hands an incoming SIP call to MelodyService: the intent's account extra picks that account's
 * SipManager, which turns the intent into a SipAudioCall passed to setIncomingCall.
 */
package org.jalsazo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.util.Log;

import org.jalsazo.android.nawrs.MelodyService;

public class IncomingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String accountJid = intent.getStringExtra("account");
        // A missing account, SipManager or call ends the method quietly; only a SipException is
        // logged.
        if (accountJid == null) {
            return;
        }
        try {
            MelodyService service = MelodyService.getInstance();
            SipManager sipManager = service.getSipManager(accountJid);
            if (sipManager == null)
                return;
            SipAudioCall call = sipManager.takeAudioCall(intent, null);
            if (call == null)
                return;
            service.setIncomingCall(call);
        } catch (SipException e) {
            Log.e("IncomingListener", e.getLocalizedMessage());
        }
    }

}
