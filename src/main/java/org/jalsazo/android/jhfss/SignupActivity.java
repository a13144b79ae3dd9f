/*
 * Registers a new account on a fixed XMPP server from a name and password form, then stores it
 * locally and signs in with it. A click on the signup button runs signup(), which checks the input
 * and starts GetRegistrationForm. That task opens a connection, stores it in MelodyService under
 * "tmp", and calls regstart, which sends an in-band registration request on its own thread and
 * handles the reply on the UI thread. On success, the enabled account row in MelodyProvider is
 * replaced, the service is restarted, and NewConnect connects with the new JID and adds an Android
 * account. The static fields let the static stopserver and doneserver update this screen from
 * outside, so onCreate must have run first.
 */
package org.jalsazo.android.jhfss;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.jalsazo.R;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.nawrs.rxsem;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Registration;
import other.melody.ejabberd.packet.XMPPError;

public class SignupActivity extends AccountAuthenticatorActivity
{
    private static final String TAG = "dsfdsf" ;
    /**
     * Set in onCreate and used by doneserver to start MainActivity and finish this screen; it
     * holds the most recently created instance.
     */
    public static Activity activity;

    /**
     * These are static so the static stopserver and doneserver can reach them, and they point at
     * the views of the last instance whose onCreate ran.
     */
    private  static EditText _nameText;
    private  static EditText _passwordText;
    private  static EditText _repasswordText;
    private  static Button _signupButton;
    private  static Button _loginLink;

    /**
     * The service singleton is read once, when the activity is constructed; it holds the temporary
     * "tmp" connection and the main connection.
     */
    private MelodyService service = MelodyService.getInstance();

    private TextView tv;
    AlertDialog dialog;

    /**
     * A spinner shown at the right of the signup button: signup starts it, and the error,
     * no-reply, stopserver and doneserver paths stop it.
     */
    private  static   com.github.ybq.android.spinkit.style.Circle mCircleDrawable;
    private RelativeLayout relativeLayout;
    private TextView tvx;
    private InterstitialAd mInterstitialAd = null;

