/*
 * Seeds a new account book's work database and records that state as an INIT chunk, as one step in
 * a chain of exclusive tasks. run opens the book's work database and fills it through
 * DatabaseInitializer. It then saves an INIT chunk from that database into the book's chunk
 * database under the current user id, and finally reports success and hands control to the next
 * task.
 */
package bravevex.lonicera.task;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.db.DatabaseInitializer;
import bravevex.lonicera.db.accountbook.AccountBook;
import bravevex.lonicera.db.chunk.AccountBookChunk;
import bravevex.lonicera.db.work.WorkBackupUtils;
import bravevex.lonicera.utils.ExclusiveTask;

public class InitDataTask extends ExclusiveTask {
    private LoniceraApplication app;
    private AccountBook book;

    public InitDataTask(LoniceraApplication app, AccountBook book) {
        super(app);
        this.app = app;
        this.book = book;
    }

    @Override
    public void run() {
        initAccountBookData(book);
        // Success is reported only after the chunk is saved; if initialization or saving throws,
        // neither notifySuccess nor executeNext runs.
        notifySuccess();
        executeNext();
    }

    private void initAccountBookData(AccountBook book) {
        SQLiteDatabase workDatabase = app.getBookDatabase(book.id);
        DatabaseInitializer.initAccountBookData(app, book, workDatabase);
        WorkBackupUtils.saveChunk(app, app.getPreferences().getUserId(), book.id, AccountBookChunk.ContentType.INIT,
                app.getChunkDatabase(book.id), workDatabase);
    }

    @Override
    public String description() {
        return context.getString(R.string.init_accountbook_description);
    }

}
