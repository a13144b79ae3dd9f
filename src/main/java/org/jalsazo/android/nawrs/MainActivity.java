package org.jalsazo.android.nawrs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.jalsazo.R;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.ChatsNewx;
import org.jalsazo.android.MemberAdapter.Member;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.jhfss.SignupActivity;
import org.jalsazo.android.room.Rooms;
import org.jalsazo.android.talk.SearchView;

/**
 * Main screen: the recent chats, contacts and rooms pages under one toolbar. It starts
 * MelodyService; without an enabled account it hands over to the sign-up screen.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * The room preferences file (room_, nick_, password_, autojoin_ keys) that Rooms reads.
	 */
	public static SharedPreferences pref;
	private ViewPager viewPager;
	private SearchView searchView;
	private ChatsNewx chats = new ChatsNewx();
	private Member member = new Member();
	private Rooms rooms = new Rooms();
	private BroadcastReceiver updateReceiver;
	private String query = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = getSharedPreferences("com.JalsaZo.chatr", MODE_PRIVATE);
		// Started in any case: the sign-up and login screens use the running service's
		// connections and content resolver.
		startService(new Intent(this, MelodyService.class));
		Cursor c = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null,
				"enabled = '1'", null, null);
		if (c == null || c.getCount() < 1) {
			if (c != null)
				c.close();
			startActivity(new Intent(this, SignupActivity.class));
			finish();
			return;
		}
		c.close();
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// All three pages stay created, so every adapter can be filtered and refreshed.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0)
					return chats;
				else if (position == 1)
					return member;
				return rooms;
			}

			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				if (position == 0)
					return "الدردشات";
				else if (position == 1)
					return "جهات الاتصال";
				return "غرف الدردشة";
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The add items belong to their page; the search starts over on each page.
				searchView.collapse();
				invalidateOptionsMenu();
			}
		});
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

		searchView = (SearchView) findViewById(R.id.search);
		searchView.setHint("بحث");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				query = newText;
				filter(newText);
				return true;
			}
		});

		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("org.jalsazo.android.CONNECTION_CLOSED".equals(intent.getAction())
						&& intent.getStringExtra("msg") != null) {
					Toast.makeText(MainActivity.this, intent.getStringExtra("msg"),
							Toast.LENGTH_LONG).show();
				}
				update();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.jalsazo.android.UPDATE");
		filter.addAction("org.jalsazo.android.PRESENCE_CHANGED");
		filter.addAction("org.jalsazo.android.NEW_MESSAGE");
		filter.addAction("org.jalsazo.android.CONNECTION_CLOSED");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(updateReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (viewPager == null)
			return;
		// Runs once the pages have their views: reloads the chats from the message store, the
		// contacts from the roster and the rooms from pref.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				if (chats.getView() != null)
					chats.onRefresh();
				if (member.getView() != null)
					member.onRefresh();
				if (rooms.getView() != null)
					rooms.onRefresh();
			}
		});
	}

	/**
	 * Redraws the three lists; the page shown keeps its search text.
	 */
	private void update() {
		if (ChatsNewx.mAdapter != null)
			ChatsNewx.mAdapter.notifyDataSetChanged();
		if (Member.mAdapter != null)
			Member.mAdapter.getFilter().filter(viewPager.getCurrentItem() == 1 ? query : "");
		if (Rooms.mAdapter != null)
			Rooms.mAdapter.getFilter().filter(viewPager.getCurrentItem() == 2 ? query : "");
	}

	/**
	 * Narrows the list of the page shown.
	 */
	private void filter(String text) {
		switch (viewPager.getCurrentItem()) {
		case 0:
			if (ChatsNewx.mAdapter != null)
				ChatsNewx.mAdapter.setFilter(text);
			break;
		case 1:
			if (Member.mAdapter != null)
				Member.mAdapter.getFilter().filter(text);
			break;
		case 2:
			if (Rooms.mAdapter != null)
				Rooms.mAdapter.getFilter().filter(text);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int page = viewPager.getCurrentItem();
		menu.findItem(R.id.add_friend).setVisible(page == 1);
		menu.findItem(R.id.profile).setVisible(page == 1);
		menu.findItem(R.id.add_room).setVisible(page == 2);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_friend:
			Member.addDialog(this, null);
			return true;
		case R.id.add_room:
			RoomDialog.AddDialog(this, null, null);
			return true;
		case R.id.profile:
			// Same rule as the chats page button: one vCard update at a time.
			if (ProfailActivity.savingVCard == 0) {
				startActivity(new Intent(this, ProfailActivity.class));
			} else {
				Toast.makeText(this, "عملية تحديث الفيزا كارت جارية حاليا حاول لاحقا",
						Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.discovery:
			startActivity(new Intent(this, SDiscovery.class));
			return true;
		case R.id.help:
			startActivity(new Intent(this, HelpMy.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (updateReceiver != null)
			unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
}
