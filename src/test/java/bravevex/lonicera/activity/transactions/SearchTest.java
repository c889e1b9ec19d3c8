/*
 * Checks keyword search reached two ways. From Home's search icon, matches span every type and the
 * keyword is added to search history. From a filtered list's overflow menu, results stay within
 * that list's filter. Both tests seed notes through Screens.transaction, open BoHeSearchActivity
 * with Screens.next and read the results with the search helper.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search, from Home and from a list's menu: the keyword finds the transactions and is remembered. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Types the keyword and fires the search action as the keyboard would, then lets the results
     * load. It then walks every group and child of the expandable list and collects each row's
     * note. The TreeSet sorts and deduplicates the notes, so the asserted strings are in
     * alphabetical order however the rows are grouped.
     */
    private static Set<String> search(BoHeSearchActivity search, String keyword) {
        EditText field = search.findViewById(R.id.keyword_et);
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.settle();
        ExpandableListView rows = search.findViewById(R.id.group_lv);
        Set<String> notes = new TreeSet<>();
        for (int g = 0; g < rows.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < rows.getExpandableListAdapter().getChildrenCount(g); c++) {
                // Each child view is built fresh by the adapter with no view to recycle, so rows
                // are read even if the list has not laid them out.
                TextView note = rows.getExpandableListAdapter().getChildView(g, c, false, null, rows).findViewById(R.id.note_tv);
                notes.add(note.getText().toString());
            }
        }
        return notes;
    }

    @Test
    public void homeSearchFindsTheKeywordAndRemembersIt() {
        MainActivity main = Screens.main();
        Screens.transaction(TransactionType.EXPENSE, -12, "lunch at work");
        Screens.transaction(TransactionType.EXPENSE, -30, "dinner");
        Screens.transaction(TransactionType.INCOME, 20, "lunch refund");
        main.findViewById(R.id.search_iv).performClick();
        BoHeSearchActivity search = Screens.next(main, BoHeSearchActivity.class);

        // "dinner" lacks the keyword, and the income "lunch refund" matches as well, since Home
        // searches every type.
        assertEquals("[lunch at work, lunch refund]", search(search, "lunch").toString());
        // History holds just the one keyword searched.
        assertEquals("[lunch]", LoniceraApplication.getInstance().getSyncSettings().getSearchHistory().toString());
    }

    @Test
    public void aListSearchesWithinItsFilter() {
        MainActivity main = Screens.main();
        Screens.transaction(TransactionType.EXPENSE, -12, "lunch at work");
        Screens.transaction(TransactionType.INCOME, 20, "lunch refund");
        TransactionFilter expenses = new TransactionFilter();
        expenses.type = TransactionType.EXPENSE;
        // Opens the list with an expense-only filter, which the search started from it must keep.
        ActivityNavigator.openTransactions(main, expenses);
        TransactionsActivity list = Screens.next(main, TransactionsActivity.class);
        list.findViewById(R.id.overflow_iv).performClick();
        Screens.tap(Screens.popup(), list.getString(R.string.app_search));
        BoHeSearchActivity search = Screens.next(list, BoHeSearchActivity.class);

        // Only the expense is found: "lunch refund" contains the keyword but is income, outside
        // the list's filter.
        assertEquals("[lunch at work]", search(search, "lunch").toString());
    }
}
