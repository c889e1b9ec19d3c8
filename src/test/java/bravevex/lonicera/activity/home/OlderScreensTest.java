/*
 * Opens each screen reached through PageRouter from a Main started on a LedgerFixture book, and
 * checks that the screen stays open and shows the book's data. The book has one expense of 20 and
 * one income of 100, which give the balance of 80 and the weekday figure of 20 checked here. The
 * shows helper runs the route, builds the next screen, lets loaders and the main looper run, then
 * collects every text on the window. Two more tests cover HomeActivity: the exchange rate file it
 * fetches from a local server, and the budget chart's today mark drawn at several positions as it
 * moves.
 */
package bravevex.lonicera.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.Online;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.account.AccountActivity;
import bravevex.lonicera.activity.book.ChangeBaseCurrencyActivity;
import bravevex.lonicera.activity.cashflow.CashFlowActivity;
import bravevex.lonicera.activity.login.ResetPasswordStep1Activity;
import bravevex.lonicera.activity.login.ResetPasswordStep2Activity;
import bravevex.lonicera.activity.login.ResetPasswordStep3Activity;
import bravevex.lonicera.activity.login.ResetPasswordStep4Activity;
import bravevex.lonicera.activity.login.SignupActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.setting.AdvancedActivity;
import bravevex.lonicera.activity.setting.ToolActivity;
import bravevex.lonicera.activity.summary.WeekDayActivity;
import bravevex.lonicera.data.bean.ExchangeRate;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.widget.ProgressChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The older version's screens whose jobs the program's own screens do: each starts from the intent
 * that its route sends and shows the current book's data. The older home screen also keeps the
 * older rate table, fetched from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Test
    public void screensStartOnTheCurrentBook() {
        LedgerFixture f = new LedgerFixture();
        // An expense of 20 and an income of 100 leave Cash at 100 - 20 = 80.
        f.add(TransactionType.EXPENSE, f.food, 20, 0);
        f.add(TransactionType.INCOME, f.salary, 100, 0);
        MainActivity main = f.startMain();
        Calendar now = Calendar.getInstance();

        // Each call names a route, the screen it must open and the texts that must appear; with no
        // texts, only opening and staying open are checked.
        shows(main, m -> PageRouter.jumpToHome(m, true, false), HomeActivity.class, "Cash", "$80");
        shows(main, PageRouter::jumpToAccount, AccountActivity.class, "Cash", "$80.00");
        shows(main, m -> PageRouter.jumpToCashFlow(m, now.get(Calendar.YEAR), now.get(Calendar.MONTH)), CashFlowActivity.class, f.food.name);
        shows(main, PageRouter::jumpToBookChangeStandardCurrency, ChangeBaseCurrencyActivity.class, "US Dollar");
        // The window runs from six days of 86400000 ms before now up to now, seven days in all,
        // and takes in the expense of 20.
        shows(main, m -> PageRouter.jumpToWeekDaySpending(m, now.getTimeInMillis() - 86400000L * 6, now.getTimeInMillis()), WeekDayActivity.class, "$20");
        shows(main, PageRouter::jumpToSettingAdvanced, AdvancedActivity.class);
        shows(main, PageRouter::jumpToSettingTool, ToolActivity.class);
        shows(main, m -> PageRouter.jumpToLoginSignup(m, "new@mail.example"), SignupActivity.class, "new@mail.example");
        shows(main, PageRouter::jumpToLoginResetPasswordStep1, ResetPasswordStep1Activity.class);
        shows(main, m -> PageRouter.jumpToLoginResetPasswordStep2(m, "new@mail.example"), ResetPasswordStep2Activity.class);
        shows(main, m -> PageRouter.jumpToLoginResetPasswordStep3(m, "new@mail.example"), ResetPasswordStep3Activity.class);
        shows(main, m -> PageRouter.jumpToLoginResetPasswordStep4(m, "new@mail.example"), ResetPasswordStep4Activity.class);
    }

    @Test
    public void homeKeepsTheOlderRateTableFromTheServer() throws Exception {
        // The server must be running before Home starts, and finally stops it even when an
        // assertion fails.
        Online.startServer();
        try {
            MainActivity main = new LedgerFixture().startMain();
            PageRouter.jumpToHome(main, true, false);
            HomeActivity home = Screens.next(main, HomeActivity.class);
            // Advances the main looper by 3 seconds so the rate fetch has started.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            File cache = ExchangeRate.getLocalRateFile(home);
            // The rate file is written off the main thread, so the test polls until it exists.
            Online.waitUntil(cache::exists);
            // The rate for USD to EUR is read back from the saved file and must be 0.93.
            assertEquals(0.93, ExchangeRate.getLocalExchangeRate(home).getRate("USD", "EUR"), 0.0001);
        } finally {
            Online.stopServer();
        }
    }

    @Test
    public void homeBudgetChartMovesItsTodayMarkStepByStep() {
        MainActivity main = new LedgerFixture().startMain();
        PageRouter.jumpToHome(main, true, false);
        HomeActivity home = Screens.next(main, HomeActivity.class);
        ProgressChartView chart = home.findViewById(R.id.budget_chart);
        Set<Integer> marks = new HashSet<>();
        // A 1080 by 200 canvas whose drawRect only records each rectangle's left edge, so the
        // positions of the mark collect in marks.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect r, Paint paint) {
                marks.add(r.left);
            }
        };
        // The chart is drawn onto that canvas before every frame, so each step of its movement is
        // recorded.
        home.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> {
            chart.draw(canvas);
            return true;
        });
        // Lets the screen load, then runs 3 seconds of the main looper so the mark can move.
        LedgerFixture.settle();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Besides the start and the end, the mark is drawn at places in between.
        assertTrue(marks.toString(), marks.size() > 2);
    }

    /**
     * Runs the route, builds the screen from the intent it sent and lets it finish loading before
     * reading its texts.
     */
    private static <T extends Activity> void shows(MainActivity main, Consumer<MainActivity> route, Class<T> screen, String... texts) {
        route.accept(main);
        T activity = Screens.next(main, screen);
        LedgerFixture.settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Screens.settle(activity);
        // Gathers every text under the window's decor view, so a text is found wherever on the
        // screen it appears.
        List<String> shown = LedgerFixture.texts(activity.getWindow().getDecorView());
        // The message names the screen and lists every text found, so a failure shows what was
        // actually on screen.
        assertTrue(screen.getSimpleName() + " " + shown, !activity.isFinishing() && shown.containsAll(List.of(texts)));
    }
}
