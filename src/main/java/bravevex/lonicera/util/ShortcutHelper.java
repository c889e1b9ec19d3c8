/*
 * Publishes four launcher shortcuts, each built from an explicit Intent to an app screen with a
 * label, an icon and a rank from 1 to 4. All four are installed together through ShortcutManager.
 * The method returns without effect below API 25 or when the service lookup gives null.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.activity.stat.CategoryStatActivity;
import bravevex.lonicera.model.TransactionType;

public class ShortcutHelper {

    public static void setupShortcuts(Context context) {
        // ShortcutManager exists only from API 25 (N_MR1).
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        // The service is looked up by class, and a null result means nothing is published.
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }

        List<ShortcutInfo> shortcuts = new ArrayList<>();

        //添加流水
        Intent addTransaction = new Intent(context, CalculatorActivity.class);
        addTransaction.setAction(Intent.ACTION_VIEW);
        addTransaction.putExtra("hasNextStep", true);
        addTransaction.putExtra("isNeedGuard", false);
        // NEW_TASK with CLEAR_TASK starts the calculator in a fresh task, clearing whatever that
        // task held before.
        addTransaction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The ids "add", "search", "account" and "monthExpense" identify each entry to the system,
        // and rank sets their relative order in the launcher menu.
        ShortcutInfo scanShortcut = new ShortcutInfo.Builder(context, "add")
                .setShortLabel(context.getString(R.string.app_add_transaction))
                .setLongLabel(context.getString(R.string.app_add_transaction))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_add))
                .setIntent(addTransaction)
                .setRank(1)
                .build();

        //搜索记录
        Intent search = new Intent(context, BoHeSearchActivity.class);
        search.setAction(Intent.ACTION_VIEW);
        ShortcutInfo searchShortcut = new ShortcutInfo.Builder(context, "search")
                .setShortLabel(context.getString(R.string.app_search_hint))
                .setLongLabel(context.getString(R.string.app_search_hint))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_search))
                .setIntent(search)
                .setRank(2)
                .build();

        //帐号余额
        Intent account = new Intent(context, MainActivity.class);
        account.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity. It finishes the activities
        // above it and delivers this intent through onNewIntent instead of creating a new
        // instance.
        account.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        account.putExtra("initFragment", 1);
        ShortcutInfo accountShortcut = new ShortcutInfo.Builder(context, "account")
                .setShortLabel(context.getString(R.string.app_all_accounts))
                .setLongLabel(context.getString(R.string.app_all_accounts))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_account))
                .setIntent(account)
                .setRank(3)
                .build();

        //月支出统计
        Intent monthExpense = new Intent(context, CategoryStatActivity.class);
        monthExpense.setAction(Intent.ACTION_VIEW);
        // The statistics screen receives the expense type's code under the key "type".
        monthExpense.putExtra("type", TransactionType.EXPENSE.code);
        ShortcutInfo monthExpenseShortcut = new ShortcutInfo.Builder(context, "monthExpense")
                .setShortLabel(context.getString(R.string.main_stat_category_pie_short))
                .setLongLabel(context.getString(R.string.main_stat_category_pie_short))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_month_stat))
                .setIntent(monthExpense)
                .setRank(4)
                .build();

        shortcuts.add(scanShortcut);
        shortcuts.add(searchShortcut);
        shortcuts.add(accountShortcut);
        shortcuts.add(monthExpenseShortcut);
        if (shortcutManager != null) {
            // setDynamicShortcuts replaces the whole dynamic set, so calling this again updates
            // the four entries rather than adding duplicates.
            shortcutManager.setDynamicShortcuts(shortcuts);
        }
    }
}
