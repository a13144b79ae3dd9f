package android.net.sip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for android.net.sip.SipManager: the android.net.sip API is missing from the
 * Robolectric android-all jars the app builds and runs on. Only devices with the SIP feature have
 * a SipManager; this stand-in has no SIP service behind it, so it never holds an incoming call.
 */
public class SipManager {

    private SipManager() {
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    /** The SIP manager, or null when the device has no SIP API. */
    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager() : null;
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        throw new SipException("No pending session for the call: no SIP service on this device");
    }
}
