/*
 * Draws one calendar month as a row of seven weekday names above up to six rows of day numbers,
 * and lets the user pick a day by touch. setDate, nextMonth and previousMonth set year and month,
 * then use the shared Calendar to find which weekday the 1st falls on and how many days the month
 * has. getFirstDayOffset turns that weekday into the column of day 1, counted from weekStart.
 * onLayout derives column width, header and row heights and circle radius, and both onDraw and
 * dayAt read them, so drawing and hit testing share one grid. Touches mark a pressed day, and
 * lifting the finger selects it unless an attached swipe detector claims the gesture.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import bravevex.lonicera.R;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.MoneyFormatter;

public class MonthView extends View {
    /**
     * Six rows is the most a 31-day month needs when its 1st falls in the last column (6 + 31 = 37
     * cells).
     */
    private static final int DEFAULT_NUM_ROWS = 6;

    /**
     * cellHeightDp, cellWidthDp, weekHeightDp and maxRadiusDp hold pixel values converted from dp
     * in the constructor; onMeasure builds the preferred size from them and onLayout scales the
     * height values to the laid-out size.
     */
    private int cellHeightDp;
    private int cellWidthDp;
    private int columnWidth;

    /**
     * Size of the area inside the padding, set in onLayout; dayAt rejects touches outside it.
     */
    private int contentHeight;
    private int contentWidth;

    /**
     * Calendar.DAY_OF_WEEK of the month's 1st, from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
     */
    private int firstDayOfWeek;
    private int dayPressBackgroundColor;
    private int daySelectedBackgroundColor;
    private int daySelectedTextColor;
    private int dayTextColor;
    private int dayTextSize;
    private int dotRadius;
    /**
     * Zero-based month, as read from and written to Calendar.MONTH.
     */
    private int month;
    private int maxRadiusDp;
    /**
     * Day drawn with the press circle; the initial 0 and the reset value -1 lie outside
     * 1..daysInMonth, so then no day shows pressed.
     */
    private int pressedDay;
    private int rowHeight;
    private int todayTextColor;
    private int weekHeaderHeight;
    private int weekHeightDp;
    /**
     * Calendar.DAY_OF_WEEK value shown in the first column; setDate resets it from the locale, so
     * a value from setWeekStart must be set after setDate to last.
     */
    private int weekStart;
    private int year;

    private SwipeDetector slideGestureHandler;

    private final Calendar calendar;
    private final NumberFormat numberFormat;
    private SimpleDate selectedDate;
    private OnDayClickListener onDayClickListener;

    private int daysInMonth;
    private final TextPaint weekPaint = new TextPaint();
    private final TextPaint dayPaint = new TextPaint();

    /**
     * Column labels, drawn in array order, so they must begin at weekStart's day to line up with
     * the day numbers.
     */
    private String[] weekNames = new String[7];

    public MonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        weekHeightDp = DensityUtils.dpToPx(context, 36.0F);
        cellHeightDp = DensityUtils.dpToPx(context, 40.0F);
        cellWidthDp = DensityUtils.dpToPx(context, 44.0F);
        maxRadiusDp = DensityUtils.dpToPx(context, 20.0F);

        Locale locale = LocaleUtils2.getLocale(getContext());

        numberFormat = NumberFormat.getIntegerInstance(locale);

        initPaints();

        calendar = Calendar.getInstance(locale);

        // Starts on the current month with today selected.
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    /**
     * Maps a touch point to a day number, or -1 for padding, the header, points past the content,
     * or empty cells before day 1 or after the last day.
     */
    private int dayAt(int x, int y) {
        x -= getPaddingLeft();

        if (x < 0 || x >= contentWidth) {
            return -1;
        }

        int headerHeight = weekHeaderHeight;
        y -= getPaddingTop();
        if (y < headerHeight || y >= contentHeight) {
            return -1;
        }

        // Selection is (x, y) relative to the view top left.
        int row = (y - headerHeight) / rowHeight;
        // The column comes from the share of the width: x = 250 in a 700 px content width gives
        // 1750 / 700 = 2.
        int column = x * 7 / contentWidth;

        // Turns the grid cell back into a day: with offset 3, row 1 column 2 gives 2 + 7 + 1 - 3 =
        // 7, while row 0 column 2 gives 0, which fails isValidDay.
        int day = column + row * 7 + 1 - getFirstDayOffset();

        if (!isValidDay(day)) {
            return -1;
        }

        return day;
    }

    private void selectDay(int day) {
        if (!isValidDay(day)) {
            return;
        }

        // Selection changes only while a listener is set; without one, a tap leaves selectedDate
        // as it was.
        if (onDayClickListener != null) {
            selectedDate = new SimpleDate(year, month, day);
            onDayClickListener.onDayClick(this, year, month, day);
            invalidate();
        }
    }

    private void drawWeekHeader(Canvas canvas) {
        final TextPaint p = weekPaint;
        final int headerHeight = weekHeaderHeight;
        final int columnWidth = this.columnWidth;

        // Text is vertically centered within the header cell.
        final float textHeight = p.ascent() + p.descent();
        // ascent is negative, so subtracting half of ascent plus descent lowers the baseline until
        // the glyphs straddle the middle; with center alignment, x below is each column's
        // midpoint.
        final float y = headerHeight / 2 - textHeight / 2;

        for (int i = 0; i < 7; i++) {
            final int x = i * columnWidth + (columnWidth / 2);
            canvas.drawText(weekNames[i], x, y, p);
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
        // The size is read as sp and converted to pixels with the current display metrics, so text
        // follows the system font scale.
        float textSizeDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, displayMetrics);
        textPaint.setTextSize(textSizeDp);
    }

    private void drawDays(Canvas canvas) {
        final int headerHeight = weekHeaderHeight;
        final int rowHeight = this.rowHeight;
        final int columnWidth = this.columnWidth;

        // dayTextSize holds sp and is converted on every draw, so setDayTextSize only stores the
        // number.
        applyTextSize(dayPaint, dayTextSize);
        // Text is vertically centered within the row height.
        final float textHeight = dayPaint.ascent() + dayPaint.descent();
        int y = headerHeight + rowHeight / 2;

        // j is the column of the current day, starting at the 1st's offset.
        int j = getFirstDayOffset();

        for (int day = 1; day <= daysInMonth; day++) {
            int x = j * columnWidth + (columnWidth / 2);
            boolean select = selectedDate.equals(new SimpleDate(year, month, day));
            boolean isToday = DateUtils.isToday(new SimpleDate(year, month, day).getMillis());
            boolean isPress = false;
            if (day == pressedDay) {
                isPress = true;
            }
            // A selected day gets its filled circle even while pressed; the press circle shows
            // only on unselected days.
            if (select) {
                dayPaint.setColor(daySelectedBackgroundColor);
                canvas.drawCircle(x, y, dotRadius, dayPaint);
            } else if (isPress) {
                dayPaint.setColor(dayPressBackgroundColor);
                canvas.drawCircle(x, y, dotRadius, dayPaint);
            }

            int textColor;
            // Text color priority is selected, then today, then the normal color.
            if (select) {
                textColor = daySelectedTextColor;
            } else if (isToday) {
                textColor = todayTextColor;
            } else {
                textColor = dayTextColor;
            }

            dayPaint.setColor(textColor);
            canvas.drawText(numberFormat.format(day), x, y - textHeight / 2, dayPaint);

            j++;
            // Past the seventh column the day wraps to column 0 and y moves down a row: with
            // offset 6, day 1 sits in the last column and day 2 starts row 1.
            if (j == 7) {
                j = 0;
            }

            if (j == 0) {
                y += rowHeight;
            }
        }
    }

    private boolean isValidDay(int day) {
        return day >= 1 && day <= daysInMonth;
    }

    private void updateWeekNames() {
        weekNames = MoneyFormatter.getWeekNames(getContext(), weekStart);
    }

    private static boolean isValidWeekStart(int weekStart) {
        return weekStart >= 1 && weekStart <= 7;
    }

    private void initPaints() {
        int textSize = DensityUtils.spToPx(getContext(), 14.0F);
        weekPaint.setAntiAlias(true);
        weekPaint.setTextSize(textSize);
        weekPaint.setTextAlign(Paint.Align.CENTER);
        weekPaint.setStyle(Paint.Style.FILL);
        weekPaint.setColor(getResources().getColor(R.color.skin_content_foreground_secondary));

        dayTextSize = 14;
        dayTextColor = getResources().getColor(R.color.skin_content_foreground);
        daySelectedTextColor = getResources().getColor(R.color.white);
        daySelectedBackgroundColor = getResources().getColor(R.color.sky_blue);
        dayPressBackgroundColor = getResources().getColor(R.color.skin_content_divider);
        todayTextColor = getResources().getColor(R.color.sky_blue);

        dayPaint.setAntiAlias(true);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Counts columns from weekStart to the 1st's weekday, wrapping by 7: a Monday (2) start with a
     * Sunday (1) 1st gives -1 + 7 = 6, the last column; a Sunday start with a Wednesday (4) 1st
     * gives 3.
     */
    private int getFirstDayOffset() {
        int offset = firstDayOfWeek - weekStart;
        if (firstDayOfWeek < weekStart) {
            offset += 7;
        }
        return offset;
    }

    public void nextMonth() {
        // Anchoring on day 1 makes DAY_OF_WEEK below the weekday of the new month's 1st;
        // selectedDate is untouched, so it is highlighted only when its own month is shown.
        calendar.set(this.year, this.month, 1);
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());

        this.firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        this.daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        updateWeekNames();
        invalidate();
    }

    public void previousMonth() {
        // Same steps as nextMonth, one month back.
        calendar.set(this.year, this.month, 1);
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());

        this.firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        this.daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        updateWeekNames();
        invalidate();
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.selectedDate = new SimpleDate(year, month, day);

        // Day 1 is set before DAY_OF_WEEK is read, so firstDayOfWeek describes the month's 1st and
        // not the selected day.
        calendar.set(Calendar.YEAR, this.year);
        calendar.set(Calendar.MONTH, this.month);
        calendar.set(Calendar.DATE, 1);

        // weekStart is recomputed from the locale on every call, replacing any value from
        // setWeekStart.
        if (LocaleUtils2.isWeekStartMonday(getContext())) {
            this.weekStart = Calendar.MONDAY;
        } else {
            weekStart = Calendar.SUNDAY;
        }

        this.firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        this.daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        updateWeekNames();
        invalidate();
    }

    public int getMonth() {
        return month;
    }

    public int getSelectedDay() {
        return selectedDate.day;
    }

    public int getYear() {
        return year;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        // Moves the origin to the padding corner so both draw helpers work in content coordinates;
        // the second translate undoes it.
        canvas.translate(paddingLeft, paddingTop);
        drawWeekHeader(canvas);
        drawDays(canvas);
        canvas.translate(-paddingLeft, -paddingTop);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Sizes are recomputed only when the bounds changed and the content size differs from the
        // last one stored.
        if (!changed) {
            return;
        }

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int newW = right - left - paddingRight - paddingLeft;
        int newH = bottom - top - paddingBottom - paddingTop;

        // Recompute when either content dimension changed.
        if (newW == contentWidth && newH == contentHeight) {
            return;
        }

        contentWidth = newW;
        contentHeight = newH;
        int actualH = getMeasuredHeight() - paddingTop - paddingBottom;
        // Ratio of laid-out to measured content height: 276 px measured and 414 px laid out give
        // 1.5, so a 36 px header becomes 54 and 40 px rows become 60.
        float ratio = (float) newH / (float) actualH;

        // Scale the header and row heights to the laid-out height.
        int columnWidth = contentWidth / 7;
        int weekHeaderHeight = (int) (ratio * weekHeightDp);
        int rowHeight = (int) (ratio * cellHeightDp);
        // The circle radius is the least of half a column plus the smaller side padding, half a
        // row plus the bottom padding, and maxRadiusDp: no padding, 50 px columns and 40 px rows
        // give min(20, 25, 20) = 20.
        int dotSize = Math.min(paddingLeft, paddingRight) + columnWidth / 2;
        int dotHeight = paddingBottom + rowHeight / 2;

        this.columnWidth = columnWidth;
        this.weekHeaderHeight = weekHeaderHeight;
        this.rowHeight = rowHeight;
        this.dotRadius = Math.min(maxRadiusDp, Math.min(dotSize, dotHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingLeft = getPaddingLeft() + getPaddingRight();
        final int paddingTop = getPaddingTop() + getPaddingBottom();
        // Preferred size is the header, six rows and seven cells plus padding; resolveSize keeps
        // it within the parent's spec.
        final int preferredHeight = weekHeightDp + cellHeightDp * DEFAULT_NUM_ROWS + paddingTop;
        final int preferredWidth = cellWidthDp * 7 + paddingLeft;

        setMeasuredDimension(resolveSize(preferredWidth, widthMeasureSpec), resolveSize(preferredHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Adding 0.5 before truncating rounds the non-negative coordinates to the nearest pixel.
        int touchedItem = dayAt((int) (event.getX() + 0.5f), (int) (event.getY() + 0.5f));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (slideGestureHandler != null) {
                    slideGestureHandler.onTouchEvent(event);
                }
                // Returning false on a down outside any day keeps the rest of this gesture from
                // reaching the view, though the swipe detector has already seen the down.
                if (touchedItem < 0) {
                    return false;
                }

                pressedDay = touchedItem;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (slideGestureHandler != null) {
                    slideGestureHandler.onTouchEvent(event);
                }

                // Moving off the grid sets pressedDay to -1, which clears the press circle.
                pressedDay = touchedItem;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                pressedDay = -1;
                // A gesture the swipe detector claims on release selects no day.
                if (slideGestureHandler != null && slideGestureHandler.onTouchEvent(event)) {
                    break;
                }

                // selectDay ignores -1, so lifting off the grid selects nothing.
                selectDay(touchedItem);
                break;
            case MotionEvent.ACTION_CANCEL:
                pressedDay = -1;
                invalidate();
                break;
        }

        // Every other event is claimed, keeping the gesture with this view after an accepted down.
        return true;
    }

    public void setDayPressBackgroundColor(int color) {
        dayPressBackgroundColor = color;
        invalidate();
    }

    public void setDaySelectedBackgroundColor(int color) {
        daySelectedBackgroundColor = color;
        invalidate();
    }

    public void setDaySelectedTextColor(int color) {
        daySelectedTextColor = color;
        invalidate();
    }

    public void setDayTextColor(int color) {
        dayTextColor = color;
        invalidate();
    }

    public void setDayTextSize(int dayTextSize) {
        this.dayTextSize = dayTextSize;
        invalidate();
    }

    public void setOnDayClickListener(MonthView.OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    public void setSlideGestureDetector(SwipeDetector slideGestureHandler) {
        this.slideGestureHandler = slideGestureHandler;
    }

    public void setTodayTextColor(int color) {
        todayTextColor = color;
        invalidate();
    }

    public void setWeekStart(int weekStart) {
        // Values outside Calendar.SUNDAY..Calendar.SATURDAY (1 to 7) fall back to the locale's
        // week start.
        if (!isValidWeekStart(weekStart)) {
            if (LocaleUtils2.isWeekStartMonday(getContext())) {
                weekStart = Calendar.MONDAY;
            } else {
                weekStart = Calendar.SUNDAY;
            }
        }
        this.weekStart = weekStart;
        updateWeekNames();
        invalidate();
    }

    public void setWeekTextColor(int color) {
        weekPaint.setColor(color);
        invalidate();
    }

    /**
     * textSize is read as sp and converted by applyTextSize.
     */
    public void setWeekTextSize(int textSize) {
        applyTextSize(weekPaint, textSize);
        invalidate();
    }

    public interface OnDayClickListener {
        void onDayClick(MonthView view, int year, int month, int day);
    }

}
