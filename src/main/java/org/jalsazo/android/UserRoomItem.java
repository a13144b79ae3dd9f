package org.jalsazo.android;

/**
 * One row of a room's occupant list. An occupant's row holds the full jid room@conference/nick;
 * a row without a nick is not an occupant.
 */
public class UserRoomItem {
    private final String jid;

    public UserRoomItem(String jid) {
        this.jid = jid;
    }

    public boolean isEntry() {
        return jid.indexOf('/') > 0;
    }

    public String getJid() {
        return jid;
    }
}
