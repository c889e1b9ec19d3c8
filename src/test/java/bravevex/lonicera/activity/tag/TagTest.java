/*
 * Drives the tag screen through one tag's whole life and checks both the toasts it shows and the
 * rows TagDao finds. Every step runs in order on one screen and one database. The tags added first
 * are the ones that are later renamed and deleted, and the id read after the rename is compared
 * again after the tag is re-added.
 */
package bravevex.lonicera.activity.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.project.ProjectTest;
import bravevex.lonicera.data.dao.TagDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Tags from the Me tab: add, rename (not onto another tag's name), delete and add again.
 */
@RunWith(RobolectricTestRunner.class)
public class TagTest {
    /**
     * Index passed to Screens.titleAction to reach the rename action of a long-pressed row; DELETE
     * is the index of the next action.
     */
    static final int RENAME = 0;
    static final int DELETE = 1;

    @Test
    public void addRenameDeleteAndAddAgain() {
        TagActivity screen = ProjectTest.open(R.string.app_label, TagActivity.class);
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        // An empty name is refused with the name hint toast, and nothing is added.
        ProjectTest.enter(screen, screen.findViewById(R.id.fab), "");
        assertEquals(screen.getString(R.string.tag_name_hint), ShadowToast.getTextOfLatestToast());
        ProjectTest.enter(screen, screen.findViewById(R.id.fab), "Trip");
        assertEquals(screen.getString(R.string.tag_add_success), ShadowToast.getTextOfLatestToast());
        ProjectTest.enter(screen, screen.findViewById(R.id.fab), "Trip");
        assertEquals(screen.getString(R.string.tag_name_exists), ShadowToast.getTextOfLatestToast());
        // A second tag is added so that the rename below has a name to collide with.
        ProjectTest.enter(screen, screen.findViewById(R.id.fab), "Work");

        ProjectTest.row(screen, "Trip").performLongClick();
        ProjectTest.enter(screen, Screens.titleAction(screen, RENAME), "Work");
        assertEquals(screen.getString(R.string.tag_name_exists), ShadowToast.getTextOfLatestToast());
        ProjectTest.enter(screen, Screens.titleAction(screen, RENAME), "Holiday");
        // The rename keeps the row and changes its name, so the old name no longer finds anything;
        // the id kept here is compared after the tag is re-added.
        long id = TagDao.findTagByName(db, "Holiday").categoryId;
        assertNull(TagDao.findTagByName(db, "Trip"));
        assertNotNull(ProjectTest.row(screen, "Holiday"));

        ProjectTest.row(screen, "Holiday").performLongClick();
        Screens.titleAction(screen, DELETE).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
        // Deleting leaves the row in the database with checked set, and only drops it from the
        // list.
        assertTrue(TagDao.findTagByName(db, "Holiday").checked);
        assertNull(ProjectTest.row(screen, "Holiday"));

        ProjectTest.enter(screen, screen.findViewById(R.id.fab), "Holiday");
        // Adding the deleted name again brings back the kept row, so the tag returns with the same
        // id.
        assertEquals(id, TagDao.findTagByName(db, "Holiday").categoryId);
        assertNotNull(ProjectTest.row(screen, "Holiday"));
    }
}
