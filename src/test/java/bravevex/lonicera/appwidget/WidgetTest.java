/*
 * Places home-screen widgets with Robolectric's widget manager shadow, then runs each
 * configuration screen with the configure intent and widget id a launcher sends. Expenses are
 * inserted straight through TransactionDao and dated now, so the widgets' today figures include
 * them. The data widget test picks a style and figures, confirms, checks the drawn labels, then
 * adds an add-transaction widget and drives the refresh by hand: each update broadcast's ids go to
 * the provider that owns them, and both widgets must show the new total. The second test checks
 * the add-transaction widget's label and the calculator intent its button starts.
 */
package bravevex.lonicera.appwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.theme.ThemeMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home-screen widgets as a launcher places them: the provider, then its configuration screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();
    /**
     * Creates widget ids for a provider and layout and returns the view drawn for each id.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        AppInitializer.initialize(app);
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void dataWidgetShowsTheChosenFiguresAndRefreshes() {
        // Inserted before the widget exists, so its first drawing already counts 12.5.
        expense(12.5);
        int id = widgets.createWidget(DisplayDataWidgetProvider.class, R.layout.appwidget_layout_display_data);
        DisplayDataConfigActivity config = configure(DisplayDataConfigActivity.class, id);
        // the night style is for VIP members: an unpaid user is sent to the membership page
        config.findViewById(R.id.style_ll).performClick();
        // The style dialog's rows follow ThemeMode's order, so the ordinal picks the night row.
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv), ThemeMode.NIGHT.ordinal());
        assertEquals(VipMemberActivity.class.getName(), Shadows.shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        // the figures: today's expense stays, the budget left and the first kind of account replace the others
        config.findViewById(R.id.data_ll).performClick();
        Dialog data = ShadowDialog.getLatestDialog();
        ListView choices = data.findViewById(R.id.list_lv);
        // These are positions in the dialog's list; the label checks below rely on them landing on
        // the figures named above.
        for (int row : new int[]{8, 13, 12, 16}) {
            clickRow(choices, row);
        }
        // Read from the adapter before the dialog closes; it is the label expected in the third
        // slot.
        String accounts = ((WidgetItem) choices.getAdapter().getItem(16)).getTitle(app);
        data.findViewById(R.id.done_tv).performClick();
        ((ViewGroup) config.findViewById(R.id.expand_action_ll)).getChildAt(0).performClick();

        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.appwidget_today_expense), text(widget, R.id.name0_tv));
        assertEquals(app.getString(R.string.appwidget_budget_balance), text(widget, R.id.name1_tv));
        assertEquals(accounts, text(widget, R.id.name2_tv));
        assertEquals(app.getCurrentAccountBook().name, text(widget, R.id.title_tv));
        // Kept so the total can be checked without knowing the amount format: after 30 more, 12.5
        // must become 42.5 and the rest of the text must stay the same.
        String before = text(widget, R.id.amount0_tv);

        // Beside it an add-transaction widget. A new transaction sends each provider, by name, the
        // ids of its own widgets, and each redraws them in its own layout.
        int addId = widgets.createWidget(AddTransactionWidgetProvider.class, R.layout.appwidget_layout_add_transaction);
        // Finishing at once keeps the defaults; the second test shows this returns RESULT_OK and
        // draws the widget.
        configure(AddTransactionConfigActivity.class, addId).finish();
        expense(30);
        // Cleared so only the broadcasts sent by the refresh below are counted.
        Shadows.shadowOf(app).clearBroadcastIntents();
        app.getWidgetRefresher().onDataChanged();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        List<Intent> updates = Shadows.shadowOf(app).getBroadcastIntents();
        // One broadcast per provider, and each provider has one widget here.
        assertEquals(2, updates.size());
        for (Intent update : updates) {
            int[] ids = update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // Each broadcast names its provider's component and carries exactly the ids registered
            // to it.
            assertArrayEquals(manager.getAppWidgetIds(update.getComponent()), ids);
            // Broadcasts are not delivered to providers here, so onUpdate is called by hand on the
            // provider owning the first id.
            widgets.getAppWidgetProviderFor(ids[0]).onUpdate(app, manager, ids);
        }
        // A provider handed the other's widget, as by an update naming no provider, leaves it be.
        new DisplayDataWidgetProvider().onUpdate(app, manager, new int[]{addId});
        new AddTransactionWidgetProvider().onUpdate(app, manager, new int[]{id});
        widget = widgets.getViewFor(id);
        assertEquals(before.replace("12.5", "42.5"), text(widget, R.id.amount0_tv));
        assertEquals(before.replace("12.5", "42.5"), text(widgets.getViewFor(addId), R.id.amount_tv));
        // The data widget's add button also starts the calculator.
        widget.findViewById(R.id.add_iv).performClick();
        assertEquals(CalculatorActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addTransactionWidgetOpensTheCalculator() {
        int id = widgets.createWidget(AddTransactionWidgetProvider.class, R.layout.appwidget_layout_add_transaction);
        AddTransactionConfigActivity config = configure(AddTransactionConfigActivity.class, id);
        config.finish();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(config).getResultCode());

        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.appwidget_today_expense), text(widget, R.id.name_tv));
        widget.findViewById(R.id.add_iv).performClick();
        Intent add = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), add.getComponent().getClassName());
        // false is only the fallback, so a missing hasNextStep extra fails the check.
        assertEquals(true, add.getBooleanExtra("hasNextStep", false));
    }

    private static <T extends Activity> T configure(Class<T> type, int id) {
        // The same action, component and widget id extra a launcher sends to a configuration
        // screen.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(LoniceraApplication.getInstance(), type.getName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void expense(double amount) {
        SQLiteDatabase db = app.getDatabase();
        Transaction t = new Transaction();
        // The id is taken from the DAO before the insert so the transaction is stored under it.
        t.id = TransactionDao.newTransactionId(db);
        t.type = TransactionType.EXPENSE;
        t.amount = amount;
        t.accountAmount = amount;
        t.currencyCode = app.getCurrentAccountBook().currencyCode;
        // Seconds since the epoch, cast to int; datePosted uses the same value so the expense
        // counts as today's.
        t.createTime = (int) (System.currentTimeMillis() / 1000);
        t.datePosted = t.createTime;
        TransactionDao.insertWithItems(db, t);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void clickRow(View list, int position) {
        ListView listView = (ListView) list;
        // A null convertView gives a fresh row, so the click works without a layout pass.
        listView.getAdapter().getView(position, null, listView).performClick();
    }
}
