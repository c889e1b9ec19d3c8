/*
 * Shows a fixed number of input cells, each with a bottom underline, for a code the caller feeds
 * in one character at a time. addChar and deleteLast keep the passwords list and inputCount in
 * step, and drawPasswords reads both. The newest character appears as text while showLastChar is
 * set, the others as dots, and the underline at index inputCount, the next empty cell, uses the
 * active color. When the list reaches passwordLength, the joined string goes to the listener, and
 * more characters are ignored until deleteLast or clear.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.StringUtils;

/**
 * 密码框
 */
public class PasswordView extends View {

    //需要输入的密码长度
    private int passwordLength = 4;
    // 已经输入了多少个字符
    private int inputCount = 0;

    //是否显示最后一个字符
    private boolean showLastChar = true;

    //底部密码框装饰器画笔
    private Paint underlinePaint = new Paint();

    //密码小圆点画笔
    private Paint dotPaint = new Paint();

    //view高度
    private final int cellHeightDp = DensityUtils.dpToPx(getContext(), 51.0F);

    //view宽度
    private final int cellWidthDp = DensityUtils.dpToPx(getContext(), 61.0F);

    //各输入框之间的间隙
    private int wordSpacing;

    //底部密码框装饰器宽度
    private int underlineWidth;

    //密码字符画笔
    private TextPaint textPaint = new TextPaint();

    //底部密码框装饰器高亮颜色
    private int underlineActiveColor;

    //底部密码框装饰器普通颜色
    private int underlineNormalColor;
    /**
     * Entered characters in order; stays null until addChar creates it with passwordLength
     * capacity.
     */
    private List<String> passwords;
    private OnPasswordListener passwordListener;

    public PasswordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //字符颜色和大小
        textPaint.setAntiAlias(true);
        textPaint.setColor(context.getResources().getColor(R.color.skin_content_foreground));
        // 24 is read as sp and converted to pixels by applyTextSize.
        this.applyTextSize(textPaint, 24f);
        textPaint.setFakeBoldText(true);

        //底部密码框装饰器
        this.underlineWidth = 3;
        this.wordSpacing = DensityUtils.dpToPx(getContext(), 20.0F);
        this.underlineActiveColor = context.getResources().getColor(R.color.green);
        this.underlineNormalColor = context.getResources().getColor(R.color.skin_content_divider);
        underlinePaint.setAntiAlias(true);
        underlinePaint.setStyle(Paint.Style.FILL);

