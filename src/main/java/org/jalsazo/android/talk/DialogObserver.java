/*
 * Callbacks that dialog fragments use to report positive, negative, cancel and list-item choices,
 * each with an info string, to a named observer.
 */
package org.jalsazo.android.talk;

import android.app.DialogFragment;

public interface DialogObserver {
	public String onDialogGetObserverName();
	public void onDialogPositiveClick(DialogFragment dialog, String info);
	public void onDialogNegativeClick(DialogFragment dialog, String info);
	public void onDialogCancel(DialogFragment dialog, String info);
	public void onDialogListItemClick(DialogFragment dialog, String info, int which);
}
