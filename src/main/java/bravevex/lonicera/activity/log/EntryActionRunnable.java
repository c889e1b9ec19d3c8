/*
 * Runs the open action of an EntryClickListener, opening its entry's data in its activity.
 */
package bravevex.lonicera.activity.log;

public class EntryActionRunnable implements Runnable {
    public final EntryClickListener listener;

    public EntryActionRunnable(EntryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.entry.openData(listener.activity);
    }
}
