/*
 * A title bar built from an inflated layout. It has a back icon, title text with an optional
 * arrow, an add area holding add and refresh icons plus a progress bar, an overflow icon, and an
 * area for extra action icons or texts added at run time. Two flags decide whether add and refresh
 * show, and updateButtons applies them, hiding their shared container when both are off;
 * showProgress overrides this until hideProgress reapplies the flags. setOnSearchListener can add
 * a search field that takes the title's place while searching.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.ToastUtils;

public class TitleView extends LinearLayout {
    private View titleLayout;
    private TextView titleTv;
    private ImageView backIv;
    private ImageView addIv;
    private LinearLayout expandActionLl;
    private ImageView refreshIv;
    private ImageView overflowIv;
    private FrameLayout addLl;
    /**
     * Both flags start false, so initViews hides the whole add area until setAddEnabled or
     * setRefreshEnabled turns one on.
     */
    private boolean addEnabled = false;
    private boolean refreshEnabled = false;
    private ProgressBar progressBar;
    private LinearLayout centerLl;
    private ImageView arrowIv;
    /**
     * The label shown by the add icon's long-press toast.
     */
    private int addTooltipResId = R.string.app_add_transaction;
    private EditText searchEt;
    /**
     * Read on every text change, so replacing it through setOnSearchListener takes effect at once.
     */
    private OnSearchListener onSearchListener;

    /**
     * 标题栏搜索框的输入回调
     */
    public interface OnSearchListener {
        void onSearch(String keyword);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.app_title, this, true);
        initViews();
    }

    /**
     * Individual icons use GONE, so a visible one closes up next to the other; the container goes
     * GONE only when both flags are off.
     */
    private void updateButtons() {
        if (this.addEnabled) {
            this.addIv.setVisibility(VISIBLE);
        } else {
            this.addIv.setVisibility(GONE);
        }

        if (this.refreshEnabled) {
            this.refreshIv.setVisibility(VISIBLE);
        } else {
            this.refreshIv.setVisibility(GONE);
        }

        if (this.addEnabled || this.refreshEnabled) {
            addLl.setVisibility(VISIBLE);
        } else {
            addLl.setVisibility(GONE);
        }
    }

    private void initViews() {
        titleLayout = findViewById(R.id.title_ll);
        titleTv = findViewById(R.id.title_tv);
        backIv = findViewById(R.id.back_iv);
        addIv = findViewById(R.id.add_iv);
        refreshIv = findViewById(R.id.refresh_iv);
        addLl = findViewById(R.id.add_ll);
        expandActionLl = findViewById(R.id.expand_action_ll);
        overflowIv = findViewById(R.id.overflow_iv);
        progressBar = findViewById(R.id.progressBar);
        arrowIv = findViewById(R.id.arrow_iv);
        // The arrow is tinted to the title foreground colour, while the add icon below is tinted
        // white.
        arrowIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        centerLl = findViewById(R.id.center_ll);
        // Does nothing until setOnBackClickListener replaces it.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        addIv.setColorFilter(getResources().getColor(R.color.white));
        addIv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The toast is anchored top-right. Its x is the distance from the title layout's
                // right edge to the icon's centre, and its y is the icon's height. A 400px-wide
                // layout with the icon centred at 370 gives an x of 30.
                int baseY = addIv.getHeight();
                int[] location = new int[2];
                addIv.getLocationInWindow(location);
                int mCurrentX = (location[0] + addIv.getWidth() / 2);
                int baseX = titleLayout.getWidth() - mCurrentX;
                ToastUtils.showToastPosition(getContext(), getResources().getString(addTooltipResId), Gravity.TOP | Gravity.RIGHT, baseX, baseY);
                return true;
            }
        });
        overflowIv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int baseY = overflowIv.getHeight();
                int[] location = new int[2];
                overflowIv.getLocationInWindow(location);
                int mCurrentX = (location[0] + overflowIv.getWidth() / 2);
                int baseX = titleLayout.getWidth() - mCurrentX;
                ToastUtils.showToastPosition(getContext(), getResources().getString(R.string.app_overflow), Gravity.TOP | Gravity.RIGHT, baseX, baseY);
                return true;
            }
        });
        refreshIv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int baseY = refreshIv.getHeight();
                int[] location = new int[2];
                refreshIv.getLocationInWindow(location);
                int mCurrentX = (location[0] + refreshIv.getWidth() / 2);
                int baseX = titleLayout.getWidth() - mCurrentX;
                ToastUtils.showToastPosition(getContext(), getResources().getString(R.string.app_sync), Gravity.TOP | Gravity.RIGHT, baseX, baseY);
                return true;
            }
        });
        // Runs updateButtons with the initial flags, so the add area starts hidden.
        setAddEnabled(this.addEnabled);
        setRefreshEnabled(this.refreshEnabled);
    }

    public ImageView addActionIcon(int index, int iconResId, int padding, View.OnClickListener listener, final String tooltips) {
        // Reveals the action area on first use. isShown also checks ancestors, so the area is set
        // visible again if a parent is hidden.
        if (!expandActionLl.isShown()) {
            expandActionLl.setVisibility(View.VISIBLE);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        final ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconResId);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setOnClickListener(listener);
        // Horizontal padding is fixed at 12dp on each side.
        icon.setPadding(DensityUtils.dpToPx(getContext(), 12), 0, DensityUtils.dpToPx(getContext(), 12), 0);
        // Only a non-empty tooltip gets a long-press toast; null counts as empty.
        if (!TextUtils.isEmpty(tooltips)) {
            icon.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int baseY = icon.getHeight();
                    int[] location = new int[2];
                    icon.getLocationInWindow(location);
                    int mCurrentX = (location[0] + icon.getWidth() / 2);
                    int baseX = titleLayout.getWidth() - mCurrentX;
                    ToastUtils.showToastPosition(getContext(), tooltips, Gravity.TOP | Gravity.RIGHT, baseX, baseY);
                    return true;
                }
            });
        }
        // An index of -1, as the shorter overload passes, appends at the end; an index of 0 puts
        // the icon first.
        expandActionLl.addView(icon, index, params);
        // Returned so the caller can later pass it to removeAction.
        return icon;
    }

    public ImageView addActionIcon(int iconResId, int padding, View.OnClickListener listener, final String tooltips) {
        return addActionIcon(-1, iconResId, padding, listener, tooltips);
    }

    public void showProgress() {
        // The add and refresh icons go INVISIBLE, not GONE, so they keep their space. The
        // container is shown even if both flags are off.
        addLl.setVisibility(VISIBLE);
        addIv.setVisibility(View.INVISIBLE);
        refreshIv.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    public void removeAction(View actionView) {
        if (actionView != null) {
            expandActionLl.removeView(actionView);
        }
    }

    public void addActionText(String text, View.OnClickListener listener) {
        if (!expandActionLl.isShown()) {
            expandActionLl.setVisibility(View.VISIBLE);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setOnClickListener(listener);
        textView.setPadding(DensityUtils.dpToPx(getContext(), 16), 0, DensityUtils.dpToPx(getContext(), 16), 0);
        // Appended after any views already in the action area, in white 16sp text with 16dp of
        // horizontal padding.
        expandActionLl.addView(textView, params);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
        // Restores the add and refresh icons and their container from the flags, undoing
        // showProgress.
        updateButtons();
    }

    public void showArrow() {
        arrowIv.setVisibility(VISIBLE);
    }

    public ImageView getAddView() {
        return addIv;
    }

    public int getTitleBackgroundColor() {
        // Requires the background to be a ColorDrawable, as setTitleBackgroundColor sets; any
        // other drawable type throws ClassCastException here.
        return ((ColorDrawable) titleLayout.getBackground()).getColor();
    }

    public String getTitleString() {
        return titleTv.getText().toString();
    }

    public TextView getTitleTV() {
        return titleTv;
    }

    public void setActionBackgroundResource(int resid) {
        backIv.setBackgroundResource(resid);
        overflowIv.setBackgroundResource(resid);
        addIv.setBackgroundResource(resid);

        // Applies only to action views present now; icons or texts added later keep their own
        // background.
        for (int i = 0; i < expandActionLl.getChildCount(); i++) {
            expandActionLl.getChildAt(i).setBackgroundResource(resid);
        }
    }

    public void setAddEnabled(boolean addEnabled) {
        this.addEnabled = addEnabled;
        updateButtons();
    }

    public void setBackEnabled(boolean visible) {
        // Without the back icon, the title gets 14dp of left padding; with it, the title gets
        // none.
        if (visible) {
            backIv.setVisibility(VISIBLE);
            titleTv.setPadding(0, 0, 0, 0);
        } else {
            backIv.setVisibility(GONE);
            titleTv.setPadding(DensityUtils.dpToPx(getContext(), 14), 0, 0, 0);
        }
    }

    public void setMoreEnabled(boolean enabled) {
        // When the overflow icon is hidden, the add area gets 8dp of right padding in its place.
        if (enabled) {
            overflowIv.setVisibility(VISIBLE);
            addLl.setPadding(0, 0, 0, 0);
        } else {
            overflowIv.setVisibility(GONE);
            addLl.setPadding(0, 0, DensityUtils.dpToPx(getContext(), 8), 0);
        }
    }

    public void setOnAddClickListener(OnClickListener l) {
        addIv.setOnClickListener(l);
    }

    public void setOnBackClickListener(OnClickListener l) {
        backIv.setOnClickListener(l);
    }

    public void setOnMoreClickListener(OnClickListener l) {
        overflowIv.setOnClickListener(l);
    }

    public void setOnRefreshClickListener(OnClickListener l) {
        refreshIv.setOnClickListener(l);
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
        updateButtons();
    }

    public void setTitle(int resid) {
        titleTv.setText(resid);
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    public void setTitleBackgroundColor(int color) {
        titleLayout.setBackgroundColor(color);
    }

    public void setTitleOnClickListener(OnClickListener l) {
        centerLl.setOnClickListener(l);
    }

    /**
     * 在操作区加一个搜索按钮：点击后标题换成输入框，输入的每次变化都交给监听器
     */
    public void setOnSearchListener(OnSearchListener l) {
        onSearchListener = l;
        // Only the first call builds the field and the search icon. Later calls just swap the
        // listener, so no second icon is added.
        if (searchEt == null) {
            searchEt = new EditText(getContext());
            searchEt.setSingleLine(true);
            searchEt.setTextColor(getResources().getColor(R.color.skin_title_foreground));
            searchEt.setHint(R.string.app_search);
            searchEt.setVisibility(GONE);
            searchEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Passes the raw text on each change, untrimmed, including the empty string
                    // after a clear.
                    if (onSearchListener != null) {
                        onSearchListener.onSearch(s.toString());
                    }
                }
            });
            // A width of 0 with weight 1 lets the field take the centre row's remaining width.
            centerLl.addView(searchEt, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // Index 0 puts the search icon first in the action area; clicking it flips between
            // search mode and title mode.
            addActionIcon(0, R.drawable.ic_search_black_24dp, 0, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSearchMode(searchEt.getVisibility() != VISIBLE);
                }
            }, getResources().getString(R.string.app_search));
        }
    }

    /**
     * 切换搜索状态；退出搜索时清空关键字
     */
    public void setSearchMode(boolean searching) {
        // Does nothing until setOnSearchListener has created the field.
        if (searchEt == null) {
            return;
        }
        if (searching) {
            titleTv.setVisibility(GONE);
            searchEt.setVisibility(VISIBLE);
            searchEt.requestFocus();
        } else {
            searchEt.setVisibility(GONE);
            titleTv.setVisibility(VISIBLE);
            // Clearing the text fires afterTextChanged, so the listener receives an empty string
            // when search mode ends.
            searchEt.setText("");
        }
    }
}
