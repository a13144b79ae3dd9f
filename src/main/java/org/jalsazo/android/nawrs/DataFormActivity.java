/*
 * Fetches a data form from an XMPP entity, turns it into views and sends the edited values back.
 * onCreate picks the target and namespace and starts GetForm. GetForm sends a get iq through
 * request, then parseForm fills fields and addFieldView builds a view for each field before submit
 * is enabled. On submit, SendForm builds the answer from the views, sends it as a set iq, and on
 * success finishes with RESULT_OK. fields is filled once by parseForm and later read by
 * addFieldView and submitXML.
 */
package org.jalsazo.android.nawrs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jalsazo.R;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;

/**
 * Shows an XMPP data form (jabber:x:data) and submits it. With regnew it is the server's
 * in-band registration form (extras account = connection key, jid = server); with muc it is the
 * owner configuration form of a room (extras account, group = room jid).
 */
public class DataFormActivity extends Activity {
	private String account;
	private String to;
	private String namespace;
	private LinearLayout fieldsLayout;
	private TextView instructions;
	private Button submit;
	/**
	 * Kept in document order, and submitXML sends the fields back in that same order.
	 */
	private List<Field> fields = new ArrayList<Field>();

	/**
	 * One form field with the view that edits it.
	 */
	private static class Field {
		String var;
		String type;
		String label;
		List<String> values = new ArrayList<String>();
		List<String> optionLabels = new ArrayList<String>();
		List<String> optionValues = new ArrayList<String>();
		/**
		 * Stays null for hidden fields; submitXML then sends their parsed values unchanged.
		 */
		View view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_form);
		fieldsLayout = (LinearLayout) findViewById(R.id.fields);
		instructions = (TextView) findViewById(R.id.instructions);
		submit = (Button) findViewById(R.id.submit);
		account = getIntent().getStringExtra("account");
		if (getIntent().getBooleanExtra("muc", false)) {
			to = getIntent().getStringExtra("group");
			namespace = "http://jabber.org/protocol/muc#owner";
			setTitle(to);
		} else {
			to = getIntent().getStringExtra("jid");
			namespace = "jabber:iq:register";
			setTitle("التسجيل");
		}
		// Stays disabled until the form is parsed and shown, so submitXML never reads a half-built
		// list.
		submit.setEnabled(false);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled while a submit is in flight; SendForm enables it again only on an
				// error.
				submit.setEnabled(false);
				new SendForm().execute();
			}
		});
		new GetForm().execute();
	}

	/**
	 * Sends the iq to the form's entity and waits up to 10 s for its answer; null on no answer.
	 */
	private IQ request(final IQ.Type type, final String childXML) {
		// Null when this account has no connection in MelodyService, and the caller treats that
		// like no answer.
		XMPPConnection connection = MelodyService.getInstance().getConnection(account);
		if (connection == null)
			return null;
		IQ iq = new IQ() {
			public String getChildElementXML() {
				return childXML;
			}
		};
		// The reply is matched on this id, built from the current time in milliseconds.
		iq.setPacketID("" + System.currentTimeMillis());
		iq.setType(type);
		iq.setTo(to);
		// The collector is created before sending, so a fast reply cannot slip past it.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		try {
			connection.sendPacket(iq);
		} catch (IllegalStateException e) {
			return null;
		}
		// nextResult gives null after 10000 ms with no matching packet.
		return (IQ) collector.nextResult(10000);
	}

	private class GetForm extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Errors come back as plain text and the form as XML; onPostExecute tells them apart
			// by a leading '<'.
			IQ result = request(IQ.Type.GET, "<query xmlns=\"" + namespace + "\"/>");
			if (result == null)
				return "لا يمكن الاتصال بلخادم حاليا";
			if (result.getError() != null)
				return result.getError().getMessage();
			return result.toXML();
		}

		@Override
		protected void onPostExecute(String xml) {
			// Text without a leading '<' is one of the error strings from doInBackground: it is
			// shown and the screen closes.
			if (!xml.startsWith("<")) {
				Toast.makeText(DataFormActivity.this, xml, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			try {
				parseForm(xml);
			} catch (Exception e) {
				Toast.makeText(DataFormActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			for (Field field : fields)
				addFieldView(field);
			submit.setEnabled(true);
		}
	}

	/**
	 * Reads the title, the instructions and the fields of the jabber:x:data form in the reply.
	 */
	private void parseForm(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// Namespaces must be processed, or getNamespace could not pick out the jabber:x:data x
		// among other x elements.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		boolean inForm = false;
		Field field = null;
		String optionLabel = null;
		String text = "";
		// text gathers TEXT events since the last start tag, so each end tag sees only its own
		// element's text.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				text = "";
				String name = parser.getName();
				// Only elements inside this form are read; other children of the query are
				// skipped.
				if (name.equals("x") && "jabber:x:data".equals(parser.getNamespace())) {
					inForm = true;
				} else if (inForm && name.equals("field")) {
					field = new Field();
					field.var = parser.getAttributeValue(null, "var");
					field.type = parser.getAttributeValue(null, "type");
					field.label = parser.getAttributeValue(null, "label");
					// A field with no type is treated as text-single.
					if (field.type == null)
						field.type = "text-single";
				} else if (field != null && name.equals("option")) {
					// A non-null optionLabel marks being inside an option, so values go to the
					// option lists; an option without a label gets "".
					optionLabel = parser.getAttributeValue(null, "label");
					if (optionLabel == null)
						optionLabel = "";
				}
			} else if (event == XmlPullParser.TEXT) {
				text += parser.getText();
			} else if (event == XmlPullParser.END_TAG && inForm) {
				String name = parser.getName();
				if (name.equals("title")) {
					setTitle(text);
				} else if (name.equals("instructions")) {
					instructions.setText(text);
				} else if (name.equals("value") && field != null) {
					if (optionLabel != null) {
						field.optionValues.add(text);
						// Example: an option holding value en with no label gives the label "en".
						field.optionLabels.add(optionLabel.length() > 0 ? optionLabel : text);
					} else {
						field.values.add(text);
					}
				} else if (name.equals("option")) {
					// After the option ends, later values belong to the field itself again.
					optionLabel = null;
				} else if (name.equals("field")) {
					// A field joins fields only on its end tag, once its values and options are
					// complete.
					fields.add(field);
					field = null;
				} else if (name.equals("x")) {
					inForm = false;
				}
			}
		}
	}

	private void addFieldView(Field field) {
		if (field.type.equals("hidden"))
			return;
		// The label falls back to var, then to "".
		String label = field.label != null ? field.label : (field.var != null ? field.var : "");
		// Single-value views use the first value; the multi types read all of them.
		String value = field.values.isEmpty() ? "" : field.values.get(0);
		if (field.type.equals("fixed")) {
			TextView fixed = new TextView(this);
			fixed.setText(TextUtils.join("\n", field.values));
			fieldsLayout.addView(fixed);
			return;
		}
		if (field.type.equals("boolean")) {
			CheckBox check = new CheckBox(this);
			check.setText(label);
			// Only "1" or "true" checks the box; "0", "" or a missing value leave it unchecked.
			check.setChecked(value.equals("1") || value.equals("true"));
			field.view = check;
			fieldsLayout.addView(check);
			return;
		}
		TextView title = new TextView(this);
		title.setText(label);
		fieldsLayout.addView(title);
		if (field.type.equals("list-single")) {
			Spinner spinner = new Spinner(this);
			spinner.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, field.optionLabels));
			// Preselects the option whose value matches; otherwise the spinner stays on its first
			// item.
			if (field.optionValues.contains(value))
				spinner.setSelection(field.optionValues.indexOf(value));
			field.view = spinner;
			fieldsLayout.addView(spinner);
		} else if (field.type.equals("list-multi")) {
			LinearLayout checks = new LinearLayout(this);
			checks.setOrientation(LinearLayout.VERTICAL);
			// Boxes are added in option order, so child i matches optionValues index i in
			// submitXML.
			for (int i = 0; i < field.optionValues.size(); i++) {
				CheckBox check = new CheckBox(this);
				check.setText(field.optionLabels.get(i));
				check.setChecked(field.values.contains(field.optionValues.get(i)));
				checks.addView(check);
			}
			field.view = checks;
			fieldsLayout.addView(checks);
		} else {
			EditText edit = new EditText(this);
			// Types ending in -multi show one value per line.
			if (field.type.endsWith("-multi")) {
				edit.setText(TextUtils.join("\n", field.values));
			} else {
				edit.setSingleLine(true);
				edit.setText(value);
			}
			if (field.type.equals("text-private"))
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			field.view = edit;
			fieldsLayout.addView(edit);
		}
	}

	/**
	 * The submitted form: every field with a var, with the values its view holds.
	 */
	private String submitXML() {
		StringBuilder xml = new StringBuilder("<x xmlns=\"jabber:x:data\" type=\"submit\">");
		for (Field field : fields) {
			// Fields without var cannot be named in the answer, and fixed fields are display only.
			if (field.var == null || field.type.equals("fixed"))
				continue;
			List<String> values = new ArrayList<String>();
			if (field.view == null) {
				values.addAll(field.values);
			} else if (field.view instanceof CheckBox) {
				// A boolean goes back as "1" or "0".
				values.add(((CheckBox) field.view).isChecked() ? "1" : "0");
			} else if (field.view instanceof Spinner) {
				int position = ((Spinner) field.view).getSelectedItemPosition();
				// The bounds check covers a list with no options, which sends no value.
				if (position >= 0 && position < field.optionValues.size())
					values.add(field.optionValues.get(position));
			} else if (field.view instanceof EditText) {
				String text = ((EditText) field.view).getText().toString();
				if (field.type.endsWith("-multi")) {
					// Empty lines are dropped: "a\n\nb" gives the two values a and b.
					for (String line : text.split("\n"))
						if (line.length() > 0)
							values.add(line);
				} else {
					values.add(text);
				}
			} else {
				// The only view type left here is the list-multi layout, whose child i matches
				// option i.
				LinearLayout checks = (LinearLayout) field.view;
				for (int i = 0; i < checks.getChildCount(); i++)
					if (((CheckBox) checks.getChildAt(i)).isChecked())
						values.add(field.optionValues.get(i));
			}
			// htmlEncode escapes the var and the values, so markup characters stay text inside the
			// XML.
			xml.append("<field var=\"").append(TextUtils.htmlEncode(field.var)).append("\">");
			for (String value : values)
				xml.append("<value>").append(TextUtils.htmlEncode(value)).append("</value>");
			xml.append("</field>");
		}
		return xml.append("</x>").toString();
	}

	private class SendForm extends AsyncTask<Void, Void, String> {
		private String form;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread, where the views may be read; doInBackground must not touch
			// them.
			form = submitXML();
		}

		@Override
		protected String doInBackground(Void... params) {
			IQ result = request(IQ.Type.SET, "<query xmlns=\"" + namespace + "\">" + form + "</query>");
			if (result == null)
				return "لا يمكن الاتصال بلخادم حاليا";
			if (result.getError() != null)
				return result.getError().getMessage();
			// Null means the server accepted the form.
			return null;
		}

		@Override
		protected void onPostExecute(String error) {
			if (error != null) {
				Toast.makeText(DataFormActivity.this, error, Toast.LENGTH_LONG).show();
				submit.setEnabled(true);
				return;
			}
			Toast.makeText(DataFormActivity.this, "تم الحفظ", Toast.LENGTH_LONG).show();
			// Tells the calling screen that the form was saved.
			setResult(RESULT_OK);
			finish();
		}
	}
}
