/*
 * Serializable value holder for a chat entry: the constructor sets all nine fields at once and the
 * getters read them back. Only statusicon, sub, node and profail are public and can change
 * afterwards. The Type enum lists user, invite and adfrind, and user is just the field's initial
 * value before the constructor overwrites it.
 */
package org.jalsazo.android.MemberAdapter;

import java.io.Serializable;

public class Chatz implements Serializable {
    public enum Type {
        user,invite,adfrind
    }

    public int statusicon;//image
    private String name; // name
    private String jid; // jid
    private String status; // status
    public String sub;
    private long id;
    public String node;
    private Type type = Type.user;
    public String profail;

    public String getProfail() {
        return profail;
    }

    public Chatz(long id, String name, String jid, String status, int statusicon, Type type,String node,String sub,String profail) {
        this.id = id;
        this.name = name;
        this.jid = jid;
        this.status = status;
        this.statusicon = statusicon;
        this.type = type;
        this.node = node;
        this.sub = sub;
        this.profail = profail;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJid() {
        return jid;
    }

    public String getStatus() {
        return status;
    }

    public int getStatusIcon() {
        return statusicon;
    }

    public Type getType() {
        return type;
    }

    public String getNode() {
        return node;
    }

    public String getSub() {
        return sub;
    }
}
