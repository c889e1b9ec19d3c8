/*
 * Fills the root settings screen with up to four groups of rows and handles the choices they open.
 * Group 1 appears only when accounts are enabled; groups 2 to 4 hold currency, color, theme,
 * category, gesture password, format, start page, budget and reminder rows. Rows either navigate
 * through ActivityNavigator or open one of four OptionDialogs, each built on first use, cached in
 * a field, reshown later and dismissed in onDestroy. A dialog choice writes the app or account
 * settings, then either rebuilds the rows with refresh or recreates the activity.
 */
package bravevex.lonicera.activity.setting;


import bravevex.lonicera.R;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import bravevex.lonicera.widget.GroupingView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.theme.ThemeMode;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.settings.FormatStyle;
import bravevex.lonicera.widget.OptionDialog;
import unnamed.StartPage;
import unnamed.ThemeColor;

/**
 * 设置根页面
 */
public class RootSettingActivity extends BaseSettingActivity {
	public OptionDialog themeDialog;
	public OptionDialog formatDialog;
	public OptionDialog colorDialog;
	public OptionDialog startPageDialog;


	@Override
	public Object getTitleText() {
		return R.string.com_settings;
	}

	@Override
	public void addItems() {
		if (getAppSettings().isAccountEnabled()) {
			// The value column shows the account name stored in app settings.
			this.addItem(1, 1, R.string.se_account, R.string.se_account_desc, getAppSettings().getAccountName(), new OnItemClickListener() {
				@Override
				public void onItemClick(GroupingView view, SettingItem settingItem) {
					ActivityNavigator.openAccountManagement(RootSettingActivity.this);
				}
			});
		}
		this.addItem(2, 1, R.string.se_currency, R.string.se_currency_desc, null, new OnItemClickListener() {
			@Override
			public void onItemClick(GroupingView view, SettingItem settingItem) {
				ActivityNavigator.openExchangeRate(RootSettingActivity.this);
			}
		});
		this.addItem(2, 2, R.string.se_color, null, getAppSettings().getThemeColor().getName(getApplicationContext()), new OnItemClickListener() {
			@Override
			public void onItemClick(GroupingView view, SettingItem settingItem) {
				showColorDialog();
			}
		});
		this.addItem(2, 3, R.string.com_theme, null, getAppSettings().getSkinStyle().getDisplayName(getApplicationContext()), new OnItemClickListener() {
			@Override
			public void onItemClick(GroupingView view, SettingItem settingItem) {
				showThemeDialog();
			}
		});
		this.addItem(2, 4, R.string.se_category, null, getAccountSettings().getCategoryStyle().getName(getApplicationContext()), new OnItemClickListener() {
			@Override
			public void onItemClick(GroupingView view, SettingItem settingItem) {
				ActivityNavigator.openCategoryManage(RootSettingActivity.this);
			}
		});
		this.addItem(2, 5, R.string.com_gesture_password, R.string.com_gesture_desc, null, new OnItemClickListener() {
			@Override
			public void onItemClick(GroupingView view, SettingItem settingItem) {
				ActivityNavigator.openGesturePasswordManagerSet(RootSettingActivity.this);
			}
		});
		this.addItem(2, 6, R.string.com_format, null, getAppSettings().getFormatStyle().getName(getApplicationContext()), new OnItemClickListener() {
			@Override
			public void onItemClick(GroupingView view, SettingItem settingItem) {
				showFormatDialog();
			}
		});

		this.addItem(3, 1, R.string.se_start_page, R.string.se_start_page_desc, getAccountSettings().getStartPage().getName(getApplicationContext()), new OnItemClickListener() {
			@Override
			public void onItemClick(GroupingView view, SettingItem settingItem) {
				showStartPageDialog();
			}
		});
		// Counted from the database each time addItems runs, so the value is current after every
		// refresh; with 3 visible accounts the row shows com_count_format filled with 3.
		int budgetCount = AccountDao.countVisible(getDatabase());
		String budgetCountText = getString(R.string.com_count_format, budgetCount);
		this.addItem(3, 2, R.string.se_account_budget, R.string.se_account_budget_desc, budgetCountText, new OnItemClickListener() {
			@Override
			public void onItemClick(GroupingView view, SettingItem settingItem) {
				ActivityNavigator.openBudget(RootSettingActivity.this);
			}
		});

		this.addItem(4, 1, R.string.se_reminder, R.string.se_reminder_desc, null, new OnItemClickListener() {
			@Override
			public void onItemClick(GroupingView view, SettingItem settingItem) {
				ActivityNavigator.openBookkeepingReminder(RootSettingActivity.this);
			}
		});
		// Called right after the reminder item is added, because setItemChecked only finds items
		// already in the list; checked is true when the stored latest version code is above the
		// one KeyboardUtils reports, for example 12 against 10.
		setItemChecked(4, 1, getAppSettings().getLatestVersionCode() > KeyboardUtils.getVersionCode(getApplicationContext()));

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each cached dialog is dismissed and dropped so none outlives the activity.
		if (formatDialog != null) {
			formatDialog.dismiss();
			formatDialog = null;
		}
		if (colorDialog != null) {
			colorDialog.dismiss();
			colorDialog = null;
		}
		if (themeDialog != null) {
			themeDialog.dismiss();
			themeDialog = null;
		}
		if (startPageDialog != null) {
			startPageDialog.dismiss();
			startPageDialog = null;
		}
	}

