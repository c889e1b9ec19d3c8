package bravevex.lonicera.lifecycle;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.dao.LedgerRebuilder;

/**
 * The app-wide state of its screens. Screens report when they are resumed and paused; page
 * callbacks hear of it. A refresh request tells the data callbacks and the screen in front that the
 * data changed (a reload computes the book's figures again first), at once while a screen is in
 * front, or when the next screen resumes while none is (suspended). The pending action and its
 * data are handed from the screen that made a change to the list that shows it.
 */
public class ActivityStateManager {
    private final List<ActivityCallback> pageCallbacks = new ArrayList<>();
    private final List<bravevex.lonicera.state.ActivityCallback> dataCallbacks = new ArrayList<>();

    private int resumedCount;
    private Activity front;
    private boolean needReload;
    private boolean refreshRequested;
    private String action;
    private Object data;
    private long lastActiveTime;

    public void onActivityResumed(Activity activity) {
        lastActiveTime = System.currentTimeMillis();
        resumedCount++;
        front = activity;
        for (ActivityCallback callback : new ArrayList<>(pageCallbacks)) {
            callback.onPageStart();
        }
    }

    public void onActivityPaused(Activity activity) {
        lastActiveTime = System.currentTimeMillis();
        if (resumedCount > 0) {
            resumedCount--;
        }
        if (front == activity) {
            front = null;
        }
        for (ActivityCallback callback : new ArrayList<>(pageCallbacks)) {
            callback.onPageStop();
        }
    }

    /**
     * True while no screen is resumed. A screen that wanted to load in that time gets a refresh
     * when the next screen resumes.
     */
    public boolean isSuspended() {
        if (resumedCount <= 0) {
            refreshRequested = true;
            return true;
        }
        return false;
    }

    public void requestRefresh(boolean reload) {
        if (reload) {
            needReload = true;
        }
        if (resumedCount <= 0) {
            refreshRequested = true;
            return;
        }
        refreshRequested = false;
        for (bravevex.lonicera.state.ActivityCallback callback : new ArrayList<>(dataCallbacks)) {
            callback.onBeforeChange();
        }
        if (needReload) {
            // A reload recomputes the book's derived figures (statistics fields, balances, budgets
            // spent) from its transactions before the screens load them again.
            needReload = false;
            LoniceraApplication app = LoniceraApplication.getInstance();
            LedgerRebuilder.recalculateAll(app, app.getDatabase(), app.getCurrentAccountBook().currencyCode);
        }
        for (bravevex.lonicera.state.ActivityCallback callback : new ArrayList<>(dataCallbacks)) {
            callback.onDataChanged();
        }
        // The lists of transactions load them again, or apply the pending action.
        bravevex.android.sdk.eventbus.EventBus.getInstance().sendEvent(
                new bravevex.android.sdk.eventbus.Event("work.refresh"));
        for (bravevex.lonicera.state.ActivityCallback callback : new ArrayList<>(dataCallbacks)) {
            callback.onAfterChange();
        }
        // The screen in front shows the changed data too.
        if (front instanceof ActivityCallback) {
            ((ActivityCallback) front).onPageRefresh();
        }
    }

    /**
     * 最近一次有界面进入或离开前台的时间(毫秒)，还没有时为 0
     */
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public boolean isRefreshRequested() {
        return refreshRequested;
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    public boolean isReloadNeeded() {
        return needReload;
    }

    public void addCallback(ActivityCallback callback) {
        pageCallbacks.add(callback);
    }

    public void removeCallback(ActivityCallback callback) {
        pageCallbacks.remove(callback);
    }

    public void addCallback(bravevex.lonicera.state.ActivityCallback callback) {
        dataCallbacks.add(callback);
    }

    public void removeCallback(bravevex.lonicera.state.ActivityCallback callback) {
        dataCallbacks.remove(callback);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
