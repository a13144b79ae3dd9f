package android.net.sip;

/**
 * Stand-in for android.net.sip.SipException: the android.net.sip API is missing from the
 * Robolectric android-all jars the app builds and runs on. A SIP operation failed.
 */
public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}
