/*
 * Keeps the per-conversation message lists held by MelodyService in step with the message rows
 * stored through MelodyProvider's content URI. loadStory reads stored rows into ChatsDetails
 * objects and caches the list in the service. writeMessageNew appends to that cache, loading
 * recent history first when the cache is empty, then updates the contact-list entry, fires a
 * CHAT_MESSAGE_ADDED event and inserts a row for non-MUC messages. The ChatsDetails edit methods
 * each start a new thread that changes the matching cached items and then the newest stored row
 * with that JID and id, skipping storage for JIDs containing "conference". The MessageItem methods
 * work on the separate list from getMessageList and announce changes with a NEW_MESSAGE broadcast
 * instead of an event.
 */
package org.jalsazo.android;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.Contactx;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.Global;
import org.jalsazo.android.xl.CommonTime;

import other.melody.ejabberd.util.StringUtils;

/**
 * Every method is static and reaches shared state only through MelodyService.getInstance() and
 * Global, so the class holds no state of its own.
 */
public class MessageLog {

    /**
     * Returns the service's cached list for the friend with the stored rows appended in ascending
     * _id order. For a conference JID the cached list is returned unchanged. Stored rows are
     * appended to the list already cached rather than replacing it, which is why writeMessageNew
     * calls this only when that list is empty.
     */
    public static List<ChatsDetails> loadStory(final Contact friend, boolean fullHistory) {
      
    	MelodyService service = MelodyService.getInstance();
        List<ChatsDetails> messages = MelodyService.getInstance()
                .getMessageListNew(MelodyService.currentAccount, friend.jid);
            
        // A JID containing "conference" is treated as a group chat, and its messages are not read
        // from the provider here.
        if (!friend.jid.contains("conference")) { 
          
         
            String selection = "jid = ?";
            // Every stored row for this JID is selected in ascending _id order, so the position
            // arithmetic below counts from the oldest row.
            Cursor cursor = service.getContentResolver().query(MelodyProvider.CONTENT_URI, null, selection,
                    new String[] { friend.jid }, "_id");
            // The finally block closes the cursor even when a column read or the Reciv conversion
            // throws partway through the loop.
            try {
            // A null or empty cursor leaves both the returned list and the service cache
            // untouched.
            if (cursor != null && cursor.getCount() > 0) {
                        // Without the full history only the last 10 messages are loaded
                        if (cursor.getCount() > 10 && !fullHistory) {
                            // With 25 stored rows and fullHistory false, this moves to position 15, so
                            // rows 15 to 24 are read. With 10 or fewer rows, or with fullHistory true,
                            // reading starts at row 0.
                            cursor.moveToPosition(cursor.getCount() - 10);
                        } else {
                            cursor.moveToFirst();
                        }
                        // A do-while fits here because the cursor already sits on a row; the loop
                        // ends when moveToNext returns false after the last row.
                        do {
                        	
                            String id = cursor.getString(cursor.getColumnIndex("id"));
                            String type = cursor.getString(cursor.getColumnIndex("type"));
                            String body = cursor.getString(cursor.getColumnIndex("body"));
                            String time = cursor.getString(cursor.getColumnIndex("stamp"));
                            // The received column holds a Reciv constant name. Reciv.valueOf below
                            // throws for text that matches no constant, and also for null.
                            String reci = cursor.getString(cursor.getColumnIndex("received"));
                            String me = cursor.getString(cursor.getColumnIndex("me"));
                          String muc = cursor.getString(cursor.getColumnIndex("ismuc"));
                          int prog=cursor.getInt(cursor.getColumnIndex("progres"));
                            String uri = cursor.getString(cursor.getColumnIndex("uri"));
                            // Boolean.valueOf(String) yields true only for "true", ignoring case.
                            // The "true" and "false" strings written by writeMessageNew therefore
                            // read back correctly, while null or any other text reads as false.
                            boolean isfromme = Boolean.valueOf(me);
                            boolean ismuc = Boolean.valueOf(muc);
                            
                                     messages.add(new ChatsDetails(id, time,friend,body ,isfromme,type,ChatsDetails.Reciv.valueOf(reci), false, ismuc, null, null, uri,prog));
                        } while (cursor.moveToNext());
                        // The filled list is stored back so later getMessageListNew calls see the
                        // loaded history. This happens only when at least one row was read.
                        service.setMessageListNew(MelodyService.currentAccount, friend.jid,
                                messages);
           
            }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
       return messages;
       }

    /**
     * Adds one message to the friend's cached conversation, creates or refreshes its contact-list
     * entry, notifies listeners and, for non-MUC messages, inserts a stored row. The cache and the
     * event come before the insert, so a listener can react before the row exists in the provider.
     */
    public static void writeMessageNew(ChatsDetails message) {
       
    	MelodyService service = MelodyService.getInstance();
        List<ChatsDetails> newlist = service.getMessageListNew(MelodyService.currentAccount, message.getFriend().jid);
        // An empty cache triggers loading of the last 10 stored rows first. The new message is
        // then appended after that recent history instead of standing alone.
        if (newlist.isEmpty()) {
            newlist = loadStory(message.getFriend(), false);
        }
        newlist.add(message);
        service.setMessageListNew(MelodyService.currentAccount, message.getFriend().jid, newlist);

         // A missing contact entry is created with a name and type derived from the JID. An
         // existing entry only gets the latest text, timestamp and unread count.
         Contactx contact = Global.contactListenerx.getContact(message.getFriend().jid);
        if (contact == null) {
            contact = new Contactx();
            String name;
            
            // A conference JID with no resource part gets type room, a conference JID with a
            // resource gets type chatroom, and any other JID gets type user with the full JID as
            // its name.
            if (message.getFriend().jid.contains("conference") && StringUtils.parseResource(message.getFriend().jid)=="") { 
            	
            	name = StringUtils.parseName(message.getFriend().jid);
            	contact.type=Contactx.Type.room;
            	}else if( message.getFriend().jid.contains("conference") && StringUtils.parseResource(message.getFriend().jid)!=""){ 
				name = StringUtils.parseResource(message.getFriend().jid + "/"+StringUtils.parseName(message.getFriend().jid));
            	contact.type=Contactx.Type.chatroom;
            } else {
              name = message.getFriend().jid;
            	contact.type=Contactx.Type.user;
            }
            contact.jid = message.getFriend().jid;
            contact.name = name;
            contact.msg = message.getContent();
            contact.timestamp =  CommonTime.valueOf(message.getDate());
            // getUnreadCount receives the current count and its result becomes the new count.
            contact.count = service.getUnreadCount(message.getFriend().jid,contact.count);
            // New entries go through addContact and existing ones through updateContact.
            Global.contactListenerx.addContact(contact);
        } else {
        	contact.count = service.getUnreadCount(message.getFriend().jid,contact.count);
            contact.msg = message.getContent();
            contact.timestamp = CommonTime.valueOf(message.getDate());
            Global.contactListenerx.updateContact(contact);
        }
         // Listeners receive the JID in the bundle and the message itself as the payload.
         // editMessageNew and editMessageNewFile send the same event code with a null payload.
         Bundle b = new Bundle();
         b.putString("jid", message.getFriend().jid);
          Global.eventListener.sendEvent(EventListener.CHAT_MESSAGE_ADDED, "", b, message);
    		
    		
    		// Messages flagged as MUC are not inserted into the provider by this method.
    		if (!message.IsMUC()) {
                ContentValues values = new ContentValues();
                values.put("id",message.getId());
                values.put("type", message.getType());
                values.put("jid", message.getFriend().jid);
                values.put("stamp", message.getDate());
                values.put("body", message.getContent());
                // Booleans are stored as the strings "true" and "false", which loadStory parses
                // back with Boolean.valueOf.
                values.put("me",  message.isFromMe() ? "true" : "false");
                values.put("ismuc", message.IsMUC() ? "true" : "false");
                // Every row inserted here starts with received set to send, whatever the message's
                // own state. Later state changes reach the row through the edit methods.
                values.put("received", ChatsDetails.Reciv.send.name());
                values.put("uri", message.getUri());
                values.put("progres", message.getProg());
                // This calls getUnreadCount a second time, passing the count already updated above.
                // The stored "cot" is the result of this second call.
                values.put("cot", service.getUnreadCount(message.getFriend().jid,contact.count));
               
                service.getContentResolver().insert(MelodyProvider.CONTENT_URI, values);
            }

    }



    /**
     * Sets the delivery state of one message, first in the cached list and then in the newest
     * stored row with the same JID and id. The work runs on a new thread, so this returns at once
     * and the change lands later.
     */
    public static void editMessageNew(String jid, String id,final ChatsDetails.Reciv reciv) {
        final MelodyService service = MelodyService.getInstance();
        new Thread() {
            @Override
            public void run() {
                List<ChatsDetails> chats = service.getMessageListNew(MelodyService.currentAccount, jid);
                try {
                    // The list can be changed by other threads, so the loop walks a copy of it.
                    for (ChatsDetails item : new ArrayList<ChatsDetails>(chats)) {
                        // Items without an id cannot match and are skipped, so a null id never
                        // reaches equals.
                        if (item == null || item.getId() == null) {
                            continue;
                        }
                        // Every item with a matching id is updated, not only the first one.
                        if (item.getId().equals(id)) {
                            Log.e("fghjxxdddkk",item.getContent());
                            Log.e("fghjxxdddkk",reciv.name());
                          // The copied list holds the same item objects as the cache, so changing
                          // an item here changes the cached conversation too.
                          item.setReceived(reciv);
                           
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
                Bundle b = new Bundle();
                b.putString("jid", jid);
                 // The event goes out before the stored row is updated. A listener that rereads
                 // the provider at once may still see the old state, while the cached item is
                 // already changed.
                 Global.eventListener.sendEvent(EventListener.CHAT_MESSAGE_ADDED, "", b, null);
                
                
                // Conference JIDs are changed only in memory.
                if (!jid.contains("conference")) {
                    String selection = "jid = ? AND id = ?";
                    Cursor cursor = service.getContentResolver().query(MelodyProvider.CONTENT_URI, null,
                            selection, new String[] { jid, id }, "_id");
                    // When several rows share the id, moveToLast picks the one with the highest
                    // _id, and only that row is updated.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToLast();
                        String rowid = cursor.getString(cursor.getColumnIndex("_id"));

                                           
							 ContentValues values = new ContentValues();
	                            values.put("received", reciv.name());
	                            // The update targets that single row by its _id.
	                            service.getContentResolver().update(MelodyProvider.CONTENT_URI, values,
	                                    "_ID = '" + rowid + "'", null);
                                     

                    }
                    if (cursor != null) cursor.close();
                  }
               
               
            }
        }.start();

    }
   
    
    /**
     * Performs the same cache and storage update as editMessageNew but sends no CHAT_MESSAGE_ADDED
     * event, so listeners are not told of the change.
     */
    public static void editMessageRed(String jid, final String rid,final ChatsDetails.Reciv reciv) {
  
      
   final MelodyService service = MelodyService.getInstance();
   
    new Thread() {
        @Override
        public void run() {		
            
        List<ChatsDetails> chats = service.getMessageListNew(MelodyService.currentAccount, jid);
            try {
                for (ChatsDetails item : new ArrayList<ChatsDetails>(chats)) {
                    if (item == null || item.getId() == null) {
                        continue;
                    }
                    if (item.getId().equals(rid)) {
                    	item.setReceived(reciv);
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
            if (!jid.contains("conference")) {
            String selection = "jid = ? AND id = ?";
            
            Cursor cursor = service.getContentResolver().query(MelodyProvider.CONTENT_URI, null,
                    selection, new String[] { jid, rid }, "_id");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToLast();
                String rowid = cursor.getString(cursor.getColumnIndex("_id"));
                ContentValues values = new ContentValues();
                values.put("received", reciv.name());
                service.getContentResolver().update(MelodyProvider.CONTENT_URI, values,
                        "_ID = '" + rowid + "'", null);
            }
            if (cursor != null) cursor.close();
            }
        }
    }.start();
   }

    
  /**
   * Updates delivery state and progress for a file message in both the cache and storage. The
   * stored uri is replaced only when a non-null uri is given, so a progress-only call can pass
   * null to keep the saved one.
   */
  public static void editMessageNewFile(String jid,final String id,final ChatsDetails.Reciv reciv,int prog,final String uri) {
           final MelodyService service = MelodyService.getInstance();
           new Thread() {
               @Override
               public void run() {
                   List<ChatsDetails> chats = service.getMessageListNew(MelodyService.currentAccount, jid);
                   try {
                       for (ChatsDetails item : new ArrayList<ChatsDetails>(chats)) {
                           if (item == null || item.getId() == null) {
                               continue;
                           }
                           if (item.getId().equals(id)) {
                             item.setReceived(reciv);
                             // Only state and progress are set on the cached item; the uri reaches
                             // the stored row alone.
                             item.setProg(prog);
                              
                           }
                       }
                   } catch (ConcurrentModificationException e) {
                       e.printStackTrace();
                   }
                   
                   Bundle b = new Bundle();
                   b.putString("jid", jid);
                    Global.eventListener.sendEvent(EventListener.CHAT_MESSAGE_ADDED, "", b, null);
                   
                   if (!jid.contains("conference")) {
                       String selection = "jid = ? AND id = ?";
                       Cursor cursor = service.getContentResolver().query(MelodyProvider.CONTENT_URI, null,
                               selection, new String[] { jid, id }, "_id");
                       if (cursor != null && cursor.getCount() > 0) {
                           cursor.moveToLast();
                           String rowid = cursor.getString(cursor.getColumnIndex("_id"));

                                              
								 ContentValues values = new ContentValues();
		                            // String.valueOf on an enum gives its toString text, which
		                            // equals name() unless Reciv overrides toString.
		                            values.put("received",String.valueOf(reciv));
		                            values.put("progres",prog);
		                            if (uri!=null) {
		                            values.put("uri",uri);
		                            }
		                            service.getContentResolver().update(MelodyProvider.CONTENT_URI, values,
		                                    "_ID = '" + rowid + "'", null);
	                                     

	                    }
	                    if (cursor != null) cursor.close();
	                  }
	               
	               
	           }
	       }.start();

	   }
    
  
    
       /**
        * Works like editMessageRed: it updates the cached items and the newest stored row for the
        * id on a new thread and sends no event.
        */
       public static void sendreadmessage(String jid,final String id,final ChatsDetails.Reciv reciv) {
           final MelodyService service = MelodyService.getInstance();
           new Thread() {
               @Override
               public void run() {
                   List<ChatsDetails> chats = service.getMessageListNew(MelodyService.currentAccount, jid);
                   try {
                       for (ChatsDetails item : new ArrayList<ChatsDetails>(chats)) {
                           if (item == null || item.getId() == null) {
                               continue;
                           }
                           if (item.getId().equals(id)) {
                             item.setReceived(reciv);
                              
                           }
                       }
                   } catch (ConcurrentModificationException e) {
                       e.printStackTrace();
                   }
                   
                   if (!jid.contains("conference")) {
                       String selection = "jid = ? AND id = ?";
                       Cursor cursor = service.getContentResolver().query(MelodyProvider.CONTENT_URI, null,
                               selection, new String[] { jid, id }, "_id");
                       if (cursor != null && cursor.getCount() > 0) {
                           cursor.moveToLast();
                           String rowid = cursor.getString(cursor.getColumnIndex("_id"));

                                              
								 ContentValues values = new ContentValues();
		                            values.put("received",reciv.name());
		                            service.getContentResolver().update(MelodyProvider.CONTENT_URI, values,
		                                    "_ID = '" + rowid + "'", null);
	                                     

	                    }
	                    if (cursor != null) cursor.close();
	                  }
	               
	               
	           }
	       }.start();

	   }


    /**
     * Replaces the body of the newest stored row matching the JID and id, marks matching items in
     * the getMessageList list as send, and broadcasts NEW_MESSAGE. Nothing changes when no row
     * matches or the body is null or empty. The account selects only the in-memory list, since the
     * query filters by JID and id.
     */
    public static void editMessage(final String account, final String jid, final String id, final String body) {
        final MelodyService service = MelodyService.getInstance();
        new Thread() {
            @Override
            public void run() {
                String selection = "jid = ? AND id = ?";
                
                Cursor cursor = service.getContentResolver().query(MelodyProvider.CONTENT_URI, null,
                        selection, new String[] { jid, id }, "_id");

                if (cursor != null && cursor.getCount() > 0) {
                    // A null or empty body leaves the row and the cache untouched; the cursor is
                    // still closed at the end.
                    if (body != null && body.length() > 0) {
                        cursor.moveToLast();
                        String rowid = cursor.getString(cursor.getColumnIndex("_id"));
                        // The id, nick, type and stamp columns are read back and written again
                        // unchanged. Collapsed, received, form, bob and me are reset to fixed
                        // values alongside the new body.
                        String msgId = cursor.getString(cursor.getColumnIndex("id"));
                        String nick = cursor.getString(cursor.getColumnIndex("nick"));
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        String stamp = cursor.getString(cursor.getColumnIndex("stamp"));

                        // The cursor is closed as soon as its values are copied. The isClosed
                        // check at the end keeps it from being closed twice.
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put("type", type);
                        values.put("jid", jid);
                        values.put("id", msgId);
                        values.put("stamp", stamp);
                        values.put("nick", nick);
                        values.put("body", body);
                        values.put("collapsed", false);
                        values.put("received", MessageItem.Reciv.send.name());
                        values.put("form", "NULL");
                        values.put("bob", "NULL");
                        values.put("me", "me");

                        service.getContentResolver().update(MelodyProvider.CONTENT_URI, values,
                                "_ID = '" + rowid + "'", null);

                        // The cache is touched only after the stored row changed, and only the
                        // delivery state is set there; the cached body is not replaced.
                        List<MessageItem> messages = service.getMessageList(account, jid);
                        try {
                            for (MessageItem item : new ArrayList<MessageItem>(messages)) {
                                if (item == null || item.getId() == null) {
                                    continue;
                                }
                                if (item.getId().equals(id)) {
                                    item.setReceived(MessageItem.Reciv.send);
                                }
                            }
                        } catch (ConcurrentModificationException e) {
                            e.printStackTrace();
                        }
                        // Receivers get the changed conversation's JID in the jid extra.
                        service.sendBroadcast(new Intent("org.jalsazo.android.NEW_MESSAGE").putExtra("jid", jid));
                    }
                }
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
        }.start();

    }

    /**
     * Appends a MessageItem to the account's list for the JID, stores it and broadcasts
     * NEW_MESSAGE. Status and connection-status messages join the cache only when the chat is
     * already active and never open one, while any other type first makes the chat active. The
     * provider row is inserted for every type, even when the cache skipped the message.
     */
    public static void writeMessage(String account, String jid, MessageItem message) {
        MelodyService service = MelodyService.getInstance();
        List<MessageItem> newlist = service.getMessageList(account, jid);
        if (message.getType() == MessageItem.Type.status || message.getType() == MessageItem.Type.connectionstatus) {
            if (service.getActiveChats(account).contains(jid)) {
                newlist.add(message);
            }
        } else {
            if (!service.getActiveChats(account).contains(jid)) {
                service.addActiveChat(account, jid);
            }
            newlist.add(message);
        }
        // The list is written back even when nothing was appended to it.
        service.setMessageList(account, jid, newlist);

        ContentValues values = new ContentValues();
        values.put("type", message.getType().name());
        values.put("jid", jid);
        values.put("id", message.getId());
        values.put("stamp", message.getTime());
        values.put("nick", message.getName());
        values.put("body", message.getBody());
        values.put("collapsed", false);
        values.put("received", message.isReceived().name());
        values.put("form", "NULL");
        values.put("bob", "NULL");
        // The me column always holds the string "me" in these rows, which Boolean.valueOf in
        // loadStory would read as false.
        values.put("me", "me");

        service.getContentResolver().insert(MelodyProvider.CONTENT_URI, values);

        service.sendBroadcast(new Intent("org.jalsazo.android.NEW_MESSAGE").putExtra("jid", jid));
    }

    /**
     * Same steps as writeMessage, plus the vedio, vediodon and isved columns. vediodon always
     * starts false.
     */
    public static void writeMessagevedio(String account, String jid, MessageItem message) {
        MelodyService service = MelodyService.getInstance();
        List<MessageItem> newlist = service.getMessageList(account, jid);
        if (message.getType() == MessageItem.Type.status || message.getType() == MessageItem.Type.connectionstatus) {
            if (service.getActiveChats(account).contains(jid)) {
                newlist.add(message);
            }
        } else {
            if (!service.getActiveChats(account).contains(jid)) {
                service.addActiveChat(account, jid);
            }
            newlist.add(message);
        }
        service.setMessageList(account, jid, newlist);

        ContentValues values = new ContentValues();
        values.put("type", message.getType().name());
        values.put("jid", jid);
        values.put("id", message.getId());
        values.put("stamp", message.getTime());
        values.put("nick", message.getName());
        values.put("body", message.getBody());
        values.put("collapsed", false);
        values.put("received", message.isReceived().name());
        values.put("form", "NULL");
        values.put("bob", "NULL");
        values.put("me", "me");
        // The isved flag follows the same "true"/"false" string convention as the me and ismuc
        // columns of writeMessageNew.
        values.put("vedio", message.getvideo());
        values.put("vediodon", false);
        values.put("isved", message.isVed() ? "true" : "false");

        service.getContentResolver().insert(MelodyProvider.CONTENT_URI, values);

        service.sendBroadcast(new Intent("org.jalsazo.android.NEW_MESSAGE").putExtra("jid", jid));
    }

    /**
     * Same steps as writeMessage, plus the file, filedon and isfile columns. filedon always
     * starts false.
     */
    public static void writeMessagefile(String account, String jid, MessageItem message) {
        MelodyService service = MelodyService.getInstance();
        List<MessageItem> newlist = service.getMessageList(account, jid);
        if (message.getType() == MessageItem.Type.status || message.getType() == MessageItem.Type.connectionstatus) {
            if (service.getActiveChats(account).contains(jid)) {
                newlist.add(message);
            }
        } else {
            if (!service.getActiveChats(account).contains(jid)) {
                service.addActiveChat(account, jid);
            }
            newlist.add(message);
        }
        service.setMessageList(account, jid, newlist);

        ContentValues values = new ContentValues();
        values.put("type", message.getType().name());
        values.put("jid", jid);
        values.put("id", message.getId());
        values.put("stamp", message.getTime());
        values.put("nick", message.getName());
        values.put("body", message.getBody());
        values.put("collapsed", false);
        values.put("received", message.isReceived().name());
        values.put("form", "NULL");
        values.put("bob", "NULL");
        values.put("me", "me");
        // The isfile flag uses the same "true"/"false" strings as isved.
        values.put("file", message.getFile());
        values.put("filedon", false);
        values.put("isfile", message.IsFile() ? "true" : "false");

        service.getContentResolver().insert(MelodyProvider.CONTENT_URI, values);

        service.sendBroadcast(new Intent("org.jalsazo.android.NEW_MESSAGE").putExtra("jid", jid));
    }

    /**
     * Same steps as writeMessage, plus the ply, plyiodon and isply columns. plyiodon always
     * starts false.
     */
    public static void writeMessageplay(String account, String jid, MessageItem message) {
        MelodyService service = MelodyService.getInstance();
        List<MessageItem> newlist = service.getMessageList(account, jid);
        if (message.getType() == MessageItem.Type.status || message.getType() == MessageItem.Type.connectionstatus) {
            if (service.getActiveChats(account).contains(jid)) {
                newlist.add(message);
            }
        } else {
            if (!service.getActiveChats(account).contains(jid)) {
                service.addActiveChat(account, jid);
            }
            newlist.add(message);
        }
        service.setMessageList(account, jid, newlist);

        ContentValues values = new ContentValues();
        values.put("type", message.getType().name());
        values.put("jid", jid);
        values.put("id", message.getId());
        values.put("stamp", message.getTime());
        values.put("nick", message.getName());
        values.put("body", message.getBody());
        values.put("collapsed", false);
        values.put("received", message.isReceived().name());
        values.put("form", "NULL");
        values.put("bob", "NULL");
        values.put("me", "me");
        // The isply flag uses the same "true"/"false" strings as isved and isfile.
        values.put("ply", message.getply());
        values.put("plyiodon", false);
        values.put("isply", message.isPly() ? "true" : "false");

        service.getContentResolver().insert(MelodyProvider.CONTENT_URI, values);

        // As in the other MessageItem write methods, the broadcast follows the insert, so a
        // receiver that rereads the provider finds the new row.
        service.sendBroadcast(new Intent("org.jalsazo.android.NEW_MESSAGE").putExtra("jid", jid));
    }
}