    /**
     * Initializes Mobile Ads, creates an interstitial and requests an ad; the listener shows the
     * ad as soon as onAdLoaded reports it is ready. It is synchronized on this activity.
     */
    public synchronized void loadOrShowInterstAd() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);
        ButterKnife.bind(this);

        // The Handler is bound to the main thread's looper, so the ad request runs on the main
        // thread 1200 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadOrShowInterstAd();
            }
        }, 1200);

        relativeLayout=(RelativeLayout)findViewById(R.id.relativeLayout);
        // Must be assigned before doneserver runs, because that method dereferences it without a
        // null check.
        activity = this;

        _nameText = (EditText)findViewById(R.id.input_name);
        _passwordText = (EditText)findViewById(R.id.input_password);
        _repasswordText=(EditText) findViewById(R.id.input_repassword);
        _signupButton = (Button)findViewById(R.id.btn_signup);
        _loginLink = (Button)findViewById(R.id.link_login);

        // The length filter caps the name at 100 characters; typed or pasted characters beyond
        // that are dropped.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(100);
        _nameText.setFilters(filters);
        _nameText.setLineSpacing(2,1);
        ImageView imgView = (ImageView) findViewById(R.id.imgLogo);

        Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out_animation);
        imgView.startAnimation(animation1);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.okbutton);
        final Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.in_top2);
        final Animation animation3 = AnimationUtils.loadAnimation(this, R.anim.in_top);
        final Animation animation4 = AnimationUtils.loadAnimation(this, R.anim.out_bottom);

        _loginLink.startAnimation(animation);

        _signupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signup();
            }
        });

        // setCompoundDrawables uses the drawable's bounds as given, so the 100 by 100 pixel bounds
        // must be set first or the spinner would not show.
        mCircleDrawable = new com.github.ybq.android.spinkit.style.Circle();
        mCircleDrawable.setBounds(0, 0, 100, 100);
        mCircleDrawable.setColor(Color.WHITE);
        _signupButton.setCompoundDrawables(null, null, mCircleDrawable, null);

        _loginLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens rxsem, finishes this screen, and overrides the transition with a left
                // slide; the override call must follow startActivity or finish to apply.
                Intent intent = new Intent(getApplicationContext(),rxsem.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        _signupButton.startAnimation(animation);
        relativeLayout.startAnimation(animation4);
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_nameText.getWindowToken(),0, null);

        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_passwordText.getWindowToken(),0, null);

    }

    /**
     * Validates in order: name length, forbidden symbols, spaces, password length, then password
     * match. The first failing check sets an error on its field and returns, so at most one new
     * error appears per click. Errors are cleared only when their group passes.
     */
    public void signup() {
        String value = _nameText.getText().toString();
        String password = _passwordText.getText().toString();
        String repassword= _repasswordText.getText().toString();

        // For example, "ab" fails the length rule and "a@bc" fails the symbol rule; "al ice"
        // passes both and is then caught by the space check.
        if (value.isEmpty() || value.length() < 3) {

            _nameText.setError("اسم الحساب قصير جداً الحد الادنى 3");

            return;
        } else if (value.contains("@")||value.contains("^")||value.contains("&")||value.contains("%")||value.contains("$")) {

            _nameText.setError("لا تستخدم رموز غريبة");

            return;

        }else if(value.contains(" "))
        {

            _nameText.setError("يجب الا يحتوي الحساب على اي فراغ");
            return;
        } else {
                _nameText.setError(null);
        }

        // The password needs at least 4 characters, so "abc" is rejected; a mismatch puts the
        // error on the repeat field, not on the password field.
        if (password.isEmpty() || password.length()<4)
        {
            _passwordText.setError("كلمة المرور يجب ان تكون اكبر من 3 احرف");
            return;
        } else  if(!password.equals(repassword))
        {
            _repasswordText.setError("كلمتي المرور غير متطابقة");
            return;
        }else
        {
                _passwordText.setError(null);
            _repasswordText.setError(null);

        }
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_nameText.getWindowToken(),0, null);

        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_passwordText.getWindowToken(),0, null);

        // Only reached with a valid name and password. The task is given the values through its
        // constructor, and the spinner runs until one of the result paths stops it.
        new GetRegistrationForm(value,password).execute();
        mCircleDrawable.start();

    }

    /**
     * Sends the registration over the "tmp" connection, which GetRegistrationForm must already
     * have stored. The network wait happens on a new thread, and all view updates are posted back
     * with runOnUiThread.
     */
    public void regstart(final String name,final String pass) {
        (new Thread() {
            @Override
            public void run() {
                // The current time in milliseconds serves as the packet ID, and the collector
                // below matches replies by this ID.
                String pid = "" + System.currentTimeMillis();
                Registration r = new Registration();
                r.setPacketID(pid);
                r.setType(IQ.Type.SET);
                r.setTo("chat.example");
                // htmlEncode escapes XML special characters, so a password like "a<b" is sent as
                // "a&lt;b" and cannot break the query markup.
                String query  = "<username>"+TextUtils.htmlEncode(name)+"</username><password>"+ TextUtils.htmlEncode(pass)  +"</password>";
                r.addRequiredField(query);
                // temporary connection opened by GetRegistrationForm
                final XMPPConnection con = service.getConnection("tmp");
                IQ reply = null;
                if (con != null)
                {
                    // The collector is created before sendPacket so that a reply arriving
                    // immediately is not missed.
                    PacketCollector collector = con.createPacketCollector(new PacketIDFilter(pid));
                    con.sendPacket(r);
                    // Waits up to 5000 ms on this thread. A null result means no reply came,
                    // and the button is reset without a message.
                    reply = (IQ)collector.nextResult(5000);
                    // The temporary connection has served its one request.
                    service.disconnect("tmp");
                }
                // Copied into a final local so the UI runnable can read it.
                final IQ result = reply;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no connection stored under "tmp", no request was sent and the
                        // label is reset.
                        if (con != null)
                        {
                            if (result != null) {
                                XMPPError reason = result.getError();
                                if (reason != null) {
                                    int code = reason.getCode();
                                    String condition = reason.getCondition();
                                    String message = reason.getMessage();
                                    // Code 409 means the name is already registered and is
                                    // replaced with a local message. Any other error shows the
                                    // server's message text on the button.
                                    if (code == 409) {
                                        message = "هذا الأسم مسجل مسبقا قم بتسجيل باسم مختلف";
                                    }
                                    mCircleDrawable.stop();
                                    _signupButton.setText(message);
                                    // The error text stays on the button for 1400 ms, and then the
                                    // normal signup label returns.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            _signupButton.setText("تسجيل الحساب");
                                        }
                                    }, 1400);
                                } else {

                                    // All enabled account rows and all user rows are removed
                                    // first, so the inserted row becomes the only enabled account.
                                    getContentResolver().delete(MelodyProvider.ACCOUNT_URI, "enabled = '1'", null);
                                    getContentResolver().delete(MelodyProvider.USERS_URI, null, null);
                                    // The JID is the name plus "@" and the server host, so "alice"
                                    // becomes "alice@" followed by the host. Port 5222 is the
                                    // standard XMPP client port; TLS and SASL are enabled and
                                    // compression is off.
                                    ContentValues values = new ContentValues();
                                    values.put("jid", name+"@chat.example");
                                    values.put("password", pass);
                                    values.put("resource", "new");
                                    values.put("server", "chat.example");
                                    values.put("port", 5222);
                                    values.put("enabled", "1");
                                    values.put("tls", "1");
                                    values.put("sasl", "1");
                                    values.put("compression", "0");
                                    values.put("nick", "");
                                    getContentResolver().insert(MelodyProvider.ACCOUNT_URI, values);


                                    // Order: the service connects or reconnects, is restarted,
                                    // waitingScreen is set to 2, the service disconnects, and then
                                    // NewConnect connects with the new JID.
                                    if (service.isAuthenticated()) {
                                        service.reconnect();
                                    } else {
                                        service.connect();
                                    }
                                    // Stopping and then starting the service makes it run fresh
                                    // against the newly inserted account row.
                                    stopService(new Intent(SignupActivity.this, MelodyService.class));
                                    startService(new Intent(SignupActivity.this, MelodyService.class));
                                    MelodyService.waitingScreen = 2;
                                    service.disconnect();
                                    new NewConnect(name+"@chat.example").execute();
                                }
                            } else {
                                mCircleDrawable.stop();
                                _signupButton.setText("تسجيل الحساب");
                            }
                        } else {

                            mCircleDrawable.stop();
                            _signupButton.setText("تسجيل الحساب");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Connects the service with the new JID on a background thread, then adds an Android account
     * named by the JID, with the app_name string as its type and no password. If the activity was
     * launched with an authenticator response in its extras, the name and type are reported back
     * through that response.
     */
    private class NewConnect extends AsyncTask<String ,Void,Void> {
        private String jid;

        public NewConnect(String value){
            jid=value;
        }

        @Override
        protected Void doInBackground(String... strings) {

                service.connect(jid);
                try {
                    Account account = new Account(jid, getString(R.string.app_name));
                    AccountManager accountManager = AccountManager.get(SignupActivity.this);
                    // addAccountExplicitly returns false when the account cannot be added, for
                    // example if it already exists; in that case no result is sent to the caller.
                    boolean success = accountManager.addAccountExplicitly(account, null, null);
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        if (success) {
                            AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                            Bundle resultBundle = new Bundle();
                            resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, jid);
                            resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.app_name));
                            if (response != null) {
                                response.onResult(resultBundle);
                            }
                        }
                    }
                } catch (SecurityException e) {
                    // addAccountExplicitly throws SecurityException when the account type does not
                    // belong to this app's authenticator. The exception is logged, and the task
                    // still completes, so onPostExecute runs.
                    e.printStackTrace();
                }
                return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An interim label; stopserver or doneserver later replace it with the connection
            // outcome.
            _signupButton.setText("جاري تحميل معلومات اتصالك");

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _signupButton.setText("جاري الاتصال بالحساب...");

        }

    }

    /**
     * Opens a new connection to the fixed server on a background thread and stores it under "tmp"
     * for regstart. The name and password come from the constructor; the execute arguments are not
     * used.
     */
    private class GetRegistrationForm extends AsyncTask<String,Void,Void> {
        private String name ;
        private String pass;

        public  GetRegistrationForm(String name ,String pass)
        {
            this.name=name;
            this.pass=pass;
        }

        @Override
        protected Void doInBackground(String... strings) {
            final XMPPConnection connection = new XMPPConnection("chat.example");
            try
                {
                    // On failure, a toast is shown and the spinner is stopped; the label returns
                    // after 1400 ms.
                    connection.connect();
                }
                catch (XMPPException e)
                {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SignupActivity.this,"تعذر الاتصال حاليا حاول في وقت لاحق" , Toast.LENGTH_LONG).show();
                            mCircleDrawable.stop();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    _signupButton.setText("تسجيل الحساب");
                                }
                            }, 1400);

                        }
                    });
                    // No connection is stored, and onPostExecute, which would go on to regstart,
                    // does not run for a cancelled task.
                    cancel(false);
                    return null;
                }

            // Stored before onPostExecute runs, so regstart finds it when it asks the service for
            // "tmp".
            MelodyService.getInstance().addConnection("tmp", connection);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            _signupButton.setText("جاري انشاء الحساب...");
            // Called on the UI thread, but regstart moves the blocking send and wait onto its own
            // thread.
            regstart(name,pass);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _signupButton.setText("جاري الاتصال بالخادم");

        }
    }

    public static  void startserver(Context context , String message){


    }

    /**
     * Reports a failed sign-in. A message containing "401" is replaced with a wrong-password
     * message. The text is shown for 1400 ms, and then the connection is disconnected. It must run
     * on a thread with a Looper, normally the main thread, because it touches views and creates a
     * Handler.
     */
    public static void stopserver(Context context , String message){
        mCircleDrawable.stop();
        if (message.contains("401"))
        {
            message= "كلمة المرور غير صحيحة";
        }
        _signupButton.setText(message);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _signupButton.setText("تسجيل الحساب");
            }
        }, 1400);
        // The connection is keyed by the current text of the name field, so it matches the
        // registered account only while that field is unchanged.
        MelodyService.getInstance().disconnect(_nameText.getText().toString());

    }


    /**
     * Reports a successful sign-in: the spinner stops, the message is shown, and after 600 ms the
     * static activity opens MainActivity and finishes itself. The same main-thread rule as
     * stopserver applies.
     */
    public static void doneserver(Context context , String message){
        mCircleDrawable.stop();
        _signupButton.setText(message);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }, 600);

    }

    /**
     * Hides the soft keyboard for the window that holds the given view; the flags value 0 hides it
     * however it was opened.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
