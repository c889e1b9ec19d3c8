package bravevex.lonicera.tmp;

import android.app.Activity;
import android.content.Intent;
import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Screens;
import bravevex.lonicera.model.TransactionType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class BSmokeTmp {
    static final String[] NAMES = System.getProperty("screens",
            "home.HomeActivity,account.AccountActivity,billreminder.BrActivity,billreminder.BrEditActivity,book.ChangeBaseCurrencyActivity,cashflow.CashFlowActivity,importdata.ChooseImportAppActivity,importdata.ImportActivity,login.SignupActivity,login.ResetPasswordStep1Activity,login.ResetPasswordStep2Activity,login.ResetPasswordStep3Activity,login.ResetPasswordStep4Activity,setting.AdvancedActivity,setting.DataActivity,setting.MainDefaultShowActivity,setting.OverviewAccountTypeActivity,setting.ReminderTypeActivity,setting.ToolActivity,setting.TransactionAttrsActivity,summary.SummaryActivity,summary.WeekCategoryActivity,summary.WeekDayActivity,transactions.AddTransactionActivity,trends.CategoryActivity,trends.MonthActivity,trends.NetIncomeActivity,trends.TrendsActivity").split(",");

    @Test
    public void all() throws Exception {
        LedgerFixture f = new LedgerFixture();
        f.add(TransactionType.EXPENSE, f.food, 12.5, 1);
        f.add(TransactionType.INCOME, f.salary, 100, 2);
        StringBuilder report = new StringBuilder();
        for (String n : NAMES) {
            String cls = "bravevex.lonicera.activity." + n;
            try {
                Intent intent = new Intent().setClassName(LoniceraApplication.getInstance(), cls);
                if (n.contains("ImportActivity") && !n.contains("Choose")) {
                    intent.putExtra("app", new bravevex.lonicera.data.importer.ImportApp(LoniceraApplication.getInstance(), bravevex.lonicera.R.drawable.app_zzm, bravevex.lonicera.R.raw.import_zzm, "csv", new bravevex.lonicera.data.importer.cn.zzm.account.ZZMTranslator(LoniceraApplication.getInstance(), LoniceraApplication.getInstance().getDatabase())));
                }
                if (n.contains("Week")) {
                    intent.putExtra("weekStart", System.currentTimeMillis() - 7L * 86400000).putExtra("weekEnd", System.currentTimeMillis());
                }
                if (n.contains("ResetPassword")) intent.putExtra("email", "user@example.com");
                if (n.equals("transactions.AddTransactionActivity")) intent.putExtra("type", bravevex.lonicera.data.bean.TransactionType.EXPENSE).putExtra("value", 12.0).putExtra("currencyCode", f.book.currencyCode);
                Activity a = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup().get();
                Screens.settle(a);
                report.append("OK   ").append(n).append(a.isFinishing() ? " (finishing)" : "").append('\n');
                System.out.println("TEXTS " + n + ": " + LedgerFixture.texts(a.getWindow().getDecorView()));
                if (Boolean.getBoolean("tree")) print(a.getWindow().getDecorView(), 0);
            } catch (Throwable t) {
                StringWriter w = new StringWriter();
                t.printStackTrace(new PrintWriter(w));
                String s = w.toString();
                report.append("FAIL ").append(n).append(": ").append(s, 0, Math.min(s.length(), 2500)).append('\n');
            }
        }
        System.out.println("=====REPORT\n" + report);
    }

    static void print(android.view.View v, int depth) {
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getVisibility() != android.view.View.VISIBLE) line.append(v.getVisibility() == android.view.View.GONE ? " GONE" : " INVIS");
        if (v.getId() != android.view.View.NO_ID) {
            try { line.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (RuntimeException e) { }
        }
        line.append(" ").append(v.getWidth()).append("x").append(v.getHeight());
        if (v instanceof android.widget.TextView) line.append(" \"").append(((android.widget.TextView) v).getText()).append('"');
        System.out.println("TREE " + line);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1);
        }
    }
}
