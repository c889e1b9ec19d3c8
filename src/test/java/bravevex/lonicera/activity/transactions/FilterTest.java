/*
 * Stores one expense and two incomes, opens the transactions list, sets the type filter to Income
 * on the filter page, and collects the notes of every row in the list that the filter page opens.
 * The filtered list is a new TransactionsActivity started from the filter page, not the list that
 * was opened first.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.filter.FilterActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.TransactionType;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list's filter page narrows the list to what is picked there. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Test
    public void pickingATypeListsOnlyThatType() {
        MainActivity main = Screens.main();
        Screens.transaction(TransactionType.EXPENSE, -80, "big");
        Screens.transaction(TransactionType.INCOME, 30, "pay");
        Screens.transaction(TransactionType.INCOME, 45, "bonus");
        ActivityNavigator.openTransactions(main, null);
        TransactionsActivity all = Screens.next(main, TransactionsActivity.class);
        all.findViewById(R.id.overflow_iv).performClick();
        Screens.tap(Screens.popup(), all.getString(R.string.com_filter));
        FilterActivity filter = Screens.next(all, FilterActivity.class);

        // The type row sits inside the More section, so that section is expanded first.
        Screens.tap(filter.findViewById(R.id.more_ll), filter.getString(R.string.com_more));
        Screens.tap(filter.findViewById(R.id.type_ll), filter.getString(R.string.trans_type));
        Screens.tap(filter.findViewById(R.id.type_lsv), "Income");
        Screens.settle();
        filter.findViewById(R.id.ok_tv).performClick();
        TransactionsActivity incomes = Screens.next(filter, TransactionsActivity.class);

        ExpandableListView rows = incomes.findViewById(R.id.group_lv);
        // A TreeSet sorts the notes, so the result does not depend on how rows are grouped or
        // ordered; for the three stored rows it must print [bonus, pay], without the expense big.
        Set<String> notes = new TreeSet<>();
        for (int g = 0; g < rows.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < rows.getExpandableListAdapter().getChildrenCount(g); c++) {
                // Each child view is built from the adapter instead of being read from the
                // laid-out list, so rows that are not on screen are counted as well.
                TextView note = rows.getExpandableListAdapter().getChildView(g, c, false, null, rows).findViewById(R.id.note_tv);
                notes.add(note.getText().toString());
            }
        }
        assertEquals("[bonus, pay]", notes.toString());
    }
}
