package org.jalsazo.android.talk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LruCache;

import java.util.Map;

import org.jalsazo.android.Avatars;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.ContactListenerx;
import org.jalsazo.android.room.ContactListenerRoom;

/**
 * Process-wide state. Every field is assigned in JalsaZoApp.onCreate, so each is null until
 * then. bitmapCache stays null below HONEYCOMB_MR1.
 */
public class Global {
	static public Avatars avatars;
	static public Handler mUiHandler;
	static public Map<String, String> waitForVcardAvatarsMap;
	static public ContactListenerx contactListenerx;
	static public ContactListenerRoom contactListenerroom;
	static public EventListener eventListener;
	static public ContactListener contactListener;
	static public LruCache<String, Bitmap> bitmapCache;
	public void onTrimMemory(int level) {
        // Levels above 10 drop every cached bitmap. Lower levels keep the cache.
        if (level > 10) {
            bitmapCache.evictAll();
        }
    }

}
