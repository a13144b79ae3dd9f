package org.jalsazo.android;

import android.os.Environment;

/**
 * The app's folders on external storage, beside "Dream Chat/Audio/Sent/".
 */
public class Constants {
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat";
    // Avatar cache: files are named by JID with '/' replaced by '%'.
    public static String PATH = ROOT + "/.avatars";
    // Downloaded chat pictures; ends with '/' because callers append the file name directly.
    public static String Imager = ROOT + "/Images/";
    // Pictures the user saves as avatars from the full-screen viewer.
    public static String AVATER = ROOT + "/Avatars/";
}
