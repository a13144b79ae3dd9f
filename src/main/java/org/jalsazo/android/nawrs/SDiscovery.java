/*
 * Browses XMPP service discovery items for the first enabled account and shows them in a list.
 * onCreate reads that account and sets the shared input field to the fixed host jid, then
 * loadItems starts a background ParseIdentityx task. The task's onPreExecute binds a discovery
 * manager to the account's connection, doInBackground queries input (with an optional node) and
 * builds an adapter, and onPostExecute attaches it and hides the progress bar. Tapping an item
 * either shows a fixed toast for known conference jids or stores the item's jid in input and loads
 * its node, so every query depends on input being set before loadItems.
 */
package org.jalsazo.android.nawrs;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.Colors;
import org.jalsazo.android.DiscoItem;
import org.jalsazo.android.adp.DiscoveryAdapter;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.mynewdialog.TextDialog;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.packet.DiscoverItems;

public class SDiscovery extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Most recent discovery task; loadItems cancels it if it is still running before starting a
     * new one.
     */
    private ParseIdentityx task;
    private String account;
    /**
     * Target jid for the next discovery query, written on the UI thread and read once at the start
     * of doInBackground.
     */
    public String input;
    private MelodyService service;
    private ProgressBar progress;
    private ListView list;
    /**
     * Rebuilt by each task off the UI thread and attached to the list in onPostExecute.
     */
    private DiscoveryAdapter adapter;
    private SharedPreferences prefs;
    public static String shit="r";
    /**
     * Returns the trimmed jid of the first row whose enabled column is '1', or null when there is
     * no cursor or no rows. The cursor is closed on both paths. The content resolver comes from
     * the MelodyService instance.
     */
    public static String getAccount() {
        Cursor cursor = MelodyService.getInstance().getContentResolver().query(
                MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            String account = cursor.getString(cursor.getColumnIndex("jid")).trim();
            cursor.close();
            return account;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.discovery);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarii);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here only because setSupportActionBar ran just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.hideOverflowMenu();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle("Dream Chat");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.discovery_linear);
        layout.setBackgroundColor(Colors.BACKGROUND);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

        final List<String> accounts = new ArrayList<String>();
        // Collects the bare address, with the resource stripped, of each connection the service
        // holds.
        for (XMPPConnection connect : service.getAllConnections()) {
            accounts.add(StringUtils.parseBareAddress(connect.getUser()));
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accounts);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Theme colours are stored as ARGB ints under these keys. The literals are used when a key
        // was never saved.
        final int toolbarColor = prefs.getInt("tollb_arcolorqwd", -14541271);
        final int statusBarColor = prefs.getInt("tollb_timeqwu", -15198437);
        final int toolbarTextColor = prefs.getInt("tollb_textqw", -1);


        toolbar.setBackgroundColor(toolbarColor);
        // setStatusBarColor exists only from API 21, and the status bar colour only takes effect
        // with the draws-system-bar-backgrounds flag.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }
        toolbar.setTitleTextColor(toolbarTextColor);
        service = MelodyService.getInstance();
        progress = (ProgressBar) findViewById(R.id.progress);

        // The first task reads input as the jid to query, so it must be set before loadItems.
        input = "chathost.example";

        list = (ListView) findViewById(R.id.list);
        list.setDividerHeight(2);
        list.setOnItemClickListener(this);
        // A long press only shows a short hint toast and never changes input or starts a query.
        // The chain first compares the jid, then the display name against fixed section header and
        // command labels, and finally matches any room in the conference domain. Returning true
        // consumes the event, so the regular click handler does not also fire.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DiscoItem item = (DiscoItem) parent.getItemAtPosition(position);
                String jid = item.getJid();
                String name = item.getName();
                if ("help@conference.chathost.example".equals(jid)) {
                    Toast.makeText(SDiscovery.this, "غرفة الدعم الفني", Toast.LENGTH_SHORT).show();
                } else if ("conference.chathost.example".equals(jid)) {
                    Toast.makeText(SDiscovery.this, "البحث عن غرف", Toast.LENGTH_SHORT).show();
                } else if (name.equals("------الخدمات الرئيسية------")) {
                    Toast.makeText(SDiscovery.this, "لا يتوفر معلومات", Toast.LENGTH_SHORT).show();
                } else if (name.equals("------شبكات التواصل------")) {
                    Toast.makeText(SDiscovery.this, "لا يتوفر معلومات", Toast.LENGTH_SHORT).show();
                } else if (name.equals("------ماسنجر------")) {
                    Toast.makeText(SDiscovery.this, "لا يتوفر معلومات", Toast.LENGTH_SHORT).show();
                } else if (name.equals("------خدمات اخرى------")) {
                    Toast.makeText(SDiscovery.this, "لا يتوفر معلومات", Toast.LENGTH_SHORT).show();
                } else if (item.getName().equals("حجز لقب")) {
                    Toast.makeText(SDiscovery.this, "حجز لقب خاص بك", Toast.LENGTH_SHORT).show();
                } else if (item.getName().equals("تغيير اللقب")) {
                    Toast.makeText(SDiscovery.this, "تغير لقبك الذي حجزتك سابقا", Toast.LENGTH_SHORT).show();
                } else if (item.getName().equals("تحية خاصة لكافة المستخدمين")) {
                    Toast.makeText(SDiscovery.this, "تحية اعلان خاصة بك", Toast.LENGTH_SHORT).show();
                } else if (item.getName().equals("اعلان لكل المستخدمين عن غرفتك")) {
                    Toast.makeText(SDiscovery.this, "ارسال اعلان لغرفتك", Toast.LENGTH_SHORT).show();
                } else if (item.getName().equals("تغيير كلمة السر")) {
                    Toast.makeText(SDiscovery.this, "تغير كلمة سر حسابك", Toast.LENGTH_SHORT).show();
                } else if (item.getName().equals("إانشاء غرفة دردشة")) {
                    Toast.makeText(SDiscovery.this, "انشاء غرفة دردشة", Toast.LENGTH_SHORT).show();
                } else if (item.getName().equals("ميز حسابك هنا")) {
                    Toast.makeText(SDiscovery.this, "تميز حسابك", Toast.LENGTH_SHORT).show();
                } else if (jid.contains("@conference.chathost.example")) {
                    Toast.makeText(SDiscovery.this, "الدخول للغرفة", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        registerForContextMenu(list);

        // onPreExecute looks up the connection by this account, so it must be read before loadItems.
        account = getAccount();

        // A null node selects the top-level items query on input.
        loadItems(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap first sets input to the item's jid, even when the item then only shows a toast.
        DiscoItem item = (DiscoItem) parent.getItemAtPosition(position);
        String jid = item.getJid();
        item.getName();
        // The next task queries input as the target jid.
        input = jid;
        // The two fixed conference jids and any room jid only show a toast. Every other item
        // starts a new query on its own jid and node, which replaces the list.
        if ("help@conference.chathost.example".equals(jid)) {
            Toast.makeText(SDiscovery.this, "غرفة الدعم الفني", Toast.LENGTH_SHORT).show();
        } else if ("conference.chathost.example".equals(jid)) {
            Toast.makeText(SDiscovery.this, "البحث عن غرف", Toast.LENGTH_SHORT).show();
        } else if (jid.contains("@conference.chathost.example")) {
            Toast.makeText(SDiscovery.this, "الدخول للغرفة", Toast.LENGTH_SHORT).show();
        } else {
            // Any other item is drilled into: its jid with its node.
            loadItems(item.getNode());

        }

    }


    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * Shows the message in a TextDialog titled "error". It must run on the UI thread, which is why
     * the task posts it through runOnUiThread.
     */
    private void showError(String message) {

        TextDialog dialog = new TextDialog(SDiscovery.this, "error", message);
        dialog.show();
    }


    /**
     * cancel(false) only flags the running task and does not interrupt it. A cancelled AsyncTask
     * skips onPostExecute, so only the new task attaches its list.
     */
    public void loadItems(String node) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(false);
        }
        task = new ParseIdentityx();
        task.execute(node);

    }


    private class ParseIdentityx extends AsyncTask<String, Void, Void> {
        /**
         * Set in onPreExecute only when a connection exists for the account; otherwise it stays
         * null.
         */
        ServiceDiscoveryManager discoManager;

        @Override
        protected Void doInBackground(String... nodes) {
            // A null or empty node selects the node-less query below.
            String node = nodes[0];
            // input is copied once, so a tap during the query does not change this request.
            String jid = input;
            final List<DiscoItem> items = new ArrayList<DiscoItem>();
            DiscoverItems discovered = new DiscoverItems();
            try {
                if (node != null && node.length() > 0) {
                    discovered = discoManager.discoverItems(jid, node);
                } else {
                    discovered = discoManager.discoverItems(jid);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isFinishing()) {
                            showError(e.getMessage() != null ? e.getMessage() : e.toString());
                        }
                    }
                });
            }

            Iterator<DiscoverItems.Item> ids = discovered.getItems();
            while (ids.hasNext()) {
                DiscoverItems.Item entry = ids.next();

                // jid and node are reused as loop variables, so each item gets its own entry's
                // values rather than the queried ones.
                jid = entry.getEntityID();

                node = entry.getNode();
                String name = entry.getName();

                // Entries without a display name are listed under their jid instead.
                if (name == null || name.length() <= 0) {
                    name = jid;
                }
                DiscoItem item = new DiscoItem();
                item.setJid(jid);
                item.setNode(node);
                item.setName(name);

                items.add(item);
            }
            // The field is only assigned here; touching the ListView must wait for onPostExecute
            // on the UI thread.
            adapter = new DiscoveryAdapter(SDiscovery.this, items);
            return null;
        }

        /**
         * Runs on the UI thread after a task that was not cancelled. It replaces whatever list was
         * shown and hides the spinner.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            list.setAdapter(adapter);
            list.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }

        /**
         * Runs on the UI thread before doInBackground. The spinner is shown only when a connection
         * was found for the account.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            XMPPConnection connection = service.getConnection(account);
            if (connection != null) {
                discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
                progress.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back, menu);
        return true;
    }

    /**
     * Both the back item and the home item close the activity. Any other id falls through to the
     * default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.back:
                finish();
                return true;
            case R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
