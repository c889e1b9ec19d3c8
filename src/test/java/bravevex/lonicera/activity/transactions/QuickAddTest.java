package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.startup.AppInitializer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QuickAddTest {

    static Intent started(Activity activity) {
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return a;
    }

    @Test
    public void quickAdd() throws Exception {
        LoniceraApplication app = LoniceraApplication.getInstance();
        AppInitializer.initialize(app);
        app.getPreferences().setPrivateUserAgreed(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        CalculatorActivity calc = open(CalculatorActivity.class, started(main));
        calc.findViewById(R.id.bt_01).performClick();
        calc.findViewById(R.id.bt_02).performClick();
        calc.findViewById(R.id.bt_add).performClick();
        calc.findViewById(R.id.bt_03).performClick();
        calc.findViewById(R.id.bt_equal).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        AddTransactionActivity add = open(AddTransactionActivity.class, started(calc));
        add.findViewById(R.id.save_btn).performClick();
        ShadowLooper.idleMainLooper();
        List<Transaction> all = TransactionDao.listAllByDate(app.getDatabase());
        assertEquals(1, all.size());
        assertEquals(15.0, all.get(0).amount, 0.001);
    }
}
