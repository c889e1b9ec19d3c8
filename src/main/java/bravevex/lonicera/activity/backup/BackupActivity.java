/*
 * Builds the backup settings screen as a list of option rows, in this order: the account-book
 * filter, local backup, one row per saved WebDAV config, then the row for adding a WebDAV account.
 * The filter row's summary comes from getAccountBookSummary, which reads all account books and the
 * allowed ids stored in the sync settings. Choosing books in AccountBookSelectDialog stores the
 * selected ids and calls onPageRefresh, which rebuilds the rows so the summary shows the new
 * choice.
 */
package bravevex.lonicera.activity.backup;

import android.view.View;

import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.accountbook.AccountBookSelectDialog;
import bravevex.lonicera.activity.setting.AbstractOptionActivity;
import bravevex.lonicera.backup.BackupConfig2;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;

public class BackupActivity extends AbstractOptionActivity {

    private AccountBookSelectDialog accountBookDialog;

    /**
     * Returns the account book names for the summary line, joined with " , ", or "" when there are
     * no books. With books A, B and C and stored ids holding only B's id, the result is "B". A
     * null or empty id list lists every book.
     */
    private String getAccountBookSummary() {
        List<AccountBook> accountBooks = AccountBookDao.listAll(getUserDatabase());
        if (accountBooks == null || accountBooks.isEmpty()) {
            return "";
        }

        StringBuilder summary = new StringBuilder();
        List<String> allowedIds = getSyncSettings().getAllowedAccountBookIds();
        // Becomes true after the first listed name, so the separator goes before every name except
        // the first.
        boolean hasAdd = false;
        for (int i = 0; i < accountBooks.size(); i++) {
            AccountBook accountBook = accountBooks.get(i);
            // only books in the stored id list are listed
            if (allowedIds != null && !allowedIds.isEmpty() && !allowedIds.contains(accountBook.id)) {
                continue;
            }

            if (hasAdd) {
                summary.append(" , ");
            }
            hasAdd = true;
            summary.append(accountBook.name);
        }
        return summary.toString();
    }

    /**
     * Replaces any open dialog with a new one that starts with the stored allowed ids preselected.
     */
    private void showAccountBookDialog() {
        if (accountBookDialog != null) {
            accountBookDialog.dismiss();
        }
        accountBookDialog = new AccountBookSelectDialog(this, getUserDatabase());
        accountBookDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed, the dialog's selected ids are saved, and then the page
                // is refreshed. Saving happens before the refresh so that the rebuilt summary
                // reads the new ids.
                accountBookDialog.dismiss();
                getSyncSettings().setAllowedAccountBookIds(accountBookDialog.getSelectedIds());
                onPageRefresh();
            }
        });
        accountBookDialog.setSelectionMode(1);
        accountBookDialog.setSelectedIds(getSyncSettings().getAllowedAccountBookIds());
        accountBookDialog.show();
    }

    @Override
    public String getOptionTitle() {
        return getString(R.string.backup);
    }

    @Override
    public void loadOptions() {
        options.add(new OptionItem(
                getString(R.string.backup_allow_account_books),
                getAccountBookSummary(),
                false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        showAccountBookDialog();
                    }
                }));

        options.add(new OptionItem(
                getString(R.string.backup_local),
                getString(R.string.backup_local_hint),
                false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        ActivityNavigator.openBackupGroup(BackupActivity.this);
                    }
                }));

        // One row per saved config. Each click listener captures its own final config, so a row
        // opens the backup group for that config's id.
        final List<BackupConfig2> backupConfigs = getSyncSettings().getBackupConfigs();
        if (backupConfigs != null && !backupConfigs.isEmpty()) {
            for (int i = 0; i < backupConfigs.size(); i++) {
                final BackupConfig2 config = backupConfigs.get(i);
                options.add(new OptionItem(
                        config.getName(),
                        config.getDescription(),
                        false,
                        false,
                        new OptionClickListener() {
                            @Override
                            public void onItemClick(View view, OptionItem item) {
                                ActivityNavigator.openWebDavBackupGroupById(BackupActivity.this, config.getId());
                            }
                        }));
            }
        }

        // Added after the config rows, so the add entry always comes last.
        options.add(new OptionItem(
                getString(R.string.backup_webdav),
                getString(R.string.backup_webdav_hint),
                false,
                false,
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View view, OptionItem item) {
                        ActivityNavigator.openAddWebDav(BackupActivity.this);
                    }
                }));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so that the dialog does not outlive the activity.
        if (accountBookDialog != null) {
            accountBookDialog.dismiss();
            accountBookDialog = null;
        }
    }
}
