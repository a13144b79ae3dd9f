/*
 * Holds view-holder classes whose public fields cache the widgets of one list row, so an adapter
 * can refill a recycled row without looking the views up again. MessageHolder2 also carries two
 * independent audio playback setups, one with unsuffixed fields and one with fields ending in 1.
 * Each setup has its own MediaPlayer, SeekBar, Handler and a Runnable that updates that SeekBar
 * and a remaining-time label every 100 ms. The player, seek bar and run_time label for a setup
 * must be assigned before its Runnable is posted, since the Runnable dereferences them.
 */
package org.jalsazo.android;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.jalsazo.android.emoji.EmojiTextViewz;
import org.jalsazo.android.shimmer.ShimmerTextView;
import org.jalsazo.android.vrvbnm.MyTextView;

public class Holders {

	public static class GroupHolder {
		public TextView text;
		public TextView counter;
		public ImageView state;
		public ImageView messageIcon;
	}
	/**
	 * Has the same fields as GroupHolder, except that the title is a ShimmerTextView instead of a
	 * plain TextView.
	 */
	public static class GroupHolderx {
		public ShimmerTextView text;
		public TextView counter;
		public ImageView state;
		public ImageView messageIcon;
	}
	
	public static class MessageHolder {
		public MyTextView text;
		public MyTextView text2;
		public CheckBox check;
		public LinearLayout wrapper,wrapper2;
		public LinearLayout linear;
	}
	
	public static class AccountHolder {
		public TextView jid;
		public TextView status;
		public ImageView state;
		public ImageView avatar;
	}
	
	public static class ItemHolder {
		public TextView name;
		public TextView counter;
		public ImageView messageIcon;
		public ImageView statusIcon;
		public TextView status;
		public TextView status_time;
		public ImageView caps;
		public ImageView sub;
		public ImageView avatar;
	}
	
	/**
	 * Carries fields for several kinds of message rows in one holder, so a single recycled row can
	 * show any of those kinds.
	 */
	public static class MessageHolder2 {
		public ProgressBar secondBarply1;
		public ImageView audio_upload1;
		public ImageView audio_upload;
		public TextView total_time1;
		public ProgressBar secondBarply;
		public TextView ply_time11;
		public TextView ply_time1;
		public ImageView play_audio1;
		public ImageView play_audio;
		public ImageView pause_audio1;
		public ImageView pause_audio;
		public TextView total_time;
		public TextView run_time1;
		public TextView run_time;
		public LinearLayout player_layout1;
		public LinearLayout player_layout;
		public ImageView img2;
		public ImageView img;
		public ImageView file2;
		public ImageView file1;
		public LinearLayout wrapper2z;
		public LinearLayout wrapperfile2;
		public LinearLayout wrapperfile;
		public LinearLayout layoutx2;
		public LinearLayout layoutx;
		public TextView timeimg2;
		public TextView timeimg1;
		public TextView timefile2;
		public TextView timefile1;
		public ImageView clicvideo2;
		public ImageView clicvideo;
		public ProgressBar Barfile2;
		public ProgressBar Barfile;
		public TextView plyname;
		public EmojiTextViewz text,text2,text3;
		public TextView name,name2;
		public TextView time,time2,time3;
		public TextView timeved3;
		public TextView timeved32;
		public View viowz,viowz2,viowz3;
		public TextView appp;
		public TextView appp2;
		public ImageView imgved2;
		public ImageView imgved;
		public LinearLayout wrapperz;
		public ProgressBar vedBar2;
		public LinearLayout wrapperved2;
		public LinearLayout wrapperved;
		public CheckBox check;
		public CheckBox check2;
		public MediaPlayer mediaPlayer;
		public LinearLayout wrapper3;
		public LinearLayout linear;
		public LinearLayout wrapperimg2;
		public LinearLayout wrapperimg;
		public SeekBar media_seekbar;
		public int[] recordingduration = new int[1];
		/**
		 * Both values are in milliseconds. The Runnable overwrites timeElapsed on each tick but
		 * only reads finalTime, so finalTime stays 0 unless something else sets it.
		 */
		public double timeElapsed = 0, finalTime = 0;
		public int forwardTime = 2000;
		public int backwardTime = 2000;
		/**
		 * A Handler built with no Looper binds to the Looper of the thread that creates the
		 * holder, so the holder must be created on a thread that has one, normally the UI thread.
		 */
		public Handler durationHandler = new Handler();
		
		/**
		 * Each tick copies the player position into timeElapsed and the seek bar, then shows
		 * finalTime minus that position as the remaining time.
		 */
		public Runnable updateSeekBarTime = new Runnable() {
			public void run() {
				timeElapsed = mediaPlayer.getCurrentPosition();
				media_seekbar.setProgress((int) timeElapsed);
				double remainingTime = (finalTime - timeElapsed);
				// Seconds are taken modulo whole minutes with no zero padding. For example, 125300
				// ms remaining gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:5 ".
				run_time.setText(String.format("%d:%d ", TimeUnit.MILLISECONDS
						.toMinutes((long) remainingTime),
						TimeUnit.MILLISECONDS.toSeconds((long) remainingTime)
								- TimeUnit.MINUTES
										.toSeconds(TimeUnit.MILLISECONDS
												.toMinutes((long) remainingTime))));
				// The Runnable reposts itself, so it keeps polling until it is removed from
				// durationHandler with removeCallbacks.
				durationHandler.postDelayed(this, 100);
			}
		};
		
		public int[] recordingduration1 = new int[1];
		public double timeElapsed1 = 0, finalTime1 = 0;
		public int forwardTime1 = 2000;
		public int backwardTime1 = 2000;
		public Handler durationHandler1 = new Handler();
		public SeekBar media_seekbar1;
		public MediaPlayer mediaPlayer1;
		/**
		 * Mirrors updateSeekBarTime for the second player and uses its own handler and fields, so
		 * the two playbacks update independently.
		 */
		public Runnable updateSeekBarTime1 = new Runnable() {
			public void run() {
				timeElapsed1 = mediaPlayer1.getCurrentPosition();
				media_seekbar1.setProgress((int) timeElapsed1);
				double remainingTime = (finalTime1 - timeElapsed1);
				run_time1.setText(String.format("%d:%d ", TimeUnit.MILLISECONDS
						.toMinutes((long) remainingTime),
						TimeUnit.MILLISECONDS.toSeconds((long) remainingTime)
								- TimeUnit.MINUTES
										.toSeconds(TimeUnit.MILLISECONDS
												.toMinutes((long) remainingTime))));
				durationHandler1.postDelayed(this, 100);
			}
		};
		public TextView txtProgress;
		public ImageView rec,audio_cancel,audio_cancel1;
		public LinearLayout wrapper;
		public LinearLayout wrapper2;
		public TextView appsize1;
		public ProgressBar progressx;
		public ProgressBar progressx2;
		public TextView appsize2;
		public ImageView avatar2;
		public ImageView errorimg;
		public ImageView dwnload2;
		public ImageView errorimgved;
		public ProgressBar secondBarved;
		public ImageView dwnloadimg2;
		public ImageView dwnloadved2;
	}
}
