/*
 * Loads the current account's vCard over its XMPP connection in a background task and fills the
 * edit fields with it. On save, the fields are copied back into that same VCard object, which is
 * then stored on the server. A photo picked through a content chooser is read into bytes and
 * attached to the card only when saving. Because the loaded card is reused, vCard fields that have
 * no edit box on this screen are sent back unchanged.
 */
package org.jalsazo.android.nawrs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

import org.jalsazo.R;
import org.jalsazo.android.Avatars;
import org.jalsazo.android.Chats.Tools;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.VCard;

/**
 * The own profile: shows the account's vCard and saves the edited fields and a photo picked from
 * a file. savingVCard is 1 while a save is running, so the main screen opens no second copy.
 */
public class ProfailActivity extends Activity {
	/**
	 * Static, so other screens can read it. It is set in onPreExecute and cleared in
	 * onPostExecute, both on the main thread, and it is cleared after a failed save as well as a
	 * successful one.
	 */
	public static int savingVCard = 0;
	private static final int PICK_PHOTO = 1;
	private EditText nick, email, birthday, address, phone, web, description;
	private ImageView photo;
	private Button save;
	/**
	 * Starts empty and is replaced by the loaded card, so a save made before loading finishes
	 * fills this empty card instead.
	 */
	private VCard vCard = new VCard();
	/**
	 * Null until a photo is picked, so the card's stored photo is only replaced when the user has
	 * chosen a new one.
	 */
	private byte[] avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profail);
		setTitle(MelodyService.currentAccount);
		photo = (ImageView) findViewById(R.id.photo);
		nick = (EditText) findViewById(R.id.nick);
		email = (EditText) findViewById(R.id.email);
		birthday = (EditText) findViewById(R.id.birthday);
		address = (EditText) findViewById(R.id.address);
		phone = (EditText) findViewById(R.id.phone);
		web = (EditText) findViewById(R.id.web);
		description = (EditText) findViewById(R.id.description);
		save = (Button) findViewById(R.id.save);
		findViewById(R.id.pick_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, null), PICK_PHOTO);
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SaveVCard().execute();
			}
		});
		new LoadVCard().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores results of other requests, cancelled picks, and a result with no intent.
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null)
			return;
		try {
			// If resolving the path or reading the file throws, avatar keeps its earlier value and
			// a toast reports the failure.
			avatar = readFile(Tools.getPath(this, data.getData()));
			photo.setImageBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
		} catch (Exception e) {
			Toast.makeText(this, "تعذر قراءة الصورة", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The whole content of a file (Avatars.readFile).
	 */
	public static byte[] readFile(String path) throws IOException {
		return Avatars.readFile(path);
	}

	private class LoadVCard extends AsyncTask<Void, Void, VCard> {
		@Override
		protected VCard doInBackground(Void... params) {
			// With no connection for the account, the empty card is returned and the fields show
			// whatever its getters give.
			XMPPConnection connection = MelodyService.getInstance().getConnection(MelodyService.currentAccount);
			VCard card = new VCard();
			if (connection == null)
				return card;
			try {
				// Loads by bare address, which drops any resource after the slash; for example,
				// user@host/phone becomes user@host.
				card.load(connection, StringUtils.parseBareAddress(MelodyService.currentAccount));
			} catch (XMPPException e) {
				// No vCard stored yet: the fields stay empty.
			}
			return card;
		}

		@Override
		protected void onPostExecute(VCard card) {
			vCard = card;
			nick.setText(card.getNickName());
			email.setText(card.getEmailHome());
			birthday.setText(card.getField("BDAY"));
			address.setText(card.getAddressHome());
			phone.setText(card.getPhoneHome());
			web.setText(card.getField("URL"));
			description.setText(card.getField("DESC"));
			byte[] bytes = card.getAvatar();
			if (bytes != null)
				photo.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		}
	}

	private class SaveVCard extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// The field values are read here on the main thread, before doInBackground runs, and
			// disabling the button blocks a second save while this one is running.
			savingVCard = 1;
			save.setEnabled(false);
			vCard.setNickName(nick.getText().toString());
			vCard.setEmailHome(email.getText().toString());
			vCard.setField("BDAY", birthday.getText().toString());
			vCard.setAddressHome(address.getText().toString());
			vCard.setPhoneHome(phone.getText().toString());
			vCard.setField("URL", web.getText().toString());
			vCard.setField("DESC", description.getText().toString());
			if (avatar != null)
				vCard.setAvatar(avatar);
		}

		@Override
		protected String doInBackground(Void... params) {
			XMPPConnection connection = MelodyService.getInstance().getConnection(MelodyService.currentAccount);
			// A returned string is an error message for onPostExecute to show, and null means the
			// save succeeded.
			if (connection == null)
				return "لست متصل بالبرنامج حاليا";
			try {
				vCard.save(connection);
			} catch (XMPPException e) {
				return e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String error) {
			savingVCard = 0;
			save.setEnabled(true);
			// On success the screen closes. On error it stays open with the button enabled again,
			// so the user can retry.
			if (error != null) {
				Toast.makeText(ProfailActivity.this, error, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ProfailActivity.this, "تم حفظ الفيزا كارت", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
