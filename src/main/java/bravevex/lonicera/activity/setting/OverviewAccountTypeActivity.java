/*
 * Lets the user pick which account types appear in the overview, limited by MAX_CHECKED_COUNT. The
 * chosen types are read from preferences, one checkable option is added per AccountType value, and
 * each toggle updates that list and writes it straight back. An empty list is stored through a
 * separate call rather than saved as a list.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.AccountType;

/**
 * 总视选项
 *
 */
public class OverviewAccountTypeActivity extends AbstractOptionActivity {

    /**
     * Limit checked in isToggleAllowed against the size of the chosen-types list.
     */
    private static final int MAX_CHECKED_COUNT = 3;

    private List<AccountType> accountTypes = null;

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_overview_show_account_types);
    }

    @Override
    public void loadOptions() {
        if (accountTypes != null)
            accountTypes.clear();
        // A null from preferences becomes an empty list, so the contains and add calls in
        // addOption have a list to use.
        accountTypes = getPersonalizedPrefs().getOverviewShowAccountTypes();
        if (accountTypes == null)
            accountTypes = new ArrayList<AccountType>();

        AccountType[] types = AccountType.values();
        for (int i = 0; i < types.length; i++) {
            addOption(types[i]);
        }
    }

    @Override
    public boolean isToggleAllowed() {
        // Returns false with a toast once the list holds three or more types; for example, with
        // three chosen, 3 >= 3 blocks the tap, while below that the base class decides.
        if (accountTypes != null && accountTypes.size() >= MAX_CHECKED_COUNT) {
            showToastRes(R.string.setting_overview_show_account_types_too_much);
            return false;
        }
        return super.isToggleAllowed();
    }

    private void addOption(final AccountType type) {
        // Each option starts checked when its type is already in the saved list.
        options.add(new OptionItem(type.getName(getApplicationContext()), null, true, accountTypes.contains(type),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View v, OptionItem option) {
                        // option.checked already holds the new state here. Duplicates are not
                        // added.
                        if (option.checked) {
                            if (!accountTypes.contains(type))
                                accountTypes.add(type);
                        } else {
                            accountTypes.remove(type);
                        }

                        // A non-empty list is saved as it is; an empty one goes through
                        // setOverviewShowAccountTypesNone.
                        if (accountTypes != null && !accountTypes.isEmpty()) {
                            getPersonalizedPrefs().setOverviewShowAccountTypes(accountTypes);
                        } else {
                            getPersonalizedPrefs().setOverviewShowAccountTypesNone();
                        }
                    }
                }));
    }

}
