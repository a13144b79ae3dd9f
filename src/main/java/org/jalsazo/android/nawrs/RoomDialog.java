/*
 * Shows three modal dialogs that add, edit and delete chat-room bookmarks, each inflated from a
 * layout with its own positive and close buttons. A bookmark is kept in two places: as prefixed
 * entries keyed by the full room jid in a private preferences file, and as entries in the room and
 * contact listeners held by Global. Each completed save or delete ends by sending a ROOM_CHANGED
 * event through the global event listener. getAccount reads the enabled account from the content
 * provider and supplies the default nick when the user leaves it blank.
 */
package org.jalsazo.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.jalsazo.R;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.room.Groupx;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.Global;

public class RoomDialog {

  /**
   * Fetched once from MelodyService.getInstance when the class is first loaded.
   */
  static final MelodyService service = MelodyService.getInstance();
  // Returns the jid of the enabled account, or null if there is none
  public static String getAccount() {
    ContentResolver cr = MelodyService.getInstance().getContentResolver();
    // Selects accounts whose enabled column holds the string '1'. Only the first row is read, so
    // with several enabled accounts the one returned depends on the provider's row order, because
    // no sort order is given.
    Cursor c = cr.query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
    if(c != null && c.getCount() > 0) {
      c.moveToFirst();
      String account = c.getString(c.getColumnIndex("jid")).trim();
      c.close();
      return account;
    }
    // Covers a non-null but empty cursor, which must still be closed. A null cursor also ends in a
    // null result.
    if(c != null) {
      c.close();
    }
    return null;
  }
  // Add Dialog
  public static void AddDialog(final Activity activity, String room, String nick) {
    PreferenceManager.getDefaultSharedPreferences(activity);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    // When the activity contains this container, inflate attaches the layout to it and returns the
    // container, so the later findViewById calls search inside it. When the container is absent,
    // the inflated layout itself is returned.
    final View bookmarkDialogView = layoutInflater.inflate(R.layout.add_room_dialog, (ViewGroup) activity.
        findViewById(R.id.bookmarks_dialog_linear));
    final EditText passET = (EditText) bookmarkDialogView.findViewById(R.id.pass);
    final EditText roomET = (EditText) bookmarkDialogView.findViewById(R.id.room_name);
    // A null room leaves the name field empty. Otherwise the caller's name is shown prefilled.
    if(room != null) {
      roomET.setText(room);
    }

    final EditText nickET = (EditText) bookmarkDialogView.findViewById(R.id.nick_name);
    final CheckBox autoJoin = (CheckBox) bookmarkDialogView.findViewById(R.id.auto_join);
    // Caps typed room names at 100 characters. The jid stored later is this name plus the
    // conference suffix.
    roomET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
    roomET.setLineSpacing(2.0f, 1.0f);

    autoJoin.setChecked(false);
    builder.setView(bookmarkDialogView);
    final Button positiveButton = (Button) bookmarkDialogView.findViewById(R.id.positive_button);
    Button closeButton = (Button) bookmarkDialogView.findViewById(R.id.close_button);
    // Created once so that both click listeners cancel the same dialog instance.
    final AlertDialog dialog = builder.create();
    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Validation runs before the dialog closes. An empty name, or one containing '@', marks
        // the field with an error and leaves the dialog open. For example 'lobby@x' is rejected,
        // while 'lobby' becomes the jid 'lobby' plus the conference suffix.
        if(String.valueOf(roomET.getText()).length() < 1) {
          roomET.setError("رجاء اضف اسم الغرفة");
          roomET.setHintTextColor(Color.parseColor("#110F10"));
        } else if(roomET.getText().toString().contains("@")) {
          roomET.setError("اسم غرفة خاطئ");
          roomET.setHintTextColor(Color.parseColor("#110F10"));
        } else {
          dialog.cancel();
          String room = roomET.getText().toString();
          String nick = nickET.getText().toString();
          String password = passET.getText().toString();

          ContentResolver cr = activity.getContentResolver();
          // Looks up the full jid in the room table. Any match shows a toast and returns before
          // preferences or listeners are touched.
          Cursor c = cr.query(MelodyProvider.ROOM_DB, null, "jid = ?", new String[] { room+"@conference.chat.example" }, null);
          if(c != null && c.getCount() > 0) {
            c.moveToFirst();
            Toast.makeText(activity, "هذه الغرفة موجودة مسبقا", Toast.LENGTH_LONG).show();
            c.close();
            return;
          }
          if(c != null) {
            c.close();
          }
          // Always true at this point, because empty names were rejected above.
          if(room.length() > 0) {
            // Without an enabled account the nick stays empty.
            if (((nick == null) || (nick.length() <= 0)) && getAccount() != null) {
              nick = getAccount().replaceAll("@chat.example", "");
            }
            // Writes four entries per room, each keyed by a prefix followed by the full jid:
            // room_, nick_, password_ and autojoin_. EditDialog and DelDialog read and remove
            // these same keys.
            SharedPreferences prefs = activity.getSharedPreferences("com.JalsaZo.chatr", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("room_" + room+"@conference.chat.example", room+"@conference.chat.example");
            editor.putString("nick_" + room+"@conference.chat.example", nick);
            editor.putString("password_" + room+"@conference.chat.example", password);
            editor.putBoolean("autojoin_" + room+"@conference.chat.example", autoJoin.isChecked());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a failed write is not reported here.
            editor.apply();

            // Each listener is added to only when it has no entry for the jid. A room that is
            // missing from the room table but already held in memory keeps its existing listener
            // entries.
            if ((Global.contactListenerroom.getContact(room+"@conference.chat.example")) == null) {
              Groupx roomChat = new Groupx();
              roomChat.room = room+"@conference.chat.example";
              roomChat.nick = nick;
              roomChat.pass = password;
              roomChat.isAutoJoin = autoJoin.isChecked();
              Global.contactListenerroom.addContact(roomChat);
            }
            if ((Global.contactListener.getContact(room+"@conference.chat.example")) == null) {
              Contact contact = new Contact();

              contact.jid = room+"@conference.chat.example";
              contact.type = Contact.Type.room;
              contact.name = room;
              Global.contactListener.addContact(contact);
            }

            // The event carries an empty jid.
            Bundle data = new Bundle();
            data.putString("jid", "");
            Global.eventListener.sendEvent(EventListener.ROOM_CHANGED, "KJKJ", data, null);
          }
        }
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

  // Edit Dialog
  public static void EditDialog(final Activity activity, final Groupx group) {
    // A null group returns without showing anything.
    if(group == null) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    final View bookmarkDialogView = layoutInflater.inflate(R.layout.edit_room_dialog, (ViewGroup) activity.
        findViewById(R.id.bookmarks_dialog_linear));
    final EditText passET = (EditText) bookmarkDialogView.findViewById(R.id.pass);
    passET.setText("");
    final EditText roomET = (EditText) bookmarkDialogView.findViewById(R.id.room_name);
    // The name field shows the jid without its conference suffix. Saving still works on
    // group.room, never on this text.
    roomET.setText(group.room.replaceAll("@conference.chat.example", ""));

    final EditText nickET = (EditText) bookmarkDialogView.findViewById(R.id.nick_name);
    nickET.setText(group.nick.replaceAll("chat.example", ""));

    final CheckBox autoJoin = (CheckBox) bookmarkDialogView.findViewById(R.id.auto_join);
    autoJoin.setChecked(group.isAutoJoin());
    roomET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });

    builder.setView(bookmarkDialogView);
    final Button positiveButton = (Button) bookmarkDialogView.findViewById(R.id.positive_button);
    Button closeButton = (Button) bookmarkDialogView.findViewById(R.id.close_button);
    final AlertDialog dialog = builder.create();
    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The jid comes from the group, not from the name field, so editing the name never changes
        // which bookmark is updated.
        final String room = group.room;
        final String nick = nickET.getText().toString();
        passET.getText().toString();

        if(String.valueOf(roomET.getText()).length() < 1) {
          roomET.setError("رجاء اضف اسم الغرفة");
          roomET.setHintTextColor(Color.parseColor("#110F10"));
        } else if(String.valueOf(roomET.getText()).contains("@")) {
          roomET.setError("اسم غرفة خاطئ");
          roomET.setHintTextColor(Color.parseColor("#110F10"));
        } else {
          dialog.cancel();
          // If the typed name no longer contains the original name, a toast is shown, but saving
          // continues under the original jid.
          if(!roomET.getText().toString().contains(group.room.replaceAll("@conference.chat.example", ""))) {
            Toast.makeText(activity,
                "لا يمكن تعديل اسم الغرفة في وضع التعديل",
                Toast.LENGTH_LONG).show();
          }
          // Only the nick and auto-join flag change. The stored password is left as it is.
          Groupx roomChat = Global.contactListenerroom.getContact(room);
          if(roomChat != null) {
            roomChat.nick = nick;
            roomChat.isAutoJoin = autoJoin.isChecked();
          }
          Global.contactListenerroom.updateContact(roomChat);
          String savedNick = nick;
          // Preferences get the account-derived default when the nick is empty and an account is
          // enabled, but the in-memory group above keeps the empty value.
          if (((savedNick == null) || (savedNick.length() <= 0)) && getAccount() != null) {
            savedNick = getAccount().replaceAll("@chat.example", "");
          }
          SharedPreferences prefs = activity.getSharedPreferences("com.JalsaZo.chatr", Context.MODE_PRIVATE);

          Map<String,?> keys = prefs.getAll();

          // Rewrites the nick and autojoin entries for each key containing nick_ plus the jid. If
          // no such key exists, nothing is written, and the room_ and password_ entries stay
          // untouched either way.
          for(Map.Entry<String,?> entry : keys.entrySet()) {

            if(entry.getKey().contains("nick_" + group.room)) {

              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("nick_" + group.room, savedNick);
              editor.putBoolean("autojoin_" + group.room, autoJoin.isChecked());
              editor.apply();
            }
          }
          // Same empty-jid event as in AddDialog.
          Bundle data = new Bundle();
          data.putString("jid", "");
          Global.eventListener.sendEvent(EventListener.ROOM_CHANGED, "KJKJ", data, null);
        }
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

  // Delete Dialog
  public static void DelDialog(final Activity activity, final Groupx group) {
    // A null group returns without showing anything.
    if(group == null) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    // Inflated without a parent, unlike the add and edit dialogs.
    final View bookmarkDialogView = layoutInflater.inflate(R.layout.room_dialog, null);
    final TextView message = (TextView) bookmarkDialogView.findViewById(R.id.message);
    message.setText(group.room.replaceAll("@conference.chat.example", ""));
    builder.setView(bookmarkDialogView);
    final Button positiveButton = (Button) bookmarkDialogView.findViewById(R.id.positive_button);
    Button closeButton = (Button) bookmarkDialogView.findViewById(R.id.close_button);
    final AlertDialog dialog = builder.create();
    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
    positiveButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        dialog.cancel();
        // Any exception while clearing preferences is caught and ignored, so the in-memory removal
        // and the event below still run.
        try {
          SharedPreferences prefs = activity.getSharedPreferences("com.JalsaZo.chatr", Context.MODE_PRIVATE);

          // With an empty preferences file the loop body never runs, and no keys are removed.
          Map<String,?> keys = prefs.getAll();

          for(Map.Entry<String,?> entry : keys.entrySet()) {

            // Every pass removes the same four keys for this room, so the result does not depend
            // on how many entries are stored.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("room_" + group.room);
            editor.remove("nick_" + group.room);
            editor.remove("password_" + group.room);
            editor.remove("autojoin_" + group.room);
            editor.apply();
          }
        } catch (Exception e) {
        }

        // The listener's own instance for this jid is fetched and removed, not the group passed
        // in.
        Groupx room = Global.contactListenerroom.getContact(group.room);

        Global.contactListenerroom.removeContact(room);
        // Unlike the add and edit dialogs, this event bundle has no jid entry.
        Bundle data = new Bundle();

        Global.eventListener.sendEvent(EventListener.ROOM_CHANGED, "KJKJ", data, null);
      }
    });
    closeButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        dialog.cancel();
      }
    });
    dialog.show();
  }
}
