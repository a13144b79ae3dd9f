/*
 * Backs a list view of recent conversations, newest first. notifyDataSetChanged sorts the shared
 * Contactx list by timestamp and reverses it. It then copies the rows that pass the text filter or
 * the hide-offline preference into a separate visible list, which every count, item and position
 * call reads. getView binds each visible row: a bold message preview or a chat-state label, the
 * last time, a presence icon from Global.contactListener or MelodyService, a Glide-loaded avatar
 * and an unread counter. Tapping the avatar opens room details or the profile page.
 */
package org.jalsazo.android.MemberAdapter.ChatsAdeqter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.Constants;
import org.jalsazo.android.IconPicker;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.MemberAdapter.profail.PageProfailShow;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.room.Groupx;
import org.jalsazo.android.room.Rooms;
import org.jalsazo.android.talk.Global;
import org.jalsazo.android.talk.JalsaZoApp;
import org.jalsazo.android.talk.PlatformUtils;
import org.jalsazo.android.xl.CommonTime;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;

public class ContactListAdapterx extends ArrayAdapter<Contactx>{
    /**
     * The list handed to ArrayAdapter; notifyDataSetChanged sorts and reverses it in place, so the
     * caller's list order changes too.
     */
    private List<Contactx> mList;
    /**
     * Rows actually shown, rebuilt from mList on each notifyDataSetChanged; positions given to
     * getView and getItem index into this list, not mList.
     */
    private List<Contactx> mVisibleList;
    private Activity ctx;
    
    /**
     * Lower-case filter text set by setFilter, matched as a substring of a contact's name or jid.
     */
    private String mFilter = "";
    private String mFilterS1 = "";
    private String mFilterS2 = "";
    private String mFilterS3 = "";
    private String mFilterS4 = "";
    
    private boolean mShowOffline;
    private boolean mShowPhone;
    private boolean mShowContactType = true;
    /**
     * True while mFilter is non-empty; the filter then replaces the room and hide-offline rules.
     */
    private boolean mIsFiltered;
    private SharedPreferences prefs;
    public static RelativeLayout avroomlyut;
	private int fontSize;
	private int statusSize;
	ChatState state = null;
	private IconPicker iconPicker;
	private CommonTime time;
	Roster roster;
	private  MelodyService service = MelodyService.getInstance();
	private IconPicker ip = service.getIconPicker();
    public ContactListAdapterx (List<Contactx> pList, Activity pContext, boolean pShowOffline, boolean pShowPhone){
        super(pContext, R.layout.contact_list_row, pList);
        // Falls back to a new IconPicker when the service has none, since getView draws presence
        // icons through ip.
        ip = (ip == null) ? new IconPicker(pContext) : ip;
        mList = pList;
		ctx = pContext;
		mVisibleList = new ArrayList<Contactx>();
		mShowOffline = pShowOffline;
		mShowPhone = pShowPhone;
		iconPicker = service.getIconPicker();
		prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
		// The default size is parsed first so that a preference that is not a number leaves it in
		// place; statusSize is then three points smaller, e.g. 14 gives 11.
		fontSize = Integer.parseInt(pContext.getResources().getString(R.string.DefaultFontSize));
		try {
			fontSize = Integer.parseInt(prefs.getString("FontSize", pContext.getResources().getString(R.string.DefaultFontSize) ));
		}catch (NumberFormatException e) {
		}
		statusSize = fontSize - 3;
        // Fills mVisibleList at once so the adapter has rows before any later refresh.
        this.notifyDataSetChanged();
    }
    
    public void notifyDataSetChanged() {
    	if (mList != null) {
    		try {
    			// An ascending timestamp sort followed by reverse gives newest first; a Contactx
    			// whose timestamp is null can throw NullPointerException, which is caught below.
    			Collections.sort(mList,new StringComparator());
    			Collections.reverse(mList);
	    		mVisibleList.clear();
	    		Contact contact;
	    		// With hideOffline on, a non-room contact stays only if Global.contactListener
	    		// knows its jid and its status is not 6, so unknown jids are hidden as well.
	    		boolean hideOffline = prefs.getBoolean("hideOffline", false);
	    		for (Contactx c : mList) {
	    			if (mIsFiltered) {
	    				if  (matchFilter(c)) {
	    					mVisibleList.add(c);
	    				}
	    			}else if((c.type == Contactx.Type.chatroom)||(c.type == Contactx.Type.room)){
	    				mVisibleList.add(c);
	    			} else {
		    			if(hideOffline){
			    			contact = Global.contactListener.getContact(c.jid);
			    				if(contact!=null){
			    					// status 6 is offline
			    					if(contact.status!=6)
			    					mVisibleList.add(c);
			    				}
		    			}else mVisibleList.add(c);
	    			}
	    		}
    		} catch (ArrayIndexOutOfBoundsException e){
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
    			e.printStackTrace();
    		} catch (ConcurrentModificationException e) {
    			e.printStackTrace();
    		} catch (NullPointerException e) {
    			e.printStackTrace();
    		}
    	}
        // Runs even when mList is null or the rebuild stopped part-way, so the view redraws from
        // whatever mVisibleList holds.
        super.notifyDataSetChanged();
    }   
 
