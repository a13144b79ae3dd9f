/*
 * Sets up process-wide state when the app starts and offers static helpers for clearing the cache
 * directory and picking a display name for a chat address. onCreate must run before any code that
 * reads Global, since every Global field it fills is null until then. The two GetNickName
 * overloads apply the same rules, one to Contact and one to Contactx. deleteCache wraps the
 * recursive deleteDir and reports nothing back to its caller.
 */
package org.jalsazo.android.talk;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

import org.jalsazo.android.AppLifecycleHandler;
import org.jalsazo.android.Avatars;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.ContactListenerx;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.Contactx;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.room.ContactListenerRoom;

import other.melody.ejabberd.util.StringUtils;

public class JalsaZoApp extends Application {
    private static Picasso picasso;
    AppLifecycleHandler mMemoryBoss;
	
    @Override
    public void onCreate() {
		  super.onCreate();
		  mMemoryBoss = new AppLifecycleHandler();
		    // registerActivityLifecycleCallbacks and registerComponentCallbacks exist only from
		    // API 14, so on older devices the handler is created but never receives events.
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		        registerActivityLifecycleCallbacks(mMemoryBoss);
		        registerComponentCallbacks(mMemoryBoss);
		    }
		  
		  Global.waitForVcardAvatarsMap = new HashMap<String, String>();
          Global.eventListener = new EventListener();
          
          Global.contactListener = new ContactListener();
          Global.contactListenerx = new ContactListenerx();
          Global.contactListenerroom = new ContactListenerRoom();
          Global.contactListener.setSortByName(false);
          Global.mUiHandler = new Handler();
          Global.avatars = new Avatars(this);
          // android.util.LruCache exists only from API 12, so Global.bitmapCache stays null below
          // it and callers must check. With the default sizeOf each entry counts as 1, so 200 is a
          // count of bitmaps, not bytes.
          if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
              Global.bitmapCache = new LruCache<String, Bitmap>(200);
          }
    }
    /**
     * Deletes the app cache directory and the directory itself. Exceptions are printed, not
     * thrown, and the boolean from deleteDir is dropped, so a partial delete goes unnoticed.
     */
    public static void deleteCache(Context context) {
	      	try {
	        		File dir = context.getCacheDir();
	        		deleteDir(dir);
	    	}
		    catch (Exception e) {
		    	e.printStackTrace();
		   }
	}
    /**
     * Depth first: children are removed before their parent, because File.delete fails on a
     * non-empty directory. The first child that fails stops the walk and returns false, leaving
     * the remaining siblings and the parent in place. A null path, or one that is neither file nor
     * directory, gives false.
     */
    public static boolean deleteDir(File dir) {
	       if (dir != null && dir.isDirectory()) {
	    	 String[] children = dir.list();
	    	 for (int i = 0; i < children.length; i++) {
	    		 boolean success = deleteDir(new File(dir, children[i]));
	    		 if (!success) {
	    			 return false;
	             }
	    	 }
	    	 return dir.delete();
	  	} 
		else if(dir!= null && dir.isFile()) {
			return dir.delete();
		}
		else {
	    		return false;
		}
	}
	/**
	 * A contact name is used only when longer than one character, so a null contact and a
	 * one-character name both fall back to deriving text from fromuserx. An address containing
	 * "conference" yields either StringUtils.parseName(fromuserx) or parseResource applied to
	 * fromuserx with "/" and that name appended, the choice made by testing
	 * parseResource(fromuserx). Any other address is returned unchanged.
	 */
	public static String GetNickName(Contact ci, String fromuserx) {
		String tvtext;
		if (ci != null) {
			
			if ((ci.name != null) && (ci.name.length() > 1)) {
				tvtext = ci.name;
			} 
			else {
				if (fromuserx.contains("conference")
						&& StringUtils.parseResource(fromuserx) == "")
					tvtext = StringUtils.parseName(fromuserx);

				else if (fromuserx.contains("conference")
						&& StringUtils.parseResource(fromuserx) != "") {
					tvtext = StringUtils.parseResource(fromuserx + "/"
							+ StringUtils.parseName(fromuserx));
				}

				else
					tvtext = fromuserx;
			}
		}
		else {
			if (fromuserx.contains("conference")
					&& StringUtils.parseResource(fromuserx) == "") {
				tvtext = StringUtils.parseName(fromuserx);
			} else if (fromuserx.contains("conference")
					&& StringUtils.parseResource(fromuserx) != "") {
				tvtext = StringUtils.parseResource(fromuserx + "/"
						+ StringUtils.parseName(fromuserx));
			} else
				tvtext = fromuserx;
		}

		return tvtext;
	}
	/**
	 * GetNickName for a Contactx.
	 */
	public static String GetNickName(Contactx ci, String fromuserx) {
		// Follows the same rules as the Contact overload, reading Contactx.name instead.
		String tvtext;
		if (ci != null) {
			
			if ((ci.name != null) && (ci.name.length() > 1)) {
				tvtext = ci.name;
			} 
			else {
				if (fromuserx.contains("conference")
						&& StringUtils.parseResource(fromuserx) == "")
					tvtext = StringUtils.parseName(fromuserx);

				else if (fromuserx.contains("conference")
						&& StringUtils.parseResource(fromuserx) != "") {
					tvtext = StringUtils.parseResource(fromuserx + "/"
							+ StringUtils.parseName(fromuserx));
				}

				else
					tvtext = fromuserx;
			}
		}
		else {
			if (fromuserx.contains("conference")
					&& StringUtils.parseResource(fromuserx) == "") {
				tvtext = StringUtils.parseName(fromuserx);
			} else if (fromuserx.contains("conference")
					&& StringUtils.parseResource(fromuserx) != "") {
				tvtext = StringUtils.parseResource(fromuserx + "/"
						+ StringUtils.parseName(fromuserx));
			} else
				tvtext = fromuserx;
		}

		return tvtext;
	}
}
