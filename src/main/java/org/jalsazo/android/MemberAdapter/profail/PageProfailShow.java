/*
 * Shows a chat contact's or room occupant's profile: avatar, vCard fields, client version,
 * presence, subscription or room role, plus copy-to-clipboard actions and an add-contact button.
 * onCreate chooses the background tasks by whether jid is a conference occupant address. Ordinary
 * addresses run LoadVCard, LoadVersion and LoadStatus. Occupant addresses with a resource part run
 * LoadVCard, LoadVer and LoadStatusRoom. Each task does its connection and roster work in
 * doInBackground and then writes into TextView fields the activity shares, which
 * LoadVCard.onPreExecute looks up, so that task has to execute first. The avatar is cached in a
 * file under Constants.PATH named after jid; onCreate reads it and LoadVCard rewrites or deletes
 * it.
 */
package org.jalsazo.android.MemberAdapter.profail;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.github.ybq.android.spinkit.style.Wave;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.jalsazo.R;
import org.jalsazo.android.Constants;
import org.jalsazo.android.IconPicker;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.Global;
import org.jalsazo.android.vrvbnm.img;
import org.jalsazo.imageslider.FullScreenViewActivity;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.MUCUser;
import other.melody.xmpp.packet.VCard;
import other.melody.xmpp.packet.Version;

import static org.jalsazo.android.nawrs.MelodyService.currentAccount;

/**
 * The launching Intent must carry the address in the extra named jid. The layout must contain
 * every view id looked up here and in LoadVCard.onPreExecute.
 */
public class PageProfailShow extends AppCompatActivity {

    /**
     * Transition name set on the header layout in onCreate, so a shared-element transition started
     * with the same string can match that view.
     */
    public static final String VIEW_NAME_HEADER_TITLE = "detail:header:title";

    /**
     * Replaced by a fresh VCard on every LoadVCard run and filled on its worker thread. The
     * delayed runnable in onPostExecute reads it afterwards. If loading throws, the empty card is
     * used instead of an earlier one.
     */
    private VCard vCard;
    /**
     * Avatar bytes taken from vCard in LoadVCard's delayed runnable. When it is null the cached
     * avatar file is deleted and the default drawable is shown.
     */
    private byte[] buffer = null;
    /**
     * These views are assigned in LoadVCard.onPreExecute, not in onCreate, and are null until that
     * method has run.
     */
    private TextView addres, status_title, status_icon, myname, mailname, mylad, mail, frommy, wep, email, resname, resource, rtba, bouth;
    private TextView versionText;
    private img myphoto;
    private ProgressBar progresso;
    private TextView phone;
    private String jid;
    private String version;
    /**
     * Public and static. In this class it only carries the wave spinner, which onCreate attaches
     * and which LoadStatus or LoadVCard's delayed runnable removes.
     */
    public static TextView frindnumber;
    /**
     * Disabled in onCreate and again in every branch of its click handler. This class never
     * enables it.
     */
    public static LinearLayout addfrind;
    /**
     * The add-contact click handler uses this value as both the address and the display name.
     * Nothing in this class assigns it, so the click does nothing while it is null.
     */
    public static String frindmail;
    private SuperActivityToast supertoast;
    private SharedPreferences prefs;
    /**
     * Roster entry for frindmail, looked up in the click handler to tell whether that address is
     * already a contact.
     */
    private RosterEntry rex = null;
    /**
     * Static so LoadStatus and LoadVCard's runnable reach the same instance that onCreate attached
     * to frindnumber.
     */
    public static Wave mWaveDrawable;
    private ImageView statusivonx;
    /**
     * Service singleton fetched in onCreate. It supplies the connection, roster, presence, status,
     * icon picker and the UI-thread runner that every task uses.
     */
    private MelodyService service;

    /**
     * Per-field loading spinners. LoadVCard.onPreExecute creates all but mProgVer; LoadVer or
     * LoadVersion creates mProgVer. Each is stopped when its result arrives.
     */
    private ThreeBounce mProgName, mProgAdrees, mProgPhone, mProgMylad, mProgMail, mProgFromMy, mProgWep, mProgVer;


