/*
 * Describes one placed home-screen widget. Its Kind, found by matching the provider class name,
 * fixes the grid size, drawing layout, default items and premium flag; its config is the saved
 * WidgetConfig or a default built from the kind's items. Factories look up the widget's provider
 * info and build the manager, and callers then read sizes, pick items, save config, get click
 * intents or render. createBitmap draws the fill, an optional outline, an optional title and then
 * one of four layout painters. The calendar and chart painters query daily expense sums from the
 * database while drawing.
 */
package bravevex.lonicera.smallwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.stat.WeekExpenseStatActivity;
import bravevex.lonicera.appwidget.AppWidgetType;
import bravevex.lonicera.appwidget.WidgetItem;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_1x1;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x1_Amount;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x1_Progress;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x2_AmountDouble;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x2_AmountSecond;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_2x2_Progress;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_3x1_Amount;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_4x1_Amount;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_4x2_Calendar;
import bravevex.lonicera.smallwidget.provider.WidgetProvider_4x2_Chart;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 一个小部件：种类由它的 provider 类决定(大小、画法、默认数据项、是否会员专用)，加上它的 id 和设置。
 * 画出小部件的图片，给出点击时打开的界面
 */
public class WidgetManager {
    /**
     * Size of one grid cell in dp; a 4x2 widget is 296 by 148 dp before scaling.
     */
    private static final int CELL_DP = 74;

    private enum Layout {
        AMOUNT, PROGRESS, CALENDAR, CHART
    }

    /**
     * Each constant ties a provider class to columns, rows, layout, premium flag and default item
     * types. The varargs list is empty for the calendar and chart kinds.
     */
    private enum Kind {
        SIZE_1x1(WidgetProvider_1x1.class, 1, 1, Layout.AMOUNT, false, AppWidgetType.TODAY_EXPENSE),
        AMOUNT_2x1(WidgetProvider_2x1_Amount.class, 2, 1, Layout.AMOUNT, false, AppWidgetType.MONTH_EXPENSE),
        PROGRESS_2x1(WidgetProvider_2x1_Progress.class, 2, 1, Layout.PROGRESS, true, AppWidgetType.MONTH_EXPENSE, AppWidgetType.BUDGET_BALANCE),
        AMOUNT_DOUBLE_2x2(WidgetProvider_2x2_AmountDouble.class, 2, 2, Layout.AMOUNT, false, AppWidgetType.MONTH_EXPENSE, AppWidgetType.MONTH_INCOME),
        AMOUNT_SECOND_2x2(WidgetProvider_2x2_AmountSecond.class, 2, 2, Layout.AMOUNT, false, AppWidgetType.TODAY_EXPENSE, AppWidgetType.MONTH_EXPENSE),
        PROGRESS_2x2(WidgetProvider_2x2_Progress.class, 2, 2, Layout.PROGRESS, true, AppWidgetType.MONTH_EXPENSE, AppWidgetType.BUDGET_BALANCE),
        AMOUNT_3x1(WidgetProvider_3x1_Amount.class, 3, 1, Layout.AMOUNT, false, AppWidgetType.TODAY_EXPENSE, AppWidgetType.WEEK_EXPENSE, AppWidgetType.MONTH_EXPENSE),
        AMOUNT_4x1(WidgetProvider_4x1_Amount.class, 4, 1, Layout.AMOUNT, false, AppWidgetType.TODAY_EXPENSE, AppWidgetType.WEEK_EXPENSE, AppWidgetType.MONTH_EXPENSE),
        CALENDAR_4x2(WidgetProvider_4x2_Calendar.class, 4, 2, Layout.CALENDAR, true),
        CHART_4x2(WidgetProvider_4x2_Chart.class, 4, 2, Layout.CHART, false);

        final Class<?> provider;
        final int columns;
        final int rows;
        final Layout layout;
        final boolean restricted;
        final AppWidgetType[] defaultItems;

        Kind(Class<?> provider, int columns, int rows, Layout layout, boolean restricted, AppWidgetType... defaultItems) {
            this.provider = provider;
            this.columns = columns;
            this.rows = rows;
            this.layout = layout;
            this.restricted = restricted;
            this.defaultItems = defaultItems;
        }

        /**
         * Searches linearly by fully qualified class name. A null component or an unknown class
         * both fall back to SIZE_1x1.
         */
        static Kind of(ComponentName component) {
            for (Kind kind : values()) {
                if (component != null && kind.provider.getName().equals(component.getClassName())) {
                    return kind;
                }
            }
            return SIZE_1x1;
        }
    }

