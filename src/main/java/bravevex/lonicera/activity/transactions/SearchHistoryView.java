/*
 * Displays search suggestion chips in two groups. The first group is in-memory KeywordHistory
 * entries added through addHistory, each carrying its own OnHistoryListener and no delete icon.
 * The second group is at most six keywords from the KeywordManager, which are selectable and
 * deletable, unless hideHistories is set. refresh rebuilds both groups and hides the whole view
 * when no chip results. Selecting a stored keyword notifies keywordListener and hides the view,
 * while deleting one removes it from the manager and refreshes. addHistory and the setters do not
 * refresh, so callers call refresh after changing them.
 */
package bravevex.lonicera.activity.transactions;


import bravevex.lonicera.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.widget.AutoLinefeedLayout;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.util.KeywordManager;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 搜索历史记录视图
 *
 */
public class SearchHistoryView extends AutoLinefeedLayout {

    /**
     * Taken from KeywordManager.getInstance in the constructor; setKeywordManager replaces it, and
     * later refreshes read keywords from the replacement.
     */
    public KeywordManager keywordManager;
    /**
     * Null until the first addHistory call; nothing in this class removes entries, so each history
     * chip stays until the list is replaced.
     */
    public List<KeywordHistory> histories;
    public OnKeywordListener keywordListener;
    public OnTextViewListener textViewListener;
    public boolean hideHistories;

    public SearchHistoryView(Context context) {
        this(context, null);
    }

    public SearchHistoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchHistoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setDividerHorizontal(DensityUtils.dpToPx(context, 8f));
        setDividerVertical(DensityUtils.dpToPx(context, 8f));

        keywordManager = KeywordManager.getInstance(getContext());
    }

    /**
     * History chip: the delete icon is hidden, 4dp is added to the right padding, and the width is
     * capped at screen width minus 76dp. A click goes to the entry's own listener, not to
     * keywordListener.
     */
    public final View createHistoryView(final KeywordHistory history) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.keyworditem, null);
        ImageView deleteImageView = (ImageView) view.findViewById(R.id.delete);
        deleteImageView.setVisibility(View.GONE);
        view.setBackground(DrawableFactory.createRoundedDrawable(getContext(), getContext().getResources().getColor(R.color.itemBackground)));
        TextView keywordTextView = (TextView) view.findViewById(R.id.text);
        keywordTextView.setPadding(keywordTextView.getPaddingLeft(), keywordTextView.getPaddingTop(), keywordTextView.getPaddingRight() + DensityUtils.dpToPx(getContext(), 4f), keywordTextView.getPaddingBottom());
        keywordTextView.setMaxWidth(KeyboardUtils.getScreenWidth(getContext()) - DensityUtils.dpToPx(getContext(), 76f));
        keywordTextView.setText(history.keyword);
        keywordTextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (history.listener != null) {
                    history.listener.onHistoryClicked(history);
                }
            }
        });
        // Only history chips are passed to textViewListener; keyword chips built by
        // createKeywordView are not.
        if (textViewListener != null) {
            textViewListener.onTextViewReady(keywordTextView);
        }
        return view;
    }

    /**
     * Stored-keyword chip, capped at the same width as history chips but with its delete icon left
     * visible.
     */
    public final View createKeywordView(final String keyword) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.keyworditem, null);
        view.setBackground(DrawableFactory.createRoundedDrawable(getContext(), getContext().getResources().getColor(R.color.itemBackground)));
        TextView keywordTextView = (TextView) view.findViewById(R.id.text);
        keywordTextView.setMaxWidth(KeyboardUtils.getScreenWidth(getContext()) - DensityUtils.dpToPx(getContext(), 76f));
        ImageView deleteImageView = (ImageView) view.findViewById(R.id.delete);
        keywordTextView.setText(keyword);
        keywordTextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (keywordListener != null) {
                    keywordListener.onKeywordSelected(keyword);
                }
                // Runs whether or not keywordListener is set, so picking a keyword always hides
                // the suggestions.
                SearchHistoryView.this.setVisibility(View.GONE);
            }
        });
        deleteImageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The removal goes to the shared keyword store, and refresh re-reads it, so when
                // more than six keywords are stored the next one moves up into view.
                keywordManager.remove(keyword);
                refresh();
            }
        });
        return view;
    }

    public void refresh() {
        removeAllViews();

        // History chips are added before stored keywords, so they always appear first.
        if (histories != null && !histories.isEmpty()) {
            for (KeywordHistory history : histories) {
                View historyView = createHistoryView(history);
                addView(historyView);
            }
        }

        if (!hideHistories) {
            List<String> historyKeywords = keywordManager.getKeywords();
            if (historyKeywords != null && !historyKeywords.isEmpty()) {
                // Takes the first six in the order getKeywords returns them; for example, with ten
                // stored keywords only indices 0 to 5 become chips.
                for (int i = 0; i < Math.min(6, historyKeywords.size()); i++) {
                    String keyword = historyKeywords.get(i);
                    View keywordView = createKeywordView(keyword);
                    addView(keywordView);
                }
            }
        }

        // Visibility follows the chip count, so an empty history list with hidden or empty
        // keywords leaves the view GONE.
        if (getChildCount() > 0) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect only on the next refresh.
     */
    public void setHideHistories(boolean hideHistories) {
        this.hideHistories = hideHistories;
    }

    public void setKeywordManager(KeywordManager keywordManager) {
        this.keywordManager = keywordManager;
    }

    public void setListener(OnKeywordListener keywordListener) {
        this.keywordListener = keywordListener;
    }

    public void setOnTextViewListener(OnTextViewListener textViewListener) {
        this.textViewListener = textViewListener;
    }

    public interface OnKeywordListener {
        void onKeywordSelected(String keyword);
    }

    public interface OnTextViewListener {
        void onTextViewReady(TextView tv);
    }

    public interface OnHistoryListener {
        void onHistoryClicked(KeywordHistory history);
    }

    /**
     * Appends without checking for duplicates, so adding the same keyword twice yields two chips.
     */
    public void addHistory(String keyword, SearchHistoryView.OnHistoryListener listener) {
        if (histories == null) {
            histories = new ArrayList<>();
        }
        histories.add(new KeywordHistory(keyword, listener));
    }

    /**
     * Non-static inner class, so each entry belongs to a SearchHistoryView instance; addHistory is
     * the place that creates them.
     */
    public class KeywordHistory {
        public String keyword;
        public SearchHistoryView.OnHistoryListener listener;

        public KeywordHistory(String keyword, SearchHistoryView.OnHistoryListener listener) {
            this.keyword = keyword;
            this.listener = listener;
        }
    }
}
