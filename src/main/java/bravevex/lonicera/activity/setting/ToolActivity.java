/*
 * Toolbox screen with one non-checkable option that opens the exchange-rate page, plus page-timing
 * events reported while it is visible.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.stat.StatManager;

/**
 * 工具箱
 *
 */
public class ToolActivity extends AbstractOptionActivity {

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_toolbox);
    }

    @Override
    public void loadOptions() {
        options.add(new OptionItem(getString(R.string.setting_exchange_rate),
                getString(R.string.setting_exchange_rate_note), false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View v, OptionItem option) {
                PageRouter.jumpToExchangeRate(ToolActivity.this);
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start and end are reported in onResume and onPause under the same page name, so each
        // visit yields one pair.
        StatManager.onPageStart(this, getString(R.string.stat_setting_tool));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_setting_tool));
    }
}
