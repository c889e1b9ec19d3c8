package bravevex.lonicera.activity.transactions;

import android.app.Activity;
import android.content.Intent;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    void probe(Activity from, Runnable r) throws Exception {
        try {
            r.run();
            ShadowLooper.idleMainLooper();
            Intent i = Shadows.shadowOf(from).getNextStartedActivity();
            System.out.println("PROBE started " + i.getComponent().getClassName());
            Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(c, i).setup().get();
            for (int k = 0; k < 20; k++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
            System.out.println("PROBE OK " + c.getSimpleName());
        } catch (Throwable t) {
            System.out.println("PROBE FAIL " + t);
            Throwable c = t; while (c.getCause() != null) c = c.getCause();
            System.out.println("PROBE ROOT " + c);
            for (StackTraceElement e : c.getStackTrace()) if (e.getClassName().startsWith("bravevex")) { System.out.println("PROBE   at " + e); }
        }
    }

    @Test
    public void probeAll() throws Exception {
        LoniceraApplication app = LoniceraApplication.getInstance();
        AppInitializer.initialize(app);
        app.getPreferences().setPrivateUserAgreed(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Transaction t = new Transaction();
        t.type = TransactionType.EXPENSE;
        t.amount = -5;
        t.id = TransactionDao.newTransactionId(app.getDatabase());
        t.datePosted = (int) (System.currentTimeMillis() / 1000);
        t.createTime = t.datePosted;
        TransactionDao.insertWithItems(app.getDatabase(), t);
        final long id = t.id;
        bravevex.lonicera.data.dao.AccountDao.insert(app.getDatabase(), new bravevex.lonicera.model.Account(app.getDatabase(), 1, "Card", bravevex.lonicera.bean.AccountType.CREDIT, -30, bravevex.lonicera.model.Visibility.VISIBLE, "USD"));
        probe(main, () -> ActivityNavigator.openAccountDetail(main, 1));
        probe(main, () -> ActivityNavigator.openEditTransaction(main, id));
        probe(main, () -> ActivityNavigator.openTransactions(main, null));
        probe(main, () -> ActivityNavigator.openFilter(main, null));
        probe(main, () -> ActivityNavigator.openBoHeSearch(main, null));
        probe(main, () -> ActivityNavigator.openCalculatorCopy(main, 5, true, TransactionDao.getById(app.getDatabase(), id)));
    }
}
