/*
 * Serializable record of a room entry with an id, date, room name, member text and photo int; the
 * constructor's room argument is stored as name and returned by getRoom, and only the date can
 * change afterwards.
 */
package org.jalsazo.android.room;

import java.io.Serializable;

public class Group implements Serializable {
    private long id;
    private String date, name;
    private String  member;
    private int	photo;

    public Group(long id, String date, String room, String member, int photo) {
        super();
        this.id = id;
        this.date = date;
        this.name = room;
        this.member = member;
        this.photo = photo;
    }

    public long getId() {
        return id;
    }
    public String getDate() {
        return date;
    }
    public String getRoom() {
        return name;
    }
    public void setDate(String date) {
        this.date = date;
    }
    public String getMember() {
        return member;
    }
    public int getPhoto() {
        return photo;
    }
}
