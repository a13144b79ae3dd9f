/*
 * Handles every incoming XMPP packet for one account by treating it as a Message and deciding what
 * it is. Errors and typing states become events, delivery receipts are answered or recorded, and
 * read markers are recorded. Bodies are then routed by message type: group chat goes to
 * processGroupchatMessage, and chat, normal or headline goes to processChatMessage. Both make sure
 * a Contact exists, store the message through MessageLog and may raise a notification.
 * Property-named "test" and "mael" messages are answered or shown on the profile page instead of
 * being stored. Outgoing sounds run on a DispatchQueue with one lazily built SoundPool.
 */
package org.jalsazo.android.list;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.MemberAdapter.profail.PageProfailShow;
import org.jalsazo.android.MessageLog;
import org.jalsazo.android.Notify;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.DispatchQueue;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.Global;

import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.ReceiptExtension;

public class MsgListener implements PacketListener 
	{

	
	private Context context;
	private  String account;
	private XMPPConnection connection;
	private SharedPreferences prefs;
	private MelodyService service;
	private AlarmManager alarmManager;
	/**
	 * Single worker queue for sound playback; playOutChatSound touches soundPool, the load flags
	 * and lastSoundOutPlay only from runnables posted here.
	 */
	private DispatchQueue notificationsQueue = new DispatchQueue("notificationsQueue");
    private SoundPool soundPool;
    private int soundIn;
    private boolean soundInLoaded;
    private int soundOut;
    private boolean soundOutLoaded;
    private int soundRecord;
    private boolean soundRecordLoaded;
 protected AudioManager audioManager;

 
	/**
	 * Holds the text of a message from the fixed service jid that contained "your funds", with
	 * that phrase removed; being static, it is shared by all listeners.
	 */
	public static  String Nkat="";
	List<ChatsDetails> list = new ArrayList<>();

	/**
	 * service is captured once here, so MelodyService.getInstance() must already return the
	 * running service before any packet arrives.
	 */
	public MsgListener(Context context, XMPPConnection connection, String account)
		{
		 this.context=context;
		 this.connection=connection;
		 this.account=account;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.service= MelodyService.getInstance();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
	@Override
    public void processPacket(Packet packet) {
       
        // The cast assumes only Message packets reach this listener; any other Packet type throws
        // ClassCastException.
        Message message = (Message) packet;
        String from = message.getFrom();
        String packetId = message.getPacketID();

        String  jid= StringUtils.parseBareAddress(from).toLowerCase();
		String type = message.getType().name();
        String body =  message.getBody();
        String idm=Long.toString(System.currentTimeMillis());
		 // The local id is the packet id when one is present, otherwise the current time in
		 // milliseconds.
		 if ( !(packetId == null || packetId.isEmpty())) {
			idm=packetId;
		 }	
	     // Non-digits are stripped so the id is numeric text, e.g. "ab12-3" becomes "123"; an id
	     // with no digits becomes the empty string.
	     idm= idm.replaceAll("\\D+","");
 // Errors whose text is longer than one character are raised as MSG_ERROR. Processing continues,
 // but the chat-state and receipt branches skip error types and no body branch matches "error".
 if (type.equals("error")){
    if(message.getError().getMessage()!=null){	if(message.getError().getMessage().length()>1){
	Bundle b = new Bundle();
				b.putString("msg", message.getError().getMessage());
				Global.eventListener.sendEvent(EventListener.MSG_ERROR,"MSG_ERROR", b, null);
	}}}

	PacketExtension readMarker =  message.getExtension("reding");
	PacketExtension chatStateExtension =  message.getExtension("http://jabber.org/protocol/chatstates");
		    
	 if (chatStateExtension != null && !type.equals("error")) {
			 ChatState state= null;
			  // Typing states are tracked only for one-to-one contacts; jids present in the
			  // account's conference map are skipped.
			  if(!service.getConferencesHash(account).containsKey(jid)){ 
				  try{
					  // If valueOf throws for an unknown element name, the exception is swallowed
					  // and state stays null, so no CHAT_STATE event is sent.
					  state = ChatState.valueOf(chatStateExtension.getElementName());
			          service.getRoster(account).setChatState(jid, state);
				
						}catch(Exception e){}
				 
				  if (state != null) {
				   	Bundle b = new Bundle();
				 	b.putString("state", state.name());	 
						 b.putString("jid",jid);
						Global.eventListener.sendEvent(EventListener.CHAT_STATE,"shatstat", b, null);
				  }

				  }
			if (state == ChatState.active);

		}
	 
 
 
 ReceiptExtension     receipt =     (ReceiptExtension) message.getExtension("urn:xmpp:receipts");
 if (receipt != null && !type.equals("error")) {
	 // Conference occupants are addressed by their full jid
	 if(from.contains("conference") &&  !StringUtils.parseResource(from).equals("")){
		 jid=from;} 
	String elementName = receipt.getElementName();
	// A receipt request is answered with the sender's packet id, or with the digits-only local id
	// when the sender gave none.
	if(elementName.equals("request")){
		service.sendReceivedPacket(connection, jid, packetId == null || packetId.isEmpty() ? idm : packetId);

	}else  if(elementName.equals("received")){
		String receivedId = receipt.getId();
		if(receivedId!=null){
			if(receivedId.isEmpty()){}
		}
		
		// A delivery receipt marks the stored message as stlam, matched by idm (the digits of this
		// packet's id), and ends processing.
		MessageLog.editMessageNew(jid,idm,ChatsDetails.Reciv.stlam);
		return;
	}
	
 }
 
 
 
// A read marker plays the outgoing sound and marks the message red by idm, then stops. It is
// checked after receipts, so a packet carrying a received receipt never reaches here.
if(readMarker != null){
    	playOutChatSound();
	MessageLog.editMessageNew(jid,idm,ChatsDetails.Reciv.red);
	return;
	}
 
	   // Group chat messages are stored only when they have a non-empty body.
	   if (type.equals("groupchat")){   
		          if (body != null && body.length() > 0){
		  processGroupchatMessage(message);  
		          } 
	   }else if (type.equals("chat") || type.equals("normal") || type.equals("headline")) {
	    	// Property names are matched through their string form, so any name containing "mael",
	    	// such as "mael12", takes this branch.
	    	if((message.getPropertyNames()+"").contains("mael")){

					// Profile page views are updated on the main looper, and only when the thread
					// is longer than one character. After 900 ms the property text with "mael"
					// removed goes into the number field, and the thread goes into frindmail.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if(message.getThread()!=null) {
								if (message.getThread().length() > 1) {
									try {
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {
												PageProfailShow.frindnumber.setText((message.getPropertyNames() + "").replaceAll("mael", ""));
												PageProfailShow.frindmail = message.getThread();
												PageProfailShow.addfrind.setEnabled(true);

												PageProfailShow.mWaveDrawable.stop();
												PageProfailShow.frindnumber.setCompoundDrawables(null, null, null, null);
											}
										}, 900);
									}catch (NullPointerException e){e.printStackTrace();}
								}}}});


	    }else if((message.getPropertyNames()+"").contains("test")){

			// A "test" probe is answered with a normal message whose property is "mael" plus the
			// current account's roster size (12 entries gives "mael12"). Its thread carries the
			// current account. The reply is sent on a new thread and nothing is stored.
			int entryCount =service.getRoster(MelodyService.currentAccount).getEntryCount();
			Message newMessage =new Message(message.getFrom(), Message.Type.normal);
			String packetIDz = Long.toString(System.currentTimeMillis());
			newMessage.setProperty("mael"+entryCount,4);
			newMessage.setThread(MelodyService.currentAccount);
			newMessage.setPacketID(packetIDz);

			final Message finalnewMessage = newMessage;
			Thread convThread = new Thread()
			{
				@Override
				public void run()
				{
					// Uses the connection for MelodyService.currentAccount, not this listener's
					// account, and sends only once it has a logged-in user.
					XMPPConnection mConnections = service.getConnection(MelodyService.currentAccount);

					if (mConnections != null && mConnections.getUser() != null)
					{

						mConnections.sendPacket(finalnewMessage);
					}
				}
			};
			convThread.start();
			return;
		}else if(message.getBody() != null && message.getBody().length() > 0){
	      	processChatMessage(message, type ,idm);
	    }}  
	}
	private void processGroupchatMessage(Message message) {
    String from = message.getFrom();
    String text = message.getBody();

    String packetId =  message.getPacketID();
    		
    if (packetId == null || packetId.isEmpty()) {
			packetId =	Long.toString(System.currentTimeMillis());
   		}		 
	// The digits of the packet id become the stored id. If none remain or the number overflows a
	// long, parseLong throws and the current time is used, so "abc" gives the clock value.
	long packId = 0;
	try {
		packId = Long.parseLong(packetId.replaceAll("[\\D]", ""));
	} catch (NumberFormatException nfe) {
		packId = System.currentTimeMillis();
	}		
		
		
    String ids =packId+"";

	String nickname = StringUtils.parseResource(from);
	
    
    String rJid = StringUtils.parseBareAddress(from);
    String msgColor =  message.getThread(); 
    String me =(context.getResources().getString(R.string.Me));
    String msgType = "msg";
    // Only file types containing "audio" or "img" replace the default "msg" type; any other file
    // type is stored as a plain message.
    if (message.getFileType() != null) {  
        if (message.getFileType().contains("audio")) {
            msgType = message.getFileType();
        } else if (message.getFileType().contains("img")) {
            msgType = message.getFileType();
        }
    }
    
	  // Our own message echoed back by the room
    String personalNickname = (service.getConferencesHash(account).containsKey(rJid)) ? service.getConferencesHash(account).get(rJid).getNickname() : me;
    // Rooms missing from the conference map fall back to the localized Me string as our nickname.
    // On a match, the stored message is marked stlam by its raw packetId rather than being stored
    // again.
    if(personalNickname.equals(nickname)) {
        Log.e("fghjxx", personalNickname);

    	MessageLog.editMessageNew(rJid,packetId,ChatsDetails.Reciv.stlam);
    	return;
    }
    
    // A room Contact is created the first time the bare room jid is seen, so the getContact call
    // below returns it.
    if(Global.contactListener.getContact(rJid)==null){
        Contact contact = new Contact();
	 contact.jid = rJid; contact.type = Contact.Type.room;
	 Global.contactListener.addContact(contact);  

    }
    Contact contact =Global.contactListener.getContact(rJid);
    
    
	// The message is stored under ids, the digits-only form, while the echo check above matches on
	// the raw packetId.
	MessageLog.writeMessageNew(new ChatsDetails(ids , Tools.GetTime(), contact, text, false, msgType, ChatsDetails.Reciv.none, false, true, msgColor, nickname ,  message.getFile() , 0));
	
    // A notification fires when the body contains our nickname anywhere; the nickname "sam" also
    // matches "samuel".
    if (text.contains(personalNickname)) { 
            Notify.messageNotify(this.account, from, Notify.Type.Direct,  nickname+":"+text, null, null, null, null, null);
    }
    
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){											 	
	    	// Text from one fixed nickname is parsed as follows: the part after the first colon,
	    	// its second space-separated word, then the piece before the first "8". For example,
	    	// "a:b c8d" gives "c". That value is sent as EL_TMEYZ with the room jid, and text
	    	// lacking a colon or a second word makes the array access throw.
	    	if(nickname.equals("التميز")){
	    	Intent intent = new Intent("org.jalsazo.android.CONNECTION_RECONNECT");
				if (text != null)  {
					String[] parts = text.split(":"); 
					String[] part = parts[1].split(" "); 
					String[] part2 = part[1].split("8"); 
					   	Bundle b = new Bundle();
			 	b.putString("nick", part2[0]);	 
						 b.putString("room", rJid);
						Global.eventListener.sendEvent(EventListener.EL_TMEYZ,"TMAYZ", b, null);
				}}}   
	}

	private void processChatMessage(Message message, String type ,String idm) {
        	String from = message.getFrom();
            String text = message.getBody();
			String jid= StringUtils.parseBareAddress(from).toLowerCase();
				
	   	
			String rJid = StringUtils.parseBareAddress(from).toLowerCase();
			PacketExtension img = message.getExtension("img");
			PacketExtension ved = message.getExtension("ved");
			PacketExtension file = message.getExtension("file");
			PacketExtension ply = message.getExtension("ply");

// Messages whose bare jid is a known conference are private messages from a room occupant and are
// keyed by the full jid below.
boolean fromRoom= service.getConferencesHash(account).containsKey(rJid);
		// From the fixed service jid, text containing "your funds" only updates Nkat. When
		// "zngarmsg" is on, normal-type messages from that jid are dropped.
		if (jid.equals("melodychat.example")) {
			if (text != null && text.length() > 1) {
				if (text.contains("your funds")) {
					Nkat = text.replaceAll("your funds", "");
					return;
				}
				if (prefs.getBoolean("zngarmsg", false)) {
					if(type.equals("normal")) {
						return;
					}
				}
			}
		}
			// Messages carrying a jabber:x:conference extension are neither stored nor counted.
			if( message.getExtension("jabber:x:conference") != null   ){
		return;
		}

		// When "nutmsgz" is on, each incoming chat is answered with a fixed notice on a new thread
		// and is neither stored, counted nor notified.
		if (prefs.getBoolean("nutmsgz", false)) {

			Message newMessage = new Message(rJid, Message.Type.chat);
			String packetID = Long.toString(System.currentTimeMillis());
			newMessage.setBody("الدردشة الخاصة مغلقة حاليا\nمن الطرف الاخر");
			newMessage.setPacketID(packetID);
			newMessage.setSubject("تنبيه:");
			final Message finalnewMessage = newMessage;
			Thread convThread = new Thread() {
				public void run() {
					if (connection != null && connection.getUser() != null)
						connection.sendPacket(finalnewMessage);
				}
			};
			convThread.start();
			return;

		} else {

			// The unread count grows only when the sender is not the chat currently open.
			if (!service.getCurrentJid().equals(rJid))
				service.addMessagesCount(account, rJid);

			if (fromRoom == true) {
				// Occupant contacts use the full jid with resource and the chatroom type, so each
				// occupant gets its own entry.
				if(Global.contactListener.getContact(from)==null){
					 Contact contact = new Contact();
					 contact.jid = from; contact.type = Contact.Type.chatroom;
					 Global.contactListener.addContact(contact);
				}
				Contact contact =Global.contactListener.getContact(from);

				String msgType = "msg";
				if (message.getFileType() != null) {  
			        if (message.getFileType().contains("audio")) {
			            msgType = message.getFileType();
			        } else if (message.getFileType().contains("img")) {
			            msgType = message.getFileType();
			        }
			    }
			
				MessageLog.writeMessageNew(new ChatsDetails(idm, Tools.GetTime(), contact, text, false, msgType, ChatsDetails.Reciv.none, false, false, null, null,  message.getFile() , 0));
				
				Notify.messageNotify(this.account, from, Notify.Type.Chat, text,img,ved,file,ply,contact);
			}else{
				if(Global.contactListener.getContact(rJid)==null){
					 Contact contact = new Contact();
					 contact.jid = rJid;
					 Global.contactListener.addContact(contact);
				}
				Contact contact =Global.contactListener.getContact(rJid);

				String msgType = "msg";
				if (message.getFileType() != null) {  
			        if (message.getFileType().contains("audio")) {
			            msgType = message.getFileType();
			        } else if (message.getFileType().contains("img")) {
			            msgType = message.getFileType();
			        }
			    }
				
				
				MessageLog.writeMessageNew(new ChatsDetails(idm, Tools.GetTime(), contact, text, false, msgType, ChatsDetails.Reciv.none, false, false, null, null,  message.getFile() , 0));

				// Ordinary chats notify with the bare jid, whereas room occupants above notify
				// with the full jid.
				Notify.messageNotify(this.account, rJid, Notify.Type.Chat,  text,img,ved,file,ply,contact);
			}}
	}


	/**
	 * Plays the outgoing sound unless the ringer is silent; if the ringer query throws, the error
	 * is ignored and the sound is still queued.
	 */
	public void playOutChatSound() {
		try {
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				return;
			}
		}catch(Exception e){}
		notificationsQueue.postRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					// Calls within 100 ms of the last play are dropped, so a burst of read markers
					// gives a single sound.
					if(Math.abs(System.currentTimeMillis() - lastSoundOutPlay) <= 100) {
						return;
					}
					lastSoundOutPlay = System.currentTimeMillis();
					// The pool is built on first use. load returns an id before the sample is
					// ready, so the listener plays each sample once loading succeeds (status 0),
					// which covers the first call.
					if(soundPool == null) {
						soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
						soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
							@Override
							public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
								if (status == 0) {
									try {
										soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
									}catch (Exception e){}
								}
							}
						});
					}
					// soundOutLoaded keeps a failed load that returned 0 from being retried on
					// every call.
					if(soundOut == 0 && !soundOutLoaded) {
						soundOutLoaded = true;
						soundOut = soundPool.load(service, R.raw.sound_out, 1);
					}
					if(soundOut != 0) {
						soundPool.play(soundOut, 1.0f, 1.0f, 1, 0, 1.0f);
					}
				} catch(Exception e){}
			}
		});
	}

	private long lastSoundPlay;
	/**
	 * Time of the last outgoing sound play, compared with the clock before each play.
	 */
	private long lastSoundOutPlay;
}
