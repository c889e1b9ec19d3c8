package bravevex.lonicera.widget;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 圆角柱子的渲染器
 */
public class RoundedBarRenderer extends com.github.mikephil.charting.i.b_2 {

    /**
     * Reused for every background bar in a(), so that loop allocates no rectangle per index. Its
     * contents only hold until the next iteration.
     */
    private final RectF bounds = new RectF();//这就是矩形对象

    public RoundedBarRenderer(com.github.mikephil.charting.f.a.a_2 chart, com.github.mikephil.charting.a.a_2 animator, com.github.mikephil.charting.j.j viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    //画圆角框（使用Path方式）
    private void drawRoundedRect(Canvas canvas, Paint paint, RectF rectF, com.github.mikephil.charting.j.g transformer) {

        com.github.mikephil.charting.j.d zeroPoint = transformer.b(0, 0);//得到零点的坐标
        Path path = new Path();
        path.reset();// 重置
        // The corner radius is a quarter of the bar width. For example, a 40 px wide bar gets 10
        // px corners.
        float shapeRadius = (float) rectF.width() / 4;
        if (rectF.bottom <= zeroPoint.b) {//柱子在零点上方，顶部圆角
            // Radii go in (x, y) pairs for top-left, top-right, bottom-right and bottom-left. The
            // first four values round the top corners and the last four round the bottom corners.
            float[] cornerRadius = new float[]{shapeRadius, shapeRadius, shapeRadius, shapeRadius, 0, 0, 0, 0};
            path.addRoundRect(rectF, cornerRadius, Path.Direction.CW);
        } else {//柱子在零点下方，底部圆角
            float[] cornerRadius = new float[]{0, 0, 0, 0, shapeRadius, shapeRadius, shapeRadius, shapeRadius};
            path.addRoundRect(rectF, cornerRadius, Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected void a(Canvas canvas, com.github.mikephil.charting.f.b.a_2 dataSet, int index) {
        com.github.mikephil.charting.j.g trans = a.a(dataSet.B());
        e_3.setColor(dataSet.e());
        e_3.setStrokeWidth(com.github.mikephil.charting.j.i.a(dataSet.d()));
        final boolean drawBorder = dataSet.d() > 0.f;
        float phaseY = g.b();
        float phaseX = g.a();
        if (a.d()) {
            d.setColor(dataSet.c());
            float barWidth = a.getBarData().a();
            float halfWidth = barWidth / 2.0f;
            float x;
            // The count grows with phaseY and is capped at D(). For example, D() = 10 and phaseY =
            // 0.35 gives ceil(3.5) = 4 indices.
            for (int i = 0, count = Math.min((int) Math.ceil((float) (dataSet.D()) * phaseY), dataSet.D()); i < count; i++) {
                x = dataSet.h(i).i();
                bounds.left = x - halfWidth;
                bounds.right = x + halfWidth;
                trans.a(bounds);
                // Indices failing o.g are skipped. The first index failing o.h ends the loop, so
                // no later index is drawn.
                if (o.g(bounds.right)) {
                    if (!o.h(bounds.left))
                        break;
                    bounds.top = o.e();
                    bounds.bottom = o.h();
                    drawRoundedRect(canvas, d, bounds, trans);
                }
            }
        }
        com.github.mikephil.charting.b.b_2 buffer = c[index];
        buffer.a(phaseY, phaseX);
        buffer.a(index);
        buffer.a(a.c(dataSet.B()));
        buffer.a(a.getBarData().a());
        buffer.a(dataSet);
        trans.a(buffer.b);
        // With exactly one color, the paint color is set once here rather than once per bar.
        final boolean isSingleColor = dataSet.i().size() == 1;
        if (isSingleColor) {
            h.setColor(dataSet.j());
        }
        // The buffer holds four floats per bar, read as left, top, right and bottom for the RectF
        // below. For example, j = 8 reads bar 2.
        for (int j = 0; j < buffer.b(); j += 4) {
            if (!o.g(buffer.b[j + 2])) {
                continue;
            }
            if (!o.h(buffer.b[j])) {
                break;
            }
            if (!isSingleColor) {
                h.setColor(dataSet.c(j / 4));
            }

            if (dataSet.k() != null) {
                com.github.mikephil.charting.h.a_2 gs = dataSet.k();
                final int[] colors = (gs instanceof PairEntry) ? ((
                        PairEntry) gs)
                        .getValues() : new int[]{gs.a(), gs.b()};
                // The gradient runs vertically from the bar's bottom edge to its top edge. MIRROR
                // repeats it reflected outside that span.
                final Shader vertical = new LinearGradient(buffer.b[j], buffer.b[j + 3], buffer.b[j], buffer.b[j + 1], colors, null,
                        Shader.TileMode.MIRROR);
                h.setShader(vertical);

            }
            // When both gradients are set, this shader replaces the one set just above.
            if (dataSet.l() != null) {
                com.github.mikephil.charting.h.a_2 gs = dataSet.d(j / 4);

                final int[] colors = (gs instanceof PairEntry) ? ((
                        PairEntry) gs)
                        .getValues() : new int[]{gs.a(), gs.b()};
                final Shader vertical = new LinearGradient(buffer.b[j], buffer.b[j + 3], buffer.b[j], buffer.b[j + 1], colors, null,
                        Shader.TileMode.MIRROR);
                h.setShader(vertical);

            }
            drawRoundedRect(canvas, h, new RectF(buffer.b[j], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3]), trans);
            // The border is drawn after the fill, with the same shape, so it stays on top.
            if (drawBorder) {
                drawRoundedRect(canvas, e_3, new RectF(buffer.b[j], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3]), trans);
            }
        }
    }
}
