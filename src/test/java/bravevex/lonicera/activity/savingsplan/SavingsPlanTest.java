/*
 * Exercises savings plans through their screens and checks the results in the database. create
 * opens the add screen and answers the category dialog that appears on open with the challenge. It
 * then fills the name, and either the amount per deposit or the plan type, and taps the first
 * title action. Whether the returned screen is finishing tells if the plan was accepted. Plans and
 * fund records are read back through the DAOs. The sync test compares the work database with the
 * book database that the sync writes to.
 */
package bravevex.lonicera.activity.savingsplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.data.dao.FundRecordDao;
import bravevex.lonicera.data.dao.SavingsPlanDao;
import bravevex.lonicera.data.dao.SyncManager;
import bravevex.lonicera.data.sync.SyncOptions;
import bravevex.lonicera.model.FundRecord;
import bravevex.lonicera.model.SavingsPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Savings plans: a weekly challenge is created with its planned deposits, listed, and a manual
 * deposit counts towards it; a plan that saves a share of the income needs VIP; a plan made after
 * the book's last sync goes into the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsPlanTest {

    static SQLiteDatabase db() {
        return LoniceraApplication.getInstance().getDatabase();
    }

    /**
     * Taps the row titled title in the grouping view, fills the given field of the dialog it opens
     * and confirms with done_tv. Settling lets the screen refresh before the next row is tapped.
     */
    static void type(Activity screen, String title, String value, int field) {
        Screens.click(screen.findViewById(R.id.grouping_view), title);
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
    }

    static AddSavingsPlanActivity create(String name, SavingsPlan.PlanType type) {
        AddSavingsPlanActivity add = Screens.settle(Robolectric.buildActivity(AddSavingsPlanActivity.class).setup().get());
        Screens.click(Screens.dialog().getWindow().getDecorView(), add.getString(R.string.savings_category_challenge));
        Screens.settle(add);
        type(add, add.getString(R.string.dt__savings_plan_name), name, R.id.content_et);
        if (type != SavingsPlan.PlanType.FIXED_AMOUNT) {
            Screens.click(add.findViewById(R.id.grouping_view), add.getString(R.string.dt__savings_plan_type));
            // Each plan type row reads its name, a "(VIP)" mark when the user is not premium, a
            // newline, and its description. code - 1 indexes both arrays, so a code of 2 picks
            // their second entries.
            Screens.click(Screens.dialog().getWindow().getDecorView(),
                    add.getResources().getStringArray(R.array.dt__plan_types)[type.code - 1]
                            + (LoniceraApplication.getInstance().getPreferences().isPremium() ? "" : "(VIP)") + "\n"
                            + add.getResources().getStringArray(R.array.dt__plan_type_descs)[type.code - 1]);
            Screens.settle(add);
        } else {
            // A fixed-amount challenge needs only its amount per deposit, here 10.
            type(add, add.getString(R.string.dt__savings_plan_savings), "10", R.id.value_et);
        }
        Screens.titleAction(add, 0).performClick();
        return add;
    }

    @Test
    public void challengeIsPlannedListedAndFilled() {
        Screens.main(4);
        assertTrue(create("Trip", SavingsPlan.PlanType.FIXED_AMOUNT).isFinishing());
        List<SavingsPlan> plans = SavingsPlanDao.queryAll(db());
        assertEquals(1, plans.size());
        SavingsPlan plan = plans.get(0);
        List<FundRecord> planned = FundRecordDao.listByPlan(db(), plan.id, FundRecord.Type.PLAN_IN);
        // The challenge is stored with 52 planned PLAN_IN records, and the first one holds 10.
        assertEquals(52, planned.size());
        assertEquals(10, planned.get(0).amount, 0);

        SavingsPlanListActivity list = Screens.settle(Robolectric.buildActivity(SavingsPlanListActivity.class).setup().get());
        Screens.listRow(list.findViewById(R.id.lonicera_tallylist_recycleview), "Trip").performClick();
        SavingsPlanDetailActivity detail = Screens.next(list, SavingsPlanDetailActivity.class);
        detail.findViewById(R.id.p).performClick();
        EditFundRecordActivity deposit = Screens.next(detail, EditFundRecordActivity.class);
        type(deposit, deposit.joinText(FundRecord.Type.MANUAL_IN.getTypeName(deposit), R.string.amount), "25", R.id.value_et);
        deposit.findViewById(R.id.save).performClick();
        // After one manual deposit of 25 the plan holds 25. So the 52 planned records do not add
        // to its amount; only the manual deposit does.
        assertEquals(25, SavingsPlanDao.findById(db(), plan.id).amount, 0);
    }

    @Test
    public void shareOfIncomeNeedsVip() {
        Screens.login();
        Screens.main(4);
        // Logged in without premium, the save is refused: the screen stays open and nothing is
        // stored.
        assertEquals(false, create("Share", SavingsPlan.PlanType.INCOME_BASED).isFinishing());
        assertEquals(0, SavingsPlanDao.queryAll(db()).size());

        Screens.premium();
        assertTrue(create("Share", SavingsPlan.PlanType.INCOME_BASED).isFinishing());
        assertNotNull(SavingsPlanDao.queryAll(db()).get(0));
    }

    @Test
    public void aPlanMadeAfterTheLastSyncIsSynced() {
        Screens.main(4);
        LoniceraApplication app = LoniceraApplication.getInstance();
        long userId = app.getPreferences().getUserId();
        String bookId = app.getCurrentAccountBook().id;
        // The first sync runs before the plan exists, so the plan found in the book database below
        // can only have come through the second one.
        SyncManager.saveRecordsFromWorkDb(app, userId, bookId, SyncOptions.NotifyPriority.NORMAL);
        create("Trip", SavingsPlan.PlanType.FIXED_AMOUNT);
        SyncManager.saveRecordsFromWorkDb(app, userId, bookId, SyncOptions.NotifyPriority.NORMAL);
        assertEquals(1, SavingsPlanDao.queryAll(app.getBookDatabaseCache().getDatabase(userId, bookId)).size());
    }
}
