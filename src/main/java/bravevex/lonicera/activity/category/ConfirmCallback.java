package bravevex.lonicera.activity.category;

import android.view.View;

import unnamed.ClickListener;

// 删除序号
public class ConfirmCallback extends ClickListener {

    public final MenuCallback callback;

    public ConfirmCallback(MenuCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClicked(View v) {
        // Closes any open dialogs first, then strips serial numbers from every category name.
        callback.listener.activity.dismissDialogs();
        callback.listener.activity.deleteNames();
    }
}
