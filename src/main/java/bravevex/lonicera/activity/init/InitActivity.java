/*
 * Shows a setup screen with a toggle row and an OK button, and on OK runs a chain of restore tasks
 * and then picks the current account book. With the toggle on, which is the default, the cloud
 * step runs first and its next field points at the local step. With the toggle off, only the local
 * step runs. In both cases the local step's completion starts DefaultBookLoader, which picks a
 * book on a worker thread, stores its id in the sync settings, refreshes data and finishes the
 * activity.
 */
package bravevex.lonicera.activity.init;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.restore.CloudRestoreStep;
import bravevex.lonicera.restore.LocalRestoreStep;
import bravevex.lonicera.util.BackgroundTask;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

public class InitActivity extends BaseActivity {

    private RelativeLayout unloginLayout;
    private ImageView unloginCheckView;
    private Button okButton;
    /**
     * Starts true, so the cloud step runs unless the user taps the row; each tap flips this flag
     * and swaps the check drawable to match.
     */
    private boolean unloginChecked = true;

    private void initViews() {
        unloginLayout = (RelativeLayout) findViewById(R.id.unlogin_ll);
        unloginCheckView = (ImageView) findViewById(R.id.unlogin_check_iv);
        unloginCheckView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        unloginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unloginChecked = !unloginChecked;
                unloginCheckView.setImageResource(unloginChecked ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            }
        });

        okButton = (Button) findViewById(R.id.ok_btn);
        okButton.setBackground(DrawableFactory.createGreenButtonBackground());
        okButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                startRestore();
            }
        });
    }

    /**
     * Both steps are built on every tap, but the completion listener goes only on the local step,
     * because that step is last in both orderings; the book loader therefore starts after the
     * whole chain.
     */
    private void startRestore() {
        BackgroundTask backupRestoreStep = new CloudRestoreStep(this);

        BackgroundTask localRestoreStep = new LocalRestoreStep(this);
        localRestoreStep.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onComplete() {
                new DefaultBookLoader().execute();
            }
        });

        // When checked, the cloud step runs first and then hands over to the local step
        BackgroundTask first;
        if (unloginChecked) {
            first = backupRestoreStep;
            first.next = localRestoreStep;
        } else {
            first = localRestoreStep;
        }
        first.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init);
        initViews();
    }


    /**
     * Chooses the account book whose first entry from TransactionDao.listRecent has the largest
     * datePosted, then makes it the current book before this screen closes.
     */
    private class DefaultBookLoader extends AsyncTask<Void, Void, Void> {
        private AccountBook defaultAccountBook;

        @Override
        protected Void doInBackground(Void... voids) {
            defaultAccountBook = null;
            List<AccountBook> list = AccountBookDao.listAll(getUserDatabase());
            if (list != null && !list.isEmpty()) {
                // With exactly one book neither loop runs and defaultAccountBook stays null, so
                // onPostExecute leaves the current book id as it was.
                if (list.size() != 1) {
                    for (int i = 0; i < list.size(); i++) {
                        AccountBook accountBook = list.get(i);
                        // Each book is read from its own database; the first entry of listRecent
                        // with limit 1 gives the sort key, and a book with no transactions gets 0.
                        List<Transaction> transactions = TransactionDao.listRecent(getBookDatabase(accountBook.id), 1);
                        if (transactions != null && !transactions.isEmpty()) {
                            accountBook.sortOrder = transactions.get(0).datePosted;
                        } else {
                            accountBook.sortOrder = 0;
                        }
                    }
                    // The strict less-than keeps the earliest book among equal keys; for keys 5,
                    // 9, 9 the second book wins.
                    for (int i = 0; i < list.size(); i++) {
                        AccountBook accountBook = list.get(i);
                        if (defaultAccountBook == null) {
                            defaultAccountBook = accountBook;
                        } else if (defaultAccountBook.sortOrder < accountBook.sortOrder) {
                            defaultAccountBook = accountBook;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread; refreshData and finish run even when no book was chosen.
            if (defaultAccountBook != null) {
                getSyncSettings().setCurrentAccountBookId(defaultAccountBook.id);
            }
            refreshData(true, false);
            finish();
        }
    }

}
