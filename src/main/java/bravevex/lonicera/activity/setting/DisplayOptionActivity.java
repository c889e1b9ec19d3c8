/*
 * Builds the accounting display settings screen as a list of option rows and applies each choice.
 * Toggle rows store a boolean setting, and most of them then send a view-recreate event. The other
 * rows open a ListDialog or the currency chooser. Week, month and year start picks and currency
 * changes edit the current account book. An offline book is written to the user database at once,
 * while an online book is first sent with an UpdateTask and stored locally only when the server
 * replies RC_OK.
 */
package bravevex.lonicera.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.net.accountbook.UpdateTask;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 显示选项页面
 *
 */
public class DisplayOptionActivity extends AbstractOptionActivity {
    /**
     * Pickers for the three start-of-period settings. Each show method dismisses the instance held
     * here before building a fresh one, and onDestroy dismisses whatever is still held without
     * clearing the fields.
     */
    private ListDialog weekStartDialog;
    private ListDialog monthStartDialog;
    private ListDialog yearStartDialog;

    /**
     * Saves an account book whose fields the caller has already changed. An offline book goes
     * straight to AccountBookDao and refreshAll(true) with no server call. An online book is sent
     * to the server with the stored user token and device id, and the callback decides whether the
     * local row is written.
     */
    private void setImageCache(final AccountBook accountBook) {
        if (!accountBook.online) {
            AccountBookDao.update(getUserDatabase(), accountBook);
            refreshAll(true);
            return;
        }
        UpdateTask request = new UpdateTask();
        request.setToken(getPreferenceManager().getUserToken());
        request.setDeviceId(getPreferenceManager().getDeviceId());
        request.setAccountBook(accountBook);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                // Runs when the task finishes and closes the wait dialog opened just before the
                // task is executed.
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int resCode, Void response) {
                // Only RC_OK writes the book to the user database and refreshes. RC_NOT_EXISTS,
                // RC_NOT_ALLOWED and every other code leave the database untouched and show a
                // matching toast.
                if (resCode == ResultCode.RC_OK) {
                    AccountBookDao.update(getUserDatabase(), accountBook);
                    refreshAll(true);
                } else if (resCode == ResultCode.RC_NOT_EXISTS) {
                    showToastRes(R.string.accountbook_not_exists);
                } else if (resCode == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.app_not_allowed);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        });

        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Starts the currency chooser with request code 200, passing a list that holds only the book's
     * current currency. The chosen result comes back through onActivityResult, which hands the
     * first code to changeCurrency.
     */
    private void initViews() {
        Currency currency = CurrencyRepository.getByCode(getApplicationContext(), getCurrentCurrencyCode());
        ArrayList<Currency> list = new ArrayList<>();
        list.add(currency);
        ActivityNavigator.openCurrencyChooserForResult(this, 200, false, 1, list);
    }

    /**
     * Broadcasts the "transaction.add.view.recreate" event through the shared EventBus instance.
     * Most display toggles in loadOptions call this right after storing their new value.
     */
    private void notifyViewRecreate() {
        Event event = new Event("transaction.add.view.recreate");
        EventBus.getInstance().sendEvent(event);
    }

    /**
     * Shows the week-start picker. Entry i maps to week start i + 1, so the first name stores 1
     * and the third stores 3. A click changes the current account book in place, stamps updateTime
     * with the current time in milliseconds and passes the book to setImageCache for saving.
     */
    private void showWeekStartDialog() {
        if (weekStartDialog != null) {
            weekStartDialog.dismiss();
        }

        weekStartDialog = new ListDialog(this);
        weekStartDialog.setTitle(R.string.accountbook_week_start);
        String[] weekStartNames = MoneyFormatter.getWeekStartNames(getApplicationContext());
        for (int i = 0; i < weekStartNames.length; i++) {
            final int index = i;
            weekStartDialog.add(weekStartNames[i], new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    int weekStart = index + 1;
                    AccountBook accountBook = getCurrentAccountBook();
                    accountBook.setWeekStart(weekStart);
                    accountBook.updateTime = System.currentTimeMillis();
                    setImageCache(accountBook);
                }
            });
        }
        weekStartDialog.setCancelable(true);
        weekStartDialog.setCanceledOnTouchOutside(true);
        weekStartDialog.show();
    }

    /**
     * Same flow as the week-start picker, and month start is also 1-based, so the second entry
     * stores 2. After the save has been started, the click also calls
     * CloudListSync.removeRemoteItem with "modify_month_start".
     */
    private void showMonthStartDialog() {
        if (monthStartDialog != null) {
            monthStartDialog.dismiss();
        }
        monthStartDialog = new ListDialog(this);
        monthStartDialog.setTitle(R.string.accountbook_month_start);
        String[] monthStartNames = MoneyFormatter.getMonthStartNames(getApplicationContext());
        for (int i = 0; i < monthStartNames.length; i++) {
            final int index = i;
            monthStartDialog.add(monthStartNames[i], new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    int monthStart = index + 1;
                    AccountBook accountBook = getCurrentAccountBook();
                    accountBook.setMonthStart(monthStart);
                    accountBook.updateTime = System.currentTimeMillis();
                    setImageCache(accountBook);
                    CloudListSync.removeRemoteItem("modify_month_start");
                }
            });
        }
        monthStartDialog.setCancelable(true);
        monthStartDialog.setCanceledOnTouchOutside(true);
        monthStartDialog.show();
    }

    /**
     * Unlike week and month start, year start is stored as the raw 0-based index, so the first
     * entry stores 0 and the third stores 2. Otherwise the flow matches the other two pickers.
     */
    private void showYearStartDialog() {
        if (yearStartDialog != null) {
            yearStartDialog.dismiss();
        }

        yearStartDialog = new ListDialog(this);
        yearStartDialog.setTitle(R.string.accountbook_year_start);
        String[] yearStartNames = MoneyFormatter.getYearStartNames(getApplicationContext());
        for (int i = 0; i < yearStartNames.length; i++) {
            final int index = i;
            yearStartDialog.add(yearStartNames[i], new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    AccountBook accountBook = getCurrentAccountBook();
                    accountBook.setYearStart(index);
                    accountBook.updateTime = System.currentTimeMillis();
                    setImageCache(accountBook);
                }
            });
        }
        yearStartDialog.setCancelable(true);
        yearStartDialog.setCanceledOnTouchOutside(true);
        yearStartDialog.show();
    }

    /**
     * 切换当前账本的币种
     *
     * @param currencyCode 币种
     */
    private void changeCurrency(String currencyCode) {
        final AccountBook accountBook = getCurrentAccountBook();
        // Choosing the book's current currency is a no-op. The comparison uses equals, so it is
        // case-sensitive.
        if (accountBook.currencyCode.equals(currencyCode)) {
            return;
        }


        // An online book needs both a network connection and a logged-in user before any change is
        // tried, and each failure shows its own toast. An offline book skips both checks.
        if (accountBook.online) {
            if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                showToastRes(R.string.accountbook_edit_no_network);
                return;
            }

            if (!getPreferenceManager().isLoggedIn()) {
                showToastRes(R.string.accountbook_edit_no_login);
                return;
            }
        }

        // The online path edits a copy, so the current account book keeps its old currency and
        // update time unless the server answers RC_OK. Only then is the copy written to the
        // database. The result codes map to the same toasts as in setImageCache.
        if (accountBook.online) {
            final AccountBook copy = accountBook.copy();
            copy.updateTime = System.currentTimeMillis();
            copy.currencyCode = currencyCode;
            UpdateTask request = new UpdateTask();
            request.setToken(getPreferenceManager().getUserToken());
            request.setDeviceId(getPreferenceManager().getDeviceId());
            request.setAccountBook(copy);

            request.setCallback(request.new ActivityCallback(this) {
                @Override
                protected void onFinish() {
                    dismissWaitDialog();
                }

                @Override
                protected void onSuccess(int resCode, Void response) {
                    if (resCode == ResultCode.RC_OK) {
                        AccountBookDao.update(getUserDatabase(), copy);
                        refreshAll(true);
                    } else if (resCode == ResultCode.RC_NOT_EXISTS) {
                        showToastRes(R.string.accountbook_not_exists);
                    } else if (resCode == ResultCode.RC_NOT_ALLOWED) {
                        showToastRes(R.string.app_not_allowed);
                    } else {
                        showToastRes(R.string.com_unknown_error);
                    }
                }
            });
            TaskExecutor.execute(request);

            showWaitDialog();
        } else {
            // An offline book is changed in place and saved immediately, with no server round trip
            // and no wait dialog.
            accountBook.updateTime = System.currentTimeMillis();
            accountBook.currencyCode = currencyCode;
            AccountBookDao.update(getUserDatabase(), accountBook);
            refreshAll(true);
        }
    }

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_accounting_option);
    }

    /**
     * Appends rows in display order. A row whose third argument is true is a toggle: the fourth
     * argument is its current stored value, and its click handler saves item.checked. A row with
     * false, false shows a value summary and opens a picker or chooser when tapped.
     */
    @Override
    public void loadOptions() {
        AccountBook currentAccountBook = getCurrentAccountBook();

        options.add(new OptionItem(getString(R.string.accountbook_month_start),
                MoneyFormatter.formatMonthStart(getApplicationContext(), getCurrentAccountBook().getMonthStart()), false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem optionItem) {
                        showMonthStartDialog();
                    }
                }));

        // The summary shows the localized currency name followed by the currency code in
        // parentheses.
        options.add(new OptionItem(getString(R.string.accountbook_currency),
                CurrencyRepository.getByCode(getApplicationContext(), currentAccountBook.currencyCode).getLocalizedName(getApplicationContext()) + " (" + currentAccountBook.currencyCode + ")", false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem optionItem) {
                        // Only a member who passes checkCurrentPermission for MemberRole.MANAGER
                        // may open the chooser. Otherwise the click stops here.
                        boolean hasPermission = checkCurrentPermission(MemberRole.MANAGER, true);
                        if (!hasPermission) {
                            return;
                        }

                        initViews();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_symbol),
                getString(R.string.setting_accounting_show_symbol_hint), true, getPreferenceManager().isDisplayCurrencySymbol(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setDisplayCurrencySymbol(item.checked);
                        notifyViewRecreate();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_thousands_separator),
                getString(R.string.setting_thousands_separator_hint), true, getPreferenceManager().isThousandsSeparator(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setThousandsSeparator(item.checked);
                        notifyViewRecreate();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_force_two_decimal_places),
                getString(R.string.setting_force_two_decimal_places_hint), true, getPreferenceManager().isForceTwoDecimalPlaces(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setForceTwoDecimalPlaces(item.checked);
                        notifyViewRecreate();
                    }
                }));

        // The parent-category-selection row below is added only while this setting is on. For that
        // reason this toggle calls onPageRefresh instead of sending the recreate event.
        options.add(new OptionItem(getString(R.string.setting_accounting_secondary_category_open),
                getString(R.string.setting_accounting_secondary_category_open_hint), true, getSyncSettings().isSecondaryCategoryOpen(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getSyncSettings().setSecondaryCategoryOpen(item.checked);
                        onPageRefresh();
                    }
                }));

        // This is checked only when the list is built, so the row's presence follows the setting
        // only after loadOptions runs again.
        if (getSyncSettings().isSecondaryCategoryOpen()) {
            options.add(new OptionItem(getString(R.string.setting_accounting_parent_category_selected),
                    getString(R.string.setting_accounting_parent_category_selected_hint), true,
                    getPreferenceManager().isParentCategorySelection(),
                    new OptionClickListener() {
                        // This toggle only stores the preference and sends no event.
                        @Override
                        public void onItemClick(View view, OptionItem item) {
                            getPreferenceManager().setParentCategorySelection(item.checked);
                        }
                    }));
        }

        options.add(new OptionItem(getString(R.string.setting_accounting_show_parent_category),
                getString(R.string.setting_accounting_show_parent_category_hint), true,
                getPreferenceManager().isDisplayParentCategory(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setDisplayParentCategory(item.checked);
                        notifyViewRecreate();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_account_balance),
                getString(R.string.setting_accounting_show_account_balance_hint), true,
                getPreferenceManager().isDisplayAccountBalance(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setDisplayAccountBalance(item.checked);
                        notifyViewRecreate();
                    }
                }));

        // The week-start summary uses getDefaultWeekStart with the context, while the month and
        // year rows format their stored values directly.
        options.add(new OptionItem(getString(R.string.accountbook_week_start),
                MoneyFormatter.formatWeekStart(getApplicationContext(), getCurrentAccountBook().getDefaultWeekStart(getApplicationContext())), false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem optionItem) {
                        showWeekStartDialog();
                    }
                }));

        options.add(new OptionItem(getString(R.string.accountbook_year_start),
                MoneyFormatter.formatYearStart(getApplicationContext(), getCurrentAccountBook().getYearStart()), false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem optionItem) {
                        showYearStartDialog();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_picture),
                getString(R.string.setting_accounting_show_picture_hint), true, getPreferenceManager().isDisplayPicture(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setDisplayPicture(item.checked);
                        notifyViewRecreate();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_transaction_time),
                getString(R.string.setting_accounting_show_transaction_time_hint), true, getPreferenceManager().isDisplayTransactionTime(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setDisplayTransactionTime(item.checked);
                        notifyViewRecreate();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_project),
                getString(R.string.setting_accounting_show_project_hint), true, getPreferenceManager().isDisplayProject(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setDisplayProject(item.checked);
                        notifyViewRecreate();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_merchant),
                getString(R.string.setting_accounting_show_merchant_hint), true, getPreferenceManager().isDisplayMerchant(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setDisplayMerchant(item.checked);
                        notifyViewRecreate();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_tag),
                getString(R.string.setting_accounting_show_tag_hint), true, getPreferenceManager().isDisplayTag(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setDisplayTag(item.checked);
                        notifyViewRecreate();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_accounting_show_recorded),
                getString(R.string.setting_accounting_show_recorded_hint), true, getPreferenceManager().isDisplayRecorded(),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        getPreferenceManager().setDisplayRecorded(item.checked);
                        notifyViewRecreate();
                    }
                }));
    }

    /**
     * Handles only the currency chooser started with request code 200. A cancelled result, null
     * data, or a null or empty currencies list is ignored. Otherwise only the first currency's
     * code reaches changeCurrency.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 200) {
            // The extra is read as a Serializable and cast to a list of Currency, so the chooser
            // must put an ArrayList under "currencies".
            ArrayList<Currency> currencies = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            if (currencies != null && !currencies.isEmpty()) {
                changeCurrency(currencies.get(0).code);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each time the screen is created, after the base setup, this calls
        // CloudListSync.removeRemoteItem with "view_accounting_settings".
        CloudListSync.removeRemoteItem("view_accounting_settings");
    }

    /**
     * Dismisses any start-of-period dialog still held so that none stays attached to the destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (weekStartDialog != null) {
            weekStartDialog.dismiss();
        }
        if (monthStartDialog != null) {
            monthStartDialog.dismiss();
        }
        if (yearStartDialog != null) {
            yearStartDialog.dismiss();
        }
    }
}
