/*
 * On each start, runs version-dependent migrations, then opens the welcome screen on first launch
 * or the main screen otherwise. It records the first-launch flag and the current version, then
 * finishes. The version checks read the stored running version before it is overwritten at the
 * end, so each migration runs on the first start after an upgrade and not again.
 */
package bravevex.lonicera.activity.launch;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.util.List;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.datefilter.DefaultStatConfigs;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.StorageDirs;

import org.json.JSONException;

/**
 * app启动Activity
 *
 */
public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnabled(false);//不支持SwipeBack

        AppSettings appSettings = getPreferenceManager();
        final boolean firstLaunch = appSettings.isFirstLaunch();
        final long runningVersion = appSettings.getAppRunningVersion();
        // Upgrades from a stored version below 8100 drop the currency cache. A first launch skips
        // this.
        if (!firstLaunch && runningVersion < 8100) {
            CurrencyRepository.deleteCache(this);
        }

        long wasRunningVersion = appSettings.getAppRunningVersion();
        // A stored version of 0 or less skips this migration.
        if (wasRunningVersion > 0 && wasRunningVersion <= 8920) {
            // 将旧备份目录迁移到新的备份目录，并补充默认统计配置
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Resolved against the storage root, not an app-private directory.
                    String dirName = "youbohe/backup";

                    File internalFile = new File(KeyboardUtils.getStorageRoot(getApplicationContext()), dirName);
                    try {
                        // Runs on a background thread. A failure is only printed, and the launch
                        // continues.
                        FileUtils.moveDirectory(internalFile
                                , StorageDirs.getBackupDir(getApplicationContext()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // The stat-config update runs on the calling thread for every account book.
            List<AccountBook> accountBooks = AccountBookDao.listAll(getUserDatabase());
            if (accountBooks != null && !accountBooks.isEmpty()) {
                for (int i = 0; i < accountBooks.size(); ++i) {
                    AccountBook ab = accountBooks.get(i);
                    SQLiteDatabase db = getBookDatabase(ab.id);
                    // Books that already hold the extra config are skipped, so running this again
                    // adds no duplicate.
                    if (ConfigStore.getStatConfigs(db).contains(DefaultStatConfigs.extraConfig)) {
                        continue;
                    }
                    try {
                        ConfigStore.saveConfig(db, "StatConfigs_2", DefaultStatConfigs.extraConfig.getId(),
                                DefaultStatConfigs.extraConfig.toJson().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!firstLaunch) {
            ActivityNavigator.openMainClearingTask(this);
        } else {
            ActivityNavigator.openWelcome(this);
        }

        // Written after navigation starts, so the next start sees a non-first launch at the
        // current version.
        appSettings.setFirstLaunch(false);
        appSettings.setAppRunningVersion(KeyboardUtils.getVersionCode(this));

        // Finishing keeps the launch screen out of the back stack.
        finish();
    }

}
