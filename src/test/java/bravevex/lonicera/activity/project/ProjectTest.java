/*
 * Drives the project screen from the Me tab and checks ProjectDao after each dialog. MerchantTest
 * shares its static helpers: open starts the entry from the main screen, enter types a name into
 * the dialog that a button opens and confirms it, and row finds a listed name. The test covers the
 * empty and duplicate name toasts, a rename, opening a project's transaction list filtered to that
 * project, deleting that only hides the project, and adding the same name again, which brings back
 * the same project.
 */
package bravevex.lonicera.activity.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Projects from the Me tab: add, rename, open its transactions, delete and add again.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    /**
     * Positions of the title bar actions offered for a long-pressed row.
     */
    static final int RENAME = 0;
    static final int DELETE = 1;

    /** Opens the Me tab's entry with the given name. */
    public static <T extends Activity> T open(int name, Class<T> screen) {
        // The entry is found by its shown string in the pager, and the screen it starts is
        // returned.
        MainActivity main = Screens.main(4).get();
        Screens.click(main.findViewById(R.id.pager), main.getString(name));
        return Screens.next(main, screen);
    }

    /** Types the name into the dialog that the button opens. */
    public static void enter(Activity screen, View button, String name) {
        // Settling before the click and again after Done lets the screen finish its pending
        // updates, so that later row lookups see the refreshed list.
        Screens.settle(screen);
        button.performClick();
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.content_et)).setText(name);
        dialog.findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
    }

    public static View row(Activity screen, String name) {
        // Returns null when no row shows the name, which the deletion checks rely on.
        return Screens.row(screen.findViewById(R.id.lv), name);
    }

    @Test
    public void addRenameOpenDeleteAndAddAgain() {
        ProjectActivity screen = open(R.string.app_project, ProjectActivity.class);
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        enter(screen, screen.findViewById(R.id.fab), "");
        assertEquals(screen.getString(R.string.project_name_hint), ShadowToast.getTextOfLatestToast());
        enter(screen, screen.findViewById(R.id.fab), "Trip");
        assertEquals(screen.getString(R.string.project_add_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(row(screen, "Trip"));
        enter(screen, screen.findViewById(R.id.fab), "Trip");
        assertEquals(screen.getString(R.string.project_name_exists), ShadowToast.getTextOfLatestToast());

        row(screen, "Trip").performLongClick();
        enter(screen, Screens.titleAction(screen, RENAME), "Holiday");
        Project holiday = ProjectDao.findByName(db, "Holiday");
        assertNull(ProjectDao.findByName(db, "Trip"));
        assertNotNull(row(screen, "Holiday"));

        Transaction expense = new Transaction();
        expense.id = TransactionDao.newTransactionId(db);
        expense.type = TransactionType.EXPENSE;
        expense.amount = -40;
        expense.projectId = holiday.projectId;
        expense.currencyCode = "USD";
        expense.datePosted = (int) (System.currentTimeMillis() / 1000L);
        // The project expense is inserted straight into the store, so the filter check below has
        // exactly one match.
        TransactionDao.insertWithItems(db, expense);
        row(screen, "Holiday").performClick();
        Intent list = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(TransactionsActivity.class.getName(), list.getComponent().getClassName());
        // The filter that the started list screen receives, run against the store, must return
        // only this expense.
        TransactionFilter filter = (TransactionFilter) list.getSerializableExtra("transactionView");
        List<Transaction> shown = TransactionDao.listByFilter(db, filter);
        assertEquals(1, shown.size());
        assertEquals(expense.id, shown.get(0).id);

        Screens.settle(screen);
        row(screen, "Holiday").performLongClick();
        Screens.titleAction(screen, DELETE).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
        // Delete sets the project to INVISIBLE instead of removing it.
        assertEquals(Visibility.INVISIBLE, ProjectDao.findByName(db, "Holiday").visibility);
        assertNull(row(screen, "Holiday"));

        enter(screen, screen.findViewById(R.id.fab), "Holiday");
        // Adding the deleted name again returns the same projectId, so the hidden project is shown
        // again rather than duplicated.
        assertEquals(holiday.projectId, ProjectDao.findByName(db, "Holiday").projectId);
        assertNotNull(row(screen, "Holiday"));
    }
}
