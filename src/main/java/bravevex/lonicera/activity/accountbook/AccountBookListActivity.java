/*
 * Lists the user's account books with their currency, member count and transaction count. Tapping
 * a book switches the current book; a long press offers edit and delete. onPageRefresh rebuilds
 * the shared accountBooks list that the inner adapter reads and then notifies it. Deleting runs
 * through a chain of dialogs and checks: confirm, keep at least one book, offline or online,
 * network and login, then an optional password check against the server. It ends either in a
 * remote delete for a manager or in quitSharedAccountBook. Each remote step shows a wait dialog,
 * runs a task through TaskExecutor and hides the dialog in onFinish; a successful delete removes
 * the local rows and refreshes the list.
 */
package bravevex.lonicera.activity.accountbook;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.member.AccountBookMemberDao;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.net.accountbook.DeleteTask;
import bravevex.lonicera.net.auth.AuthenticateAccountBookTask;
import bravevex.lonicera.net.image.AvatarLoader;
import bravevex.lonicera.net.member.DeleteAccountBookTask;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.ImageLoader;
import bravevex.lonicera.util.InputValidator;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

public class AccountBookListActivity extends TitleActivity {
    private ListView listView;
    /**
     * Backing list of the adapter. onPageRefresh overwrites each entry's sortOrder field with its
     * member count.
     */
    private List<AccountBook> accountBooks = new ArrayList<>();
    private BaseAdapter adapter;

    /**
     * The three dialogs are kept so a new one can close the previous instance and onDestroy can
     * close whichever is still open.
     */
    private ListDialog editMenuDialog;
    private ConfirmDialog2 deleteDialog;
    private EditDialog passwordDialog;

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Clears first, so a null or empty result from the DAO leaves an empty list rather than
        // stale rows.
        accountBooks.clear();
        List<AccountBook> dbAccountBooks = AccountBookDao.listAll(getUserDatabase());
        if (dbAccountBooks != null && !dbAccountBooks.isEmpty()) {
            accountBooks.addAll(dbAccountBooks);
        }
        for (int i = 0; i < accountBooks.size(); i++) {
            AccountBook accountBook = accountBooks.get(i);
            // sortOrder is reused to hold the member count shown on each row. A book with no
            // member rows, that is a count of 0, is shown as 1 member.
            accountBook.sortOrder = AccountBookMemberDao.countByAccountBook(getMemberDatabase(), accountBook.id);
            if (accountBook.sortOrder < 1) {
                accountBook.sortOrder = 1;
            }
        }

