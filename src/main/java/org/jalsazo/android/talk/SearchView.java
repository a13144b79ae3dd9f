/*
 * Provides a search bar that switches between a collapsed state, showing only the search button,
 * and an expanded state, showing the edit frame and close button. updateViewsVisibility is the
 * single place that sets mCollapsed, which onMeasure and isCollapsed read. Button clicks go
 * through ClickListener to expand or collapse, every text change is forwarded as the full current
 * text to the optional OnQueryTextListener, and an editor action hides the keyboard.
 */
package org.jalsazo.android.talk;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jalsazo.R;

public class SearchView extends LinearLayout {

	/**
	 * The listeners are built in field initialisers, which run before the constructor body, so
	 * they exist when it attaches them.
	 */
	private TextWatcher mTextWatcher = new QueryTextWatcher();
	private OnClickListener mOnClickListener = new ClickListener();

	private View mSearchEditFrame;
	private EditText mSearchText;

	private ImageView mSearchButton;
	private ImageView mCloseButton;

	private OnQueryTextListener mOnQueryChangeListener;

	private boolean mCollapsed;
	/**
	 * The boolean returned by onQueryTextChange is ignored by QueryTextWatcher.
	 */
	private final TextView.OnEditorActionListener mOnEditorActionListener = new EditorActionListener();public interface OnQueryTextListener {
		public boolean onQueryTextChange(String newText);
	}

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view lets the findView lookups below find the inflated children; a
		// missing id there would fail on the first setOnClickListener call.
		inflater.inflate(R.layout.search_view, this, true);

		mSearchButton = (ImageView) PlatformUtils
				.findView(this, R.id.search_button);
		mSearchEditFrame = PlatformUtils.findView(this, R.id.search_edit_frame);
		mCloseButton = (ImageView) PlatformUtils
				.findView(this, R.id.close_button);
		mSearchText = (EditText) PlatformUtils.findView(this, R.id.search_text);

		mSearchButton.setOnClickListener(mOnClickListener);
		mCloseButton.setOnClickListener(mOnClickListener);

		mSearchText.addTextChangedListener(mTextWatcher);
		mSearchText.setOnEditorActionListener(mOnEditorActionListener);

		// Every SearchView starts collapsed.
		updateViewsVisibility(true);
	}

	private int getPreferredWidth() {
		return getContext().getResources().getDimensionPixelSize(
				R.dimen.search_view_preferred_width);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mCollapsed) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// With an UNSPECIFIED width spec the offered size may be 0, and that is then forced as
			// the exact width.
			int specSize = MeasureSpec.getSize(widthMeasureSpec);

			// Expanded: always take the full offered width
			super.onMeasure(MeasureSpec
					.makeMeasureSpec(specSize, MeasureSpec.EXACTLY),
					heightMeasureSpec);

		}
	}

	public void expand() {
		// Visibility is set before requestFocus because a view that is GONE cannot take focus, and
		// showSoftInput then targets the focused field.
		updateViewsVisibility(false);
		mSearchText.requestFocus();
		setImeVisibility(true);
	}

	public void collapse() {
		// Clearing the text fires afterTextChanged, so the listener receives "" on every collapse.
		mSearchText.setText("");
		clearFocus();
		updateViewsVisibility(true);
		setImeVisibility(false);
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryChangeListener = listener;
	}

	@Override
	public void clearFocus() {
		// Hides the keyboard first, then drops focus from both this layout and the edit field.
		setImeVisibility(false);
		super.clearFocus();
		mSearchText.clearFocus();

	}

	private void updateViewsVisibility(final boolean collapsed) {
		mCollapsed = collapsed;

		mSearchButton.setVisibility(collapsed ? View.VISIBLE : View.GONE);
		mSearchEditFrame.setVisibility(collapsed ? View.GONE : View.VISIBLE);
		mCloseButton.setVisibility(collapsed ? View.GONE : View.VISIBLE);

	}

	private void setImeVisibility(final boolean visible) {
		if (visible) {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(mSearchText, 0);
			}
		} else {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// Uses this view's window token, so the keyboard is hidden for the whole window,
				// not only for the search field.
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	public void setHint(String hint) {
		mSearchText.setHint(hint);
	}

	public boolean isCollapsed() {
		return mCollapsed;
	}

	class QueryTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// The listener is optional; with none set, edits are simply not reported.
			if (mOnQueryChangeListener != null) {
				mOnQueryChangeListener.onQueryTextChange(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Do nothing

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Do nothing
		}

	}

	class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Matches the clicked view by identity against the two buttons; other views are
			// ignored.
			if (v == mSearchButton) {
				expand();
			} else if (v == mCloseButton) {
				collapse();
			}

		}

	}

	class EditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The keyboard is hidden only when the field has text, and returning true consumes
			// every editor action, including Enter with an empty field.
			if (mSearchText.getText().toString().length() > 0) {
				setImeVisibility(false);
			}
			return true;
		}

	}
}
