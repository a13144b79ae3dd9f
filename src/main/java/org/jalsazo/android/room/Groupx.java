/*
 * Holds one room entry: its address, password, nickname and auto-join flag.
 */
package org.jalsazo.android.room;

public class Groupx {
    public String room = "";
    public String pass = "";
    public String nick = "";
    public Boolean isAutoJoin = false;

    public boolean isAutoJoin() {
        return isAutoJoin;
    }
}
