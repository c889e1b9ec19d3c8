/*
 * Walks the account-group screen through add, a refused duplicate, rename and delete, checking
 * each step against GroupDao. The type helper fills in and confirms whichever text dialog is
 * showing, so each action opens its dialog first and then calls it.
 */
package bravevex.lonicera.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.data.dao.GroupDao;
import bravevex.lonicera.model.GroupType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups: added by name (a second of the same name is refused), renamed, deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * Types into the latest dialog's text field and presses done; the caller must have opened that
     * dialog first.
     */
    static void type(String name) {
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.content_et)).setText(name);
        dialog.findViewById(R.id.done_tv).performClick();
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() {
        Screens.main(4);
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        // The type extra picks which kind of group the screen lists and edits, here account
        // groups.
        GroupActivity screen = Screens.settle(Robolectric.buildActivity(GroupActivity.class,
                new Intent().putExtra("type", GroupType.ACCOUNT)).setup().get());
        RecyclerView list = screen.findViewById(R.id.RECYCLER_VIEW);

        // With no groups yet, tapping the empty view opens the add dialog.
        screen.findViewById(R.id.EMPTY_VIEW).performClick();
        type("Family");
        Screens.settle(screen);
        // Once a group exists, adding goes through the title bar action instead.
        Screens.titleAction(screen, 0).performClick();
        type("Family");
        // The second "Family" is refused with a toast naming it, and the test dismisses the dialog
        // itself.
        assertEquals(screen.getString(R.string.NAME_EXISTS, "Family"), ShadowToast.getTextOfLatestToast());
        Screens.dialog().dismiss();
        // Only the first "Family" was stored.
        assertEquals(1, GroupDao.listByType(db, GroupType.ACCOUNT).size());

        Screens.listRow(list, "Family").performClick();
        screen.findViewById(R.id.RENAME_BUTTON).performClick();
        type("Home");
        Screens.settle(screen);
        assertNotNull(GroupDao.findByName(db, GroupType.ACCOUNT, "Home"));

        // the renamed group stays selected
        screen.findViewById(R.id.DELETE_BUTTON).performClick();
        // Confirms the delete prompt.
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
        assertEquals(0, GroupDao.listByType(db, GroupType.ACCOUNT).size());
    }
}
