/*
 * Handles the confirm button of the serial-number prompt: closes the dialog, then has the
 * activity, reached through MenuCallback and MoreClickListener, strip serial numbers from category
 * names.
 */
package bravevex.lonicera.activity.category;

import android.view.View;

import bravevex.lonicera.widget.ThrottledClickListener;

// 删除序号
public class ConfirmCallback extends ThrottledClickListener {

    public final MenuCallback callback;

    public ConfirmCallback(MenuCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onThrottledClick(View v) {
        callback.listener.activity.dismissConfirmDialog();
        callback.listener.activity.deleteNames();
    }
}
