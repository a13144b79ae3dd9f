/*
 * Holds one presence status for a full jid; the constructor sets empty strings and a fresh
 * CommonTime instead of null.
 */
package org.jalsazo.android.talk;

public class StatusInfo {
    public int status;
    public String fulljid;
    public String statusText;
    public CommonTime timestamp;
    boolean video;
    boolean voice;
    int priority;
    int sortId;
    
    public StatusInfo() {
        fulljid = "";
        statusText = "";
        timestamp = new CommonTime();
    }
}
