/*
 * A single account-book picker built on AccountBookSelectDialog. It preselects the activity's
 * current book. Its done button closes the dialog and hands the chosen book to a listener.
 */
package bravevex.lonicera.activity.transactions;

import android.view.View;

import java.util.Collections;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.accountbook.AccountBookSelectDialog;
import bravevex.lonicera.config.AccountBook;

/**
 * Picks one account book, the current one checked at first.
 */
public class BookPickerDialog extends AccountBookSelectDialog {

    public BookPickerDialog(BaseActivity activity) {
        super(activity, activity.getUserDatabase());
        setSelectionMode(0);
        // The id of the current account book is the only id in the starting selection.
        setSelectedIds(Collections.singletonList(activity.getCurrentAccountBook().id));
    }

    /**
     * Calling this again swaps in a new done-button handler, so only the last listener set is
     * told.
     */
    public void setOnBookSelectListener(final BookSelectListener listener) {
        setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so it is already closed even when
                // nothing is selected.
                dismiss();
                AccountBook book = getSelected();
                // If getSelected returns null, the listener is not called.
                if (book != null) {
                    listener.onBookSelected(book);
                }
            }
        });
    }

    public interface BookSelectListener {
        void onBookSelected(AccountBook book);
    }
}
