package bravevex.lonicera.smallwidget;

import android.content.Context;

import bravevex.lonicera.lifecycle.ActivityCallback;
import bravevex.lonicera.lifecycle.ActivityStateManager;

/**
 * 刷新小部件：数据变化时刷新；应用上次在前台是前一天时小部件先不画(pending)，等应用回到前台时再刷新
 */
public class WidgetRefresher implements ActivityCallback, bravevex.lonicera.state.ActivityCallback {
    private final Context context;
    private boolean pending;

    public WidgetRefresher(Context context, ActivityStateManager activityState) {
        this.context = context;
        activityState.addCallback((ActivityCallback) this);
        activityState.addCallback((bravevex.lonicera.state.ActivityCallback) this);
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public void onPageStart() {
        if (pending) {
            pending = false;
            WidgetProvider.updateAllWidgets(context);
        }
    }

    @Override
    public void onPageStop() {
    }

    @Override
    public void onPageRefresh() {
    }

    @Override
    public void onBeforeChange() {
    }

    @Override
    public void onDataChanged() {
        WidgetProvider.updateAllWidgets(context);
    }

    @Override
    public void onAfterChange() {
    }
}
