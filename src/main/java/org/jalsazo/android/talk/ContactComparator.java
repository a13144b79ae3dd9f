/*
 * Orders contacts for display: invites first, then the adfrind type, then all others. Within a
 * group, status weight decides, and then the name ignoring case.
 */
package org.jalsazo.android.talk;

import java.util.Comparator;

import org.jalsazo.android.MemberAdapter.Contact;

class ContactComparator implements Comparator<Contact> {
	public boolean mSortByStatus = true;
	public boolean mSortByStatusxx = true;
	
	public int compare(Contact c1, Contact c2) {
		// higher weights are sorted first
		int group1 = c1.type == Contact.Type.adfrind? 1000 : 0;
		int group2 = c2.type == Contact.Type.adfrind? 1000 : 0;
		
		if (c1.type == Contact.Type.invite) group1 = 2000;
		if (c2.type == Contact.Type.invite) group2 = 2000;
		
		// Status weight: 1 or 4 gives 23, 2 gives 22, 5 gives 21, 3 gives 20 and any other value
		// 0. It stays below 1000, so it never moves a contact across groups.
		if (mSortByStatusxx) {
			group1 += 0;
			group2 += 0;
			switch(c1.status) {
			case 1:
			case 4: group1 += 23; break;
			case 2: group1 += 22; break;
			case 3: group1 += 20; break;
			case 5: group1 += 21; break;
			}
			switch(c2.status) {
			case 1:
			case 4: group2 += 23; break;
			case 2: group2 += 22; break;
			case 3: group2 += 20; break;
			case 5: group2 += 21; break;
			}
		}
			
		// Subtracting in this order sorts higher weights first: an invite (2023) against an
		// adfrind contact (1023) gives -1000, so the invite comes first.
		int r = group2 - group1;
		if (r != 0) return r;
		
		return c1.name.compareToIgnoreCase(c2.name);
	}
}
