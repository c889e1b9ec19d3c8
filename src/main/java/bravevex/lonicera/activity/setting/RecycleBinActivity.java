package bravevex.lonicera.activity.setting;

import android.view.View;

import data.RecycleBinCounter;
import bravevex.lonicera.R;
import navigation.AccountListLauncher;

public class RecycleBinActivity extends AbstractOptionActivity {
    @Override
    public String getOptionTitle() {
        return getString(R.string.app_recycle_bin);
    }

    @Override
    public void loadOptions() {
        // The count is read once while options load, so the subtitle keeps that number until the
        // options are loaded again.
        int deletedAccountCount = RecycleBinCounter.getDeletedAccountCount(getDatabase());
        this.options.add(new OptionItem(getString(R.string.app_deleted_account),
                getString(R.string.com_number_of_ge, deletedAccountCount), false, false, new OnOptionClickListener() {
            @Override
            public void onOptionClick(View v, OptionItem item) {
                // Tapping the row opens the deleted account list.
                AccountListLauncher.launchDeletedAccounts(RecycleBinActivity.this);
            }
        }));

    }

}