    private final Context context;
    private final Kind kind;
    private final int appWidgetId;
    private final WidgetConfig config;

    private WidgetManager(Context context, Kind kind, int appWidgetId) {
        this.context = context;
        this.kind = kind;
        this.appWidgetId = appWidgetId;
        // An invalid id skips loading. A null result from loadWidgetConfig also leads to the
        // defaults below.
        WidgetConfig saved = appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? null
                : LoniceraApplication.from(context).getPreferences().loadWidgetConfig(context, appWidgetId);
        if (saved == null) {
            // The default config has one item per default type of the kind, with text loaded now;
            // for example, AMOUNT_3x1 starts with today, week and month expense.
            List<WidgetItem> items = new ArrayList<>();
            for (AppWidgetType type : kind.defaultItems) {
                WidgetItem item = new WidgetItem(type);
                item.loadText(context);
                items.add(item);
            }
            saved = new WidgetConfig(items);
        }
        this.config = saved;
    }

    public static WidgetManager fromComponent(Context context, ComponentName component, int appWidgetId) {
        return new WidgetManager(context, Kind.of(component), appWidgetId);
    }

    /**
     * 部件还未放到桌面(没有部件信息)时按 1x1 处理
     */
    public static WidgetManager fromWidgetId(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetInfo(appWidgetId);
        // Missing info and a null provider both reach Kind.of as null, which gives SIZE_1x1.
        return new WidgetManager(context, Kind.of(info == null ? null : info.provider), appWidgetId);
    }

    /**
     * 没有部件信息时返回 null
     */
    public static WidgetManager load(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetInfo(appWidgetId);
        // Unlike fromWidgetId, a null provider also returns null here instead of falling back.
        if (info == null || info.provider == null) {
            return null;
        }
        return new WidgetManager(context, Kind.of(info.provider), appWidgetId);
    }

