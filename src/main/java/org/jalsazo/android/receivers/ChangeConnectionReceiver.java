/*
 * Reacts to connectivity broadcasts by reconnecting or tearing down the chat service for each
 * enabled account. onReceive skips its first call on this instance, then reads the active network
 * and walks the provider rows whose enabled column is '1'. With a connected network, an account
 * that already has a connection gets a background loop that calls connect until the shared
 * MelodyService reports authentication, and an UPDATE broadcast follows. Without a network, each
 * account gets a CONNECTION_CLOSED broadcast, its listener's error callback, an offline
 * notification and a service disconnect.
 */
package org.jalsazo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.jalsazo.android.Notify;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.list.ConListener;
import org.jalsazo.android.nawrs.MelodyService;

public class ChangeConnectionReceiver extends BroadcastReceiver {
    /**
     * Set false by the first onReceive on this instance, which returns before doing anything else.
     */
    private boolean firstStart = true;
    /**
     * Guards the retry loop; set before the thread starts and cleared by the thread itself.
     */
    private boolean isStarted = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (firstStart) {
            Log.e("netnetnet111", "");
            firstStart = false;
            return;
        }
        Log.e("netnetnet22", "");
        final MelodyService service = MelodyService.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        Log.e("netnetnet333", String.valueOf(info));
        // A null or empty cursor ends the call; an empty one is closed first.
        Cursor cursor = service.getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        if (cursor == null)
            return;
        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        do {
            String accountJid = cursor.getString(cursor.getColumnIndex("jid")).trim();
            if (info != null && info.isConnected()) {
                // One retry thread at a time, and only for an account that already has a connection.
                if (service.getConnection(accountJid) != null && !isStarted) {
                    isStarted = true;
                    // Keep retrying the connection every 10 seconds until authenticated
                    new Thread() {
                        public void run() {
                            while (!service.isAuthenticated()) {
                                service.connect();
                                Log.e("ConListener", "Trying to connect11111111111111");
                                try {
                                    Thread.sleep(10000);
                                } catch (Exception e) {
                                }
                            }
                            // Cleared only once authenticated, so broadcasts arriving while the
                            // loop runs start no second one.
                            isStarted = false;
                        }
                    }.start();
                    // Sent without the updatex extra, so AdmminFragment's receiver, which checks
                    // that flag, ignores it.
                    context.sendBroadcast(new Intent("org.jalsazo.android.UPDATE"));

                }
            } else {
                Intent closed = new Intent("org.jalsazo.android.CONNECTION_CLOSED");
                closed.putExtra("msg", "تم قطع الاتصال");
                context.sendBroadcast(closed);
                ConListener listener = service.getConnectionListener(accountJid);
                if (listener != null) {
                    listener.connectionClosedOnError(new Exception("انقطع الاتصال!"));
                }
                Notify.offlineNotify(context, "انقطع الاتصال!");
                // Runs once per enabled account row, after that account's listener has been told.
                service.disconnect();
            }
        } while (cursor.moveToNext());
        cursor.close();

    }
}
