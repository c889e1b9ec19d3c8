/*
 * A horizontal row of tab views built from a BaseAdapter, with an underline drawn under the
 * current tab. The view measures itself underlineHeight taller than its children need and lays
 * them out above that strip, where onDraw paints the underline. setCurrentTab with an offset
 * slides the underline toward a neighbouring tab. Any change reported by the adapter rebuilds
 * every child.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 支持标题栏和分页的指示标记
 */
public class PagerTabView extends LinearLayout {

    public PagerTabView(Context context) {
        this(context, null);
    }

    public PagerTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;
    }

    public void setUnderlineHeight(int underlineHeight) {
        this.underlineHeight = underlineHeight;
    }

    /**
     * 设置当前标题的标记，无滚动偏移的测量距离
     */
    public void setCurrentTab(int currentTab) {
        this.setCurrentTab(currentTab, 0.0f);
    }

    /**
     * 设置当前标题的标记，offset表示和它相邻页面的偏移量
     *
     * @param currentTab 当前标签序号
     * @param offset     它相邻页面的偏移量,-1<=offset<=1,表示往左一页到变化范围
     */
    public void setCurrentTab(int currentTab, float offset) {
        this.currentTab = currentTab;
        this.offset = offset;
        // Only triggers a redraw; an out-of-range index draws no underline, and offset is clamped
        // at draw time.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Adds the underline strip below whatever height LinearLayout measured.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + underlineHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out as if the bottom edge were underlineHeight higher, which leaves
        // the strip empty for onDraw.
        super.onLayout(changed, l, t, r, b - underlineHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int childCount = getChildCount();
        if (childCount <= 0 || currentTab < 0 || currentTab >= childCount) {
            return;
        }

        // Clamping to −1..1 keeps the underline within one tab width of the current tab.
        if (offset < -1) {
            offset = -1;
        }
        if (offset > 1) {
            offset = 1;
        }

        View firstTabView = getChildAt(currentTab);
        int tabWidth = firstTabView.getWidth();
        int left = firstTabView.getLeft();
        int right = firstTabView.getRight();

        // The underline rests on the bottom padding edge, inside the strip reserved by onMeasure
        // and onLayout.
        int bottom = getHeight() - getPaddingBottom();
        int top = bottom - underlineHeight;

        // Example: tab 2 spanning 200..300 with offset 0.5 shifts by 50, so the underline covers
        // 250..350, halfway into the next tab.
        float startOffset = tabWidth * offset;
        paint.setColor(underlineColor);
        canvas.drawRect(left + startOffset, top, right + startOffset, bottom, paint);
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        // A layout without a background skips onDraw, where the underline is drawn.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setAdapter(BaseAdapter adapter) {
        // The old observer is unregistered first, so a replaced adapter no longer rebuilds this
        // view.
        if (this.adapter != null && observer != null) {
            this.adapter.unregisterDataSetObserver(observer);
            observer = null;
        }
        this.adapter = adapter;
        // A null adapter empties the row and leaves no observer registered.
        if (this.adapter == null) {
            removeAllViews();
            return;
        }
        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                fillChilds();
            }

            @Override
            public void onInvalidated() {
                fillChilds();
            }
        };
        this.adapter.registerDataSetObserver(observer);
        fillChilds();
    }

    protected void fillChilds() {
        removeAllViews();
        // Every child is recreated from scratch: getView gets no convertView or parent, and weight
        // 1 shares spare width equally among the tabs.
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, null);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.weight = 1;
            addView(child, params);
        }
    }

    /**
     * 文本的适配器
     */
    public static abstract class TextAdapter extends BaseAdapter {

        public TextAdapter(String[] titles) {
            this.titles = titles;
        }

        @Override
        public int getCount() {
            // Null and empty titles both give zero tabs.
            return titles != null && titles.length > 0 ? titles.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return titles != null && titles.length > 0 ? titles[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = getTextView(position, convertView, parent);
            // The subclass supplies the styled TextView, and the title text is always set here
            // from titles.
            tv.setText(titles[position]);
            return tv;
        }

        /**
         * 获取用于显示标题文本对应的视图，不需要设置文本内容，它包含了文本的视图格式
         */
        public abstract TextView getTextView(int position, View convertView, ViewGroup parent);

        private final String[] titles;
    }


    private Paint paint;
    protected BaseAdapter adapter;
    private DataSetObserver observer;

    private int currentTab = 0;

    private float offset = 0.0f;

    private int underlineHeight;

    private int underlineColor;
}