    public static class StringComparator implements Comparator<Contactx> {
    	public int compare(Contactx l, Contactx r) {
    		// Orders by CommonTime's own compareTo; notifyDataSetChanged reverses the result.
    		return l.timestamp.compareTo(r.timestamp);
    	}
    	}
   
    public int getCount() {
        return mVisibleList.size();
    }
    
    @Override
    public Contactx getItem(int index) {
    	return mVisibleList.get(index);
    }
    
    @Override
    public long getItemId(int position) {
    	// Ids are just the visible position, so they change whenever sorting or filtering moves a
    	// row.
    	return position;
    }
    
    @Override
    public int getPosition(Contactx c) {
    	return mVisibleList.indexOf(c);
    }
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder;
		// New rows inflate member_adaqterx and cache their views in a ViewHolder tag; a recycled
		// view without a tag is returned unbound.
		if(convertView == null)
		{
			viewHolder = new ViewHolder();
			LayoutInflater inflater =(LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.member_adaqterx, parent, false);
			viewHolder.name = (TextView)PlatformUtils.findView(convertView, R.id.namex);
			viewHolder.name.setTextSize(fontSize+1);
			viewHolder.counter = (TextView)PlatformUtils.findView(convertView, R.id.counter);
			viewHolder.status_text = (TextView)PlatformUtils.findView(convertView, R.id.statusx);
			viewHolder.status_text.setTextSize(statusSize);
			viewHolder.status = (ImageView)PlatformUtils.findView(convertView, R.id.status_iconx);
			viewHolder.msg_icon = (ImageView)PlatformUtils.findView(convertView, R.id.msg_icon);
			viewHolder.avatar = (ImageView)PlatformUtils.findView(convertView, R.id.contactlist_picpx);
			viewHolder.contactType = (TextView)PlatformUtils.findView(convertView, R.id.capsx);
			viewHolder.sub = (TextView)PlatformUtils.findView(convertView, R.id.buth);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			if(viewHolder == null) { 
				return convertView; 
			}
		}
		//Get data information:
		final Contactx c = mVisibleList.get(position);
		String jid = c.jid;

