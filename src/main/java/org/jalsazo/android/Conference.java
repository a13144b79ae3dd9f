/*
 * Holds a joined room's jid, own nick and password. Only the nick can change after construction,
 * through setNick.
 */
package org.jalsazo.android;

/**
 * A room the account has joined, kept in MelodyService.getJoinedConferences.
 */
public class Conference {
    private String jid;
    private String nick;
    private String password;

    public Conference(String jid, String nick, String password) {
        this.jid = jid;
        this.nick = nick;
        this.password = password;
    }

    public String getJid() {
        return jid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPassword() {
        return password;
    }
}
