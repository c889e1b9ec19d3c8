/*
 * Base for panels that inflate a layout into themselves and fill it with data from a host
 * BaseActivity. The activity constructor, or setActivity, inflates getLayoutId() and then calls
 * onInflated and initViews in that order. refresh runs loadData then updateView, either on the
 * calling thread or, when isAsync is true, with loadData in a TaskExecutor task and updateView in
 * its onResult. The accessors and getResources forward to the activity, so it must be set before
 * they are used.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.settings.ReminderSettings;

public abstract class AbstractPanelView extends LinearLayout {

    protected BaseActivity activity;

    /**
     * Own field backing the overridden getTag and setTag instead of View's tag storage.
     */
    private Object tag;

    public AbstractPanelView(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overridden getLayoutId, onInflated and initViews run from this superclass
        // constructor, before a subclass's own field initializers have run.
        mInflater.inflate(getLayoutId(), this, true);
        onInflated();
        initViews();
    }

    public AbstractPanelView(Context context, AttributeSet attrs, int defStyle) {
        // These constructors leave activity null, so refresh returns early until setActivity is
        // called.
        super(context, attrs, defStyle);
    }

    public AbstractPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getString(int resId) {
        return activity.getString(resId);
    }

    public final String getFormattedString(int resId, Object... formatArgs) {
        return activity.getString(resId, formatArgs);
    }

    protected void onInflated() {
    }

    protected abstract void initViews();

    /**
     * Subclasses return true to run loadData in a background task, while updateView still runs in
     * onResult.
     */
    protected boolean isAsync() {
        return false;
    }

    protected abstract void loadData();

    public void onResume() {
    }

    protected abstract void updateView();

    public void refresh() {
        // Nothing is loaded when no activity is set or it is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!isAsync()) {
            loadData();
            updateView();
        } else {
            // Load data in the background, then update the views on completion
            TaskExecutor.execute(new AsyncCallback<Void>() {
                @Override
                public void onStart() {
                }

                @Override
                public Void getResult() {
                    loadData();
                    return null;
                }

                @Override
                public void onResult(Void result) {
                    // Checked again because the activity may have finished while loadData ran.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    updateView();
                }
            }, 0);
        }
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public AppSettings getAppPrefsManager() {
        return activity.getPreferenceManager();
    }

    public SQLiteDatabase getWorkDatabase() {
        return activity.getBackupDatabase();
    }

    public LoniceraApplication getApplication() {
        return (LoniceraApplication) activity.getApplication();
    }

    public ReminderSettings getUserPrefsManager() {
        return activity.getSyncSettings();
    }

    public AccountBook getCurrentAccountBook() {
        return activity.getCurrentAccountBook();
    }

    protected abstract int getLayoutId();

    @Override
    public Resources getResources() {
        // Resources come from the activity, so a view built from attributes needs setActivity
        // before this is called.
        return activity.getResources();
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Repeats the activity constructor's inflate, onInflated and initViews steps for panels
     * created through the attribute constructors.
     */
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(getLayoutId(), this, true);
        onInflated();
        initViews();
    }

}
