package org.jalsazo.android;

/**
 * One item of a service-discovery list: its jid, node and shown name.
 */
public class DiscoItem {
    private String jid;
    private String node;
    private String name;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
