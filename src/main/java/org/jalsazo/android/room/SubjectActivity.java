/*
 * Edits a room's subject. The save button rejects blank text and hands the rest to SubjectTask.
 * The task looks up the room by the account and jid extras in MelodyService and calls
 * changeSubject off the UI thread. It returns null on success, after which the activity shows a
 * toast and finishes; otherwise it returns an error text, which is toasted while the screen stays
 * open for another try.
 */
package org.jalsazo.android.room;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.jalsazo.R;
import org.jalsazo.android.nawrs.MelodyService;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * Changes the subject of a joined room (extras account and jid).
 */
public class SubjectActivity extends Activity {
    private String account;
    private String group;
    private EditText subjectET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subject);
        account = getIntent().getStringExtra("account");
        // The room address comes from the "jid" extra, unlike the "group" extra read by Owner.
        group = getIntent().getStringExtra("jid");
        subjectET = (EditText) findViewById(R.id.subject);
        Button save = (Button) findViewById(R.id.positive_button);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = subjectET.getText().toString();
                // The blank test uses the trimmed text, but the untrimmed text is what gets sent.
                if (subject.trim().length() < 1) {
                    subjectET.setError("رجاء اكتب الموضوع");
                    return;
                }
                // Each tap starts its own task.
                new SubjectTask().execute(subject);
            }
        });
    }

    // Sends the subject and waits for the room to confirm it; null means done, otherwise the
    // error text.
    private class SubjectTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // This runs on the background thread; a missing or unjoined room returns the
            // not-connected text instead of throwing.
            MultiUserChat muc = MelodyService.getInstance().getConferencesHash(account).get(group);
            if (muc == null || !muc.isJoined()) {
                return "لست متصل بالغرفة!";
            }
            try {
                // params[0] is the subject handed to execute.
                muc.changeSubject(params[0]);
                return null;
            } catch (XMPPException e) {
                return e.getLocalizedMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, so showing toasts and calling finish are
            // allowed here.
            if (result == null) {
                Toast.makeText(SubjectActivity.this, "تم تغيير موضوع الغرفة", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(SubjectActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
