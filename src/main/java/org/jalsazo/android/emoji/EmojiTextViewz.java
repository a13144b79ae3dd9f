/*
 * Text view that, like EmojiTextView, runs EmojiHandler.addEmojis in every setText, here at
 * smilesSize. It also keeps ClickPattern objects by type string: addClickPattern stores one and
 * calls makePatternsClickable. getPatternFromString finds the first case-insensitive regex match
 * in a string, and makeSpannableStrings colors a given match in a TextView.
 */
package org.jalsazo.android.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalsazo.R;
import org.jalsazo.android.mymenu.ClickPattern;

//TextView used to display messages with emojis
public class EmojiTextViewz extends TextView{

    private int emojiSize;
    private int smilesSize = 80;
    private SharedPreferences prefs;
    private HashMap<String, ClickPattern> clickPatterns = new HashMap<String, ClickPattern>();

    public EmojiTextViewz(Context context) {
        super(context);
        init(null);
    }

    public EmojiTextViewz(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiTextViewz(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Returns the live map, so changes made by callers affect the stored patterns.
     */
    public HashMap<String, ClickPattern> getClickPatterns(){
    	return clickPatterns;
    }
    
    /**
     * init's own setText call at the end overwrites this with the parsed SmilesSize preference,
     * which is 80 when the preference is absent. So this value survives only when the stored
     * preference is not a number.
     */
    private void init(@Nullable AttributeSet attrs) {
        if (attrs == null) {
            smilesSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.emoji);
            try {
                smilesSize = (int) a.getDimension(0, getTextSize());
            } finally {
                a.recycle();
            }
        }
        setText(getText());
    }

     @Override
    public void setText(CharSequence text, BufferType type) {
         prefs = PreferenceManager.getDefaultSharedPreferences(getContext());


 	try {
 		smilesSize = Integer.parseInt(prefs.getString("SmilesSize", "80"));
 	} catch (NumberFormatException e) {
 	}

         if (text == null) {
           text = "";
         }

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Uses smilesSize; the value from setEmojiSize does not reach this path.
        EmojiHandler.addEmojis(getContext(),builder, smilesSize);
  
	super.setText(builder, type);
    }
	
    public void setEmojiSize(int emojiSize) {
        this.emojiSize = emojiSize;
    }

    
    private void makePatternsClickable(final TextView text) {
	    
        clickPatterns.entrySet().iterator();

    }

    private void makeSpannableStrings(final TextView text, ClickPattern clickPattern, ArrayList<String> allMatches, int i){
    		SpannableString spannable = new SpannableString(text.getText());
    		// The span covers the first occurrence found by indexOf: in "see abc abc" the match
    		// "abc" colors characters 4 to 7. A match absent from the text gives -1, and setSpan
    		// then throws IndexOutOfBoundsException.
    		spannable.setSpan(new ForegroundColorSpan(0xFFFF10E4), text.getText().toString().indexOf(allMatches.get(i)), text.getText().toString().indexOf(allMatches.get(i)) + allMatches.get(i).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		// If text is an EmojiTextViewz, this goes through its overridden setText, so emoji
    		// processing runs again on the colored text.
    		text.setText(spannable);  
    }

   
    public ArrayList<String> getPatternFromString(final String text, final String regExPattern){
        Pattern pattern = Pattern.compile(regExPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        ArrayList<String> allMatches = new ArrayList<String>();
        while (matcher.find()) {
        	String match = matcher.group();
        	allMatches.add(match);
        	// The break stops after the first hit, so the list holds zero or one match: "a1b2"
        	// with "\d" gives ["1"].
        	break;
        }
    	return allMatches;
    }
        
    public void addClickPattern(String type, ClickPattern clickPattern){
	if(clickPatterns != null){
    		// A second pattern with the same type replaces the first.
    		clickPatterns.put(type, clickPattern);
    		makePatternsClickable(this);
	}
    }
    
}