    	String preview="";
    	// Messages over 50 characters are cut to 47, e.g. 60 characters show the first 47;
    	// messages of 50 or fewer are shown whole.
    	if(c.msg.length()>50){
    		preview = c.msg.substring(0, 47);
    	}else preview = c.msg;
		// The chat state for this jid comes from the current account's roster and chooses which
		// status line is shown below.
		roster = service.getRoster(MelodyService.currentAccount);
		if(roster!=null)state = roster.getChatState(jid);
    	SpannableStringBuilder sb = new SpannableStringBuilder();
    	  sb.append(preview);
          // A string's indexOf in itself is 0, so the bold span covers the whole preview, from 0
          // to its length.
          int BPLen    = preview.toString().indexOf(preview);
          int BPLen2    = BPLen + preview.length() ;
          sb.setSpan(new StyleSpan(Typeface.BOLD), BPLen, BPLen2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// Composing replaces the preview with a fixed coloured bold label and hides the message
		// icon; play shows another label and the msg_status_ply icon; any other state shows the
		// bold preview.
		if(state !=null &&state == ChatState.composing){	
		     SpannableStringBuilder sp = new SpannableStringBuilder();
	    	  sp.append("يكتب الأن...");
	          int BPLenz    = "يكتب الأن...".toString().indexOf("يكتب الأن...");
	          int BPLen2z    = BPLenz + "يكتب الأن...".length() ;
	          ForegroundColorSpan fcs = new ForegroundColorSpan(-433358);
	          sp.setSpan(fcs,BPLenz,BPLen2z, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	          sp.setSpan(new StyleSpan(Typeface.BOLD), BPLenz, BPLen2z, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			viewHolder.status_text.setText(sp);
			     viewHolder.msg_icon.setVisibility(View.GONE);
		}else if(state !=null &&state == ChatState.play){
		     SpannableStringBuilder sp = new SpannableStringBuilder();
	    	  sp.append("جاري تسجيل صوت");
	          int BPLenz    = "جاري تسجيل صوت".toString().indexOf("جاري تسجيل صوت");
	          int BPLen2z    = BPLenz + "جاري تسجيل صوت".length() ;
	          ForegroundColorSpan fcs = new ForegroundColorSpan(-15444308);
	          sp.setSpan(fcs,BPLenz,BPLen2z, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	          sp.setSpan(new StyleSpan(Typeface.BOLD), BPLenz, BPLen2z, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			viewHolder.status_text.setText(sp);
			viewHolder.msg_icon.setVisibility(View.VISIBLE);
			viewHolder.msg_icon.setImageResource(R.drawable.msg_status_ply);
		}else {
			     viewHolder.msg_icon.setVisibility(View.GONE);
			viewHolder.status_text.setText(sb);
		}
		time = c.timestamp;
 		// A null timestamp shows the text 1 instead of a formatted time.
 		if(time!=null)	{
 			String timex = Tools.createTimeString(time.dateAndTimeShort());
 			viewHolder.sub.setText(timex);
 		}else viewHolder.sub.setText("1");
 		
		// Jids are looked up in Global.contactListener with '/' replaced by '%', the same encoding
		// used for the avatar file name below.
		Contact contact = Global.contactListener.getContact(c.jid.replace("/", "%"));
		if ((contact != null) && (contact.type != Contact.Type.room) && (contact.type != Contact.Type.chatroom)) {
			// Known contact:
			viewHolder.name.setText(JalsaZoApp.GetNickName(contact,contact.jid));
			try{
			// Status codes 1 to 6 pick a presence drawable; any other code leaves the icon the
			// recycled view already had.
			switch (contact.status) {
			case 1: // online
				viewHolder.status.setImageResource(R.drawable.presence_online);break;
			case 4: // chat
				viewHolder.status.setImageResource(R.drawable.ic_status_chat_18dp);break;
			case 2: // xa
				viewHolder.status.setImageResource(R.drawable.ic_status_xa_18dp);break;
			case 3: // away
				viewHolder.status.setImageResource(R.drawable.presence_away);break;
			case 5: // dnd
				viewHolder.status.setImageResource(R.drawable.presence_busy);break;
				case 6: // offline
					viewHolder.status.setImageResource(R.drawable.presence_offline);break;
				default:break;
		}
			}catch (NullPointerException e){
				e.printStackTrace();
			}
		} else {
			// Room or unknown contact:
			viewHolder.name.setText(JalsaZoApp.GetNickName(c, c.jid));
			// A conference jid with no resource is a room itself, and its icon shows whether the
			// current account has joined it; other jids use the presence icon from IconPicker.
			if((jid.contains("@conference.chat.example"))&&(StringUtils.parseResource(jid).length() < 1)){
				boolean joined = service.getJoinedConferences(MelodyService.currentAccount).containsKey(jid);
				if (!joined) {
					viewHolder.status.setImageResource(R.drawable.status_ofline);
				} else {
					viewHolder.status.setImageDrawable(ctx.getResources().getDrawable(
						android.R.drawable.ic_notification_overlay));
				}
			} else {
				Presence presence = service.getPresence(MelodyService.currentAccount, jid);
				viewHolder.status.setImageBitmap(ip.getIconByPresence(presence));
			}
		}
		// Avatars load only when the LoadAvatar preference is on, which is the default; otherwise
		// the avatar view is hidden.
		boolean avatarSettings = prefs.getBoolean("LoadAvatar", true);
		if(avatarSettings){	
			String filePath = Constants.PATH + "/" + c.jid.replace("/","%");
				File imgFile = new File(filePath);
				// Two fixed service jids always show the launcher icon instead of a saved file.
				if((c.jid.equals("chat.example")) || (c.jid.contains("info@mail.example"))){
					Glide.with(ctx).load(R.mipmap.ic_launcher)
							.apply(new RequestOptions().transforms(
								new CenterCrop(),
								new RoundedCorners(20))).into(viewHolder.avatar);
				}else{
					if (imgFile.exists()) {
						// The signature is the current time, so Glide's cache key differs on every
						// bind and the file is read again, picking up a replaced avatar.
						RequestOptions options = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))
								.signature(new ObjectKey(System.currentTimeMillis()));
						Glide.with(ctx).load(imgFile).apply(options).into(viewHolder.avatar);
					} else if ((jid.contains("@conference.chat.example")) && (StringUtils.parseResource(jid).length() < 1)) {
							Glide.with(ctx).load(R.drawable.avatar_group)
									.apply(new RequestOptions().transforms(
										new CenterCrop(),
										new RoundedCorners(20))).into(viewHolder.avatar);
					} else {
							Glide.with(ctx).load(R.drawable.avatar_contact)
									.apply(new RequestOptions().transforms(
										new CenterCrop(),
										new RoundedCorners(20))).into(viewHolder.avatar);
					}
				}
			}else{
				viewHolder.avatar.setVisibility(View.GONE);
			}	
		if (state != null && state != ChatState.play) {
			viewHolder.msg_icon.setVisibility(View.GONE);
		}
		// The unread count is shown only when positive; zero or negative hides the counter.
		if (c.count >0 ) { // Show pending events count
			viewHolder.counter.setVisibility(View.VISIBLE);
			viewHolder.counter.setText(c.count+"");
		} else {
			viewHolder.counter.setVisibility(View.GONE);
		}
	

	viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Groupx room;
			// Bare conference jids open room details, looked up in Global.contactListenerroom by
			// the name without the conference domain; a missing room does nothing.
			if((jid.contains("conference"))&&(StringUtils.parseResource(jid) == "")){
				room = Global.contactListenerroom.getContact(jid.replaceAll("@conference.chat.example",""));
				if (room!=null) Rooms.dialogRoomDetails(room,ctx);			
				}else {
				Presence presence = service.getPresence(MelodyService.currentAccount, jid);
				// getPresence returns 2 for anything but available, so an available jid opens the
				// profile; an unavailable conference jid only shows a toast, while any other
				// unavailable jid still opens the profile.
				if(getPresence(presence) != "2"){
					Intent intent = new Intent(ctx, PageProfailShow.class);
					intent.putExtra("jid", c.jid);
					// The tapped avatar is the shared element for the transition, under the name
					// detail:header:title.
					ActivityOptionsCompat options = ActivityOptionsCompat.
						makeSceneTransitionAnimation(ctx, 
							new Pair<View, String>(v,"detail:header:title"));
							ActivityCompat.startActivity(ctx, intent, options.toBundle());					
				}else if(jid.contains("conference")){
					Toast.makeText(ctx, "انت غير متصل بالغرفة حاليا!", Toast.LENGTH_SHORT).show();
					}else {
						Intent intent = new Intent(ctx, PageProfailShow.class);
						intent.putExtra("jid", c.jid);
							ActivityOptionsCompat options = ActivityOptionsCompat.
								makeSceneTransitionAnimation(ctx, 
									new Pair<View, String>(v,"detail:header:title"));
									ActivityCompat.startActivity(ctx, intent, options.toBundle());}		}}});
    	return convertView;
    }
    

    //Get presence status:
    		private String getPresence(Presence presence) {
    			// Only an available presence maps to 1; null, error and every other type map to 2.
    			if(presence!=null){
    			Presence.Type type = presence.getType();
    			if(type == Presence.Type.available){
    				return "1";
    			}else if(type == Presence.Type.error){
    				return "2";
    			}else return "2";
    		}
    		return "2";
    	}
    		public void setFilter(final String text) {
    			final String text2 = text.toLowerCase();
    			// The text is lower-cased first so matching ignores case; setting the same text
    			// again skips the rebuild, and an empty text turns filtering off.
    			if (mFilter.equals(text2)) {
    				return;
    			}
    			if (text2.length() > 0) {
    				mFilter = text2;
    				mIsFiltered = true;
            notifyDataSetChanged();   			
    			} else {
    				mFilter = text2;
    				mIsFiltered = false;
                notifyDataSetChanged();    				
    			}
    		}
    		
    		public boolean matchFilter(final Contactx contact) {
    			boolean result = false;
    			// The name is checked first, and the jid is tried only when it differs from the
    			// name; e.g. filter ab matches name Abc directly, or jid ab@host when the name is
    			// Xyz.
    			String name = contact.name.toLowerCase();
    			result = name.contains(mFilter);
    			if (result) {
    				return result;
    			}
    			String jid = contact.jid.toLowerCase();
    			if (jid.equals(name)) {
    				return result;
    			}
    			result = jid.contains(mFilter);
    			return result;
    		}
    /**
     * Holds one row's views so a recycled row skips the view lookups.
     */
    private class ViewHolder
	{
    public	ImageView msg_icon;
		public TextView name;
		public ImageView avatar;
		public TextView status_text;
		public ImageView status;
		public TextView counter;
		public TextView sub;
		public TextView contactType;	
	}
}
