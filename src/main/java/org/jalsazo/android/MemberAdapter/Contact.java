/*
 * Mutable, Serializable contact record whose public fields start non-null: empty strings, type
 * user and status 6, which the list adapter treats as offline.
 */
package org.jalsazo.android.MemberAdapter;

import java.io.Serializable;

public class Contact implements Serializable {

    public Contact (){}

    public enum Type {
        user,invite,adfrind,room,chatroom
    }



    public Type type = Type.user;
    public String jid = "";
    public String name = "";
    public String subscription = "";
    public String statusText = "";
    public int status = 6;
    public String avatarHash = "";
    public String node = "";
}
