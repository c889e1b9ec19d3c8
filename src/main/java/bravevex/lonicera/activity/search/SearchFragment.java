/*
 * Switches one child container between search suggestions and transaction results. Typing shows
 * SuggestFragment filtered by the keyword. Submitting a search or tapping a suggestion saves any
 * non-empty keyword to history and shows TransactionsFragment filtered by it. Each switch hides
 * the other fragment in the same transaction. Child fragments are first looked up by their class
 * simple-name tags, so ones the fragment manager restored are reused instead of duplicated. The
 * filter passed to setFilter is the same object later changed here, through its selected and
 * keyword fields.
 */
package bravevex.lonicera.activity.search;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.transactions.TransactionsFragment;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.widget.SearchView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class SearchFragment extends BaseFragment {

	private SearchView searchView;
	private SuggestFragment suggestFragment;
	private TransactionsFragment transactionsFragment;

	private TransactionFilter filter;

	/**
	 * The first call creates or finds the fragment and sets its keyword before it is added, so its
	 * own initListeners filters with it. Later calls update the keyword, show the fragment and
	 * rebuild its list through onActivityReady.
	 */
	private void showSuggestFragment(String inputKeyWord) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (suggestFragment == null) {
			Fragment fragment = getChildFragmentManager()
					.findFragmentByTag(SuggestFragment.class.getSimpleName());
			suggestFragment = fragment != null ? (SuggestFragment) fragment
					: new SuggestFragment();
			suggestFragment.setKeyword(inputKeyWord);
			suggestFragment
					.setOnSuggestClickListener(new SuggestFragment.SuggestClickListener() {
						@Override
						public void onSuggestClick(String suggest) {
							search(suggest);
						}
					});
			if (!suggestFragment.isAdded()) {
				transaction.add(R.id.fragment_container, suggestFragment,
						SuggestFragment.class.getSimpleName());
			}
		} else {
			suggestFragment.setKeyword(inputKeyWord);
			transaction.show(suggestFragment);
			suggestFragment.onActivityReady();
		}

		if (transactionsFragment != null) {
			transaction.hide(transactionsFragment);
		}
		transaction.commit();
	}

	/**
	 * Both branches write the keyword into the shared filter and pass it with a writable database.
	 * A fragment found by tag that is already added gets registerListener instead of being added
	 * again.
	 */
	private void showTransactionsFragment(String inputKeyWord) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (transactionsFragment == null) {
			Fragment fragment = getChildFragmentManager().findFragmentByTag(
					TransactionsFragment.class.getSimpleName());
			transactionsFragment = fragment != null ? (TransactionsFragment) fragment
					: new TransactionsFragment();
			// setFilter may never have been called, so a default filter is created on demand.
			if (filter == null) {
				filter = new TransactionFilter();
			}
			filter.selected = true;
			filter.keyword = inputKeyWord;

			transactionsFragment.setFilter(filter, getWritableDatabase());
			if (!transactionsFragment.isAdded()) {
				transaction.add(R.id.fragment_container, transactionsFragment,
						TransactionsFragment.class.getSimpleName());
			} else {
				transactionsFragment.registerListener();
			}
		} else {
			transaction.show(transactionsFragment);
			if (filter == null) {
				filter = new TransactionFilter();
			}
			filter.selected = true;
			filter.keyword = inputKeyWord;
			transactionsFragment.setFilter(filter, getWritableDatabase());
			transactionsFragment.registerListener();
		}

		if (suggestFragment != null) {
			transaction.hide(suggestFragment);
		}
		transaction.commit();
	}

	public void setFilter(TransactionFilter filter) {
		this.filter = filter;
	}

	@Override
	public void initViews() {

	}

	@Override
	public void initListeners() {
		searchView = (SearchView) findView(R.id.searchView);
		searchView.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		searchView.setOnKeywordChangedListener(new SearchView.OnKeywordChangedListener() {
			@Override
			public void onKeywordChanged(String inputKeyWord) {
				// Keyword events can arrive after the fragment is detached or while the activity
				// is finishing, and then no fragment transaction is attempted.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				showSuggestFragment(inputKeyWord);
			}
		});
		searchView.setOnSearchListener(new SearchView.OnSearchListener() {
			@Override
			public void onSearch(String keyword) {
				search(keyword);
			}
		});
		searchView.setFilterClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				ActivityNavigator.openFilter((Activity) getActivity(), null);
			}
		});
		// A null keyword makes SuggestFragment list the history unfiltered, so the screen opens on
		// the search history.
		showSuggestFragment(null);
	}

	@Override
	protected void loadData() {

	}

	@Override
	public int getLayoutId() {
		return R.layout.search_fragment;
	}

	/**
	 * 根据关键词搜索一下
	 *
	 * @param keyword 搜索关键字
	 */
	public void search(String keyword) {
		// An empty keyword still runs the search and sets filter.keyword to that value, but it is
		// not written to search history.
		searchView.hideKeyboard();
		if (!TextUtils.isEmpty(keyword)) {
			getRepository().addSearchHistory(keyword);
		}
		showTransactionsFragment(keyword);
	}
}
