/*
 * A search bar built from an inflated layout holding a keyword field plus back, clear and filter
 * icons. Every edit hides or shows the clear icon and passes the trimmed keyword to the keyword
 * listener. The keyboard's search action, given a non-empty keyword, hides the keyboard and passes
 * the keyword to the search listener. Both listeners are optional and are checked for null at each
 * call.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.ToastUtils;

public class SearchView extends LinearLayout {
    private ImageView backIv;
    private ImageView clearIv;
    private EditText keywordEt;
    private ImageView filterIv;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with attachToRoot set to true, so the layout's views become children of this
        // bar and findViewById below can find them.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.app_search, this, true);
        initViews();
    }

    private void initViews() {
        keywordEt = findViewById(R.id.keyword_et);
        keywordEt.setHintTextColor(ColorUtils.withAlpha(getContext().getResources().getColor(R.color.skin_title_foreground), 120));
        backIv = findViewById(R.id.back_iv);
        clearIv = findViewById(R.id.clear_iv);
        filterIv = findViewById(R.id.filter_iv);
        filterIv.setColorFilter(getContext().getResources().getColor(R.color.skin_title_foreground));
        clearIv.setColorFilter(getContext().getResources().getColor(R.color.skin_title_foreground));
        // A long press shows the filter label as a toast anchored top-right, offset from the bar's
        // right edge to the icon's centre and down by the icon's height. A bar width of 400 and an
        // icon at x 340 with width 40 give an offset of 40.
        filterIv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int baseY = filterIv.getHeight();
                int[] location = new int[2];
                filterIv.getLocationInWindow(location);
                int mCurrentX = (location[0] + filterIv.getWidth() / 2);
                int baseX = getWidth() - mCurrentX;
                ToastUtils.showToastPosition(getContext(), getContext().getString(R.string.com_filter), Gravity.TOP | Gravity.RIGHT, baseX, baseY);
                return true;
            }
        });

        // Does nothing until setOnBackClickListener replaces it.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        keywordEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();
                // INVISIBLE, rather than GONE, keeps the clear icon's space in the layout.
                if (TextUtils.isEmpty(keyword)) {
                    clearIv.setVisibility(INVISIBLE);
                } else {
                    clearIv.setVisibility(VISIBLE);
                }

                // Fires on every edit, including an empty string after a clear or after all the
                // text is deleted.
                if (onKeywordChangedListener != null) {
                    onKeywordChangedListener.onKeywordChanged(keyword);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        keywordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                final String keyword = keywordEt.getText().toString().trim();
                // Other actions, or a blank keyword, return false so the editor's default handling
                // runs.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) && !TextUtils.isEmpty(keyword)) {
                    KeyboardUtils.hideKeyboard(keywordEt);
                    if (onSearchListener != null) {
                        onSearchListener.onSearch(keyword.trim());
                    }
                    return true;
                }
                return false;
            }
        });
        // Tapping the field while it is empty re-sends the empty keyword to the keyword listener;
        // a tap while the field has text sends nothing.
        keywordEt.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                String keyword = keywordEt.getText().toString().trim();
                if (TextUtils.isEmpty(keyword) && onKeywordChangedListener != null) {
                    onKeywordChangedListener.onKeywordChanged(keyword);
                }
            }
        });

        clearIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text runs afterTextChanged, which also hides the icon and sends an
                // empty keyword to the listener.
                keywordEt.setText(null);
                clearIv.setVisibility(INVISIBLE);
            }
        });
    }

    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(keywordEt);
    }

    public void setFilterClickListener(OnClickListener l) {
        filterIv.setOnClickListener(l);
    }

    public void setOnBackClickListener(OnClickListener l) {
        backIv.setOnClickListener(l);
    }

    private OnKeywordChangedListener onKeywordChangedListener;

    public void setOnKeywordChangedListener(OnKeywordChangedListener onKeywordChangedListener) {
        this.onKeywordChangedListener = onKeywordChangedListener;
    }

    /**
     * Receives the trimmed keyword after each edit, and also on a tap on an empty field.
     */
    public static interface OnKeywordChangedListener {
        public void onKeywordChanged(String keyword);
    }

    private OnSearchListener onSearchListener;

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        this.onSearchListener = onSearchListener;
    }

    /**
     * Receives a non-empty, trimmed keyword when the keyboard's search action is pressed.
     */
    public static interface OnSearchListener {
        public void onSearch(String keyword);
    }
}
