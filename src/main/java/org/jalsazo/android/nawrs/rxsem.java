/*
 * Login screen for a chat account, built on AccountAuthenticatorActivity. onCreate wires the views
 * and animations; login checks the typed name and password, writes the account row through
 * MelodyProvider, adds a system account for a new jid, and asks the MelodyService singleton to
 * connect or reconnect. The service reports back through the static doneserver and stopserver,
 * which reach the views and the last created activity through static fields, so they depend on
 * onCreate having run first. GetRegistrationForm opens a temporary connection and hands it to
 * DataFormActivity so a new account can be registered.
 */
package org.jalsazo.android.nawrs;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.drawer.SpriteSheetDrawer;
import com.daasuu.library.util.UIUtil;
import com.daasuu.library.util.Util;
import com.dd.CircularProgressButton;

import java.security.MessageDigest;
import java.util.Timer;

import org.jalsazo.R;
import org.jalsazo.android.Colors;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.jhfss.SignupActivity;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;

public class rxsem extends AccountAuthenticatorActivity {
	/**
	 * Static so that doneserver and stopserver can show their result text on it without an
	 * instance.
	 */
	private static Button okButton;
	/**
	 * Progress acts as the screen state: 0 is idle, 50 is the indeterminate spinner while
	 * connecting, and 100 is finished.
	 */
	static CircularProgressButton loginButton;
	/**
	 * Request code passed with the DataFormActivity intent in GetRegistrationForm.
	 */
	private static final int REQUEST_REGISTRATION = 10;
	private Button reg;
	/**
	 * The most recently created instance; doneserver uses it to open MainActivity and finish this
	 * screen.
	 */
	public static Activity activity;
	private static ProgressBar secondBar;
	private RelativeLayout relativeLayout;
	ImageView imgLogo;
	/**
	 * Static so that startregx can reach it; it is fetched again in onCreate and onResume.
	 */
	private static MelodyService service;
	/**
	 * Static because stopserver reads it to pick the jid to disconnect.
	 */
	private static EditText jidEdit;
	private EditText passEdit;
	private static TextView start;
	private FPSTextureView mFPSTextureView;
	/**
	 * Filled by createSparkles with one sprite per grid cell.
	 */
	private Container mSparkContainer = new Container();
	MediaPlayer media;
	private MediaPlayer mMediaPlayer;
	 
	private static Timer autoStatusTimer = new Timer();
	
	/**
	 * Device suffix set in onCreate and appended to the resource value that login stores.
	 */
	public static String resource;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		service = MelodyService.getInstance();
		// The first 8 hex characters of the MD5 of ANDROID_ID are appended to the XMPP resource in
		// login. This gives each device a stable, distinct resource.
		resource = md5(Settings.Secure.getString(getContentResolver(),
			Settings.Secure.ANDROID_ID)).substring(0, 8);
		
