package android.net.sip;

/**
 * Stand-in for android.net.sip.SipAudioCall: the android.net.sip API is missing from the
 * Robolectric android-all jars the app builds and runs on. An audio call over SIP.
 */
public class SipAudioCall {

    /** Told of a call's events. */
    public static class Listener {
    }
}