    /**
     * Wires the views, starts the tasks that match the address type, shows the cached or default
     * avatar, and installs the avatar and add-contact click listeners.
     */
    @Nullable
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The disk cache is cleared on a separate thread because Glide does not allow
        // clearDiskCache on the main thread. The isFinishing check skips the work if the activity
        // is already closing.
        new Thread(new Runnable()   {
            public void run() {
                if(!isFinishing()) {
                    Glide.get(PageProfailShow.this).clearDiskCache();
                }
            }
        }).start();
        setContentView(R.layout.page_fragment_avater);
        service = MelodyService.getInstance();


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        progresso = (ProgressBar) findViewById(R.id.progresso);
        // The DoubleBounce drawable replaces the bar's default indeterminate animation. LoadVCard
        // shows the bar and hides it again in its delayed runnable.
        DoubleBounce double1 = new DoubleBounce();
        progresso.setIndeterminateDrawable(double1);
        double1.setColor(getResources().getColor(R.color.colorPrimary));

        // The address may include a resource after a slash. It decides which tasks run and names
        // the avatar file.
        jid = getIntent().getStringExtra("jid");
        myphoto = (img) findViewById(R.id.myphoto);

        frindnumber = (TextView) findViewById(R.id.frindnumber);
        statusivonx = (ImageView) findViewById(R.id.statusivonx);

        addfrind = (LinearLayout) findViewById(R.id.addfrind);
        addfrind.setEnabled(false);

        // This spinner sits next to frindnumber. LoadStatus starts it, and it is removed either
        // when LoadStatus finds the peer offline or when LoadVCard's delayed update runs.
        mWaveDrawable = new Wave();
        // Bounds are required because setCompoundDrawables draws a drawable at its own bounds,
        // unlike the WithIntrinsicBounds variant.
        mWaveDrawable.setBounds(0, 0, 100, 100);
        mWaveDrawable.setColor(getResources().getColor(R.color.colorPrimary));
        frindnumber.setCompoundDrawables(null, null, mWaveDrawable, null);



        final LinearLayout mHeaderTitle = (LinearLayout) findViewById(R.id.linearlayout);
        ViewCompat.setTransitionName(mHeaderTitle, VIEW_NAME_HEADER_TITLE);


