/*
 * Shows the member list of the chat room selected in Owner and refreshes it each time the fragment
 * resumes and on each matching update broadcast. The room is looked up once, when the view is
 * created. Member lists are fetched on a background thread and handed to the AffiliateAdapter on
 * the UI thread.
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

public class MemberFragment extends Fragment {

	private MultiUserChat muc;
	private MelodyService service;
	private BroadcastReceiver updateReceiver;
	private ListView memberlist;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		service = MelodyService.getInstance();
		muc = service.getConferencesHash(Owner.account).get(Owner.group);
		View v = inflater.inflate(R.layout.listmuc_admin, null);
		memberlist = (ListView) v.findViewById(R.id.muc);
		memberlist.setDividerHeight(3);
		memberlist.setAdapter(new AffiliateAdapter(getActivity(),muc));
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so refreshes arrive only while the
		// fragment is in the foreground; only broadcasts with updatex set to true trigger one.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getBooleanExtra("updatex", false)) {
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
		// Captured before the thread starts so the background work posts to the activity that was
		// attached when the refresh began.
		final Activity activity = getActivity();
		Thread thread = new Thread() {
    		@Override
    		public void run() {
				if(muc!=null) {
					try {
						// getMembers queries the server, which is why it runs off the UI thread; a
						// failure is shown as a toast instead of a list.
						final Collection<Affiliate> members = muc.getMembers();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								((AffiliateAdapter) memberlist.getAdapter()).update(members);
							}
						});
					} catch (final XMPPException e) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity,"Members: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
    	};
	    thread.start();
	}
	
}
