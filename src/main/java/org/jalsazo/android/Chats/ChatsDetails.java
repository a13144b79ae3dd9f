/*
 * Keeps one message as a record for the chat screen. The constructor sets all thirteen fields.
 * Afterwards only the delivery state, the uri, the progress value and the selection flag can
 * change, through their four setters. SendToActivity builds one for a forwarded text with a
 * millisecond id and a Tools.GetTime stamp, then hands it to MelodyService.sendMessageNew.
 */
package org.jalsazo.android.Chats;

import org.jalsazo.android.MemberAdapter.Contact;

/**
 * One chat message as the chat screen shows it. type is "msg", "img", "audio" or "status"; nick
 * and msgColor are set for room messages only.
 */
public class ChatsDetails {

    /**
     * none = waiting or failed, send = reached the server, stlam = delivered (receipt), red = read.
     * Stored in the msg table by name.
     */
    public enum Reciv {
        none, send, stlam, red
    }

    private String id;
    private String date;
    private Contact friend;
    private String content;
    private boolean fromMe;
    private String type;
    /**
     * The state the caller passes in holds until setReceived replaces it. SendToActivity starts a
     * forwarded text at send.
     */
    private Reciv received;
    /**
     * Selection is only a flag for the screen. select() sets it without touching any other field.
     */
    private boolean selected;
    private boolean isMuc;
    private String msgColor;
    private String nick;
    /**
     * For a plain text SendToActivity leaves uri null and prog at 0. Both can be changed after
     * creation through setUri and setProg.
     */
    private String uri;
    private int prog;

    public ChatsDetails(String id, String date, Contact friend, String content, boolean fromMe, String type,
                        Reciv received, boolean selected, boolean isMuc, String msgColor, String nick, String uri,
                        int prog) {
        this.id = id;
        this.date = date;
        this.friend = friend;
        this.content = content;
        this.fromMe = fromMe;
        this.type = type;
        this.received = received;
        this.selected = selected;
        this.isMuc = isMuc;
        this.msgColor = msgColor;
        this.nick = nick;
        this.uri = uri;
        this.prog = prog;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public Contact getFriend() {
        return friend;
    }

    public String getContent() {
        return content;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public String getType() {
        return type;
    }

    public Reciv getReceived() {
        return received;
    }

    public void setReceived(Reciv received) {
        this.received = received;
    }

    /**
     * Returns the isMuc flag as constructed. Nothing in this class changes it afterwards.
     */
    public boolean IsMUC() {
        return isMuc;
    }

    public String getMsgColor() {
        return msgColor;
    }

    public String getNick() {
        return nick;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getProg() {
        return prog;
    }

    public void setProg(int prog) {
        this.prog = prog;
    }

    public boolean isSelected() {
        return selected;
    }

    public void select(boolean selected) {
        this.selected = selected;
    }
}
