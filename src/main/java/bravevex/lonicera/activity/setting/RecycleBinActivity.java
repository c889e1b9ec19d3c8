/*
 * Builds a recycle-bin options screen with one entry that shows how many invisible accounts the
 * backup database holds and opens the deleted-account list when tapped.
 */
package bravevex.lonicera.activity.setting;

import android.content.Intent;
import android.view.View;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.account.DeletedAccountListActivity;
import bravevex.lonicera.data.dao.AccountDao;

public class RecycleBinActivity extends AbstractOptionActivity {
    @Override
    public String getOptionTitle() {
        return getString(R.string.app_recycle_bin);
    }

    @Override
    public void loadOptions() {
        // The count is the size of the full invisible-account list, read only when the options
        // load.
        int deletedAccountCount = AccountDao.listInvisible(getBackupDatabase()).size();
        this.options.add(new OptionItem(getString(R.string.app_deleted_account),
                getString(R.string.com_number_of_ge, deletedAccountCount), false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View v, OptionItem item) {
                startActivity(new Intent(RecycleBinActivity.this, DeletedAccountListActivity.class));
            }
        }));

    }

}
