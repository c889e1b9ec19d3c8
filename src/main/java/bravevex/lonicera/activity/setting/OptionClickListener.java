/*
 * Click handler for the category option in advanced settings. It opens category management from
 * the given activity.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import bravevex.lonicera.PageRouter;

/**
 * 高级设置中“分类”选项的点击：打开分类管理
 */
class OptionClickListener implements View.OnClickListener {
    private final AdvancedActivity activity;

    OptionClickListener(AdvancedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PageRouter.jumpToCategory(activity);
    }
}
