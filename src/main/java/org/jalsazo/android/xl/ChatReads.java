/*
 * Plain mutable record of a jid, a cuont string, nick, password, affiliation, role and an
 * epoch-zero timestamp.
 */
package org.jalsazo.android.xl;

public class ChatReads {
    public
    String jid = "";
    public
    String cuont = "";
    public CommonTime timestamp = new CommonTime(0);

    public
    String nick;
    public
    String password;
    public
    int affiliation;
    public
    int role;
}
