/*
 * Builds the general settings screen as a list of option rows: links to other screens, plus rows
 * for skin, dark theme, common currencies and language. The skin, dark-theme and language rows
 * open ListDialogs that are built on first use, kept in fields, shown again on later taps, and
 * dismissed and cleared in onDestroy. Skin and language changes recreate the activity and update
 * both home-screen widget kinds. Any skin or dark-theme mode other than the default needs premium.
 * The common-currency row starts the currency chooser with request code 100, and onActivityResult
 * saves the chosen codes.
 */
package bravevex.lonicera.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.appwidget.AddTransactionWidgetProvider;
import bravevex.lonicera.appwidget.DisplayDataWidgetProvider;
import bravevex.lonicera.model.AppLanguage;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.DarkThemeMode;
import bravevex.lonicera.theme.ThemeMode;
import bravevex.lonicera.widget.ListDialog;

/**
 * 选项页面
 *
 */
public class OptionActivity extends AbstractOptionActivity {
    /**
     * Cached dialogs. A non-null field means the next tap reuses that dialog, which is why
     * onDestroy sets each field to null after dismissing it.
     */
    private ListDialog skinDialog;
    private ListDialog darkThemeDialog;
    private ListDialog languageDialog;

    /**
     * Joins the localized names with " , " between them, so two currencies give "first , second"
     * with no trailing separator. A null or empty list gives an empty string.
     */
    private String joinCurrencyNames(List<Currency> currencies) {
        if (currencies == null || currencies.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < currencies.size(); i++) {
            builder.append(currencies.get(i).getLocalizedName(getApplicationContext()));
            if (i < currencies.size() - 1) {
                builder.append(" , ");
            }
        }

        return builder.toString();
    }

