/*
 * Shows the admin list of one group chat room and refreshes it after affiliation changes.
 * onCreateView picks the room from the service's conference map using Owner.account and
 * Owner.group and binds an initially empty AffiliateAdapter to the list. Each onResume registers a
 * receiver for UPDATE broadcasts and loads the list once; onPause unregisters it, so refreshes
 * only arrive while the fragment is resumed. A refresh queries the room on a background thread and
 * hands the result to the adapter on the UI thread.
 */
package org.jalsazo.android.room;

import android.app.Activity;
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
        // If the map has no entry for the group, muc stays null and every update() does nothing,
        // leaving the list empty.
        muc = MelodyService.getInstance().getConferencesHash(Owner.account).get(Owner.group);
        View view = inflater.inflate(R.layout.listmuc_admin, null);
        adminsList = (ListView) view.findViewById(R.id.muc);
        adminsList.setDividerHeight(3);
        adminsList.setAdapter(new AffiliateAdapter(getActivity(), muc));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is made on each resume, so onPause always unregisters the one
        // registered here.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts carrying updatex true, as AffiliateAdapter sends after each
                // change, trigger a refresh.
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
        // The activity is taken here, while the fragment is attached. The admin query runs on the
        // worker thread; only the adapter refresh and the toast go back to the UI thread.
        final Activity activity = getActivity();
        new Thread() {
            public void run() {
                if (muc != null) {
                    try {
                        final Collection<Affiliate> admins = muc.getAdmins();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ((AffiliateAdapter) adminsList.getAdapter()).update(admins);
                            }
                        });
                    } catch (final XMPPException e) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "Admins: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }.start();
    }
}