        // adapter is created in initViews, so this must not run before onCreate has finished.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountbook_list);
        initViews();
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.accountbook_change);

        // The add icon gets 16dp of padding on both sides and the title foreground tint; tapping
        // it opens template choice for a new book.
        ImageView addIv = addIconAction(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.accountbook_new));
        addIv.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        addIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openChooseTemplate(AccountBookListActivity.this);
            }
        });

        listView = (ListView) findViewById(R.id.account_book_lv);
        // The footer is added before setAdapter, which ListView requires on older Android
        // versions.
        View footerView = LayoutInflater.from(this).inflate(R.layout.accountbook_list_footer, null);
        listView.addFooterView(footerView);
        adapter = new AccountBookAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Checks the user's login password with the server. Only RC_OK continues to removeAccountBook;
     * every other code ends in a toast. token is sent as the login name, and the caller passes the
     * user's email there.
     */
    private void authenticateAccountBook(String token, String password, final AccountBook accountBook) {
        AuthenticateAccountBookTask authenticateAccountBookTask = new AuthenticateAccountBookTask();
        authenticateAccountBookTask.setLoginName(token);
        authenticateAccountBookTask.setPassword(password);

        authenticateAccountBookTask.setCallback(authenticateAccountBookTask.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                // Hides the wait dialog that is shown just before the task is executed.
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int resultCode, Void result) {
                if (resultCode == ResultCode.RC_OK) {
                    removeAccountBook(accountBook);
                    return;
                }

                // Codes other than the three listed map to the generic unknown-error message.
                int resId = R.string.com_unknown_error;
                if (resultCode == ResultCode.RC_USER_PASSWORD_MISMATHCH) {
                    resId = R.string.com_password_incorrect;
                } else if (resultCode == ResultCode.RC_USER_LOCKED) {
                    resId = R.string.login_erro_locked;
                } else if (resultCode == ResultCode.RC_USER_DELETE) {
                    resId = R.string.login_erro_deleted;
                }

                showToastRes(resId);
            }
        });

        showWaitDialog();
        TaskExecutor.execute(authenticateAccountBookTask);
    }

    /**
     * Builds the long-press menu for one book with Edit and Delete entries. Any earlier menu is
     * dismissed first, so only one is shown.
     */
    private void setImageCache(final AccountBook accountBook) {
        if (editMenuDialog != null) {
            editMenuDialog.dismiss();
        }

        editMenuDialog = new ListDialog(this);
        editMenuDialog.setCancelable(true);
        editMenuDialog.setCanceledOnTouchOutside(true);
        editMenuDialog.setTitle(accountBook.name);

        editMenuDialog.add(getString(R.string.app_edit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen opens only when the MANAGER permission check passes.
                if (!checkAccountBookPermission(accountBook, MemberRole.MANAGER, true)) {
                    return;
                }

                ActivityNavigator.openAccountBookEdit(AccountBookListActivity.this, accountBook.id);
            }
        });

        editMenuDialog.add(getString(R.string.app_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(accountBook);
            }
        });

        editMenuDialog.show();
    }

    /**
     * Asks for confirmation, then runs the delete checks in order; each failed check shows a toast
     * and stops.
     */
    private void confirmDelete(final AccountBook accountBook) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog2(this);
        deleteDialog.setMessage(R.string.accountbook_delete_alert);
        deleteDialog.setConfirm(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The confirm dialog closes before any check runs, so a failed check leaves only
                // the toast.
                deleteDialog.dismiss();

                // The last remaining book can't be deleted: a count of 1 or less stops here.
                if (AccountBookDao.count(getUserDatabase()) <= 1) {
                    showToastRes(R.string.accountbook_must_keep_one);
                    return;
                }

                // A book not marked online is deleted from the local databases directly, with no
                // network, login or password check.
                if (!accountBook.online) {
                    deleteLocalAccountBook(accountBook);
                    showToastRes(R.string.com_deleted);
                    onPageRefresh();
                    return;
                }

                if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                    showToastRes(R.string.accountbook_delete_no_network);
                    return;
                }

                if (!getPreferenceManager().isLoggedIn()) {
                    showToastRes(R.string.accountbook_delete_no_login);
                    return;
                }

                // Without a stored email, the password step is skipped and removal starts
                // directly. Otherwise that email is used as the login name for the password check.
                if (TextUtils.isEmpty(getPreferenceManager().getUserEmail())) {
                    removeAccountBook(accountBook);
                } else {
                    showPasswordDialog(accountBook);
                }
            }
        });

        deleteDialog.show();
    }

    /**
     * Removes the book from the user database and its member rows from the member database.
     */
    private void deleteLocalAccountBook(AccountBook accountBook) {
        SQLiteDatabase userDatabase = getUserDatabase();
        AccountBookDao.deleteById(userDatabase, accountBook.id);
        AccountBookMemberDao.deleteByAccountBook(getMemberDatabase(), accountBook.id);
    }

    /**
     * Deletes the book on the server. On RC_OK it also deletes the cached cover and logo images
     * and the local rows, then refreshes the list; any other code only shows the unknown-error
     * toast.
     */
    private void deleteRemoteAccountBook(final AccountBook accountBook) {
        DeleteTask deleteAccountBookTask = new DeleteTask();
        deleteAccountBookTask.setUserId(getPreferenceManager().getUserId());
        deleteAccountBookTask.setToken(getPreferenceManager().getUserToken());
        deleteAccountBookTask.setAccountBookId(accountBook.id);
        deleteAccountBookTask.setCallback(deleteAccountBookTask.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int resultCode, Void result) {
                if (resultCode == ResultCode.RC_OK) {
                    AvatarLoader.deleteImage(getApplicationContext(), accountBook.coverId);
                    AvatarLoader.deleteImage(getApplicationContext(), accountBook.logoId);
                    deleteLocalAccountBook(accountBook);
                    onPageRefresh();
                    showToastRes(R.string.com_deleted);
                    return;
                }

                int resId = R.string.com_unknown_error;
                showToastRes(resId);
            }
        });

        showWaitDialog();
        TaskExecutor.execute(deleteAccountBookTask);
    }

    /**
     * Non-manager path of removeAccountBook: runs DeleteAccountBookTask for this book and, on
     * success, removes it locally just like a delete.
     */
    private void quitSharedAccountBook(final AccountBook accountBook) {
        DeleteAccountBookTask deleteAccountBookTask = new DeleteAccountBookTask();
        deleteAccountBookTask.setUserId(getPreferenceManager().getUserId());
        deleteAccountBookTask.setToken(getPreferenceManager().getUserToken());
        deleteAccountBookTask.setAccountBookId(accountBook.id);
        deleteAccountBookTask.setCallback(deleteAccountBookTask.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int resultCode, Void result) {
                // Result codes 8402 and 9402 are handled the same as RC_OK, so the local copy is
                // removed for them too.
                if (resultCode == ResultCode.RC_OK || resultCode == 8402 || resultCode == 9402) {
                    deleteLocalAccountBook(accountBook);
                    onPageRefresh();
                    showToastRes(R.string.com_deleted);
                    return;
                }

                int resId = R.string.com_unknown_error;
                // RC_NOT_ALLOWED gets its own message; any other failure shows the generic error.
                if (resultCode == ResultCode.RC_NOT_ALLOWED) {
                    resId = R.string.app_not_allowed;
                }
                showToastRes(resId);
            }
        });

        showWaitDialog();
        TaskExecutor.execute(deleteAccountBookTask);
    }

    private void showPasswordDialog(final AccountBook accountBook) {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }

        passwordDialog = new EditDialog(this, true);

        // Input is capped at 32 characters and masked. An empty or invalid entry shows a hint
        // toast and keeps the dialog open.
        passwordDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        passwordDialog.getEditText().setHint(R.string.com_enter_login_password);
        passwordDialog.getEditText().setTransformationMethod(new PasswordTransformationMethod());
        passwordDialog.setTitle(R.string.com_password_authentication);
        passwordDialog.setDoneButton(R.string.com_ok, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                String password = passwordDialog.getInputText();
                if (TextUtils.isEmpty(password)) {
                    showToastRes(R.string.com_enter_login_password);
                    return;
                }
                if (!InputValidator.isValidPassword(password)) {
                    showToastRes(R.string.login_input_password_hint);
                    return;
                }

                // The dialog closes only once the input passes both checks, just before the server
                // check starts.
                passwordDialog.dismiss();

                authenticateAccountBook(getPreferenceManager().getUserEmail(), password, accountBook);
            }
        });

        passwordDialog.show();
    }

    /**
     * Chooses the server call: with MANAGER permission (checked with false as the last argument)
     * the book is deleted, otherwise quitSharedAccountBook is used.
     */
    private void removeAccountBook(AccountBook accountBook) {
        if (checkAccountBookPermission(accountBook, MemberRole.MANAGER, false)) {
            deleteRemoteAccountBook(accountBook);
        } else {
            quitSharedAccountBook(accountBook);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses any open dialog so no dialog window outlives the activity.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        if (editMenuDialog != null) {
            editMenuDialog.dismiss();
        }

        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    private class AccountBookAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return accountBooks.size();
        }

        @Override
        public Object getItem(int position) {
            return accountBooks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are recycled, so every field, listener and background is reset on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(AccountBookListActivity.this).inflate(R.layout.accountbook_list_item, null);
            }

            final AccountBook accountBook = accountBooks.get(i);
            View itemLl = convertView.findViewById(R.id.item_ll);
            ImageView coverIv = (ImageView) convertView.findViewById(R.id.logo_iv);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView contentTv = (TextView) convertView.findViewById(R.id.count_tv);
            TextView detailTv = (TextView) convertView.findViewById(R.id.content_tv);
            TextView memberTv = (TextView) convertView.findViewById(R.id.member_count_tv);

            // The detail line shows the localized name of the book's currency.
            detailTv.setText(CurrencyRepository.getByCode(getApplicationContext(), accountBook.currencyCode).getLocalizedName(
                    getApplicationContext()));
            nameTv.setText(accountBook.name);
            // sortOrder holds the member count set in onPageRefresh.
            memberTv.setText(getString(R.string.accountbook_member_count, accountBook.sortOrder));
            // The transaction count is read from the book's own database each time the row is
            // bound.
            SQLiteDatabase database = getBookDatabase(accountBook.id);
            int count = TransactionDao.countAll(database);
            contentTv.setText(getString(R.string.app_transaction_count_of, count));

            ImageLoader.loadImageQuietly(AccountBookListActivity.this, accountBook.getLogoPath(getApplicationContext()), coverIv,
                    i, false);

            itemLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching happens only for a different book: its id is saved as current and
                    // data is reloaded. Tapping the current book just closes the list.
                    if (!accountBook.id.equals(getCurrentAccountBook().id)) {
                        getSyncSettings().setCurrentAccountBookId(accountBook.id);
                        reloadData(false);
                    }
                    finish();
                }
            });

            itemLl.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press opens the Edit/Delete menu and consumes the event.
                    setImageCache(accountBook);
                    return true;
                }
            });

            // The current book is highlighted. Both branches set a background because a recycled
            // row may carry the other one.
            if (accountBook.id.equals(getCurrentAccountBook().id)) {
                itemLl.setBackgroundColor(getResources().getColor(R.color.skin_content_divider));
            } else {
                itemLl.setBackgroundResource(R.drawable.skin_content_background_transparent_selector);
            }

            return convertView;
        }
    }
}
