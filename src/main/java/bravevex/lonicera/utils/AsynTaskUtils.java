/*
 * Runs a Runnable on an AsyncTask background thread while the activity's wait dialog is shown: it
 * opens on the main thread before the work and closes after it, skipped when the activity is null
 * or finishing.
 */
package bravevex.lonicera.utils;

import android.os.AsyncTask;

import bravevex.lonicera.activity.BaseActivity;

/**
 * 执行后台任务的工具类
 */
public class AsynTaskUtils {

    /**
     * AsyncTask.execute must be called from the main thread; a null runnable still opens and
     * closes the dialog, and a null activity still runs the work, just without a dialog.
     */
    public static final void execute(final BaseActivity activity, final Runnable runnable) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (activity != null && !activity.isFinishing()) {
                    activity.showWaitDialog();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                if (activity != null && !activity.isFinishing()) {
                    activity.dismissWaitDialog();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (runnable != null) {
                    runnable.run();
                }
                return null;
            }
        }.execute();
    }

}
