package org.jalsazo.android;

import android.os.Environment;

/**
 * The app's folders on external storage.
 */
public class Constants {
    /** Cached avatars, one file per jid (with '/' written as '%'). */
    public static String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/.Avatars";
    /** Pictures of chat messages; ends with '/'. */
    public static String Imager = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Images/";
    /** Avatars the user saves from the picture viewer. */
    public static String AVATER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Avatars/";
}
