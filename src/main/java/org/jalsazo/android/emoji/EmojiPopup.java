/*
 * Shows an emoji panel over the bottom of the root view and tracks the soft keyboard through a
 * global layout listener. The constructor fills a grid from the fixed EMOJI list and wires emoji
 * clicks to emojiEditText.input and the backspace button to emojiEditText.backspace. The layout
 * listener keeps isKeyboardOpen and keyboardHeight, which toggle reads to size the panel and to
 * decide whether to pad the root. Any dismissal restores the root's original bottom padding.
 * Instances come only from Builder.build, which copies the chosen listeners in after construction.
 */
package org.jalsazo.android.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import org.jalsazo.R;
import org.jalsazo.android.emoji.emoji.Emoji;
import org.jalsazo.android.emoji.listeners.OnEmojiBackspaceClickListener;
import org.jalsazo.android.emoji.listeners.OnEmojiClickedListener;
import org.jalsazo.android.emoji.listeners.OnEmojiPopupDismissListener;
import org.jalsazo.android.emoji.listeners.OnEmojiPopupShownListener;
import org.jalsazo.android.emoji.listeners.OnSoftKeyboardCloseListener;
import org.jalsazo.android.emoji.listeners.OnSoftKeyboardOpenListener;

/**
 * The emoji keyboard: a panel as high as the soft keyboard at the bottom of the root view. Clicks
 * on an emoji go into the edit field, backspace deletes before the cursor; the listeners hear of
 * both after the field has changed. With the soft keyboard open the panel covers it; with it
 * closed the root view gives up room at its bottom for the panel.
 */
public final class EmojiPopup {

