/*
 * log and dump print a tag line and then the message to standard out or error, but only when ON is
 * true.
 */
package org.jalsazo.android.talk;

public class Debug {
	public final static boolean ON = false;
	
	public static synchronized void log(String msg) {
		if (ON) {
			System.out.println("#D");
			System.out.println(msg);
		}
	}
	
	public static synchronized void dump(String msg) {
		if (ON) {
			System.err.println("#E");
			System.err.println(msg);
		}
	}
}
