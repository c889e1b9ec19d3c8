/*
 * Tests the Reports tab and its screens on a book with this month's expenses of 120 and 80 and an
 * income of 500. It checks the totals and charts on the default cards, the detail screen's
 * category share, and that the report list and editor send non-members to the membership screen.
 * It also checks that a member can switch a report on or add one, and that a report filtered by an
 * unused tag totals zero. Views are looked up only inside the Reports fragment, because the
 * neighbouring Accounts tab reuses some ids.
 */
package bravevex.lonicera.activity.customstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.main.stat.SimpleStatView;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.datefilter.DefaultStatConfigs;
import bravevex.lonicera.datefilter.range.ListFilter;
import bravevex.lonicera.f.stat.StatListBuilder;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionType;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.junit.Test;
import androidx.fragment.app.Fragment;
import bravevex.lonicera.activity.main.CustomStatFragment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** The book with this month's expenses of 120 and 80 and an income of 500, on the Reports tab. */
    private static MainActivity openReports(LedgerFixture f) {
        f.add(TransactionType.EXPENSE, f.food, 120, 0);
        f.add(TransactionType.EXPENSE, f.other, 80, 0);
        f.add(TransactionType.INCOME, f.salary, 500, 0);
        MainActivity main = f.startMain();
        // The Reports tab is reached by the "Stat" item of the bottom navigation.
        LedgerFixture.click(main.findViewById(R.id.bottom_nav), "Stat");
        return main;
    }

    /** The card of the report with the title on the Reports tab. */
    /** A view of the Reports tab: the Accounts tab next to it uses some of the same ids. */
    private static <T extends View> T tab(MainActivity main, int id) {
        // The fragment manager is searched for the CustomStatFragment, and the id is looked up
        // inside that fragment's view only. This stops a view with the same id on the Accounts tab
        // from matching.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CustomStatFragment) {
                return fragment.getView().findViewById(id);
            }
        }
        throw new AssertionError("no Reports tab");
    }

    private static SimpleStatView card(MainActivity main, String title) {
        View cards = tab(main, R.id.container);
        TextView heading = LedgerFixture.find(cards, title);
        // The card is three parents above its title text. A missing title gives null, which is how
        // a test checks that a card is not shown.
        return heading == null ? null : (SimpleStatView) heading.getParent().getParent().getParent();
    }

    private static String total(SimpleStatView card) {
        return ((TextView) card.findViewById(R.id.total_tv)).getText().toString();
    }

    /** The row of the RecyclerView that shows the text. */
    private static View row(RecyclerView list, String text) {
        // The list is laid out 10000 px tall so that every row becomes a child before the search.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (LedgerFixture.find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void reportsTabAndDetailShowTheBooksTotals() {
        MainActivity main = openReports(new LedgerFixture());
        // Both default cards total -200, that is -(120 + 80). "By weekday" is not shown until it
        // is switched on.
        assertEquals("-200", total(card(main, "Totals by category")));
        assertEquals("-200", total(card(main, "Monthly trend")));
        assertNull(card(main, "By weekday"));

        LedgerFixture.tap(card(main, "Totals by category").findViewById(R.id.header_ll));
        StatDetailActivity detail = LedgerFixture.next(main, StatDetailActivity.class);
        ExpandableListView list = detail.findViewById(R.id.lv);
        assertEquals("-200", ((TextView) list.findViewById(R.id.total_tv)).getText().toString());
        List<String> food = LedgerFixture.texts(list.getExpandableListAdapter().getGroupView(0, false, null, list));
        // Food's group shows -120, and its share is 120 / 200 = 60.0%.
        assertTrue(food.toString(), food.contains("Food") && food.contains("-120") && food.get(1).startsWith("60.0%"));
    }

    @Test
    public void aMemberOpensAReportFromTheReportList() {
        LedgerFixture f = new LedgerFixture(true);
        MainActivity main = openReports(f);
        LedgerFixture.tap(tab(main, R.id.more_tv));
        StatConfigActivity config = LedgerFixture.next(main, StatConfigActivity.class);
        ((CompoundButton) row((RecyclerView) config.findViewById(R.id.lv), "By weekday").findViewById(R.id.open_switch)).setChecked(true);

        // Main's cards are rebuilt only on a page refresh. The switch changed in the report list
        // shows after that.
        main.onPageRefresh();
        LedgerFixture.settle();
        assertEquals("-200", total(card(main, "By weekday")));
    }

    @Test
    public void reportListAndEditorAreForMembers() {
        MainActivity main = openReports(new LedgerFixture());
        LedgerFixture.tap(tab(main, R.id.more_tv));
        StatConfigActivity config = LedgerFixture.next(main, StatConfigActivity.class);
        // For a non-member, both the list's long press and the editor's lock row open the
        // membership screen.
        row((RecyclerView) config.findViewById(R.id.lv), "By weekday").performLongClick();
        assertEquals(VipMemberActivity.class.getName(), LedgerFixture.nextName(config));

        LedgerFixture.tap(tab(main, R.id.add_iv));
        EditStatActivity edit = LedgerFixture.next(main, EditStatActivity.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lock_ll).getVisibility());
        LedgerFixture.tap(edit.findViewById(R.id.lock_ll));
        assertEquals(VipMemberActivity.class.getName(), LedgerFixture.nextName(edit));
    }

    @Test
    public void aMemberAddsAReport() {
        LedgerFixture f = new LedgerFixture(true);
        MainActivity main = openReports(f);
        LedgerFixture.tap(tab(main, R.id.add_iv));
        EditStatActivity edit = LedgerFixture.next(main, EditStatActivity.class);
        // For a member the lock row is hidden, and the name row opens a text dialog.
        assertEquals(View.GONE, edit.findViewById(R.id.lock_ll).getVisibility());
        LedgerFixture.tap(edit.findViewById(R.id.name_ll));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.content_et)).setText("My spending");
        LedgerFixture.tap(name.findViewById(R.id.done_tv));
        ViewGroup actions = edit.findViewById(R.id.expand_action_ll);
        // The last child of the editor's action row saves the report and closes the editor.
        LedgerFixture.tap(actions.getChildAt(actions.getChildCount() - 1));
        assertTrue(edit.isFinishing());

        main.onPageRefresh();
        LedgerFixture.settle();
        assertNotNull(card(main, "My spending"));
    }

    @Test
    public void theReportsChartsHoldTheFigures() {
        MainActivity main = openReports(new LedgerFixture());
        PieChart pie = LedgerFixture.find(card(main, "Totals by category"), PieChart.class);
        // The pie holds one entry per expense category, 120 and 80.
        assertEquals(Arrays.asList(120f, 80f), values(pie.getData().getDataSetByIndex(0)));

        LineChart trend = LedgerFixture.find(card(main, "Monthly trend"), LineChart.class);
        float sum = 0;
        for (float day : values(trend.getData().getDataSetByIndex(0))) {
            sum += day;
        }
        // The line chart's daily values add up to this month's -200.
        assertEquals(-200f, sum, 0.001f);
    }

    @Test
    public void aReportFilteredByAnUnusedTagCountsNothing() {
        LedgerFixture f = new LedgerFixture();
        f.add(TransactionType.EXPENSE, f.food, 120, 0);
        f.startMain();
        // The tag gets an unused id and is attached to no transaction.
        Category2 tag = new Category2(TagDao.nextUnusedId(f.db), "Trip");
        TagDao.insert(f.db, tag);
        // The first default report is copied so the shared default is not changed. A LABEL filter
        // selecting the tag is added, so no expense matches and the total is 0.
        TransactionStat report = (TransactionStat) DefaultStatConfigs.getConfigs().get(0).copy();
        report.addFilterAttr(TransactionStat.LABEL);
        ((ListFilter) report.getAttrValue(TransactionStat.LABEL)).selectByValue(tag.categoryId);
        assertEquals(0, new StatListBuilder(report).queryStats().getTotal(), 0.001);
    }

    /**
     * Collects the Y value of each entry in the data set, in entry order.
     */
    private static List<Float> values(IDataSet<?> set) {
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            values.add(set.getEntryForIndex(i).getY());
        }
        return values;
    }
}
