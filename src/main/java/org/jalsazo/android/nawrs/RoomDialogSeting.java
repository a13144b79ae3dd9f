/*
 * Builds room moderation dialogs from the one room_seting_dialog layout. inviteDialog asks for a
 * user and a reason, while kickDialog and banDialog both go through reasonDialog, which hides the
 * user field and asks only for a reason. Each dialog wires its own positive and close buttons
 * rather than builder buttons, so the AlertDialog is created first and both listeners close over
 * it to cancel it. Invites find the room through MelodyService by account and group and are sent
 * at once. Kicks and bans act on the room passed in, on a background thread, and a refusal is
 * shown as a toast on the UI thread.
 */
package org.jalsazo.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.jalsazo.R;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * Static dialogs for room moderation: invite a user, kick an occupant by nick, ban a user by
 * real jid. Each asks for an optional reason.
 */
public class RoomDialogSeting {

    // Invite Dialog
    public static void inviteDialog(final Activity activity, final String account, final String group) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.room_seting_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText("دعوة صديق للغرفة");
        final EditText jidET = (EditText) view.findViewById(R.id.jid);
        final EditText reasonET = (EditText) view.findViewById(R.id.reason);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        Button positiveButton = (Button) view.findViewById(R.id.positive_button);
        Button closeButton = (Button) view.findViewById(R.id.close_button);
        // The dialog is created before the listeners are attached because both listeners cancel
        // this same instance.
        final AlertDialog dialog = builder.create();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String jid = jidET.getText().toString().trim();
                // An empty or all-blank entry keeps the dialog open and puts an error on the
                // field.
                if (jid.length() < 1) {
                    jidET.setError("رجاء اكتب اسم الصديق");
                    return;
                }
                // A bare name without '@' gets the fixed chat domain appended, so "ali" becomes
                // "ali@" followed by that domain; a value that already holds '@' is sent as typed.
                if (!jid.contains("@")) jid = jid + "@chat.example";
                // The dialog closes before the room check, so a failed check shows only a toast
                // and the typed text is gone.
                dialog.cancel();
                // The room is looked up at click time, so the lookup reflects joins or leaves made
                // since the dialog opened.
                MultiUserChat muc = MelodyService.getInstance().getConferencesHash(account).get(group);
                if (muc == null || !muc.isJoined()) {
                    Toast.makeText(activity, "لست متصل بالغرفة!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The success toast follows straight after the call; nothing here waits for a
                // reply from the room.
                muc.invite(jid, reasonET.getText().toString());
                Toast.makeText(activity, "تم ارسال الدعوة", Toast.LENGTH_SHORT).show();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    // Kick Dialog
    public static void kickDialog(final Activity activity, final MultiUserChat muc, final String nick) {
        // false selects kickParticipant, which takes the occupant's room nick.
        reasonDialog(activity, muc, nick, false);
    }

    // Ban Dialog
    public static void banDialog(final Activity activity, final MultiUserChat muc, final String jid) {
        // true selects banUser, which is given the user's real jid rather than a nick.
        reasonDialog(activity, muc, jid, true);
    }

    // Asks for the reason, then kicks the nick or bans the jid on a new thread; a refusal from
    // the room is shown as a toast.
    private static void reasonDialog(final Activity activity, final MultiUserChat muc, final String who, final boolean ban) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.room_seting_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        // The title is the action word followed by the target, which is a nick for a kick or a jid
        // for a ban.
        title.setText((ban ? "حظر " : "طرد ") + who);
        // The shared layout's jid field is hidden because the target is already known.
        view.findViewById(R.id.jid).setVisibility(View.GONE);
        final EditText reasonET = (EditText) view.findViewById(R.id.reason);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        Button positiveButton = (Button) view.findViewById(R.id.positive_button);
        Button closeButton = (Button) view.findViewById(R.id.close_button);
        final AlertDialog dialog = builder.create();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // The reason is read on the UI thread before the worker starts; an empty field is
                // passed on as an empty string.
                final String reason = reasonET.getText().toString();
                // The room call runs on a new thread so the UI thread does not block on the
                // network round trip.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (ban) {
                                muc.banUser(who, reason);
                            } else {
                                muc.kickParticipant(who, reason);
                            }
                        } catch (final XMPPException e) {
                            // Toasts have to be shown from the UI thread, so the error is posted
                            // back to it; a success shows nothing.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }.start();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
