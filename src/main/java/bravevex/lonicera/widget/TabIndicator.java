/*
 * A horizontal strip that builds one child per adapter item and draws an underline beneath the
 * current tab, shifted by a fraction of that tab's width. The adapter's data observer rebuilds the
 * tabs on every change, and setPositionOffset moves the line while paging. Measuring adds the
 * underline height to the strip, and layout keeps the children above it, leaving a band at the
 * bottom for the line.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabIndicator extends LinearLayout {
    /**
     * 设置持有的视图适配器
     */
    protected BaseAdapter adapter;
    /**
     * Registered only on the current adapter, and removed in setAdapter so an old adapter no
     * longer rebuilds these tabs.
     */
    private DataSetObserver observer;
    /**
     * 当前高亮滑动条所在项的索引
     */
    private int currentTab = 0;
    /**
     * 当前位置的偏移百分比（原视图的宽度百分比）
     */
    private float positionOffset = 0;
    /**
     * 滑动画笔
     */
    private Paint paint;
    /**
     * 底部的滑动条的高度
     */
    private int underlineHeight;
    /**
     * 底部的滑动条的颜色
     */
    private int underlineColor;
    /**
     * 底部的滑动条的宽度，-1表示跟视图一样宽
     */
    private int underlineWidth;
    /**
     * 底部的滑动条是否圆头
     */
    private boolean underlineRound = true;
    /**
     * 滑动条绘制区域
     */
    private RectF indicatorRect = new RectF();

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 初始化变量
     */
    private void init() {
        setOrientation(HORIZONTAL);
        // A layout without a background skips onDraw, where the underline is drawn.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    protected void populateTabs() {
        removeAllViews();

        // Called with a non-null adapter from setAdapter and from its observer. No convert view is
        // passed, so each rebuild creates fresh views.
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            // Equal weights share the leftover width evenly on top of each tab's wrapped width, so
            // tabs with longer text stay wider.
            params.weight = 1;
            this.addView(view, params);
        }
    }

    /**
     * 根据页面位置移动滑动条
     *
     * @param position       当前所在页的索引
     * @param positionOffset 当前位置的偏移百分比（原视图的宽度百分比）
     */
    public void setPositionOffset(int position, float positionOffset) {
        // Only stores the values; clamping to [-1, 1] and the index range check happen in onDraw.
        currentTab = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int tabCount = this.getChildCount();
        if (tabCount <= 0) {
            // 如果视图数量为0，则无需绘制
            return;
        }
        // The index may point past the end after the adapter shrinks, since rebuilding doesn't
        // reset it; nothing is drawn then.
        if (currentTab < 0 || currentTab >= tabCount) {
            // 如果没有当前显示项（tab）
            return;
        }
        if (underlineHeight <= 0) {
            // 如果滑动条的高度为0，则无需绘制
            return;
        }

        // Clamping writes back to the field, so the stored offset stays within one tab width in
        // either direction.
        if (positionOffset < -1) {
            positionOffset = -1;
        }

        if (positionOffset > 1) {
            positionOffset = 1;
        }

        View currTab = this.getChildAt(currentTab);

        int lineWidth = this.underlineWidth;
        // Zero, -1, or a width wider than the tab all fall back to the tab's full width.
        if (lineWidth <= 0 || lineWidth > currTab.getWidth()) {
            lineWidth = currTab.getWidth();
        }

        // The line is centred on the tab: a tab at left 100 with width 120 and a 40px line gives
        // 140 to 180. An offset of 0.5 then moves it by 60, to 200 to 240.
        int lineMarginLeft = currTab.getLeft() + (currTab.getWidth() - lineWidth) / 2;
        int lineMarginRight = currTab.getRight() - (currTab.getWidth() - lineWidth) / 2;
        int lineTop = this.getHeight() - getPaddingBottom() - underlineHeight;
        int lineBottom = this.getHeight() - getPaddingBottom();
        float offset = currTab.getWidth() * positionOffset;

        paint.setColor(this.underlineColor);
        if (this.underlineRound) {
            indicatorRect.set(lineMarginLeft + offset, lineTop, lineMarginRight + offset, lineBottom);
            // A corner radius of half the height gives fully rounded ends.
            canvas.drawRoundRect(this.indicatorRect, underlineHeight / 2f, underlineHeight / 2f, paint);
        } else {
            canvas.drawRect(lineMarginLeft + offset, lineTop, lineMarginRight + offset, lineBottom, paint);
        }
    }

    /**
     * Children are laid out as if the bottom were underlineHeight higher, leaving the band that
     * onDraw fills with the line.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //调整子View的布局位置
        super.onLayout(changed, l, t, r, b - this.underlineHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //根据子View的宽度等，测量自身的大小
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height grows by the underline height after the children are measured; for
        // example, 48px of content plus a 4px line gives 52.
        setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredHeight() + this.underlineHeight);
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregisters from the previous adapter before switching, so later changes in that adapter
        // no longer rebuild this strip.
        if (this.adapter != null && observer != null) {
            this.adapter.unregisterDataSetObserver(observer);
            observer = null;
        }
        this.adapter = adapter;
        if (adapter == null) {
            // A null adapter just clears the tabs and leaves no observer registered.
            removeAllViews();
            return;
        }
        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                populateTabs();
            }

            @Override
            public void onInvalidated() {
                populateTabs();
            }
        };
        adapter.registerDataSetObserver(observer);

        populateTabs();
    }

    /**
     * 直接切换到不同的索引上(无滑动效果）
     */
    public void setCurrentTab(int tabPos) {
        this.setPositionOffset(tabPos, 0);
    }

    public void setUnderlineColor(int color) {
        this.underlineColor = color;
    }

    public void setUnderlineHeight(int height) {
        // Read during measure, layout and draw, so a change shows once the view is measured again.
        this.underlineHeight = height;
    }

    public void setUnderlineRound(boolean underlineRound) {
        this.underlineRound = underlineRound;
    }

    public void setUnderlineWidth(int width) {
        this.underlineWidth = width;
    }

    /**
     * 以文字列出各项的适配器，子类给出每项的视图
     */
    public abstract static class TabAdapter extends BaseAdapter {
        /**
         * The titles, in order; the count, each item and its id (the position) come straight from
         * this array.
         */
        protected final String[] tabs;

        public TabAdapter(String[] tabs) {
            this.tabs = tabs;
        }

        public abstract TextView getTabView(int position, View convertView, ViewGroup parent);

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public Object getItem(int position) {
            return tabs[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getTabView(position, convertView, parent);
        }
    }
}