    public WidgetConfig getConfig() {
        return config;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    /**
     * 宽、高占的格数
     */
    public int getWidgetWidth() {
        return kind.columns;
    }

    public int getWidgetHeight() {
        return kind.rows;
    }

    /**
     * 宽、高的像素数
     */
    public int getCellWidth() {
        // For example, a 2-column kind is 148 dp wide, converted to pixels for the current
        // density.
        return DensityUtils.dpToPx(context, CELL_DP * kind.columns);
    }

    public int getCellHeight() {
        return DensityUtils.dpToPx(context, CELL_DP * kind.rows);
    }

    /**
     * 会员专用的种类只对会员开放
     */
    public boolean isUnlocked() {
        // Kinds that are not restricted are always unlocked; restricted ones depend on the premium
        // flag.
        return !kind.restricted || LoniceraApplication.from(context).getPreferences().isPremium();
    }

    /**
     * 两格高的小部件可以显示标题(账本名称)
     */
    public boolean supportsTitle() {
        // Only rows count: 2x1 kinds never show a title, while 2x2 and 4x2 can.
        return kind.rows > 1;
    }

    public void saveConfig(WidgetConfig widgetConfig) {
        LoniceraApplication.from(context).getPreferences().setWidgetConfig(appWidgetId, widgetConfig);
    }

    /**
     * 第 position 项可选的数据项：其它位置已用的除外
     */
    public List<WidgetItem> getItemChoices(int position, List<WidgetItem> items) {
        // Uses indexOf, and so WidgetItem.equals, on the current config. For example, with config
        // items [A, B] and position 1, A (index 0) is dropped, B (index 1) is kept, and a C not in
        // the config is kept.
        List<WidgetItem> choices = new ArrayList<>();
        for (WidgetItem item : items) {
            int index = config.items.indexOf(item);
            if (index < 0 || index == position) {
                choices.add(item);
            }
        }
        return choices;
    }

    public Intent getItemIntent(WidgetConfig widgetConfig, int index) {
        // Returns null when the index is past the end of the list or the item is not valid.
        if (index >= widgetConfig.items.size() || !widgetConfig.items.get(index).isValid()) {
            return null;
        }
        return widgetConfig.items.get(index).createIntent(context);
    }

    public Intent getTotalIntent(WidgetConfig widgetConfig) {
        // The config argument is not read; this always opens the main screen.
        return new Intent(context, MainActivity.class);
    }

    /**
     * 日历打开主界面，图表打开周支出统计，其它打开第一项的界面
     */
    public Intent getClickIntent(WidgetConfig widgetConfig) {
        if (kind.layout == Layout.CHART) {
            return new Intent(context, WeekExpenseStatActivity.class);
        }
        // The calendar skips the item lookup. The amount and progress kinds use item 0 and fall
        // back to the main screen when it gives no intent.
        Intent intent = kind.layout == Layout.CALENDAR ? null : getItemIntent(widgetConfig, 0);
        return intent != null ? intent : new Intent(context, MainActivity.class);
    }

    /**
     * 设置界面中的预览：边上画一条在深色或浅色背景上都看得见的线
     */
    public Bitmap createPreview(Context context, WidgetConfig widgetConfig, boolean darkBackdrop, boolean outline) {
        // The outline is white at alpha 0x66 on dark backdrops and black at the same alpha on
        // light ones.
        return createBitmap(context, widgetConfig, darkBackdrop ? 0x66FFFFFF : 0x66000000, outline);
    }

    /**
     * 按设置缩放后的小部件图片；outline 为 true 时用 outlineColor 描边
     */
    public Bitmap createBitmap(Context context, WidgetConfig widgetConfig, int outlineColor, boolean outline) {
        // Size is the cell size times scale, truncated by the int cast and kept at least 1 px. For
        // example, a 300 px cell at scale 0.5 gives 150 px.
        int width = Math.max(1, (int) (getCellWidth() * widgetConfig.scale));
        int height = Math.max(1, (int) (getCellHeight() * widgetConfig.scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The square style uses radius 0, so the same rounded-rect clip and outline become plain
        // rectangles. The corner radius shrinks with scale.
        float radius = widgetConfig.style == WidgetConfig.WidgetStyle.ROUNDED ? DensityUtils.dpToPx(context, 16) * widgetConfig.scale : 0;
        RectF bounds = new RectF(0, 0, width, height);

        Path clip = new Path();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // save and restore limit the clip to the fill, so the outline and text drawn afterwards
        // are not clipped.
        canvas.save();
        canvas.clipPath(clip);
        // An IllegalStateException while getting or drawing the fill is logged, and the rest of
        // the widget is drawn without a fill.
        try {
            Drawable fill = widgetConfig.foregroundColor.getDrawable(context, width, height, false);
            fill.setBounds(0, 0, width, height);
            fill.setAlpha(widgetConfig.alpha);
            fill.draw(canvas);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        canvas.restore();
        if (outline) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(DensityUtils.dpToPx(context, 1));
            stroke.setColor(outlineColor);
            canvas.drawRoundRect(bounds, radius, radius, stroke);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getTextColor(widgetConfig));
        // setAlpha after setColor replaces the color's own alpha with strokeAlpha. This one paint
        // is reused for all later text and shapes.
        paint.setAlpha(widgetConfig.strokeAlpha);
        // base is the shorter side of one grid cell in pixels, so text scales per cell rather than
        // per widget. For example, 300x150 px for a 4x2 widget gives 75; with size 0.5 the amount
        // text is 75*(0.12+0.1) = 16.5 px, padding is 10.5 px, and spacing 0.2 gives a gap of 3
        // px.
        float base = Math.min(width / (float) kind.columns, height / (float) kind.rows);
        float amountSize = base * (0.12f + 0.2f * widgetConfig.size);
        float padding = base * 0.14f;
        float gap = base * 0.2f * widgetConfig.spacing;
        RectF area = new RectF(padding, padding, width - padding, height - padding);

        // The title is the current account book's name at 0.6 of the amount size. The area's top
        // moves down by its line height plus the gap so the layout draws below it.
        if (widgetConfig.showTitle && supportsTitle()) {
            paint.setTextSize(amountSize * 0.6f);
            canvas.drawText(LoniceraApplication.from(context).getCurrentAccountBook().name, area.left, area.top - paint.ascent(), paint);
            area.top += paint.descent() - paint.ascent() + gap;
        }
        switch (kind.layout) {
            case AMOUNT:
                drawAmounts(canvas, paint, area, widgetConfig, amountSize, gap);
                break;
            case PROGRESS:
                drawProgress(canvas, paint, area, widgetConfig, amountSize, gap);
                break;
            case CALENDAR:
                // Calendar and chart text is half the amount size; these layouts ignore the gap
                // and the items.
                drawCalendar(context, canvas, paint, area, amountSize * 0.5f);
                break;
            case CHART:
                drawChart(context, canvas, paint, area, amountSize * 0.5f);
                break;
        }
        return bitmap;
    }

    /**
     * 文字颜色：选的是纯色时用它，选了渐变或图片时用与填充色对比的颜色
     */
    private static int getTextColor(WidgetConfig widgetConfig) {
        // A stroke color that parses as a decimal int is used as-is. Any other text form falls
        // back to the fill's contrast color.
        try {
            return Integer.parseInt(widgetConfig.strokeColor.toString());
        } catch (NumberFormatException e) {
            return widgetConfig.foregroundColor.getTextColor();
        }
    }

    /**
     * 一格高的小部件各项并排，两格高的上下排；4x1 最后一格是各项的合计
     */
    private void drawAmounts(Canvas canvas, Paint paint, RectF area, WidgetConfig widgetConfig, float amountSize, float gap) {
        // Each item becomes a name/amount pair, and items that are not valid show the
        // empty-message text with no amount. The total still adds every item's amount, valid or
        // not.
        List<String[]> cells = new ArrayList<>();
        double total = 0;
        for (WidgetItem item : widgetConfig.items) {
            cells.add(item.isValid() ? new String[]{item.getName(), item.getAmountText()}
                    : new String[]{context.getString(R.string.message_empty), ""});
            total += item.amount;
        }
        // Only AMOUNT_4x1 appends a total cell, formatted with 2 decimals; its three default items
        // plus the total make four side-by-side cells.
        if (kind == Kind.AMOUNT_4x1) {
            cells.add(new String[]{context.getString(R.string.widget_total), MoneyFormatter.format(total, 2, true)});
        }
        if (cells.isEmpty()) {
            return;
        }
        // Single-row kinds split the width evenly, and taller kinds split the height. For example,
        // 3 cells across 270 px get 90 px each.
        boolean sideBySide = kind.rows == 1;
        float cellWidth = sideBySide ? area.width() / cells.size() : area.width();
        float cellHeight = sideBySide ? area.height() : area.height() / cells.size();
        for (int i = 0; i < cells.size(); i++) {
            float left = area.left + (sideBySide ? i * cellWidth : 0);
            float top = area.top + (sideBySide ? 0 : i * cellHeight);
            // Centers each cell vertically, estimating its content height as 1.6 amount sizes plus
            // the gap.
            drawCell(canvas, paint, cells.get(i), left, top + (cellHeight - amountSize * 1.6f - gap) / 2, cellWidth, amountSize, gap);
        }
    }

    private void drawCell(Canvas canvas, Paint paint, String[] cell, float left, float top, float width, float amountSize, float gap) {
        // The name line is 0.6 of the amount size. Since ascent is negative, top - ascent puts the
        // glyph tops at top.
        paint.setTextSize(amountSize * 0.6f);
        canvas.drawText(ellipsize(paint, cell[0], width), left, top - paint.ascent(), paint);
        top += paint.descent() - paint.ascent() + gap;
        paint.setTextSize(amountSize);
        paint.setFakeBoldText(true);
        canvas.drawText(ellipsize(paint, cell[1], width), left, top - paint.ascent(), paint);
        // Fake bold is reset after the amount so later text on the shared paint is not bold.
        paint.setFakeBoldText(false);
    }

    private static String ellipsize(Paint paint, String text, float width) {
        if (text == null) {
            return "";
        }
        // breakText counts how many characters fit. If some do not, one more is dropped to make
        // room for the ellipsis: with 10 of 14 fitting, the result is the first 9 plus "…", and 0
        // fitting gives just "…".
        int count = paint.breakText(text, true, width, null);
        return count >= text.length() ? text : text.substring(0, Math.max(0, count - 1)) + "…";
    }

    /**
     * 第一项占前两项之和的比例，如本月支出与预算余额
     */
    private void drawProgress(Canvas canvas, Paint paint, RectF area, WidgetConfig widgetConfig, float amountSize, float gap) {
        if (widgetConfig.items.isEmpty()) {
            return;
        }
        WidgetItem first = widgetConfig.items.get(0);
        drawCell(canvas, paint, new String[]{first.getName(), first.getAmountText()}, area.left, area.top, area.width(), amountSize, gap);
        // Absolute values let signed amounts still give a share; used 300 and rest 700 fill 30% of
        // the bar. When both are zero the bar is empty, with no division by zero.
        double used = Math.abs(first.amount);
        double rest = widgetConfig.items.size() > 1 ? Math.abs(widgetConfig.items.get(1).amount) : 0;
        float fraction = used + rest > 0 ? (float) (used / (used + rest)) : 0;
        float barHeight = amountSize * 0.4f;
        // With a second item, the bar is raised 0.8 amount sizes to leave room for that item's
        // caption line at the bottom.
        float barTop = area.bottom - barHeight - (widgetConfig.items.size() > 1 ? amountSize * 0.8f : 0);
        int alpha = paint.getAlpha();
        // The track is drawn at a quarter of the text alpha, then the filled part at full alpha
        // over it. The original alpha is restored in between.
        paint.setAlpha(alpha / 4);
        canvas.drawRoundRect(new RectF(area.left, barTop, area.right, barTop + barHeight), barHeight / 2, barHeight / 2, paint);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(new RectF(area.left, barTop, area.left + area.width() * fraction, barTop + barHeight), barHeight / 2, barHeight / 2, paint);
        if (widgetConfig.items.size() > 1) {
            WidgetItem second = widgetConfig.items.get(1);
            paint.setTextSize(amountSize * 0.5f);
            canvas.drawText(ellipsize(paint, second.getName() + " " + second.getAmountText(), area.width()), area.left, area.bottom - paint.descent(), paint);
        }
    }

    /**
     * 本月日历，有支出的日子下面写出当天支出
     */
    private void drawCalendar(Context context, Canvas canvas, Paint paint, RectF area, float textSize) {
        // Starts at midnight on the first of the current month, using the default calendar and
        // time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Counts the blank cells before day 1, with Sunday as column 0; a month that starts on a
        // Wednesday has offset 3.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // Rows needed, rounded up: offset 3 and 31 days give (3+31+6)/7 = 5 weeks.
        int weeks = (offset + days + 6) / 7;
        float cellWidth = area.width() / 7;
        float cellHeight = area.height() / weeks;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int day = 1; day <= days; day++) {
            // Each day spans start through start + 86399 in epoch seconds. There is one database
            // query per day of the month.
            int start = (int) (calendar.getTimeInMillis() / 1000);
            double expense = TransactionDao.sumAmountByTypeInRange(LoniceraApplication.from(context).getDatabase(), TransactionType.EXPENSE, start, start + 86399);
            int cell = offset + day - 1;
            float x = area.left + (cell % 7 + 0.5f) * cellWidth;
            float y = area.top + (cell / 7) * cellHeight;
            paint.setTextSize(textSize);
            canvas.drawText(String.valueOf(day), x, y - paint.ascent(), paint);
            // Only nonzero sums are shown, with no decimals, at three quarters of the day-number
            // size, along the bottom of the cell.
            if (expense != 0) {
                paint.setTextSize(textSize * 0.75f);
                canvas.drawText(MoneyFormatter.format(expense, 0, false), x, y + cellHeight - paint.descent(), paint);
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Left alignment is restored because the paint is shared with the other drawing steps.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * 最近 7 天每天支出的柱形图，柱下写日期
     */
    private void drawChart(Context context, Canvas canvas, Paint paint, RectF area, float textSize) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Steps back 6 days from today's midnight so the 7 bars end with today.
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        double[] expenses = new double[7];
        int[] days = new int[7];
        double max = 0;
        for (int i = 0; i < 7; i++) {
            int start = (int) (calendar.getTimeInMillis() / 1000);
            // Absolute values make every bar grow upward, whatever the sign of the sum.
            expenses[i] = Math.abs(TransactionDao.sumAmountByTypeInRange(LoniceraApplication.from(context).getDatabase(), TransactionType.EXPENSE, start, start + 86399));
            days[i] = calendar.get(Calendar.DAY_OF_MONTH);
            max = Math.max(max, expenses[i]);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float labelHeight = paint.descent() - paint.ascent();
        float slot = area.width() / 7;
        float chartHeight = area.height() - labelHeight;
        for (int i = 0; i < 7; i++) {
            float x = area.left + (i + 0.5f) * slot;
            // Bars scale to the largest day: with a maximum of 200, a day of 50 gets a quarter of
            // chartHeight. A week of all zeros draws no bar height.
            float barHeight = max > 0 ? (float) (expenses[i] / max) * chartHeight : 0;
            // Each bar is half a slot wide, centered in its slot, and stands on top of the date
            // label row.
            canvas.drawRect(x - slot / 4, area.top + chartHeight - barHeight, x + slot / 4, area.top + chartHeight, paint);
            canvas.drawText(String.valueOf(days[i]), x, area.bottom - paint.descent(), paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
