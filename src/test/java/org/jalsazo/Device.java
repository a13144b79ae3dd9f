package org.jalsazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.nawrs.MelodyService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import other.melody.ejabberd.XMPPConnection;

/**
 * Plays Android's part around the app under Robolectric: runs the main looper in step with real
 * time (the app waits on the network), creates and destroys the services the app starts and
 * stops, and brings up the activities it starts.
 */
public class Device {
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/** Services the app stopped, by class name. */
	public static final Map<String, Integer> stopped = new HashMap<>();
	public static Activity shown;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** One step: stopped services go, started ones come, due main-thread work runs. */
	public static void step() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			String name = intent.getComponent().getClassName();
			stopped.merge(name, 1, Integer::sum);
			ServiceController<? extends Service> controller = services.remove(name);
			if (controller != null)
				controller.destroy();
		}
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass(name), intent).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Steps until the condition holds, at most the given seconds; returns whether it held. */
	public static boolean waitFor(int seconds, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			step();
			try {
				if (condition.call())
					return true;
				if (System.currentTimeMillis() > end)
					return false;
				Thread.sleep(50);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void run(int millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(60, () -> System.currentTimeMillis() > end);
	}

	/**
	 * Brings up the activity the intent names, as the system would: with FLAG_ACTIVITY_CLEAR_TOP
	 * the last screen of that class and those above it close first.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		// Every device has an ANDROID_ID; Robolectric's settings start without one.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c4d5e6b7a81");
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			int last = -1;
			for (int i = 0; i < screens.size(); i++)
				if (screens.get(i).get().getClass() == type)
					last = i;
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && last >= 0)
				while (screens.size() > last)
					screens.remove(screens.size() - 1).close();
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			screens.add(controller);
			shown = controller.get();
			step();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Ends a screen that finished itself, as Android does once the next one is shown. */
	public static void close(Activity activity) {
		for (int i = 0; i < screens.size(); i++)
			if (screens.get(i).get() == activity)
				screens.remove(i).close();
	}

	/** The gallery's answer to the screen's picker: a small PNG picture, as a file. */
	public static void pickPicture(Activity screen) throws IOException {
		File picture = new File(app().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
	}

	/** The app's launcher activity, started as the home screen starts it. */
	public static Activity launch() {
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/**
	 * Waits until the app has started an activity of this class and brings it up; null when it
	 * did not within the seconds.
	 */
	public static <T extends Activity> T next(Class<T> type, int seconds) {
		Intent[] found = new Intent[1];
		waitFor(seconds, () -> {
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0] == null ? null : start(found[0]);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The view tree of the window: class, id, text or hint, one line per shown view. */
	public static String tree(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder out = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				// a generated id
			}
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0)
				out.append(" \"").append(text.getText()).append('"');
			else if (text.getHint() != null)
				out.append(" hint \"").append(text.getHint()).append('"');
			if (text.getError() != null)
				out.append(" error \"").append(text.getError()).append('"');
		}
		out.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				out.append(tree(group.getChildAt(i), indent + "  "));
		}
		return out.toString();
	}

	/** Draws the window of the activity into a PNG file. */
	public static void png(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Frames as the screen would draw them, so the start animations run to their end; an
		// animation that has ended is dropped as the device's next frame drops it.
		for (int frame = 0; frame < 30; frame++) {
			root.draw(new Canvas(bitmap));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		endAnimations(root);
		bitmap.eraseColor(0);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void endAnimations(View view) {
		if (view.getAnimation() != null && view.getAnimation().hasEnded())
			view.clearAnimation();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				endAnimations(((ViewGroup) view).getChildAt(i));
	}

	/** The enabled account row the sign-up and login screens store. */
	public static void account(String jid, String password) {
		ContentValues account = new ContentValues();
		account.put("jid", jid);
		account.put("password", password);
		account.put("resource", "test");
		account.put("server", jid.split("@")[1]);
		account.put("port", 5222);
		account.put("enabled", "1");
		app().getContentResolver().insert(MelodyProvider.ACCOUNT_URI, account);
	}

	/** The service started on the account's row as Android starts it, once it has logged the account in. */
	public static MelodyService signIn(String jid, String password) {
		account(jid, password);
		// Android's connectivity broadcast is sticky: the service's receiver gets it when registered.
		app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ServiceController<MelodyService> controller = Robolectric.buildService(MelodyService.class).create();
		services.put(MelodyService.class.getName(), controller);
		if (!waitFor(15, () -> controller.get().isAuthenticated()))
			throw new IllegalStateException("not signed in: " + jid);
		return controller.get();
	}

	/**
	 * Closes the screens and ends the services the test left running, and waits until the app's
	 * connections have closed; then closes the test's own connections, so no one's leaving
	 * reaches the app or the next test.
	 */
	public static void shutdown(XMPPConnection... others) {
		for (int i = screens.size() - 1; i >= 0; i--)
			screens.get(i).close();
		screens.clear();
		boolean connected = services.containsKey(MelodyService.class.getName());
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
		if (connected)
			waitFor(10, () -> MelodyService.getInstance().getAllConnections().isEmpty());
		stopped.clear();
		shown = null;
		for (XMPPConnection other : others)
			other.disconnect();
	}
}
