/*
 * Base screen with a TitleView bar and a popup "more" menu. Each setContentView overload inflates
 * the layout and then calls initTitleView, which finds the bar and binds its back, more, add and
 * refresh buttons. onCreate fills the menu with add-transaction, sync and search entries, whose
 * targets depend on the concrete subclass. Most methods forward to titleView or titleMenu; those
 * without a null check require setContentView to have run first. The bar colour feeds
 * BaseActivity's status bar handling, and getActivityName prefers the visible title.
 */
package bravevex.lonicera.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.account.AccountDetailActivity;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.QrCodeShareTask;
import bravevex.lonicera.widget.ListPopupWindow;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.TitleView;

/**
 * 大标题的Activity基类
 */
public class TitleActivity extends BaseActivity {
    /**
     * Null until setContentView runs; set by initTitleView.
     */
    private TitleView titleView;
    /**
     * Created in onCreate, so the menu methods work only after super.onCreate.
     */
    private PopupMenu titleMenu;


    @Override
    public void onPageStart() {
        super.onPageStart();
        // Shows the bar's progress indicator without a null check, so titleView must already
        // exist.
        showTitleProgress();
    }

    @Override
    public void onPageStop() {
        super.onPageStop();
        hideTitleProgress();
    }

    protected void initTitleView() {
        // The layout must contain R.id.titleView, or the listener calls below throw.
        titleView = findViewById(R.id.titleView);
        titleView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 8 dp of padding, converted to pixels for the current screen.
                int popPadding = DensityUtils.dpToPx(getApplicationContext(), 8.0f);//两边的padding
                DisplayMetrics outMetrics = getResources().getDisplayMetrics();

                double screenWidth = outMetrics.widthPixels;
                //poppmenu的x坐标
                int x = (int) (0.45f * screenWidth - popPadding);
                //poppmenu的y坐标：这里是标题栏的高度
                int y = -getTitleView().getHeight() + popPadding;
                // For a 1080 px screen with 8 dp = 24 px, x = 0.45 × 1080 − 24 = 462. y is minus
                // the bar height plus 24, which lifts the menu over the bar. The window is then
                // resized to 594 px wide, 55% of the screen, with height −2 (WRAP_CONTENT), so its
                // right edge sits 24 px from the screen edge.
                titleMenu.showAsDropDown(getTitleView(), x, y);

                //更新弹出窗口的宽度
                titleMenu.getPopupWindow().update((int) (screenWidth * 0.55f), -2);
            }
        });
        titleView.setOnAddClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calculator with 0 and true, the same call the menu uses for screens
                // that are not special-cased.
                ActivityNavigator.openCalculator(TitleActivity.this, 0, true);
            }
        });
        titleView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a refresh without reload and flags reminder settings for sync.
                refreshAll(false);
            }
        });
    }

    public void showBackArrow() {
        if (titleView != null) {
            titleView.showArrow();//显示返回标志
        }
    }

    public String getTitleText() {
        if (titleView != null) {
            return titleView.getTitleString();
        }
        return null;
    }

    public void showTitleProgress() {
        // No null check here; calling it before setContentView throws.
        titleView.showProgress();
    }

    public void hideTitleProgress() {
        titleView.hideProgress();
    }

    public int getTitleBackgroundColor() {
        // Read by BaseActivity.updateStatusBarColor in onPostCreate.
        return titleView.getTitleBackgroundColor();
    }

    public TitleView getTitleView() {
        return titleView;
    }

    public void clearTitleMenu() {
        // Also removes the three default items added in onCreate.
        titleMenu.clear();
    }

    //设置返回监听器
    public void setBackClickListener(View.OnClickListener l) {
        if (titleView != null) {
            titleView.setOnBackClickListener(l);
        }
    }

    //设置标题点击监听器
    public void setTitleClickListener(View.OnClickListener l) {
        if (titleView != null) {
            titleView.setTitleOnClickListener(l);
        }
    }

    //增加图标按钮
    public ImageView addActionIcon(int index, int iconResId, int padding, View.OnClickListener l, String tooltip) {
        // Places the icon at the given index among the bar's actions; the overload below lets
        // TitleView choose the position.
        return titleView.addActionIcon(index, iconResId, padding, l, tooltip);
    }

    public ImageView addIconAction(int iconResId, int padding, View.OnClickListener l, String tooltip) {
        return titleView.addActionIcon(iconResId, padding, l, tooltip);
    }

    //增加文字按钮
    public void addTitleAction(String name, View.OnClickListener l) {
        titleView.addActionText(name, l);
    }

    public void addTitleMenuItem(String text, View.OnClickListener l) {
        titleMenu.addItem(text, l);
    }

    public void addMenu(int location, ListPopupWindow.Menu menu) {
        // Inserts the menu's name and click listener at the given position.
        titleMenu.addItem(location, menu.name, menu.clickListener);
    }

    public boolean containsMenu(String name) {
        return titleMenu.containsItem(name);
    }

    public void setTitleDividerVisible(boolean visible) {
        if (titleView != null) {
            // A 1 dp elevation is used as the divider; 0 removes it.
            titleView.setElevation(visible ? DensityUtils.dpToPx(this, 1) : 0);
        }
    }

    public void setTitleText(String name) {
        if (titleView != null) {
            titleView.setTitle(name);
        }
    }

    /**
     * The title TextView's parent must be a LinearLayout, or the cast throws.
     */
    public void setTitleCentered(boolean centered) {
        ((android.widget.LinearLayout) titleView.getTitleTV().getParent()).setGravity(
                centered ? android.view.Gravity.CENTER : android.view.Gravity.CENTER_VERTICAL);
    }

    public void setOnSearchListener(TitleView.OnSearchListener l) {
        titleView.setOnSearchListener(l);
    }

    public void setSearchMode(boolean searching) {
        titleView.setSearchMode(searching);
    }

    public void removeExpandAction(View view) {
        titleView.removeAction(view);
    }

    public void setAddClickListener(View.OnClickListener l) {
        titleView.setOnAddClickListener(l);
    }

    public void setMoreEnabled(boolean enabled) {
        titleView.setMoreEnabled(enabled);
    }

    public void setAddEnabled(boolean enabled) {
        titleView.setAddEnabled(enabled);
    }

    public void removeTitleMenuItem(String text) {
        titleMenu.removeItem(text);
    }

    public void setShareEnabled(boolean enabled) {
        // Enabling twice keeps the existing button; disabling removes it and clears the field, so
        // the next enable builds a new one.
        if (enabled) {
            if (shareButton == null) {
                // Added at index 0 with a null listener; the throttled listener set below replaces
                // it.
                shareButton = this.addActionIcon(0, R.drawable.ic_share_black_24dp, 0, null, getString(R.string.setting_share));
                shareButton.setPadding(DensityUtils.dpToPx(this, 12.0f), 0, DensityUtils.dpToPx(this, 12.0f), 0);
                shareButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
                // The 500 passed to ThrottledClickListener applies to clicks on the share button.
                shareButton.setOnClickListener(new ThrottledClickListener(500) {
                    @Override
                    public void onThrottledClick(View v) {
                        // The share task is posted to the main-thread handler and starts 50 ms
                        // after the click.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new QrCodeShareTask(TitleActivity.this).execute();
                            }
                        }, 50);
                    }
                });
            }
        } else {
            if (shareButton != null) {
                removeExpandAction(shareButton);
                shareButton = null;
            }

        }
    }

    //分享按钮
    private ImageView shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default items are, in order: add transaction, sync, search.
        titleMenu = new PopupMenu(this);
        titleMenu.addItem(getString(R.string.app_add_transaction), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TitleActivity.this instanceof TransactionsActivity){
                    TransactionsActivity transactionsActivity = (TransactionsActivity) TitleActivity.this;
                    TransactionFilter filter = transactionsActivity.getFilter();
                    // From a transaction list filtered by a budget (budgetId > 0), the calculator
                    // opens for that budget id; otherwise it opens plainly.
                    if (filter != null && filter.budgetId>0) {
                        ActivityNavigator.openCalculatorForAccount(TitleActivity.this, 0, true, filter.budgetId);
                        return;
                    }
                    ActivityNavigator.openCalculator(TitleActivity.this, 0, true);
                } else if (TitleActivity.this instanceof AccountDetailActivity) {
                    AccountDetailActivity accountDetailActivity = (AccountDetailActivity) TitleActivity.this;
                    // From an account's detail screen, the calculator opens for that account.
                    ActivityNavigator.openCalculatorForAccount(TitleActivity.this, 0, true,accountDetailActivity.getAccountId());
                } else {
                    ActivityNavigator.openCalculator(TitleActivity.this, 0, true);
                }


            }
        });

        titleMenu.addItem(getString(R.string.app_sync), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses BaseActivity.startSync, which sends a logged-out user to login instead.
                startSync();
            }
        });

        titleMenu.addItem(getString(R.string.app_search), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen gets the transaction list's filter when opened from there,
                // otherwise null.
                TransactionFilter filter = null;
                if (TitleActivity.this instanceof TransactionsActivity) {
                    TransactionsActivity transactionsActivity = (TransactionsActivity) TitleActivity.this;
                    filter = transactionsActivity.getFilter();
                }
                ActivityNavigator.openBoHeSearch(TitleActivity.this, filter);
            }
        });
    }

    /**
     * 页面的搜索框(search_input)按下键盘的搜索键或点了搜索图标(search_img)时，把去掉首尾空白的关键字交给 listener
     */
    public void setSearchListener(final TitleView.OnSearchListener listener) {
        // The layout must contain search_input and search_img; the listener must be non-null.
        final EditText input = findViewById(R.id.search_input);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search button can arrive with a null event. A hardware Enter sends both
                // DOWN and UP, and only DOWN triggers, so one press searches once.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    listener.onSearch(input.getText().toString().trim());
                }
                // Returning true consumes every editor action, including the UP events that were
                // ignored.
                return true;
            }
        });
        findViewById(R.id.search_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSearch(input.getText().toString().trim());
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // initTitleView runs after inflation so findViewById can reach the bar; the other two
        // overloads follow the same order.
        super.setContentView(layoutResID);
        initTitleView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initTitleView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initTitleView();
    }

    @Override
    public void setTitle(int titleId) {
        // super is not called, so only the bar's title changes, and only once the bar exists.
        if (titleView != null) {
            titleView.setTitle(titleId);
        }
    }

    @Override
    public String getActivityName() {
        // Uses the bar's title when it is non-empty, otherwise the class name.
        String name = getTitleText();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return super.getActivityName();
    }
}
