/*
 * Compound search bar inflated from search_view into this horizontal layout: an input field with a
 * left cancel action, a clear button and a search button. Each text edit updates the buttons and
 * sends onSuggest, unless setText blocks it. The search button and the keyboard's search action
 * send onSearch, and the left action sends onCancel. Queries shorter than three characters can't
 * be searched.
 */
package com.misadex.vision.ui.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.misadex.vision.R;

public class SearchTextView extends LinearLayout {
    private static final String TAG = SearchTextView.class.getSimpleName();

    public interface OnSearchListener {
        void onSuggest(SearchTextView searchView, String query);
        void onSearch(SearchTextView searchView, String query);
        void onCancel(SearchTextView searchView);
    }

    private final SearchButton mActionSearch;
    private final View mActionLeft;
    private final View mActionClear;
    private final EditText mSearchInput;
    private final Context mContext;

    private OnSearchListener mListener;

    /**
     * While true, text changes don't send onSuggest; it is set only for the span of a setText
     * call.
     */
    private boolean mBlockSearch;

    /**
     * The same limit gates the search button's enabled state and the keyboard search action.
     */
    private final int MINIMUM_TEXT_LENGTH = 3;

    public SearchTextView(Context context) {
        this(context, null);
    }

    public SearchTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchTextView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        mContext = c;
        // horizontal layout
        setOrientation(LinearLayout.HORIZONTAL);

        // inflate base
        final View root = LayoutInflater.from(c).inflate(R.layout.search_view, this, true);

        mActionLeft = root.findViewById(R.id.action_search_alt);
        mActionLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden whether or not a listener is set.
                hideKeyboard();
                if (mListener != null) {
                    mListener.onCancel(SearchTextView.this);
                }
            }
        });

        mActionClear = root.findViewById(R.id.action_clear);
        mActionClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, so the listener still gets onSuggest
                // with an empty string.
                mSearchInput.setText(null);
                mActionClear.setVisibility(View.GONE);
            }
        });

        mActionSearch = (SearchButton) root.findViewById(R.id.action_search);
        mActionSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (mListener != null) {
                    // Sends the raw, untrimmed text; the button can only be clicked when enabled,
                    // i.e. at three or more characters.
                    mListener.onSearch(SearchTextView.this, mSearchInput.getText().toString());
                }
            }
        });

        mSearchInput = (EditText) root.findViewById(R.id.search_input);
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // E.g. "ab" disables the search button and "abc" enables it; spaces count toward
                // the length.
                mActionSearch.setEnabled(s.length() >= MINIMUM_TEXT_LENGTH);

                // The clear button is visible whenever the field holds any text.
                if (!Strings.isNullOrEmpty(mSearchInput.getText().toString())) {
                    mActionClear.setVisibility(View.VISIBLE);
                }
                else {
                    mActionClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                SearchTextView.this.doAfterTextChanged();
            }
        });

        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // With a listener set, the search action is consumed even when the query is too
                // short to send, so the editor skips its default handling.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) && (mListener != null)) {
                    final String query = v.getText().toString();
                    if (query.length() >= MINIMUM_TEXT_LENGTH) {
                        mListener.onSearch(SearchTextView.this, query);
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    public void setOnSearchListener(OnSearchListener listener) {
        mListener = listener;
    }

    public void setText(CharSequence text, boolean blockSearch) {
        // The previous flag is restored rather than cleared, leaving the caller's blocking state
        // as it was.
        boolean originalBlockSearch = mBlockSearch;
        mBlockSearch = blockSearch;
        mSearchInput.setText(text);
        // Puts the cursor after the new text.
        mSearchInput.setSelection(mSearchInput.getText().length());
        mBlockSearch = originalBlockSearch;
    }

    public String getText() {
        // Trims surrounding whitespace; e.g. "  news " gives "news".
        return CharMatcher.WHITESPACE.trimFrom(Strings.nullToEmpty(mSearchInput.getText().toString()));
    }

    public void setActionLeftEnabled(boolean enabled) {
        mActionLeft.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void hideKeyboard() {
        // Hides the cursor together with the keyboard; showKeyboard turns it back on.
        mSearchInput.setCursorVisible(false);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showKeyboard() {
        mSearchInput.setCursorVisible(true);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public void requestSearchFocus() {
        // Focus comes first because showSoftInput acts on the focused view.
        mSearchInput.requestFocus();
        showKeyboard();
    }

    protected void doAfterTextChanged() {
        // Suppressed during setText(text, true).
        if (mBlockSearch) {
            return;
        }
        if (mListener != null) {
            mListener.onSuggest(this, mSearchInput.getText().toString());
        }
    }
}
