/*
 * Opens the category page and checks that numbering the names is answered by a dialog for as many
 * runs as the trial limit allows, after which the next run starts the VIP membership page instead.
 * numberNames drives the title bar's action at index 2, picks entry 1 of the more menu, confirms
 * and settles. The test repeats it, reading and dismissing each answer dialog.
 */
package bravevex.lonicera.activity.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The category page lists the book's categories; numbering the names asks the name service
 * (answered unavailable by its stand-in) while trials last, then opens the VIP page.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    static void numberNames(CategoryActivity screen) {
        // Title action 2 opens the more menu; entry 1 of cat_category_title_more is the numbering
        // item.
        Screens.titleAction(screen, 2).performClick();
        Screens.click(Screens.dialog().getWindow().getDecorView(), screen.getResources().getStringArray(R.array.cat_category_title_more)[1]);
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
    }

    @Test
    public void numberingRunsWhileTrialsLastThenOpensMembership() {
        Screens.main(4);
        List<Category> expense = CategoryDao.listTopLevelByType(LoniceraApplication.getInstance().getDatabase(), TransactionType.EXPENSE);
        CategoryActivity screen = Screens.settle(Robolectric.buildActivity(CategoryActivity.class, new Intent()).setup().get());
        // the pager makes its pages in the first layout, their lists fill in the next
        Screens.settle(screen);
        assertNotNull(Screens.withText(screen.getWindow().getDecorView(), expense.get(0).name));

        // The loop runs exactly getTrialLimit times, and each run is answered with the unavailable
        // message.
        for (int i = 0; i < LoniceraApplication.getInstance().getPreferences().getTrialLimit(); i++) {
            numberNames(screen);
            Dialog answer = Screens.dialog();
            assertEquals(screen.getString(R.string.cat_category_batch_unavailable),
                    ((TextView) answer.findViewById(R.id.message_tv)).getText().toString());
            // Each answer is dismissed before the next run.
            answer.dismiss();
        }
        // One run past the limit starts VipMemberActivity.
        numberNames(screen);
        assertEquals(VipMemberActivity.class.getName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
