/*
 * Shows a list dialog of moderator actions for one room occupant, identified by nick, and acts on
 * the chosen index. Kick and ban open RoomDialogSeting's reason dialogs. Voice, membership and
 * admin are sent directly on a worker thread, and the result is toasted on the UI thread. Voice
 * changes and kicks use the nick, while membership, admin and ban need the occupant's bare real
 * jid, which is looked up in the room's occupant list at click time.
 */
package org.jalsazo.android.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import org.jalsazo.android.nawrs.RoomDialogSeting;

import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;

/**
 * A moderator's actions on one room occupant: voice, membership, admin, kick and ban. The room
 * refuses what the own role does not allow; its answer is shown as a toast.
 */
public class MucAdminMenu {
    private Activity activity;
    private MultiUserChat muc;
    private String nick;

    public MucAdminMenu(Activity activity, MultiUserChat muc, String nick) {
        this.activity = activity;
        this.muc = muc;
        this.nick = nick;
    }

    public void show() {
        // The item order fixes the indexes tested below: 0 grant voice, 1 revoke voice, 2 member,
        // 3 admin, 4 kick, 5 ban.
        CharSequence[] items = {"اعطاء صوت", "سحب الصوت", "عضو", "مدير", "طرد", "حظر"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(nick);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                // Affiliations and bans need the occupant's real (bare) jid, which the room shows
                // only to moderators.
                Occupant occupant = muc.getOccupant(muc.getRoom() + "/" + nick);
                // parseBareAddress drops the resource part of the real jid. jid stays null when
                // either the occupant or its real jid is unknown.
                final String jid = occupant != null && occupant.getJid() != null ? StringUtils.parseBareAddress(occupant.getJid()) : null;
                // Kick is checked first because it needs only the nick, so it still works when the
                // real jid is hidden.
                if (which == 4) {
                    RoomDialogSeting.kickDialog(activity, muc, nick);
                    return;
                }
                // Past the kick branch, indexes 2, 3 and 5 need the real jid and stop here when it
                // is unknown; 0 and 1 go on with the nick alone.
                if (which >= 2 && jid == null) {
                    Toast.makeText(activity, "لا يمكن معرفة حساب الشخص", Toast.LENGTH_LONG).show();
                    return;
                }
                if (which == 5) {
                    RoomDialogSeting.banDialog(activity, muc, jid);
                    return;
                }
                // Only indexes 0 to 3 reach this worker thread.
                new Thread() {
                    @Override
                    public void run() {
                        // A failure replaces this default success text with the exception's
                        // localized message.
                        String result = "تم";
                        try {
                            if (which == 0) {
                                muc.grantVoice(nick);
                            } else if (which == 1) {
                                muc.revokeVoice(nick);
                            } else if (which == 2) {
                                muc.grantMembership(jid);
                            } else if (which == 3) {
                                muc.grantAdmin(jid);
                            }
                        } catch (XMPPException e) {
                            result = e.getLocalizedMessage();
                        }
                        final String text = result;
                        // The toast is posted to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }.start();
            }
        });
        builder.create().show();
    }
}
