package com;

import android.os.Environment;

/**
 * The app's folders for received voice notes and exported chat histories, under the shared
 * storage's "Dream Chat" folder beside "Dream Chat/Audio/Sent/". Each ends in "/".
 */
public final class BuildConfig {
    public static final String AUDIO_FILE_DOWNLOAD = Environment.getExternalStorageDirectory() + "/Dream Chat/Audio/Received/";
    public static final String HISTORY_PATH = Environment.getExternalStorageDirectory() + "/Dream Chat/History/";
}
