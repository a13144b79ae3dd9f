/*
 * Receives each EventListener event whose code shares a bit with this observer's mask.
 */
package org.jalsazo.android.talk;

import android.os.Bundle;

import org.jalsazo.android.Chats.ChatsDetails;

public interface EventObserver {
	public void onEvent(int event, String name, Bundle data, ChatsDetails file);
}
