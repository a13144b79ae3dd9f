/*
 * Holds one history line. The name, time and body default to empty, the type to message and the
 * state to none. The id is the creation time in milliseconds. toString turns the item into one
 * export line.
 */
package org.jalsazo.android;

/**
 * The older message model: one line of a chat's stored history, used by the MessageItem writers
 * of MessageLog and by the history export.
 */
public class MessageItem {

    public enum Type {
        message, status, connectionstatus
    }

    /**
     * Has the same constant names as ChatsDetails.Reciv but is a separate enum type, so values of
     * the two cannot be assigned to each other.
     */
    public enum Reciv {
        none, send, stlam, red
    }

    private String account;
    private String jid;
    private String id;
    private String name = "";
    private Type type = Type.message;
    private String time = "";
    private String body = "";
    private Reciv received = Reciv.none;
    private String video;
    private String file;
    private String ply;

    public MessageItem(String account, String jid) {
        this.account = account;
        this.jid = jid;
        // The id is the construction time in milliseconds as text, so two items created in the
        // same millisecond get the same id.
        this.id = Long.toString(System.currentTimeMillis());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns the delivery state rather than a boolean. It stays none until setReceived is called.
     */
    public Reciv isReceived() {
        return received;
    }

    public void setReceived(Reciv received) {
        this.received = received;
    }

    public String getvideo() {
        return video;
    }

    public boolean isVed() {
        return video != null;
    }

    public String getFile() {
        return file;
    }

    public boolean IsFile() {
        return file != null;
    }

    public String getply() {
        return ply;
    }

    public boolean isPly() {
        return ply != null;
    }

    /**
     * One line of an exported history: "[time] name: body".
     */
    @Override
    public String toString() {
        // With time "12:00", name "me" and body "hi" this gives "[12:00] me: hi" and a newline. An
        // item left at its defaults gives "[] : " and a newline.
        return "[" + time + "] " + name + ": " + body + "\n";
    }
}
