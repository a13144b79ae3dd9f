/*
 * Mutable record of a room jid, a cout counter and an epoch-zero timestamp.
 */
package org.jalsazo.android.xl;

public class Room {
    public
    String jid = "";
    public
    CommonTime timestamp = new CommonTime(0);
    public
    int cout = 0;
}