    /**
     * Code points of the grid's emoji in grid order; each becomes one Emoji through
     * Emoji.fromCodePoints.
     */
    private static final int[] EMOJI = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
            0x1F60A, 0x1F60B, 0x1F60D, 0x1F60E, 0x1F618, 0x1F61C, 0x1F610, 0x1F612,
            0x1F614, 0x1F622, 0x1F62D, 0x1F620, 0x1F621, 0x1F631, 0x1F634, 0x1F637,
            0x1F914, 0x1F644, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F44B, 0x1F64F, 0x1F4AA,
            0x270C, 0x2764, 0x1F494, 0x1F339, 0x1F525, 0x1F31F, 0x1F389, 0x2615
    };

    private final ViewGroup rootView;
    private final EmojiEditText emojiEditText;
    private final PopupWindow popupWindow;
    /**
     * Captured once at build time: the panel adds its height to this value, and dismissal puts
     * back exactly this value, overwriting any bottom padding set on the root in between.
     */
    private final int rootPaddingBottom;

    /**
     * Filled by the Builder after the constructor has run; the anonymous listeners read these
     * fields only when an event fires, so they see what build copied in, and each null is skipped.
     */
    private OnEmojiBackspaceClickListener onEmojiBackspaceClickListener;
    private OnEmojiClickedListener onEmojiClickedListener;
    private OnEmojiPopupShownListener onEmojiPopupShownListener;
    private OnEmojiPopupDismissListener onEmojiPopupDismissListener;
    private OnSoftKeyboardOpenListener onSoftKeyboardOpenListener;
    private OnSoftKeyboardCloseListener onSoftKeyboardCloseListener;

    /**
     * Written only by the layout listener. keyboardHeight keeps the last measured height after the
     * keyboard closes, so a later toggle sizes the panel like the last keyboard seen.
     */
    private boolean isKeyboardOpen;
    private int keyboardHeight;

    private EmojiPopup(ViewGroup rootView, EmojiEditText emojiEditText) {
        this.rootView = rootView;
        this.emojiEditText = emojiEditText;
        this.rootPaddingBottom = rootView.getPaddingBottom();
        Context context = rootView.getContext();

        // Inflated with no parent, because it becomes the popup window's content view.
        View content = LayoutInflater.from(context).inflate(R.layout.emoji_popup, null);
        EmojiGridView grid = new EmojiGridView(context);
        EmojiArrayAdapter adapter = new EmojiArrayAdapter(context, Emoji.fromCodePoints(EMOJI));
        adapter.setOnEmojiClickedListener(new OnEmojiClickedListener() {
            @Override
            public void onEmojiClicked(Emoji emoji) {
                // The field changes first, so the listener already sees the emoji in the text.
                EmojiPopup.this.emojiEditText.input(emoji);
                if (onEmojiClickedListener != null) {
                    onEmojiClickedListener.onEmojiClicked(emoji);
                }
            }
        });
        grid.setAdapter(adapter);
        ((FrameLayout) content.findViewById(R.id.emoji_popup_grid)).addView(grid);
        content.findViewById(R.id.emoji_popup_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmojiPopup.this.emojiEditText.backspace();
                if (onEmojiBackspaceClickListener != null) {
                    onEmojiBackspaceClickListener.onEmojiBackspaceClicked(v);
                }
            }
        });

        // Starting height only; toggle sets the height again each time the panel is shown.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, dp(250));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, whatever closed the window, so the root does not keep
                // the extra padding that toggle added.
                EmojiPopup.this.rootView.setPadding(EmojiPopup.this.rootView.getPaddingLeft(), EmojiPopup.this.rootView.getPaddingTop(),
                        EmojiPopup.this.rootView.getPaddingRight(), rootPaddingBottom);
                if (onEmojiPopupDismissListener != null) {
                    onEmojiPopupDismissListener.onEmojiPopupDismiss();
                }
            }
        });

        // The soft keyboard shows as the part of the screen below the window's visible frame.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                EmojiPopup.this.rootView.getWindowVisibleDisplayFrame(visible);
                // Example: a root view 1920 px high with a visible frame ending at 1100 gives 820,
                // which is taken as the keyboard height.
                int heightDifference = EmojiPopup.this.rootView.getRootView().getHeight() - visible.bottom;
                // Gaps of dp(100) or less count as no keyboard; at density 2 that is 200 px.
                if (heightDifference > dp(100)) {
                    keyboardHeight = heightDifference;
                    // The open and close listeners fire only when the state flips, while
                    // keyboardHeight is refreshed on every pass with the keyboard up.
                    if (!isKeyboardOpen) {
                        isKeyboardOpen = true;
                        if (onSoftKeyboardOpenListener != null) {
                            onSoftKeyboardOpenListener.onKeyboardOpen(keyboardHeight);
                        }
                    }
                } else if (isKeyboardOpen) {
                    isKeyboardOpen = false;
                    if (onSoftKeyboardCloseListener != null) {
                        onSoftKeyboardCloseListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    /**
     * Shows the panel, or hides it and brings the soft keyboard back.
     */
    public void toggle() {
        if (popupWindow.isShowing()) {
            dismiss();
            // showSoftInput acts on the view that has focus, so focus is taken first.
            emojiEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(emojiEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        // Until a keyboard has been measured, the panel uses dp(250).
        int height = keyboardHeight > 0 ? keyboardHeight : dp(250);
        popupWindow.setHeight(height);
        // With the keyboard up the panel simply lies over it; without it the root is padded so its
        // content ends above the panel, e.g. padding 16 and height 656 give 672.
        if (!isKeyboardOpen) {
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootPaddingBottom + height);
        }
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        if (onEmojiPopupShownListener != null) {
            onEmojiPopupShownListener.onEmojiPopupShown();
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Converts dp to pixels and truncates: 250 at density 2.625 is 656.25, which gives 656.
     */
    private int dp(int value) {
        return (int) (value * rootView.getResources().getDisplayMetrics().density);
    }

    public static final class Builder {
        private final ViewGroup rootView;
        private OnEmojiBackspaceClickListener onEmojiBackspaceClickListener;
        private OnEmojiClickedListener onEmojiClickedListener;
        private OnEmojiPopupShownListener onEmojiPopupShownListener;
        private OnEmojiPopupDismissListener onEmojiPopupDismissListener;
        private OnSoftKeyboardOpenListener onSoftKeyboardOpenListener;
        private OnSoftKeyboardCloseListener onSoftKeyboardCloseListener;

        private Builder(ViewGroup rootView) {
            this.rootView = rootView;
        }

        /**
         * Every listener is optional; any left unset stays null and is skipped when its event
         * fires.
         */
        public static Builder fromRootView(ViewGroup rootView) {
            return new Builder(rootView);
        }

        public Builder setOnEmojiBackspaceClickListener(OnEmojiBackspaceClickListener listener) {
            onEmojiBackspaceClickListener = listener;
            return this;
        }

        public Builder setOnEmojiClickedListener(OnEmojiClickedListener listener) {
            onEmojiClickedListener = listener;
            return this;
        }

        public Builder setOnEmojiPopupShownListener(OnEmojiPopupShownListener listener) {
            onEmojiPopupShownListener = listener;
            return this;
        }

        public Builder setOnEmojiPopupDismissListener(OnEmojiPopupDismissListener listener) {
            onEmojiPopupDismissListener = listener;
            return this;
        }

        public Builder setOnSoftKeyboardOpenListener(OnSoftKeyboardOpenListener listener) {
            onSoftKeyboardOpenListener = listener;
            return this;
        }

        public Builder setOnSoftKeyboardCloseListener(OnSoftKeyboardCloseListener listener) {
            onSoftKeyboardCloseListener = listener;
            return this;
        }

        /**
         * Copies the listeners set so far; one Builder can build popups for several edit fields
         * that share them.
         */
        public EmojiPopup build(EmojiEditText emojiEditText) {
            EmojiPopup popup = new EmojiPopup(rootView, emojiEditText);
            popup.onEmojiBackspaceClickListener = onEmojiBackspaceClickListener;
            popup.onEmojiClickedListener = onEmojiClickedListener;
            popup.onEmojiPopupShownListener = onEmojiPopupShownListener;
            popup.onEmojiPopupDismissListener = onEmojiPopupDismissListener;
            popup.onSoftKeyboardOpenListener = onSoftKeyboardOpenListener;
            popup.onSoftKeyboardCloseListener = onSoftKeyboardCloseListener;
            return popup;
        }
    }
}