        //密码字符小圆点
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(context.getResources().getColor(R.color.skin_content_foreground));
    }

    /**
     * Returns a cell's character, or null for a negative or out-of-range position, a missing list
     * or an empty entry, so such cells draw only their underline.
     */
    private String passwordAt(int position) {
        if (position < 0) {
            return null;
        }

        if (passwords == null || passwords.isEmpty()) {
            return null;
        }

        if (position >= passwords.size()) {
            return null;
        }

        String password = passwords.get(position);
        if (TextUtils.isEmpty(password)) {
            return null;
        }

        return password;
    }

    private void drawPasswords(Canvas canvas) {
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Splits the content width into equal cells: 304 px with 4 cells and 20 px spacing gives
        // (304 - 60) / 4 = 61.
        int cellWidth = (viewWidth - (this.passwordLength - 1) * wordSpacing) / this.passwordLength;

        int startX = 0;
        int endX = startX + cellWidth;

        for (int i = 0; i < this.passwordLength; i++) {
            String password = passwordAt(i);
            if (!TextUtils.isEmpty(password)) {
                // Only the newest character is drawn as text, and only right after addChar;
                // deleteLast clears showLastChar, so every remaining character then shows as a
                // dot.
                if (i == this.inputCount - 1 && this.showLastChar) {
                    TextCenterDrawer.drawCenteredText(canvas, textPaint, password, startX, 0, endX, viewHeight - underlineWidth);
                } else {
                    //画小圆点
                    canvas.drawCircle((startX + endX) / 2f, (0 + viewHeight - underlineWidth) / 2f, textPaint.getTextSize() / 4f, dotPaint);
                }
            }

            //画下划线框框
            underlinePaint.setColor(inputCount == i ? underlineActiveColor : underlineNormalColor);
            // The underline fills the bottom underlineWidth pixels, and the character area above
            // ends where it starts; when all cells are full no index equals inputCount, so no
            // underline is active.
            canvas.drawRect(startX, viewHeight - underlineWidth, endX, viewHeight, underlinePaint);
            startX = startX + cellWidth + wordSpacing;
            endX = startX + cellWidth;
        }
    }

    private void applyTextSize(Paint textPaint, float textSize) {
        Context context = getContext();
        Resources resources;
        if (context == null) {
            resources = Resources.getSystem();
        } else {
            resources = context.getResources();
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float textSizeDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, displayMetrics);
        textPaint.setTextSize(textSizeDp);
    }

    public void deleteLast() {
        if (this.passwords == null || this.passwords.isEmpty()) {
            return;
        }
        // Removes the last character; inputCount drops with the list size.
        this.passwords.remove(this.passwords.size() - 1);
        this.inputCount--;
        this.showLastChar = false;
        invalidate();
    }

    public void addChar(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }

        if (passwords == null) {
            this.passwords = new ArrayList<String>(this.passwordLength);
        }

        // Input past passwordLength is dropped, so completion fires once per fill.
        if (this.passwords.size() >= this.passwordLength) {
            return;
        }

        this.passwords.add(s);
        this.inputCount++;
        this.showLastChar = true;
        invalidate();

        // Fires exactly when the last cell fills, with the characters joined without a separator.
        if (this.passwords.size() == this.passwordLength) {
            if (this.passwordListener != null) {
                this.passwordListener.onPasswordComplete(StringUtils.joinList(passwords, ""));
            }
        }
    }

    public void clear() {
        // Nothing is reset or redrawn when there is nothing to clear.
        if (this.passwords != null && !this.passwords.isEmpty()) {
            this.passwords.clear();
            this.inputCount = 0;
            this.showLastChar = false;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore bracket the padding translation so it does not carry into later
        // drawing.
        canvas.save();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        canvas.translate(paddingLeft, paddingTop);
        drawPasswords(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size set here is replaced by the setMeasuredDimension call below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        int preferredHeight = this.cellHeightDp + paddingVertical;
        // Preferred width is passwordLength cells of cellWidthDp with spacing between: at density
        // 1, 4 cells and 20 px spacing give 81 * 4 - 20 = 304, which drawPasswords splits back
        // into 61 px cells.
        int preferredWidth = (this.cellWidthDp + wordSpacing) * this.passwordLength - wordSpacing + paddingHorizontal;

        preferredWidth = resolveSize(preferredWidth, widthMeasureSpec);
        preferredHeight = resolveSize(preferredHeight, heightMeasureSpec);

        this.setMeasuredDimension(preferredWidth, preferredHeight);
    }

    /**
     * 设置密码框字符可输入的长度，默认是4
     */
    public void setPasswordLength(int length) {
        // Zero would divide by zero in drawPasswords, so non-positive lengths are rejected.
        if (length <= 0) {
            throw new IllegalArgumentException("Password length must>0");
        }
        this.passwordLength = length;
        // The length changes the preferred width, so a layout pass is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setPasswordListener(OnPasswordListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    /**
     * 设置底部密码框装饰器高亮颜色
     */
    public void setUnderlineActiveColor(int underlineActiveColor) {
        this.underlineActiveColor = underlineActiveColor;
        invalidate();
    }

    /**
     * 设置底部密码框装饰器普通颜色
     */
    public void setUnderlineNormalColor(int underlineNormalColor) {
        this.underlineNormalColor = underlineNormalColor;
        invalidate();
    }

    /**
     * 设置底部密码框装饰器大小
     */
    public void setUnderlineWidth(int underlineWidth) {
        // Only drawing depends on it, so no layout pass is requested.
        this.underlineWidth = underlineWidth;
        invalidate();
    }

    /**
     * 设置字符是否需要加粗
     */
    public void setWordBoldText(boolean wordBoldText) {
        textPaint.setFakeBoldText(wordBoldText);
        invalidate();
    }

    /**
     * 设置输入框之间的间隙
     */
    public void setWordSpacing(int wordSpacing) {
        if (wordSpacing < 0) {
            throw new IllegalArgumentException("Word spacing length must>=0");
        }

        // Spacing feeds the preferred width, hence the layout request below.
        this.wordSpacing = wordSpacing;
        requestLayout();
        invalidate();
    }

    /**
     * 设置字符颜色
     */
    public void setWordTextColor(int wordTextColor) {
        textPaint.setColor(wordTextColor);
        // Dots always take the same color as the text.
        dotPaint.setColor(wordTextColor);
        invalidate();
    }

    /**
     * 设置字符大小
     */
    public void setWordTextSize(int textSize) {
        // textSize is read as sp.
        this.applyTextSize(textPaint, textSize);
        invalidate();
    }

    /**
     * 密码输入完毕监听器
     */
    public interface OnPasswordListener {
        /**
         * 密码输入完毕
         *
         * @param password 输入好的密码
         */
        void onPasswordComplete(String password);
    }

}
