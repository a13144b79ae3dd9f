/*
 * Handles taps on links in message text. In most chats, text with an http or xmpp scheme opens
 * through an ACTION_VIEW intent, and scheme-less text is broadcast to be pasted. In the two fixed
 * bot chats, @ and # tokens open a JuickMessageMenuDialog instead.
 */
package org.jalsazo.android.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.jalsazo.android.mynewdialog.JuickMessageMenuDialog;

public class MyTextLinkClickListener implements TextLinkClickListener
	{
	
	private Context context;
	private String jid ;
	public MyTextLinkClickListener(Context baseContext, String jids)
		{
		// A null jid becomes the empty string so the equals checks in onTextLinkClick never see
		// null.
		String jidlink = (jids == null) ? "" : jids;
		this.context =baseContext;
		this.jid = jidlink;
		
		}
	
	@Override
	public void onTextLinkClick(View textView, String clickedString)
		{
		// Clicked strings of one character or less are ignored.
		if (clickedString.length() > 1)
			{
			if(!(jid.equals("juick@juick.com") || jid.equals("p@point.im"))
                    || (clickedString.startsWith("@") == false && clickedString.startsWith("#") == false) ){
					
		Uri uri = Uri.parse(clickedString);
						
		if(uri != null && uri.getScheme() != null){
			String scheml = uri.getScheme().toLowerCase();
			// Any scheme containing "http" or "xmpp", such as https, opens; other schemes do
			// nothing.
			if(scheml.contains("http") || scheml.contains("xmpp")){
				
					    final Intent intent = new Intent(Intent.ACTION_VIEW);
					     intent.setData(uri);
					     context.startActivity(intent);
			}
		}else{
			
		Intent intent = new Intent("org.jalsazo.android.PASTE_TEXT");
			intent.putExtra("text", clickedString);
			context.sendBroadcast(intent);
		}
                    }else {

		new JuickMessageMenuDialog(context, clickedString).show();}
			}
		}
	}
