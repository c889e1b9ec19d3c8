/*
 * Lists up to eight search-history entries from the repository, filtered by the current keyword.
 * onActivityReady rebuilds that list. It first runs from initListeners once the adapter exists,
 * and the hosting SearchFragment calls it again after setKeyword. Tapping an entry forwards it to
 * the registered listener, and the close icon deletes the entry and rebuilds the list.
 */
package bravevex.lonicera.activity.search;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;

public class SuggestFragment extends BaseFragment {

    private ListView suggestListView;
    private BaseAdapter suggestAdapter;
    private List<String> suggestions = new ArrayList<String>();
    private String keyword;

    private SuggestClickListener clickListener;

    public void setOnSuggestClickListener(SuggestClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initListeners() {
        suggestListView = (ListView) findView(R.id.suggest_lv);
        suggestAdapter = new SuggestAdapter();
        suggestListView.setAdapter(suggestAdapter);

        // This is the first fill, and it needs suggestAdapter, so it has to come after setAdapter.
        onActivityReady();
    }

    @Override
    protected void loadData() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.search_suggest_fragment;
    }

    @Override
    public void onActivityReady() {
        suggestions.clear();
        List<String> suggests = getRepository().getSearchHistory();
        if (suggests != null && !suggests.isEmpty()) {
            for (int i = 0; i < suggests.size(); i++) {
                String s = suggests.get(i);
                // A null or empty keyword keeps every entry. Otherwise the match is a
                // case-sensitive substring test: "tea" matches "green tea" but not "Tea".
                if (TextUtils.isEmpty(keyword)) {
                    suggestions.add(s);
                } else if (s.contains(keyword)) {
                    suggestions.add(s);
                }

                // Stops at eight kept entries, in the order the repository returns the history.
                if (suggestions.size() >= 8) {
                    break;
                }
            }
        }

        suggestAdapter.notifyDataSetChanged();
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    private class SuggestAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Object getItem(int i) {
            return suggestions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final String suggest = (String) getItem(i);
            // A new row is inflated on each call and the recycled view is ignored, so every row
            // gets fresh listeners bound to its own suggestion.
            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.search_suggest_list_item, null);

            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            ImageView closeIv = (ImageView) convertView.findViewById(R.id.close_iv);
            closeIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            nameTv.setText(suggest);

            closeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the entry, then rebuilds with the current keyword so the list
                    // reflects the removal at once.
                    getRepository().deleteSearchHistory(suggest);
                    onActivityReady();
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener registered, a tap does nothing. SearchFragment registers
                    // one that runs a search.
                    if (clickListener != null) {
                        clickListener.onSuggestClick(suggest);
                    }
                }
            });


            return convertView;
        }

    }

    /**
     * Receives the tapped history string. SearchFragment's implementation passes it to search.
     */
    public interface SuggestClickListener {
        void onSuggestClick(String suggest);
    }
}
