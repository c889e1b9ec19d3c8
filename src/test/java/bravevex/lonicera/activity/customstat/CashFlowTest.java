/*
 * Checks that the cash-flow detail, opened from Main's stat panel, shows this month's income,
 * expense and surplus. The ledger gets expenses of 120 and 80 and an income of 500. The LOANS
 * feature is switched on in the saved Home features before Main starts.
 */
package bravevex.lonicera.activity.customstat;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.model.HomeFeature;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashFlowTest {

    @Test
    public void cashFlowDetailComparesIncomeAndExpenseByMonth() {
        LedgerFixture f = new LedgerFixture(true);
        f.add(TransactionType.EXPENSE, f.food, 120, 0);
        f.add(TransactionType.EXPENSE, f.other, 80, 0);
        f.add(TransactionType.INCOME, f.salary, 500, 0);
        // Copies the feature list by round-tripping it through JSON. LOANS is then opened and the
        // list saved before Main starts.
        List<HomeFeature> features = HomeFeature.fromJsonArray(HomeFeature.toJsonArray(HomeFeature.getSortedFeatures()));
        features.get(features.indexOf(HomeFeature.LOANS)).setOpen(true);
        ConfigStore.saveMainFeatures(f.db, features);

        MainActivity main = f.startMain();
        StatPanelView cashFlow = LedgerFixture.find(main.findViewById(R.id.container), StatPanelView.class);
        LedgerFixture.tap(cashFlow.findViewById(R.id.detail_iv));
        CashFlowCompDetailActivity detail = LedgerFixture.next(main, CashFlowCompDetailActivity.class);
        ListView rows = detail.findViewById(R.id.lv);
        // today's row, under the header: income, expense, surplus
        assertEquals(Arrays.asList("500", "-200", "300"), LedgerFixture.texts(rows.getAdapter().getView(1, null, rows)).subList(1, 4));
    }
}