    /**
     * Builds the language dialog once, with one entry per AppLanguage value in declaration order.
     * Later calls only show the cached dialog again.
     */
    private void initViews() {
        if (languageDialog != null) {
            languageDialog.show();
            return;
        }

        languageDialog = new ListDialog(this);
        languageDialog.setTitle(R.string.com_language);

        final AppLanguage[] languages = AppLanguage.values();
        for (int i = 0; i < languages.length; i++) {
            final int finalI = i;
            languageDialog.add(languages[i].getDisplayName(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLanguage language = languages[finalI];
                    // Picking the current language does nothing. A new language is saved before
                    // recreate() so the rebuilt activity reads it. Both home-screen widget
                    // kinds are then updated to match.
                    boolean languageChange = (language != getPreferenceManager().getAppLanguage());
                    if (languageChange) {
                        getPreferenceManager().setAppLanguage(language);
                        recreate();
                        AddTransactionWidgetProvider.updateAll(getApplicationContext());
                        DisplayDataWidgetProvider.updateAll(getApplicationContext());
                    }
                }
            });
        }
        languageDialog.setCancelable(true);
        languageDialog.setCanceledOnTouchOutside(true);
        languageDialog.show();
    }

    /**
     * Entries follow ThemeMode.values() order. Picking the current skin does nothing. A
     * non-premium user who picks any skin other than DEFAULT is sent to the membership screen and
     * nothing is saved. A saved skin recreates the activity and then updates both widget kinds.
     */
    private void showSkinDialog() {
        if (skinDialog != null) {
            skinDialog.show();
            return;
        }

        skinDialog = new ListDialog(this);
        skinDialog.setTitle(R.string.setting_skin_style);

        final ThemeMode[] themes = ThemeMode.values();
        for (int i = 0; i < themes.length; i++) {
            final int finalI = i;

            skinDialog.add(themes[i].getDisplayName(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThemeMode themeMode = themes[finalI];
                    if (themeMode == getPreferenceManager().getSkinStyle()) {
                        return;
                    }
                    if (themeMode != ThemeMode.DEFAULT && !getPreferenceManager().isPremium()) {
                        ActivityNavigator.openVipMember(OptionActivity.this);
                        return;
                    }
                    getPreferenceManager().setSkinStyle(themeMode);
                    recreate();
                    AddTransactionWidgetProvider.updateAll(getApplicationContext());
                    DisplayDataWidgetProvider.updateAll(getApplicationContext());
                }
            });
        }
        skinDialog.setCancelable(true);
        skinDialog.setCanceledOnTouchOutside(true);
        skinDialog.show();
    }

    /**
     * Uses the same gating as the skin dialog, with DarkThemeMode.NONE as the free choice. A saved
     * mode only calls onPageRefresh, with no recreate and no widget updates.
     */
    private void showDarkThemeDialog() {
        if (darkThemeDialog != null) {
            darkThemeDialog.show();
            return;
        }

        darkThemeDialog = new ListDialog(this);
        darkThemeDialog.setTitle(R.string.setting_option_dark_theme_auto);

        final DarkThemeMode[] darkThemeModes = DarkThemeMode.values();
        for (int i = 0; i < darkThemeModes.length; i++) {
            final int finalI = i;

            darkThemeDialog.add(darkThemeModes[i].getDisplayName(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DarkThemeMode darkThemeMode = darkThemeModes[finalI];
                    if (darkThemeMode == getPreferenceManager().getAutoDarkTheme()) {
                        return;
                    }
                    if (darkThemeMode != DarkThemeMode.NONE && !getPreferenceManager().isPremium()) {
                        ActivityNavigator.openVipMember(OptionActivity.this);
                        return;
                    }
                    getPreferenceManager().setAutoDarkTheme(darkThemeMode);
                    onPageRefresh();
                }
            });
        }
        darkThemeDialog.setCancelable(true);
        darkThemeDialog.setCanceledOnTouchOutside(true);
        darkThemeDialog.show();
    }

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_option);
    }

    /**
     * The first row opens the accounting display screen. The reminder row's summary is the label
     * of the synced reminder time.
     */
    @Override
    public void loadOptions() {
        options.add(new OptionItem(getString(R.string.setting_accounting_option),
                getString(R.string.setting_accounting_option_hint),
                false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem optionItem) {
                ActivityNavigator.openDisplayOption(OptionActivity.this);
            }
        }));

        options.add(new OptionItem(getString(R.string.setting_skin_style),
                getPreferenceManager().getSkinStyle().getDisplayName(getApplicationContext()), false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem optionItem) {
                        showSkinDialog();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_option_dark_theme_auto),
                getPreferenceManager().getAutoDarkTheme().getDisplayName(getApplicationContext()), false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem optionItem) {
                        showDarkThemeDialog();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_option_bookkeeping_reminder),
                getSyncSettings().getReminderTime().getLabel(getApplicationContext()), false, false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem optionItem) {
                        ActivityNavigator.openBookkeepingReminder(OptionActivity.this);
                    }
                }));

        options.add(new OptionItem(getString(R.string.appwidget_shortcut),
                getString(R.string.appwidget_shortcut_note),
                false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        ActivityNavigator.openConfigShortcut(OptionActivity.this);
                    }
                }));

        // Each common currency's hidden flag is reset on every load. It is true only when its code
        // equals getCurrentCurrencyCode(), ignoring case.
        List<String> commonCurrencyCodes = getSyncSettings().getCommonCurrencyCodes(getCurrentCurrencyCode());
        // This same list, with its hidden flags, is captured by the click handler below and handed
        // to the chooser.
        final ArrayList<Currency> currencies = CurrencyRepository.filterByCodes(getApplicationContext(), commonCurrencyCodes);
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            if (currency.code.equalsIgnoreCase(getCurrentCurrencyCode())) {
                currency.hidden = true;
            } else {
                currency.hidden = false;
            }
        }

        options.add(new OptionItem(getString(R.string.setting_common_currency),
                joinCurrencyNames(currencies), false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem optionItem) {
                        ActivityNavigator.openCurrencyChooserForResult(OptionActivity.this, 100, true, 1, currencies);
                    }
                }));


        options.add(new OptionItem(getString(R.string.com_language),
                getPreferenceManager().getAppLanguage().getDisplayName(getApplicationContext()),
                false, false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem optionItem) {
                        initViews();
                    }
                }));
    }

    /**
     * Handles only request code 100. The codes are collected in the order the chooser returned
     * them. A null or empty currencies list is still passed to setCommonCurrencyCodes, as an empty
     * list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 100) {
            ArrayList<Currency> currencies = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            List<String> codes = new ArrayList<>();
            if (currencies != null && !currencies.isEmpty()) {
                for (int i = 0; i < currencies.size(); i++) {
                    codes.add(currencies.get(i).code);
                }
            }
            getSyncSettings().setCommonCurrencyCodes(codes);
        }
    }

    /**
     * Setting each field to null after dismissing it keeps the show methods from reusing a dialog
     * that belongs to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (languageDialog != null) {
            languageDialog.dismiss();
            languageDialog = null;
        }
        if (skinDialog != null) {
            skinDialog.dismiss();
            skinDialog = null;
        }
        if (darkThemeDialog != null) {
            darkThemeDialog.dismiss();
            darkThemeDialog = null;
        }
    }
}
