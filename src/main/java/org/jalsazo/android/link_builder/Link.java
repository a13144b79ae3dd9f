package org.jalsazo.android.link_builder;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.regex.Pattern;

/**
 * <p>
 * This class represents a Link which will be decorated on a TextView,
 * </p>
 * <p/>
 * <p>
 * A Link can be created using a substring of the TextView text
 * or a regex pattern
 * </p>
 * <p/>
 * <p>
 * A Link can be decorated with a color, an alpha, a click listener, a text color when pressed
 * </p>
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class Link {
    // Parsed once when the class loads; "#RRGGBB" carries no alpha part, so this color is fully
    // opaque.
    public static final int DEFAULT_COLOR = Color.parseColor("#33B5E5");
    private static final float DEFAULT_ALPHA = 0.2f;

    // Those attributes will be used to find link in the text.
    private String text;
    // Only one of text or pattern is set at a time: every constructor and setter that assigns one
    // sets the other to null.
    private Pattern pattern;

    // The text to prepend before the attribute `text`
    // When the clickable text is a regex pattern and not a known string.
    // e.g. if you want to link hashtag (e.g. #foo), the pattern is `"#(\\w+)"`, but you only want to
    // set a link for `(\\w+)`, so you can prepend `"#"` to your regex pattern to match the text with `#`
    private String prependedText;
    // The text to append after the attribute `text`
    private String appendedText;

    // For when the link is pressed
    private OnClickListener clickListener;
    private OnLongClickListener longClickListener;

    // The text color
    private int textColor = 0;
    // The color when highlighted eg: When the text is pressed
    private int textColorOfHighlightedLink = 0;
    // The opacity of the link when highlighted
    private float highlightAlpha = DEFAULT_ALPHA;
    // If the link will be underlined
    private boolean underlined = true;
    // If the link will be written in bold
    private boolean bold = false;
    private Typeface typeface;

    public Link(String text) {
        this.text = text;
        this.pattern = null;
    }

    public Link(Pattern pattern) {
        this.pattern = pattern;
        this.text = null;
    }

    // Copies field references, so the pattern, listeners and typeface are shared with the source
    // link; the source must not be null.
    public Link(Link link) {
        this.text = link.getText();
        this.prependedText = link.getPrependedText();
        this.appendedText = link.getAppendedText();
        this.pattern = link.getPattern();
        this.clickListener = link.getClickListener();
        this.longClickListener = link.getLongClickListener();
        this.textColor = link.getTextColor();
        this.textColorOfHighlightedLink = link.getTextColorOfHighlightedLink();
        this.highlightAlpha = link.getHighlightAlpha();
        this.underlined = link.isUnderlined();
        this.bold = link.isBold();
        this.typeface = link.getTypeface();
    }

    /**
     * Set the text to underline and make clickable.
     */
    public Link setText(String text) {
        this.text = text;
        // Clearing the pattern means calling setText after setPattern drops the pattern.
        this.pattern = null;
        return this;
    }

    /**
     * Set the text to prepend before the text
     */
    public Link setPrependedText(String prependedText) {
        this.prependedText = prependedText;
        return this;
    }

    /**
     * Set the text to append after the text
     */
    public Link setAppendedText(String appendedText) {
        this.appendedText = appendedText;
        return this;
    }

    /**
     * Use a regex {@link Pattern} to define the text to underline and make clickable.
     */
    public Link setPattern(Pattern pattern) {
        this.pattern = pattern;
        // Clearing the text means calling setPattern after setText drops the text.
        this.text = null;
        return this;
    }

    /**
     * Set a click listener.
     */
    public Link setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    /**
     * Set a long click listener.
     */
    public Link setOnLongClickListener(OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
        return this;
    }

    /**
     * Set the color of the underlined link.
     */
    public Link setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * Set the text color of a highlighted link (when clicked or done any other events).
     */
    public Link setTextColorOfHighlightedLink(int textColorOfHighlightedLink) {
        this.textColorOfHighlightedLink = textColorOfHighlightedLink;
        return this;
    }

    /**
     * Set if the link is underlined. True by default.
     */
    public Link setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    /**
     * Set if the link is bold. False by default.
     */
    public Link setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    /**
     * Set the background alpha of the link when this one is clicked or done any events.
     */
    public Link setHighlightAlpha(float highlightAlpha) {
        // Stored as given, with no range check.
        this.highlightAlpha = highlightAlpha;
        return this;
    }

    /**
     * Set the typeface of the link.
     */
    public Link setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public String getText() {
        return text;
    }

    public String getPrependedText() {
        return prependedText;
    }

    public String getAppendedText() {
        return appendedText;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextColorOfHighlightedLink() {
        return textColorOfHighlightedLink;
    }

    public float getHighlightAlpha() {
        return highlightAlpha;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public boolean isBold() {
        return bold;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public OnClickListener getClickListener() {
        return clickListener;
    }

    public OnLongClickListener getLongClickListener() {
        return longClickListener;
    }

    /**
     * The interface for when the link is clicked
     */
    public interface OnClickListener {
        /**
         * Receives the text that was clicked, as a string.
         */
        void onClick(String clickedText);
    }

    public interface OnLongClickListener {
        void onLongClick(String clickedText);
    }
}