        // Nothing is fetched unless the account is authenticated and jid has at least two
        // characters. Otherwise only the avatar below is shown.
        if (service.isAuthenticated()) {
            if (jid.length() > 1) {
                // Addresses outside the conference domain are treated as roster contacts.
                if (!jid.contains("@conference.chatserver.example")) {

                    // Each execute sits in its own try so a failure in one task does not stop the
                    // others from starting. For example, execute throws IllegalStateException on a
                    // task that is already running.
                    try {
                        // LoadVCard must be executed first. AsyncTask.execute runs onPreExecute
                        // synchronously, and that is where the TextView fields used by the other
                        // tasks get looked up.
                        new LoadVCard().execute();
                    } catch (RuntimeException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        // LoadVersion asks the roster for this address's presences and queries the
                        // client version of the first one.
                        new LoadVersion().execute();

                    } catch (RuntimeException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // LoadStatus fills the status text, presence icon and label, online
                        // resources and subscription, and starts the wave spinner.
                        new LoadStatus().execute();

                    } catch (RuntimeException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


                // Only occupant addresses that have a resource part, the nickname, get the room
                // tasks.
                if (jid.contains("@conference.chatserver.example") && StringUtils.parseResource(jid) != "") {

                    try {
                        // As above, LoadVCard goes first so that versionText is set before
                        // LoadVer.onPreExecute uses it.
                        new LoadVCard().execute();
                        // LoadVer sends its version query straight to the full occupant address
                        // instead of walking roster presences as LoadVersion does.
                        new LoadVer().execute();
                    } catch (RuntimeException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // LoadStatusRoom ignores its parameters, so the three nulls have no
                        // effect.
                        new LoadStatusRoom().execute(null, null, null);

                    } catch (RuntimeException e1) {
                        e1.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }


        // Slashes become percent signs so the full address fits in one file name. For example,
        // a@b/phone maps to Constants.PATH + "/a@b%phone", which is the same name LoadVCard
        // writes.
        final String fname = Constants.PATH + '/' + jid.replace("/", "%");
        File fs = new File(fname);
        if (!fs.exists()) {
            try {
                if(!isFinishing()) {
                   // A signature built from the current time gives each load a new cache key, so
                   // Glide does not reuse an earlier result. RoundedCorners(20) rounds the corners
                   // with a 20-pixel radius.
                   Glide.with(this)
                            .load(R.drawable.avatar_contact)
                            .apply(new RequestOptions().transforms(new CenterCrop(),
                                    new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis())))
                            .into(myphoto);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        } else {
            try {
                if(!isFinishing()) {
                    // Both caches are skipped because LoadVCard overwrites this file in place, and
                    // a cached bitmap would show the old picture.
                    Glide.with(this)
                            .load(fs)
                            .apply(new RequestOptions().transforms(new CenterCrop(),
                                    new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis()))
                                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                            .into(myphoto);
                }
            }catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        myphoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The full-screen viewer gets the avatar file path and the escaped address.
                // Position is passed as the literal text "null", not as a null value.
                Intent in = new Intent(PageProfailShow.this, FullScreenViewActivity.class);
                in.putExtra("position", "null");
                in.putExtra("image", fname);

                in.putExtra("jidrr", jid.replace("/", "%"));
                startActivity(in);


            }


        });


        addfrind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Requires a non-empty jid, an authenticated account and a set frindmail.
                // Otherwise the click is ignored.
                if (jid.length() > 0 && service.isAuthenticated() && frindmail != null) {

                    // The same address serves as both the name and the jid of the new contact.
                    final String finalName = frindmail;
                    final String finalJid = frindmail;

                    // Runs on the main thread through the service, because it touches views and
                    // shows toasts.
                    service.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {


                            rex = service.getRoster(currentAccount).getEntry(finalJid);
                            if (rex == null) {
                                // A second check against the app's own contact list catches
                                // addresses that were added locally but are not yet in the roster.
                                if (Global.contactListener.getContact(finalJid) == null) {

                                    // Asks the service to add the address, with its name, to the
                                    // current account.
                                    service.addContact(currentAccount, finalJid, finalName, "");


                                    // A local placeholder contact with subscription none and a
                                    // fixed status code and text. It is added and announced so the
                                    // contact list shows the address before the roster catches up.
                                    Contact c = new Contact();

                                    c.jid = finalJid;
                                    c.subscription = "none";
                                    c.name = finalJid;
                                    c.status = 6;
                                    c.statusText = "اضافة جديدة";

                                    Global.contactListener.addContact(c);
                                    Bundle params = new Bundle();
                                    params.putString("jid", finalJid);
                                    // Event type 2 with CONTACT_UPDATED tells the listeners which
                                    // address changed, through the jid key in the bundle.
                                    Global.eventListener.sendEvent(2, "CONTACT_UPDATED", params, null);


                                    // A dark-gray toast shown for 2000 ms confirms the request was
                                    // sent.
                                    supertoast = SuperActivityToast.create(PageProfailShow.this, new Style(), 1);

                                    supertoast.setText("تم ارسال الطلب")
                                            .setDuration(2000)
                                            .setColor(Color.DKGRAY)
                                            .setFrame(1)
                                            .setAnimations(2).show();

                                    addfrind.setEnabled(false);
                                } else {
                                    // Both already-present cases show the same red toast and
                                    // disable the button.
                                    supertoast = SuperActivityToast.create(PageProfailShow.this, new Style(), 1);

                                    supertoast.setText("الشخص مضاف لديك سابقا")
                                            .setDuration(2000)
                                            .setColor(Color.RED)
                                            .setFrame(1)
                                            .setAnimations(2).show();

                                    addfrind.setEnabled(false);
                                }
                            } else {
                                supertoast = SuperActivityToast.create(PageProfailShow.this, new Style(), 1);

                                supertoast.setText("الشخص مضاف لديك سابقا")
                                        .setDuration(2000)
                                        .setColor(Color.RED)
                                        .setFrame(1)
                                        .setAnimations(2).show();

                                addfrind.setEnabled(false);
                            }


                        }


                    });


                }


            }


        });


    }

    /**
     * Joins the name and version on separate lines and appends the OS line only when it is
     * non-null. For example, name Client, version 1.2 and a null OS give "Client\n1.2". Because of
     * string concatenation, a null name or version shows as the text null.
     */
    private String getVersionString(Version version) {

        String os = version.getOs();
        String ver = version.getVersion();
        String re = version.getName() + "\n" + ver;
        if (os != null)
            re += "\n" + os;
        return re;

    }


    /**
     * Maps a presence to a display label. An available presence is labeled by its mode: away, xa,
     * dnd and chat each get their own label, and any other mode, including none, gets the plain
     * connected label. An error type gets the no-information label. Every other type, and a null
     * presence, returns the offline label that LoadStatus tests for.
     */
    private String getPresence(Presence presence) {
        if (presence != null) {
            Presence.Type type = presence.getType();
            if (type == Presence.Type.available) {
                Presence.Mode mode = presence.getMode();
                if (mode == Presence.Mode.away) {
                    return "بعيد";

                } else if (mode == Presence.Mode.xa) {
                    return "غير متوفر";

                } else if (mode == Presence.Mode.dnd) {
                    return "مشغول";

                } else if (mode == Presence.Mode.chat) {
                    return "متوفر للدردشة";

                } else {
                    return "متصل";
                }
            } else if (type == Presence.Type.error) {
                return "لا يتوفر معلومات";
            } else {
                return "غير متصل";
            }
        } else {
            return "غير متصل";
        }

    }

    // Returns the first TextView child of the given layout, or null if there is none.
    public TextView getChildTextView(View parent) {

        TextView tt = null;
        // The parent must be a LinearLayout; any other view makes the cast throw
        // ClassCastException.
        for (int i = 0; i < ((LinearLayout) parent).getChildCount(); i++) {
            View view = ((LinearLayout) parent).getChildAt(i);
            if (view instanceof TextView) {
                tt = (TextView) view;
                break;
            }
        }

        return tt;
    }

    /**
     * Only calls super, so tasks still running keep going after the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();


    }


    /**
     * Has the public void method(View) shape that layout onClick attributes require. Each copy
     * button id is checked separately, and the matching label is passed on for the toast.
     */
    public void actionClick(View view1) {

        // The copied fields are assigned in LoadVCard.onPreExecute and stay null until it has run.
        if (view1.getId() == R.id.copystatus) {
            copyToClipboard(status_title.getText().toString(), "الحالة");
        }
        if (view1.getId() == R.id.copyemail) {
            copyToClipboard(email.getText().toString(), "الحساب");
        }
        if (view1.getId() == R.id.copyver) {
            copyToClipboard(versionText.getText().toString(), "الجهاز");
        }
        if (view1.getId() == R.id.copyres) {
            copyToClipboard(resource.getText().toString(), "الريسورس");
        }

    }

    /**
     * Null or empty text is ignored and no toast appears. Below Honeycomb the older text
     * ClipboardManager is used. Otherwise a plain-text ClipData is set as the primary clip; its
     * label is the clip description, not the copied text.
     */
    @SuppressWarnings("deprecation")
    public void copyToClipboard(final String text, final String hint) {

        if (text != null && text.length() >= 1) {
            int sdk = android.os.Build.VERSION.SDK_INT;

            if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Your OTP", text);
                clipboard.setPrimaryClip(clip);
            }

            Toast toast1 = Toast.makeText(getApplicationContext(), "تم نسخ " + hint, Toast.LENGTH_SHORT);
            // The toast sits at the bottom right, offset 50 pixels on each axis.
            toast1.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 50, 50);
            toast1.show();

        }
    }




    /**
     * Fetches the vCard for jid, shows per-field spinners while it loads, then updates the avatar
     * file and the profile fields 1200 ms after the load ends.
     */
    private class LoadVCard extends AsyncTask<Integer, Integer, Integer> {

        private RosterEntry re = null;

        @Override
        protected Integer doInBackground(Integer... arg0) {

            // A new card on each run, so fields from an earlier load cannot carry over.
            vCard = new VCard();
            try {
                // Any failure, including a missing connection, is swallowed here, and the later
                // steps run on the empty card.
                XMPPConnection conn = service.getConnection(currentAccount);
                vCard.load(conn, jid);
            } catch (Exception ex) {
            }

            // The result value is ignored by onPostExecute.
            return 1;
        }

        @Override
        protected void onPreExecute() {

            email = (TextView) findViewById(R.id.email);
            // Shows the raw address at first; LoadStatusRoom later replaces it for occupants.
            email.setText(jid);

             mailname = (TextView) findViewById(R.id.mailname);

            resource = (TextView) findViewById(R.id.resource);
            resname = (TextView) findViewById(R.id.resname);
            bouth = (TextView) findViewById(R.id.bouth);
            rtba = (TextView) findViewById(R.id.rtba);
            versionText = (TextView) findViewById(R.id.version);

            myname = (TextView) findViewById(R.id.myname);
            addres = (TextView) findViewById(R.id.addres);
            phone = (TextView) findViewById(R.id.phone);
            mylad = (TextView) findViewById(R.id.mylad);
            mail = (TextView) findViewById(R.id.mail);
            frommy = (TextView) findViewById(R.id.frommy);
            wep = (TextView) findViewById(R.id.wep);

            status_title = (TextView) findViewById(R.id.status_title);

             status_icon = (TextView) findViewById(R.id.status_icon);

            mProgName = new ThreeBounce();
            // Each spinner needs explicit bounds (50 by 100 here) because setCompoundDrawables
            // does not size drawables itself.
            mProgName.setBounds(0, 0, 50, 100);
            mProgName.setColor(getResources().getColor(R.color.colorPrimary));

            mProgAdrees = new ThreeBounce();
            mProgAdrees.setBounds(0, 0, 50, 100);
            mProgAdrees.setColor(getResources().getColor(R.color.colorPrimary));

            mProgPhone = new ThreeBounce();
            mProgPhone.setBounds(0, 0, 50, 100);
            mProgPhone.setColor(getResources().getColor(R.color.colorPrimary));

            mProgMylad = new ThreeBounce();
            mProgMylad.setBounds(0, 0, 50, 100);
            mProgMylad.setColor(getResources().getColor(R.color.colorPrimary));

            mProgMail = new ThreeBounce();
            mProgMail.setBounds(0, 0, 50, 100);
            mProgMail.setColor(getResources().getColor(R.color.colorPrimary));

            mProgWep = new ThreeBounce();
            mProgWep.setBounds(0, 0, 50, 100);
            mProgWep.setColor(getResources().getColor(R.color.colorPrimary));

            mProgFromMy = new ThreeBounce();
            mProgFromMy.setBounds(0, 0, 50, 100);
            mProgFromMy.setColor(getResources().getColor(R.color.colorPrimary));

            // Name and address spinners go at the end of their views; the other five go at the
            // start.
            myname.setCompoundDrawables(null, null, mProgName, null);
            addres.setCompoundDrawables(null, null, mProgAdrees, null);
            phone.setCompoundDrawables(mProgPhone, null, null, null);
            mylad.setCompoundDrawables(mProgMylad, null, null, null);
            mail.setCompoundDrawables(mProgMail, null, null, null);
            wep.setCompoundDrawables(mProgWep, null, null, null);
            frommy.setCompoundDrawables(mProgFromMy, null, null, null);
            mProgName.start();
            mProgAdrees.start();
            mProgPhone.start();
            mProgMylad.start();
            mProgMail.start();
            mProgWep.start();
            mProgFromMy.start();
            progresso.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The Handler is created in onPostExecute, which runs on the main thread, so the
            // delayed runnable runs there too. When it fires it clears every spinner, including
            // the wave on frindnumber, whatever LoadStatus found.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progresso.setVisibility(View.GONE);
                    mProgName.stop();
                    mProgAdrees.stop();
                    mProgPhone.stop();
                    mProgMylad.stop();
                    mProgMail.stop();
                    mProgWep.stop();
                    mProgFromMy.stop();
                    myname.setCompoundDrawables(null, null, null, null);
                    addres.setCompoundDrawables(null, null, null, null);
                    phone.setCompoundDrawables(null, null, null, null);
                    mylad.setCompoundDrawables(null, null, null, null);
                    mail.setCompoundDrawables(null, null, null, null);
                    wep.setCompoundDrawables(null, null, null, null);
                    frommy.setCompoundDrawables(null, null, null, null);
                    frindnumber.setCompoundDrawables(null, null, null, null);


                    buffer = vCard.getAvatar();

                    try {
                        // The field updates go through the service's UI-thread runner, which calls
                        // vCard getters for each field.
                        service.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {


                                if (buffer != null) {

                                    // The file name follows the same slash-to-percent rule as
                                    // onCreate, so both read and write the same file.
                                    String staImg = jid.replaceAll("/", "%");
                                    File folder = new File(Constants.PATH);
                                    File photo = new File(Constants.PATH + '/' + staImg);
                                    // Any old file is removed and the folder created if absent
                                    // before the new bytes are written.
                                    if (photo.exists()) {
                                        photo.delete();
                                    }
                                    if (!folder.exists()) {

                                        folder.mkdirs();

                                    }
                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(Constants.PATH + '/' + staImg);
                                    } catch (FileNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        fos.write(buffer);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        if (photo.exists()) {
                                            try {
                                                if(!isFinishing()) {
                                                    // Reloads from the rewritten file with both Glide
                                                    // caches skipped, so the new bytes are shown and not
                                                    // a cached bitmap.
                                                    Glide.with(PageProfailShow.this)
                                                            .load(photo)
                                                            .apply(new RequestOptions().transforms(new CenterCrop(),
                                                                    new RoundedCorners(20))
                                                                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                                                            .into(myphoto);
                                                }
                                            }catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }


                                } else {


                                    // With no avatar in the card, the cached file is deleted so
                                    // later openings also show the default image.
                                    String staImg = jid.replaceAll("/", "%");
                                    File photo = new File(Constants.PATH + '/' + staImg);
                                    if (photo.exists()) {
                                        photo.delete();
                                    }

                                    try {
                                        if(!isFinishing()) {
                                            Glide.with(PageProfailShow.this)
                                                    .load(R.drawable.avatar_contact)
                                                    .apply(new RequestOptions().transforms(new CenterCrop(),
                                                            new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis())))
                                                    .into(myphoto);
                                        }
                                    }catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }

                                }


                                // Each field is set only when the card has a value, so fields the
                                // card lacks keep their layout text. Birthday, URL and description
                                // are read through getField by their vCard element names.
                                if (vCard.getNickName() != null) {
                                    myname.setText(vCard.getNickName());
                                }

                                if (vCard.getAddressHome() != null) {
                                    addres.setText(vCard.getAddressHome());
                                }


                                if (vCard.getPhoneHome() != null) {
                                    phone.setText(vCard.getPhoneHome());
                                }


                                if (vCard.getField("BDAY") != null) {
                                    mylad.setText(vCard.getField("BDAY"));
                                }


                                if (vCard.getEmailHome() != null) {
                                    mail.setText(vCard.getEmailHome());
                                }


                                if (vCard.getField("URL") != null) {
                                    wep.setText(vCard.getField("URL"));
                                }


                                if (vCard.getField("DESC") != null) {
                                    frommy.setText(vCard.getField("DESC"));
                                }


                            }


                        });


                    } catch (NullPointerException e) {

                        Toast toast = Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
                        toast.show();
                        e.printStackTrace();

                    }


                }
            }, 1200);


        }


    }


    /**
     * Sends one version query to the full address and waits up to 9000 ms for the reply.
     */
    private class LoadVer extends AsyncTask<String, Void, IQ> {
        @Override
        protected IQ doInBackground(String... parm) {
            Version ver = new Version();
            // The packet id comes from the current time. The collector filtered on that id is
            // created before sending, so a fast reply cannot arrive before anything is listening
            // for it.
            ver.setPacketID("" + System.currentTimeMillis());
            ver.setType(IQ.Type.GET);
            ver.setTo(jid);
            PacketCollector collector = service.getConnection(currentAccount).createPacketCollector(new PacketIDFilter(ver.getPacketID()));
            service.getConnection(currentAccount).sendPacket(ver);

            // nextResult returns null on timeout, which leads onPostExecute to show the unknown
            // label.
            IQ reply = (IQ) collector.nextResult(9000);
            // Cancelling removes the collector from the connection once the reply or timeout has
            // come.
            collector.cancel();
            return reply;

        }

        @Override
        protected void onPreExecute() {

            // Both version tasks use this one field. onCreate never starts them for the same
            // address.
            mProgVer = new ThreeBounce();
            mProgVer.setBounds(0, 0, 100, 100);
            mProgVer.setColor(getResources().getColor(R.color.colorPrimary));
            versionText.setCompoundDrawables(null, null, mProgVer, null);
            mProgVer.start();

        }

        @Override
        protected void onPostExecute(final IQ reply) {
            mProgVer.stop();

            try {

                // Only replies of type RESULT are cast to Version and formatted; error replies and
                // timeouts show the unknown label.
                if (reply != null && reply.getType() == IQ.Type.RESULT) {
                    final Version clientVersion = (Version) reply;
                    String messageHeader = PageProfailShow.this.getVersionString(clientVersion);
                    versionText.setText(messageHeader);
                } else {

                    versionText.setText("غير معروف");
                }


            } catch (NullPointerException e) {

                Toast toast = Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }


        }
    }



    /**
     * Looks up the roster presences for jid and queries the client version of the first resource.
     */
    private class LoadVersion extends AsyncTask<Void, Void, IQ> {
        @Override
        protected IQ doInBackground(Void... args) {
            IQ reply = null;
            // An empty iterator skips the loop and returns null. The return inside the try ends
            // the loop after the first reply or timeout, so a later resource is queried only when
            // a cast fails.
            for (Iterator<Presence> i = service.getRoster(currentAccount).getPresences(jid); i.hasNext(); ) {
                Presence presence = i.next();
                Version ver = new Version();
                ver.setPacketID("" + System.currentTimeMillis());
                ver.setType(IQ.Type.GET);
                // The presence sender is a full address with a resource, and version queries are
                // answered per resource.
                ver.setTo(presence.getFrom());
                PacketCollector collector = service.getConnection(currentAccount).createPacketCollector(new PacketIDFilter(ver.getPacketID()));
                service.getConnection(currentAccount).sendPacket(ver);
                   try {
                    // Waits up to 5000 ms. A timeout returns null, which shows the unknown label.
                    reply = (IQ) collector.nextResult(5000);
                    return reply;
                    } catch (ClassCastException e) {
                    e.printStackTrace();
                       } finally {
                    // The finally block cancels the collector before the return and on a failed
                    // cast.
                    collector.cancel();
                       }
              }
            return null;
        }

        @Override
        protected void onPreExecute() {

            mProgVer = new ThreeBounce();
            mProgVer.setBounds(0, 0, 100, 100);
            mProgVer.setColor(getResources().getColor(R.color.colorPrimary));
            versionText.setCompoundDrawables(null, null, mProgVer, null);
            mProgVer.start();

        }

        @Override
        protected void onPostExecute(final IQ reply) {
            // Stops the spinner that onPreExecute attached; it stays drawn on versionText.
            mProgVer.stop();

            try {

            if (reply != null && reply.getType() == IQ.Type.RESULT) {
                final Version clientVersion = (Version) reply;
                String messageHeader = PageProfailShow.this.getVersionString(clientVersion);
                versionText.setText(messageHeader);
               } else {

                versionText.setText("غير معروف");
              }


            } catch (NullPointerException e) {

                Toast toast = Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }


        }
    }


    /**
     * Fills the status, presence icon and label, and the occupant's affiliation and role. It shows
     * the occupant's real address when the room reports one.
     */
    private class LoadStatusRoom extends AsyncTask<String, Void, Void> {
        private String statusText, g = "";
        private RosterEntry re = null;
        private Presence presence;
        private IconPicker ip;
        private String stat = "", jidrole;
        @Override
        protected Void doInBackground(String... arg0) {
            ip = service.getIconPicker();

            String nd = service.getNode(currentAccount, jid);
            if (nd != null) {
                // When the node reported for this address contains the given caps URI, a normal
                // message carrying property test with value 5 is sent on its own thread, and only
                // if a connection exists and has a logged-in user.
                if (nd.toLowerCase().contains("http://chatserver.example/caps")) {
                    final Message finalMsg = new Message(jid, Message.Type.normal);
                    String idm = "" + System.currentTimeMillis();
                    finalMsg.setProperty("test", 5);
                    finalMsg.setPacketID(idm);
                    new Thread() {
                        public void run() {
                            XMPPConnection connection = service.getConnection(currentAccount);
                            if (connection != null && connection.getUser() != null) {
                                connection.sendPacket(finalMsg);
                            }
                        }
                    }.start();
                }

            }
            service.getRoster(currentAccount).getPresences(jid);

            try {
                this.re = service.getRoster(currentAccount).getEntry(jid);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            g = StringUtils.parseName(jid) + "@" + StringUtils.parseServer(jid);

            // Presence and status text are read from the service for the full occupant address.
            presence = service.getPresence(currentAccount, jid);
            statusText = service.getStatus(currentAccount, jid);


            // The muc#user extension of the occupant's presence carries its affiliation, role and,
            // when the room reveals it, the real address.
            MUCUser mucExt = (MUCUser) service.getPresence(currentAccount, jid).getExtension("x", "http://jabber.org/protocol/muc#user");


            if (mucExt != null) {
                MUCUser.Item item = mucExt.getItem();
                String affiliation = item.getAffiliation();
                String role = item.getRole();
                String realJid = item.getJid();
                String affiliationLabel = "";
                String roleLabel = "";
                // Known values map to fixed labels, and anything else leaves the label empty. For
                // example, admin with visitor gives stat as a space, the admin label, a slash and
                // the visitor label.
                if (affiliation.equals("owner")) {
                    affiliationLabel = "اونر";

                }
                if (affiliation.equals("admin")) {
                    affiliationLabel = "ادمن";

                }
                if (affiliation.equals("member")) {
                    affiliationLabel = "عضو";

                }
                if (affiliation.equals("none")) {
                    affiliationLabel = "زائر";

                }

                if (role.equals("participant")) {
                    roleLabel = "مشارك";
                }
                if (role.equals("moderator")) {
                    roleLabel = "مشرف";
                }
                if (role.equals("visitor")) {
                    roleLabel = "صامت";
                }

                if (affiliation != null && role != null) {
                    stat = " " + affiliationLabel + "/" + roleLabel;
                }

                // A real address is used only when it has more than three characters. Otherwise
                // the occupant address stays.
                if (realJid != null && realJid.length() > 3) {
                    jidrole = realJid;
                } else {
                    jidrole = jid;
                }


            } else {
                // Without the extension the occupant address is shown.
                jidrole = jid;
            }


            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void para) {
            try {

                // onPostExecute already runs on the main thread, so this only queues the update.
                PageProfailShow.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A conference server in jidrole means no real address was found. The room
                        // name and the name labels are shown then; otherwise the bare real address
                        // is shown.
                        if (StringUtils.parseServer(jidrole).contains("conference")) {
                            mailname.setText("الغرفة");
                            email.setText(StringUtils.parseName(jidrole));
                            resname.setText("الاسم");
                        } else {
                            email.setText(StringUtils.parseBareAddress(jidrole));
                        }



                        rtba.setText("الرتبة");
                        // The resource is the nickname for an occupant address, or the client
                        // resource of a real address.
                        resource.setText(StringUtils.parseResource(jidrole));
                        bouth.setText(stat);
                        status_title.setText(statusText);
                        // The icon picker chooses a bitmap for the presence, and getPresence
                        // supplies the label.
                        statusivonx.setImageBitmap(ip.getIconByPresence(presence));
                        status_icon.setText(getPresence(presence));


                    }
                });


            } catch (NullPointerException e) {

                Toast toast = Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }


        }
    }


    /**
     * Fills the status text, presence icon and label, the list of online resources and the
     * subscription type, and stops the wave spinner early when the peer is offline.
     */
    private class LoadStatus extends AsyncTask<String, Void, Void> {
        private String statusText, resources, subscription = null;
        private RosterEntry re = null;
        private Presence presence;
        private IconPicker ip;

        @Override
        protected Void doInBackground(String... arg0) {

            // The same conditional caps message as in LoadStatusRoom, sent on its own thread when
            // the connection has a logged-in user.
            String nd = service.getNode(currentAccount, jid);
            if (nd != null) {
                if (nd.toLowerCase().contains("http://chatserver.example/caps")) {
                    final Message finalMsg = new Message(jid, Message.Type.normal);
                    String idm = "" + System.currentTimeMillis();
                    finalMsg.setProperty("test", 5);
                    finalMsg.setPacketID(idm);
                    new Thread() {
                        public void run() {
                            XMPPConnection connection = service.getConnection(currentAccount);
                            if (connection != null && connection.getUser() != null) {
                                connection.sendPacket(finalMsg);
                            }
                        }
                    }.start();
                }

            }

            statusText = service.getStatus(currentAccount, jid);
                // A null status becomes a single space so the TextView gets a non-null value.
                if (statusText == null) {
                    statusText = " ";
                }
            ip = service.getIconPicker();
            presence = service.getPresence(currentAccount, jid);
            // Collects the resource of each available presence followed by a newline. For example,
            // available a@b/phone and a@b/pc give "phone\npc\n".
            Iterator<Presence> presences = service.getRoster(currentAccount).getPresences(jid);
            resources = "";
            if (presences != null) {
                Presence resourcePresence;
                while (presences.hasNext()) {
                    resourcePresence = presences.next();
                    if (resourcePresence.isAvailable()) {
                        resources = resources + StringUtils.parseResource(resourcePresence.getFrom()) + "\n";
                    }
                }
            }
            try {
                re = service.getRoster(currentAccount).getEntry(jid);
            } catch (RuntimeException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A roster entry shows its type's enum constant name; no entry shows the not-added
            // label instead.
            if (re != null) {

                subscription = re.getType().name();
            } else {
                subscription = "ليس مضاف لديك";
            }


            return null;
        }

        @Override
        protected void onPreExecute() {
            // Starts the wave attached to frindnumber in onCreate.
            mWaveDrawable.start();

        }

        @Override
        protected void onPostExecute(Void paa) {
            try {

                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status_title.setText(statusText);
                        statusivonx.setImageBitmap(ip.getIconByPresence(presence));
                        status_icon.setText(getPresence(presence));
                        resource.setText(resources);
                        try {
                            // Any exception from setting the subscription text is ignored so the
                            // offline check below still runs.
                            bouth.setText(subscription);
                        } catch (Exception e) {

                        }

                            // The offline label covers a null presence and non-available types
                            // other than error. Then the wave stops at once; otherwise it keeps
                            // spinning until LoadVCard's runnable clears it.
                            if (getPresence(presence).contains("غير متصل")) {

                                mWaveDrawable.stop();
                                frindnumber.setCompoundDrawables(null, null, null, null);


                            }



                    }
                });


            } catch (NullPointerException e) {
                Toast toast = Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();

            }

        }
    }


}
