/*
 * Display-only text view that passes every text it receives through EmojiHandler.addEmojis before
 * showing it. emojiSize is static, so each constructed instance and each setEmojiSize call sets it
 * for all instances, and the last one wins. setText also reads the SmilesSize preference into
 * smilesSize on each call.
 */
package org.jalsazo.android.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import org.jalsazo.R;

//TextView used to display messages with emojis
public class EmojiTextView extends TextView {

    private int smilesSize = 80;
    public static int emojiSize;
    private SharedPreferences prefs;

    public EmojiTextView(Context context) {
        super(context);
        init(null);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        if (attrs == null) {
            emojiSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.emoji);
            try {
                emojiSize = (int) a.getDimension(0, getTextSize());
            } finally {
                a.recycle();
            }
        }
        // Setting the text again runs the handler over XML-given text at the size just read.
        setText(getText());
    }




     /**
      * Overriding this overload also covers plain setText(CharSequence), since TextView routes
      * that call here.
      */
     @Override
    public void setText(CharSequence text, BufferType type) {
         prefs = PreferenceManager.getDefaultSharedPreferences(getContext());


 	try {
 		// A non-numeric stored value leaves smilesSize as it was, which is 80 at first.
 		smilesSize = Integer.parseInt(prefs.getString("SmilesSize", "80"));
 	} catch (NumberFormatException e) {
 	}

         if (text == null) {
           text = "";
         }

        // Spans are added to this copy, not to the caller's text.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        EmojiHandler.addEmojis(getContext(),builder, emojiSize);
  
	super.setText(builder, type);
    }

    public void setEmojiSize(int emojiSize) {
        EmojiTextView.emojiSize = emojiSize;
    }

}
