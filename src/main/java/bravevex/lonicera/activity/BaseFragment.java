/*
 * Supplies an abstract fragment base that inflates the subclass layout, lets the subclass set up
 * views and listeners, and then loads data through refresh(). refresh() also reruns whenever the
 * shared activity state manager reports a data change. onCreateView runs getLayoutId, initViews,
 * initListeners, registerListener and refresh in that order, and onDestroyView removes the
 * callback again. The remaining methods forward to the application singleton for databases and
 * settings, or to the hosting BaseActivity for dialogs and toasts. The dialog helpers return early
 * when the activity is null or finishing.
 */
package bravevex.lonicera.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.cache.ProfileCache;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.settings.ReminderSettings;
import bravevex.lonicera.state.ActivityCallback;
import bravevex.lonicera.lifecycle.ActivityStateManager;

public abstract class BaseFragment extends Fragment {

    /**
     * Callback registered with the activity state manager. It is non-null exactly while
     * registered, so registerListener can skip a second registration and unregisterListener can
     * skip when there is nothing to remove.
     */
    private ActivityCallback dataListener;

    /**
     * View inflated in onCreateView; findView searches inside it, so findView must not be called
     * before onCreateView has run.
     */
    private View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment manager attaches the returned view
        // to container itself. rootView is set here before initViews runs, because findView reads
        // it.
        rootView = LayoutInflater.from(getActivity()).inflate(getLayoutId(), container, false);
        initViews();
        initListeners();
        // Registration comes before the first refresh so later data changes trigger reloads, and
        // refresh runs last so loadData finds the views already created.
        registerListener();
        refresh();
        return rootView;
    }

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initListeners();

    /**
     * Creates one callback per view lifetime. It reloads in onDataChanged and ignores the before
     * and after notifications. The null check keeps repeated calls from adding duplicate callbacks
     * to the manager.
     */
    private void registerListener() {
        if (dataListener != null) {
            return;
        }

        dataListener = new ActivityCallback() {
            @Override
            public void onBeforeChange() {
            }

            @Override
            public void onDataChanged() {
                refresh();
            }

            @Override
            public void onAfterChange() {

            }
        };
        getActivityState().addCallback(dataListener);
    }

    /**
     * Called from onDestroyView so the manager stops calling refresh on a fragment without a view.
     * Clearing the field lets the next onCreateView register again.
     */
    private void unregisterListener() {
        if (dataListener != null) {
            getActivityState().removeCallback(dataListener);
            dataListener = null;
        }
    }

    public void refresh() {
        // Returns without loading while the state manager is suspended, when getActivity() is null or
        // finishing, or when the fragment is not added.
        if (getActivityState().isSuspended()) {
            return;
        }
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        // Subclasses do their actual loading here, so loadData can assume an attached fragment and
        // a live, non-finishing activity.
        loadData();
    }

    /**
     * Empty hook for subclasses to override; nothing in this class calls it.
     */
    protected void onActivityReady() {

    }

    protected abstract void loadData();

    public SQLiteDatabase getMainDatabase() {
        return LoniceraApplication.getInstance().getDatabase();
    }

    protected SQLiteDatabase getAppDatabase() {
        return LoniceraApplication.getInstance().getUserDatabase();
    }

    protected SQLiteDatabase getBackupDatabase() {
        return LoniceraApplication.getInstance().getDatabase();
    }

    public AppSettings getSettings() {
        return LoniceraApplication.getInstance().getPreferences();
    }

    public ProfileCache getProfileCache() {
        return LoniceraApplication.getInstance().getProfileCache();
    }

    public ActivityStateManager getActivityState() {
        return LoniceraApplication.getInstance().getActivityState();
    }

    public ReminderSettings getRepository() {
        return LoniceraApplication.getInstance().getSyncSettings();
    }

    public AccountBook getCurrentAccountBook() {
        return LoniceraApplication.getInstance().getCurrentAccountBook();
    }

    /**
     * Returns the symbol of the account book's currency, which the callers print before amounts.
     */
    public String getCurrentCurrencySymbol() {
        LoniceraApplication application = LoniceraApplication.getInstance();
        return CurrencyRepository.getByCode(application, application.getCurrentAccountBook().currencyCode).symbol;
    }

    /**
     * The cast requires the host to be a BaseActivity, or it throws ClassCastException. A null or
     * finishing host is skipped, so no dialog is opened on a closing window.
     */
    public void showLoading() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.showWaitDialog();
    }

    public void hideLoading() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.dismissWaitDialog();
    }

    /**
     * 消除对话框
     */
    public void dismissDialog() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.dismissLoadingDialog();
    }

    /**
     * Asks the host activity to refresh everything, passing true, and does nothing when the
     * activity is gone or finishing.
     */
    public void refreshAll() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.refreshAll(true);
        }
    }

    /**
     * Has no null guard, unlike the dialog helpers, so getActivity() must return a non-null BaseActivity
     * here.
     */
    protected String getCurrentCurrencyCode() {
        BaseActivity activity = (BaseActivity) getActivity();
        return activity.getCurrentCurrencyCode();
    }

    protected SQLiteDatabase getWritableDatabase() {
        return LoniceraApplication.getInstance().getDatabase();
    }

    protected SQLiteDatabase getReadOnlyDatabase() {
        return LoniceraApplication.getInstance().getDatabase();
    }

    /**
     * Uses getActivity() as the context without the null check the dialog helpers make, so call it
     * only while the fragment is attached.
     */
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void showError(String message) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.showLoadingDialog(message);
    }

    /**
     * The generic return spares callers a cast, but the type is unchecked: a wrong T fails with
     * ClassCastException at the caller's assignment.
     */
    protected <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public void showToastResource(int stringId) {
        Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
    }

    public void showErrorResource(int stringId) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.showLoadingDialogRes(stringId);
    }

    /**
     * Unregistering here stops data-change notifications from reaching refresh after the view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterListener();
    }
}