		activity = this;
		if (Colors.isLight) {
			setTheme(org.jalsazo.R.style.AppTheme);
		} else {
			setTheme(org.jalsazo.R.style.AppTheme);
		}
		// setTheme must come before setContentView, and every findViewById below needs the layout
		// set here.
		setContentView(org.jalsazo.R.layout.account);
		// The logo fades from 20% to full opacity over 5 seconds and repeats forever; fillAfter
		// keeps the last frame between repeats.
		AlphaAnimation alpha = new AlphaAnimation(0.2F, 1F);
		alpha.setDuration(5000); 
		alpha.setRepeatCount(Animation.INFINITE); 
		alpha.setFillAfter(true);
		Animation out_bottom = AnimationUtils.loadAnimation(this,
				R.anim.out_bottom);
		Animation in_top = AnimationUtils.loadAnimation(this,
				R.anim.in_top2);
		relativeLayout = (RelativeLayout) findViewById(R.id.hh);
		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		okButton = (Button) findViewById(org.jalsazo.R.id.account_ok);
		reg = (Button) findViewById(R.id.reg);
		jidEdit = (EditText) findViewById(org.jalsazo.R.id.account_jid);
		passEdit = (EditText) findViewById(org.jalsazo.R.id.account_password);
		okButton.setOnClickListener( new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				login();

			}
		});
		loginButton = (CircularProgressButton) findViewById(R.id.login);
		loginButton.setIndeterminateProgressMode(true);
		// Three-way cycle on the progress value: idle (0) starts the spinner at 50 and hides
		// okButton; finished (100) resets to 0 and shows okButton labelled "ok"; any other value,
		// such as 50 while spinning, jumps to 100 and shows okButton with its login label.
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
		
			public void onClick(View v) {
			 
			    if (loginButton.getProgress() == 0) {
			         
			    	loginButton.setVisibility(View.VISIBLE);
			    	okButton.setVisibility(View.GONE);

			    	loginButton.setProgress(50);
			    } else if (loginButton.getProgress() == 100) {
				    
			    	loginButton.setProgress(0);
			    	loginButton.setVisibility(View.GONE);
			    	okButton.setVisibility(View.VISIBLE);
			    	okButton.setText("ok");
			    } else {
			        
			        loginButton.setProgress(100);			     
			        loginButton.setVisibility(View.GONE);
			        okButton.setVisibility(View.VISIBLE);
			        okButton.setText("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644");
			        
			  
			    }
			}});
	
		service.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				relativeLayout.startAnimation(in_top);
				
				imgLogo.startAnimation(alpha);
				// okButton and reg share one Animation object, so they slide in together.
				okButton.startAnimation(out_bottom);
				reg.startAnimation(out_bottom);

			}
		});

		// Opens SignupActivity and finishes this screen, so pressing back from signup does not
		// return here.
		reg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(rxsem.this.getApplicationContext(),
						SignupActivity.class);

				startActivity(intent);

				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);                       
                
			}
		});
	
	}
	  public void play() {
	        media.isPlaying();
	    }
	 
	/**
	 * Tiles the screen with sparkle sprites, one per 60 dp cell. Worked example: a 1080 px wide
	 * window at density 3 gives size 180, so maxX is 6, and x runs 0 to 6 for 7 columns, the last
	 * placed at 1080 px. The height leaves out the status bar.
	 */
	private void createSparkles() {

		Bitmap bitmap = 
		        BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);

		float mediaWidth = UIUtil.getWindowWidth(this);
		float mediaHeight = UIUtil.getWindowHeight(this) - UIUtil.getStatusBarHeight(this);

		int size = (int) Util.convertDpToPixel(60F, this);

		int maxX = (int) (mediaWidth / size);
		int maxY = (int) (mediaHeight / size);

		for (int x = 0; x <= maxX; x++) {
			for (int y = 0; y <= maxY; y++) {

				// The sheet is split into 13 frames of equal width laid out across its full
				// height. The frequency is Math.random()*3+1 cast to int, so it is 1, 2 or 3.
				SpriteSheetDrawer animationDrawer = new SpriteSheetDrawer(bitmap, bitmap.getWidth() / 13, bitmap.getHeight(), 13, 13)
						.spriteLoop(true)
						.frequency((int) (Math.random() * 3 + 1)); // Random frame rate

				DisplayObject displayObject = new DisplayObject();

				displayObject
						.with(animationDrawer)
						.tween()
						.transform(x * size, y * size)
						.end();

				mSparkContainer.addChild(displayObject);
			}
		}
	}
	@Override
	public void onBackPressed() {
		// With no enabled account, goes to SignupActivity and finishes. Otherwise brings MainActivity
		// forward with CLEAR_TOP.
		super.onBackPressed();

		 overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		 
		 Cursor c = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null,
					"enabled = '1'", null, null);
			// A null cursor is treated like an empty one, and the cursor is closed on both paths
			// before navigating.
			if (c == null || c.getCount() < 1) {
					if (c != null)
						c.close();
					startActivityForResult(new Intent(getApplicationContext(), SignupActivity.class),0);
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					
				} 
			else {
				c.close();
				startActivity(new Intent(this, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			
	}
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset. Any
	 * Throwable, including a null argument, is swallowed and gives "".
	 */
	public static String md5(final String s) {
		try { 
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (byte aMessageDigest : messageDigest) {
				// Masking turns the signed byte into 0..255 before hex conversion; for example,
				// byte -1 becomes 255, which appends "ff".
				hexString.append(Integer.toHexString(0xFF & aMessageDigest));
			}
			return hexString.toString();

		} catch (Throwable e) {}
		return "";
	}

	/**
	 * Sets service.waitingScreen to 1 before connecting, as login does. Reconnects when already
	 * authenticated, otherwise connects.
	 */
	public static void startregx() {
	
		service.waitingScreen = 1;
		if (service.isAuthenticated())
			service.reconnect();
		else
			service.connect();
	}
	
	public static void startserver(Context context, String message) {
	
		
	}
	/**
	 * The static callbacks act on the views of the most recently created instance through the
	 * static fields and rxsem.activity. new Handler() binds to the calling thread's Looper, so
	 * this must be called on a thread that has one. The 400 ms step shows message on okButton, and
	 * MainActivity opens 200 ms later so the message is visible briefly.
	 */
	public static void doneserver(Context context, final String message) {
		// Returning progress to 0 puts loginButton back to idle, so its click handler treats the
		// next tap as a fresh start.
		loginButton.setProgress(0);
		loginButton.setText("");
		android.os.Handler mHandler = new android.os.Handler();
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loginButton.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);
				okButton.setText(message);

			}
		}, 400);

		android.os.Handler mHandler1 = new android.os.Handler();
		mHandler1.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 600 ms after the call and clears the activities above MainActivity with
				// CLEAR_TOP.
				rxsem.activity.startActivity(new Intent(rxsem.activity, MainActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
				rxsem.activity.finish();

			}
		}, 600);
	}
	/**
	 * Reports a failed login. Handlers built here need a Looper on the calling thread, as in
	 * doneserver. A message containing "401" is replaced with a fixed label. The toast shows at
	 * once, the message appears on okButton at 400 ms, and at 1400 ms okButton gets back the same
	 * login label that onCreate's click handler uses.
	 */
	public static void stopserver(Context context,String message) {
		if(message.contains("401")){
			message = "\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d\u0629";
		} 
		loginButton.setProgress(0);
		loginButton.setText("");
		final String finalMessage = message;
		android.os.Handler mHandler = new android.os.Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loginButton.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);
				okButton.setText(finalMessage);

				
			}
		}, 400);
		Toast.makeText(
				context,
				"قم باعادة تسجيل حسابك من جديد", Toast.LENGTH_LONG).show();
		 android.os.Handler mHandler1 = new android.os.Handler();
         mHandler1.postDelayed(new Runnable() {
                   public void run() {
                     okButton.setText("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644");

                   }
         }, 1400);
		// The jid comes from the text field as it stands, not from the value login stored after
		// adding the domain.
		MelodyService.getInstance().disconnect(jidEdit.getText().toString());

	}

	/**
	 * Starts GetRegistrationForm against the fixed server domain; the View argument is not used.
	 */
	public void nawrs3(View v){				
		new GetRegistrationForm("chat.example").execute();		
	}
	/**
	 * The domain comes from the constructor, and the execute parameters are ignored.
	 * doInBackground runs off the main thread, so the failure toast is posted through
	 * runOnUiThread.
	 */
	private class GetRegistrationForm extends AsyncTask<String, Void, Void> {
		private String server;
		
		public GetRegistrationForm(String domain) {
			this.server = domain;
		}

		@Override
		protected Void doInBackground(String... params) {
			XMPPConnection xmppServer = new XMPPConnection(server);
			try {
				xmppServer.connect();
			} catch (XMPPException e) {
				rxsem.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(rxsem.this,
								"لا يمكن الاتصال بلخادم حاليا", Toast.LENGTH_LONG)
								.show();
					}
				});
				return null;
			}
			// The connection is stored under "tmp", the same key passed as the "account" extra,
			// together with regnew=true and the bare domain as "jid".
			MelodyService.getInstance().addConnection("tmp", xmppServer);
			Intent intent = new Intent(rxsem.this, 
					DataFormActivity.class);
			intent.putExtra("account", "tmp");
			intent.putExtra("regnew", true);
			intent.putExtra("jid", server);

			startActivityForResult(intent, REQUEST_REGISTRATION);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	/**
	 * Concatenates column 1 of every enabled account row, or returns "" when there is none.
	 * Callers test its length (over 5 in onResume, under 2 in login) and compare it to the
	 * full jid. That comparison can only match when exactly one enabled row exists.
	 */
	public String enabledAccounts() {
		Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'",
				null, null);
		StringBuffer buffer = new StringBuffer();

		while (cursor.moveToNext()) {

			// Column 1 is read by position, so the result depends on the provider's column order.
			buffer.append(cursor.getString(1));

		}
		cursor.close();
		return buffer.toString();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Prefills the fields from the first enabled row. The "@chat.example" suffix is stripped
		// here, and login appends it again.
		if(enabledAccounts().length()>5){
			setTitle("diiitttt");
			String jid = "";
			String password = "";
			Cursor c = getContentResolver().query(MelodyProvider.ACCOUNT_URI,
					null, "enabled = '1'", null, null);
			// With no rows, jid and password stay "", so the fields are cleared.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				jid = c.getString(c.getColumnIndex("jid"));
				password = c.getString(c.getColumnIndex("password"));
			}
			c.close();
			// A stored jid of the form user@domain is shown as just the user part.
			jidEdit.setText(jid.replaceAll("@chat.example", ""));
			passEdit.setText(password);		
		}
		service =MelodyService.getInstance();
	}

	public void login() {
		MelodyService instance = MelodyService.getInstance();
		// The service is started before any connect call so that it is running when login asks it
		// to connect.
		startService(new Intent(this, MelodyService.class));
		String storedJid = enabledAccounts();
		String name = jidEdit.getText().toString();
		String pass = passEdit.getText().toString();
		// These filters limit both fields to 100 characters from now on. name and pass were
		// already read above, so this call is not affected.
		InputFilter filter = new InputFilter.LengthFilter(100);
		jidEdit.setFilters(new InputFilter[]{filter});
		passEdit.setFilters(new InputFilter[]{filter});
		jidEdit.setLineSpacing(2, 1);
		passEdit.setLineSpacing(2, 1);
		// Only one error shows per attempt: a name shorter than 2 characters is reported first,
		// and the password is checked only when the name passes.
		if (name.length() < 2) {
			jidEdit.setError("\u0631\u062c\u0627\u0621 \u0627\u0636\u0641 \u062d\u0633\u0627\u0628\u0643");
			jidEdit.setHintTextColor(Color.parseColor("#110F10"));
		} else if (pass.length() < 1) {
			passEdit.setError("\u0627\u062f\u062e\u0644 \u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631");
			passEdit.setHintTextColor(Color.parseColor("#110F10"));

		} else {
			if (!name.contains("@")) {
				name = name + "@chat.example";
			}
			// This is a substring test, so any name that contains the domain anywhere is accepted.
			if (!name.contains("chat.example")) {
				Toast.makeText(this, "ادخلت حساب خاطئ", Toast.LENGTH_LONG)
						.show();
			} else
			{
				// The spinner is started only from idle, so a second tap while connecting does not
				// reset it.
				if (loginButton.getProgress() == 0) {
					loginButton.setVisibility(View.VISIBLE);
					okButton.setVisibility(View.GONE);
			    	loginButton.setProgress(50);
				}
				// Values for the account row: port 5222 is the standard XMPP client port, and the
				// tls, sasl and compression flags are all turned on. The resource is a fixed
				// prefix plus the device suffix from onCreate.
				ContentValues values = new ContentValues();
				values.put("jid", name);
				values.put("password", pass);
				values.put("resource", "Dream Chat_[3.1.5]_"+resource);
				values.put("server", "chat.example");
				values.put("port", 5222);
				values.put("enabled", "1");
				values.put("tls", "1");
				values.put("sasl", "1");
				values.put("compression", "1");
				values.put("nick", "");
				// An empty or one-character enabledAccounts() result means no enabled account is stored.
				// If this jid has no row yet, the row is inserted, the connection starts and a
				// system account is added. If it already has a row, the enabled rows are replaced
				// and the cached users are cleared.
				if (storedJid.length() < 2) {
					// new account
					Cursor c = getContentResolver().query(
							MelodyProvider.ACCOUNT_URI, null,
							"jid = ?", new String[]{name}, null);
					if (c == null || c.getCount() == 0) {
						if (c != null)
							c.close();
						getContentResolver().insert(
								MelodyProvider.ACCOUNT_URI, values);
						
						 MelodyService.getInstance().connect(name);
						 service.waitingScreen = 1;
						// The system account type is the app_name string. addAccountExplicitly
						// returns false when the account already exists, and the authenticator
						// response is sent only when the account was newly created and the
						// launching intent carried a response.
						Account account = new Account(name, getString(R.string.app_name));
						boolean created = ((AccountManager) getSystemService(ACCOUNT_SERVICE)).addAccountExplicitly(account, null, null);
						Bundle extras = getIntent().getExtras();
						if (extras != null && created) {
							AccountAuthenticatorResponse response = extras
									.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
							Bundle resultBundle = new Bundle();
							resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, name);
							resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.app_name));
							if (response != null) {
								response.onResult(resultBundle);
							}
						}
					} else {
						// A row for this jid exists but is not enabled: cached users are cleared,
						// any enabled rows are deleted, and a fresh enabled row is inserted.
						c.close();
						getContentResolver().delete(MelodyProvider.USERS_URI, null, null);
						getContentResolver().delete(MelodyProvider.ACCOUNT_URI, "enabled = '1'", null);
							getContentResolver().insert(MelodyProvider.ACCOUNT_URI, values);
					}
				} else {
					// Switching to a different jid clears the cached users, rooms and templates
					// before replacing the enabled rows. The same jid keeps that cached data and
					// only rewrites its row.
					if (!storedJid.equals(name)) {
						getContentResolver().delete(MelodyProvider.USERS_URI,
														null, null);
						getContentResolver().delete(MelodyProvider.ROOM_URI,
														null, null);
						getContentResolver().delete(
								MelodyProvider.TEMPLATES_URI, null, null);
						getContentResolver().delete(MelodyProvider.ACCOUNT_URI,
								"enabled = '1'", null);
							getContentResolver().insert(
								MelodyProvider.ACCOUNT_URI, values);

					} else {
						getContentResolver().delete(MelodyProvider.ACCOUNT_URI,
								"enabled = '1'", null);
							getContentResolver().insert(
									MelodyProvider.ACCOUNT_URI, values);
					}
				}

				((InputMethodManager) getSystemService("input_method"))
						.hideSoftInputFromWindow(passEdit.getWindowToken(), 0,
								null);
				((InputMethodManager) getSystemService("input_method"))
				.hideSoftInputFromWindow(jidEdit.getWindowToken(), 0,
						null);
				service.waitingScreen = 1;
			
				// The service reads waitingScreen (set just above) when connecting.
				if (instance.isAuthenticated())
					instance.reconnect();
				else
					instance.connect();
				

			}
		}

	}
	
	 /**
	  * Reuses the change-nick layout as a registration prompt: the jid field is hidden, the reg
	  * text is shown, and the positive button closes the dialog and starts GetRegistrationForm.
	  * The local jidEdit hides the static field inside this method.
	  */
	 public void addNickDialog() {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			View layout = getLayoutInflater().inflate(R.layout.set_change_nick,
					(ViewGroup) findViewById(R.id.set_affiliate_dialog));
			final EditText jidEdit = (EditText) layout.findViewById(R.id.jid);
			TextView mTitle = (TextView) layout.findViewById(R.id.title);
			TextView regEdit = (TextView) layout.findViewById(R.id.reg);
			mTitle.setText("       التسجيل");
			regEdit.setVisibility(View.VISIBLE);
			jidEdit.setVisibility(View.GONE);
			alert.setView(layout);
			final Button btn_pos = (Button) layout
					.findViewById(R.id.positive_button);
			btn_pos.setText("تسجيل");
			Button btn_neg = (Button) layout.findViewById(R.id.close_button);
			final AlertDialog alertDialog = alert.create();
			// The animation style is set on the window's attributes before show so that the dialog
			// uses it when it opens.
			alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
			btn_pos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					new GetRegistrationForm("chat.example").execute();		
				}
			});
			btn_neg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();

				}
			});

			alertDialog.show();
		}

		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.back, menu);
		// Returning true makes the inflated back menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Both items route like onBackPressed: SignupActivity when no account is enabled, otherwise
		// MainActivity.
		switch (item.getItemId()) {

		case R.id.home:
			Cursor c = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null,
					"enabled = '1'", null, null);
			if (c == null || c.getCount() < 1) {
					if (c != null)
						c.close();
					startActivityForResult(new Intent(getApplicationContext(), SignupActivity.class),0);
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					
				} 
			else {
				c.close();
				startActivity(new Intent(this, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}

			return true;
		case R.id.back:
			Cursor cc = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null,
					"enabled = '1'", null, null);
			if (cc == null || cc.getCount() < 1) {
					if (cc != null)
						cc.close();
					startActivityForResult(new Intent(getApplicationContext(), SignupActivity.class),0);
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					
				} 
			else {
				cc.close();
				startActivity(new Intent(this, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		

			return true;

		default:
			break;
		}

		// Item ids not handled above fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
