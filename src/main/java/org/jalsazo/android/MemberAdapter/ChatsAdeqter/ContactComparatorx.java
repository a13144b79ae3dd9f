/*
 * Orders Contact entries so that adfrind contacts come first, then by presence rank, then by name
 * ignoring case; a higher point total sorts earlier.
 */
package org.jalsazo.android.MemberAdapter.ChatsAdeqter;

import java.util.Comparator;

import org.jalsazo.android.MemberAdapter.Contact;

class ContactComparatorx implements Comparator<Contact> {
	public boolean mSortByStatus = true;
	public boolean mSortByStatusxx = true;
	public int compare(Contact lhs, Contact rhs) {
		int lhspoint = 0;
		int rhspoint = 0;
		if (lhs.type == Contact.Type.adfrind) lhspoint+=1000;
		if (rhs.type == Contact.Type.adfrind) rhspoint+=1000;
		if (mSortByStatusxx) {
			lhspoint+=0;
			rhspoint+=0;
			// status codes: 1 online, 2 xa, 3 away, 4 chat, 5 dnd
			switch(lhs.status){
				case 4:lhspoint+=23;break;
				case 1:lhspoint+=23;break;
				case 3:lhspoint+=20;break;
				case 2:lhspoint+=22;break;
				case 5:lhspoint+=21;break;
				default:break;
			}
			switch(rhs.status){
				case 4:rhspoint+=23;break;
				case 1:rhspoint+=23;break;
				case 3:rhspoint+=20;break;
				case 2:rhspoint+=22;break;
				case 5:rhspoint+=21;break;
				default:break;
			}
		}
		// Subtracting lhs from rhs puts the higher score first: an adfrind lhs that is away scores
		// 1020 and a user rhs that is online scores 23, giving 23-1020 = -997, so lhs sorts before
		// rhs; unlisted status codes, offline 6 included, score 0.
		int retval = rhspoint-lhspoint;
		if (retval != 0) {
			return retval;
		}
		
		return lhs.name.compareToIgnoreCase(rhs.name);
	}
}