	public final void showThemeDialog() {
		// Reuse the cached dialog; its option labels were fixed when it was first built.
		if (themeDialog != null) {
			themeDialog.show();
			return;
		}

		// Every ThemeMode value becomes one option, in declaration order.
		themeDialog = new OptionDialog(this);
		themeDialog.setTitle(R.string.com_theme);
		for (int i = 0; i < ThemeMode.values().length; i++) {
			final ThemeMode theme = ThemeMode.values()[i];

			themeDialog.addOption(theme.getDisplayName(getApplicationContext()), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dark state is read before the new skin is saved, so the two reads can be
					// compared.
					boolean isOldThemeDark = getAppSettings().isDarkMode(getResources().getConfiguration());
					if (theme == getAppSettings().getSkinStyle()) {
						return;
					}
					getAppSettings().setSkinStyle(theme);
					boolean isCurrentThemeDark = getAppSettings().isDarkMode(getResources().getConfiguration());
					// If dark mode stays the same, such as moving between two light skins, only
					// the rows are rebuilt to update the theme label; otherwise the activity is
					// recreated.
					if (isOldThemeDark == isCurrentThemeDark) {
						RootSettingActivity.this.refresh();
						return;
					}
					recreate();
				}
			});
		}
		themeDialog.setCancelable(true);
		themeDialog.setCanceledOnTouchOutside(true);
		themeDialog.show();
	}

	public final void showFormatDialog() {
		if (formatDialog != null) {
			formatDialog.show();
			return;
		}

		formatDialog = new OptionDialog(this);
		formatDialog.setTitle(R.string.com_format);
		for (int i = 0; i < FormatStyle.values().length; i++) {
			final FormatStyle format = FormatStyle.values()[i];

			this.formatDialog.addOption(format.getName(getApplicationContext()), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Choosing the current format does nothing; any other format is saved and the
					// activity is recreated rather than just refreshed.
					if (format == getAppSettings().getFormatStyle()) {
						return;
					}
					getAppSettings().setFormatStyle(format);
					recreate();
				}
			});
		}
		this.formatDialog.setCancelable(true);
		this.formatDialog.setCanceledOnTouchOutside(true);
		this.formatDialog.show();
	}

	public final void showColorDialog() {
		if (colorDialog != null) {
			colorDialog.show();
			return;
		}

		colorDialog = new OptionDialog(this);
		colorDialog.setTitle(R.string.se_color);
		for (int i = 0; i < ThemeColor.values().length; i++) {
			final ThemeColor themeColor = ThemeColor.values()[i];

			// Each option shows the color name beside a swatch filled with that color.
			colorDialog.addOption(
					themeColor.getName(getApplicationContext()),
					new ColorDrawable(themeColor.getColor()),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (themeColor == getAppSettings().getThemeColor()) {
								return;
							}
							// The def color is allowed for everyone; other colors are saved only
							// for premium users, and everyone else is sent to the VIP page with
							// the setting unchanged.
							if (themeColor == ThemeColor.def || getAppSettings().isPremium()) {
								getAppSettings().setThemeColor(themeColor);
								recreate();
							} else {
								ActivityNavigator.openVipMember(RootSettingActivity.this);
							}
						}
					}
			);
		}
		this.colorDialog.setCancelable(true);
		this.colorDialog.setCanceledOnTouchOutside(true);
		this.colorDialog.show();
	}

	private void showStartPageDialog() {
		if (startPageDialog != null) {
			startPageDialog.show();
			return;
		}

		this.startPageDialog = new OptionDialog(this);
		this.startPageDialog.setTitle(R.string.se_start_page);
		for (int i = 0; i < StartPage.values().length; i++) {
			final StartPage page = StartPage.values()[i];

			startPageDialog.addOption(page.getName(getApplicationContext()), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No equality check here, so picking the current page still saves it; a
					// refresh is enough because only the start page row's value changes.
					getAccountSettings().setStartPage(page);
					RootSettingActivity.this.refresh();
				}
			});
		}
		startPageDialog.setCancelable(true);
		startPageDialog.setCanceledOnTouchOutside(true);
		startPageDialog.show();
	}
}
