/*
 * A bottom-navigation cell inflated from a layout that holds an icon, a label, a DotView and a
 * BadgeView. The dot and the badge start hidden: showDot hides the badge, and setBadgeText hides
 * the dot. After every global layout, the dot's and the badge's horizontal padding is recomputed
 * so each circle sits at the icon's right edge. position stays -1 until setPosition is called.
 */
package bravevex.lonicera.widget.bottomnav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.R;

public class BottomNavItemView extends FrameLayout {
    private BadgeView badge;
    private DotView dot;
    private ImageView icon;
    private TextView label;
    private int position;

    public BottomNavItemView(Context context) {
        this(context, null);
    }

    public BottomNavItemView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BottomNavItemView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // -1 marks a cell with no assigned position.
        this.position = -1;
        LayoutInflater.from(context).inflate(R.layout.app_bottom_navigation_item, this, true);
        this.icon = (ImageView) findViewById(R.id.icon_iv);
        this.label = (TextView) findViewById(R.id.label_tv);
        this.dot = (DotView) findViewById(R.id.dot_view);
        this.dot.setVisibility(View.GONE);
        this.badge = (BadgeView) findViewById(R.id.badge_view);
        this.badge.setVisibility(View.GONE);
        // Measured widths exist only after layout, so positioning runs on every global layout
        // pass.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustDot();
                adjustBadge();
            }
        });
    }

    /**
     * dot定位
     */
    private void adjustDot() {
        // Left padding is (width + iconWidth - dotSize) / 2, which puts the dot's center at the
        // icon's right edge when the icon is centered. Example: width 100, icon 24, dot 8 gives
        // left 58 and right 34, an 8px content band. Padding is only written when it differs.
        int i = ((getWidth() + this.icon.getMeasuredWidth()) - this.dot.getMeasuredHeight()) / 2;
        int width = (getWidth() - i) - this.dot.getMeasuredHeight();
        if (this.dot.getPaddingLeft() != i || this.dot.getPaddingRight() != width) {
            this.dot.setPadding(i, 0, width, 0);
        }
    }

    private void adjustBadge() {
        // Same formula as the dot, using the badge's measured height as its diameter. Example:
        // width 100, icon 24, badge 16 gives left 54 and right 30.
        int i = ((getWidth() + this.icon.getMeasuredWidth()) - this.badge.getMeasuredHeight()) / 2;
        int width = (getWidth() - i) - this.badge.getMeasuredHeight();
        if (this.badge.getPaddingLeft() != i || this.badge.getPaddingRight() != width) {
            this.badge.setPadding(i, 0, width, 0);
        }
    }

    /**
     * The dot and the badge are mutually exclusive, so showing the dot hides the badge.
     */
    public void showDot() {
        this.dot.setVisibility(View.VISIBLE);
        hideBadge();
    }

    public void hideDot() {
        this.dot.setVisibility(View.GONE);
    }

    public void hideBadge() {
        this.badge.setVisibility(View.GONE);
    }

    public int getPosition() {
        return this.position;
    }

    public void setBadgeColor(int i) {
        this.badge.setColor(i);
    }

    /**
     * Setting text also makes the badge visible and hides the dot.
     */
    public void setBadgeText(String str) {
        this.badge.setText(str);
        this.badge.setVisibility(View.VISIBLE);
        hideDot();
    }

    public void setBadgeTextColor(int i) {
        this.badge.setTextColor(i);
    }

    public void setBadgeTextSize(float f) {
        this.badge.setTextSize(f);
    }

    public void setDotColor(int i) {
        this.dot.setColor(i);
    }

    public void setIcon(int i) {
        this.icon.setImageResource(i);
    }

    public void setIconScaleX(float f) {
        this.icon.setScaleX(f);
    }

    public void setIconScaleY(float f) {
        this.icon.setScaleY(f);
    }

    public void setIconTintColor(int i) {
        this.icon.setColorFilter(i);
    }

    public void setItemBackground(int i) {
        setBackgroundResource(i);
    }

    public void setPosition(int i) {
        this.position = i;
    }

    /**
     * Tints both the icon and the label, while setIconTintColor tints only the icon.
     */
    public void setSelectedColor(int color) {
        this.icon.setColorFilter(color);
        this.label.setTextColor(color);
    }

    public void setText(int i) {
        this.label.setText(i);
    }

    public void setText(CharSequence charSequence) {
        this.label.setText(charSequence);
    }

    public void setTextColor(int i) {
        this.label.setTextColor(i);
    }
}
