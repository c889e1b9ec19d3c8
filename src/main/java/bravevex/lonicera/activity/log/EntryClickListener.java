/*
 * Handles a throttled tap on an entry's view-data option. When the entry reports no data, it shows
 * a not-found dialog titled with the entry and stops. Otherwise it opens the data. If the commit's
 * book differs from the current account book, it first makes the commit's book current, reloads,
 * and opens through an EntryActionRunnable.
 */
package bravevex.lonicera.activity.log;


import bravevex.lonicera.R;
import android.view.View;

import bravevex.lonicera.data.sync.ChangeTracker;
import bravevex.lonicera.widget.ThrottledClickListener;

public class EntryClickListener extends ThrottledClickListener {
    public final ChangeTracker.Entry entry;
    public final LogDetailActivity activity;

    public EntryClickListener(LogDetailActivity activity, ChangeTracker.Entry entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public void onThrottledClick(View v) {
        if (!entry.isDataAvailable()) {
            activity.showMessageDialog(
                    entry.getTitle(activity),
                    activity.getString(R.string.data_not_found)
            );
            return;
        }

        String currentAccountId = activity.getCurrentAccountBook().id;
        // The owner book comes from the commit held by the activity, not from the entry itself.
        String bookOwnerId = activity.commit.dataInfo.bookId;
        // The entry belongs to another book: switch to it first and open the data afterwards.
        if (!bookOwnerId.equals(currentAccountId)) {
            activity.getSyncSettings().setCurrentAccountBookId(bookOwnerId);
            activity.reloadData(false);
            // runOnUiThread runs the runnable at once if this is already the UI thread, and queues
            // it otherwise. Either way the open comes after the book switch and reload.
            activity.runOnUiThread(
                    new EntryActionRunnable(this)
            );
            return;
        }

        entry.openData(activity);
    }
}
