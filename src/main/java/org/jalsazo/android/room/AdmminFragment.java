package org.jalsazo.android.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collection;

import org.jalsazo.R;
import org.jalsazo.android.nawrs.MelodyService;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * Lists a room's admins and refreshes the list when asked to by an update broadcast.
 */
public class AdmminFragment extends Fragment {
    private BroadcastReceiver updateReceiver;
    private MultiUserChat muc;
    private ListView adminsList;
    private MelodyService service;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        service = MelodyService.getInstance();
        // The room comes from the conference map keyed by Owner.account and Owner.group; if it is
        // absent, muc is null and update() shows nothing.
        muc = (MultiUserChat) MelodyService.getInstance().getConferencesHash(Owner.account).get(Owner.group);
        View view = inflater.inflate(R.layout.listmuc_admin, null);
        adminsList = (ListView) view.findViewById(R.id.muc);
        adminsList.setDividerHeight(3);
        adminsList.setAdapter(new AffiliateAdapter(getActivity(), muc));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on each resume and removed in onPause, so registrations stay
        // paired.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only update broadcasts carrying updatex=true refresh the list; the one sent by
                // ChangeConnectionReceiver has no such extra and is ignored.
                if (intent.getBooleanExtra("updatex", false)) {
                    update();
                }
            }
        };
        getActivity().registerReceiver(updateReceiver, new IntentFilter("org.jalsazo.android.UPDATE"));
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    private void update() {
        new Thread() {
            public void run() {
                // The admin query and adapter refresh both run inside runOnUiThread, so
                // getActivity() must still be non-null when this runs.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (muc != null) {
                            Collection<Affiliate> adm;
                            try {
                                adm = muc.getAdmins();
                                ((AffiliateAdapter) adminsList.getAdapter()).update(adm);
                            } catch (XMPPException e) {
                                Toast.makeText(getActivity(), "Admins: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }.start();
    }
}
