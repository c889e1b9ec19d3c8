/*
 * Builds Android drawables in code instead of XML: plain GradientDrawable shapes (ovals, rounded
 * rectangles, stroked outlines) and StateListDrawable backgrounds that switch between a pressed or
 * checked variant and a default one. Most sizes and radii are given in dp and turned into pixels
 * with DensityUtils.dpToPx. createPressableBackground, createRoundRect and createSizedOvalDrawable
 * take pixel values as given. Colors come either from arguments or from the app's color resources,
 * such as green and the skin_content_* set. Each call builds new drawable objects and the class
 * keeps no fields, so a caller may change what it gets back without affecting other callers.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;

/**
 * Drawable生成类
 */
public class DrawableFactory {

    /**
     * Uses the application instance as its Context, so no caller Context is needed. The 16 dp
     * radius is converted to pixels here because createPressableBackground takes its radius in
     * pixels.
     */
    public static Drawable createGreenButtonBackground() {
        Context context = LoniceraApplication.getInstance();
        int radius = DensityUtils.dpToPx(context, 16);
        return createPressableBackground(context.getResources().getColor(R.color.green), radius);
    }

    /**
     * No size is set, so the oval stretches to whatever bounds the view gives it; a square view
     * yields a circle.
     */
    public static Drawable createOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * size is in pixels and becomes both the intrinsic width and height, so a view that uses the
     * intrinsic size shows a circle of that diameter.
     */
    public static Drawable createSizedOvalDrawable(int color, int size) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setSize(size, size);
        return drawable;
    }

    /**
     * An 18 dp circle filled with the content background and ringed by a 1 dp stroke; the ring is
     * green in the checked state and uses the hint color in every other state.
     */
    public static Drawable createCheckBoxBackground(Context context) {
        int size = DensityUtils.dpToPx(context, 18);
        int strokeWidth = DensityUtils.dpToPx(context, 1);
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.OVAL);
        normal.setSize(size, size);
        normal.setColor(context.getResources().getColor(R.color.skin_content_background));
        normal.setStroke(strokeWidth, context.getResources().getColor(R.color.green));

        GradientDrawable select = new GradientDrawable();
        select.setShape(GradientDrawable.OVAL);
        select.setSize(size, size);
        select.setColor(context.getResources().getColor(R.color.skin_content_background));
        select.setStroke(strokeWidth, context.getResources().getColor(R.color.skin_content_foreground_hint));
        // StateListDrawable picks the first state set that matches, and an empty set matches
        // everything, so the checked entry has to be added before the empty default or it would
        // never show.
        drawable.addState(new int[]{android.R.attr.state_checked}, normal);
        drawable.addState(new int[]{}, select);
        return drawable;
    }

    /**
     * Rounds all four corners with a fixed 16 dp radius; the overload below takes the radius in dp
     * instead.
     */
    public static Drawable createRoundedDrawable(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        int radius = DensityUtils.dpToPx(context, 16);
        // setCornerRadii takes x and y radii for the top-left, top-right, bottom-right and
        // bottom-left corners in that order, so eight equal values round every corner evenly.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setColor(color);
        return drawable;
    }

    public static Drawable createRoundedDrawable(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        int radius = DensityUtils.dpToPx(context, radiusDp);
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setColor(color);
        return drawable;
    }

    /**
     * radiusDp is converted to pixels but strokeWidth is passed through unchanged as pixels, and
     * no fill color is set, so only the outline is drawn.
     */
    public static Drawable createStrokedRoundedDrawable(Context context, int strokeColor, int radiusDp, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        int radius = DensityUtils.dpToPx(context, radiusDp);
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Same as the four-argument overload, filled with fillColor.
     */
    public static Drawable createStrokedRoundedDrawable(Context context, int strokeColor, int radiusDp, int strokeWidth, int fillColor) {
        // The cast holds because the four-argument overload always returns a GradientDrawable; the
        // fill is added to that same object.
        GradientDrawable drawable = (GradientDrawable) createStrokedRoundedDrawable(context, strokeColor, radiusDp, strokeWidth);
        drawable.setColor(fillColor);
        return drawable;
    }

    /**
     * Uses the same 16 dp green shape as the green button but has no pressed state, so it shows no
     * change on touch.
     */
    public static Drawable createGreenRectBackground() {
        Context context = LoniceraApplication.getInstance();
        int radius = DensityUtils.dpToPx(context, 16);

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        normal.setColor(context.getResources().getColor(R.color.green));
        return normal;
    }

    /**
     * Gives square corners by delegating with a radius of zero.
     */
    public static Drawable createPressableBackground(int backgroundColor) {
        return createPressableBackground(backgroundColor, 0);
    }

    /**
     * radius is in pixels. The pressed variant is filled with ColorUtils.darken of the given color
     * and keeps the same corners, so only the fill changes on touch.
     */
    public static Drawable createPressableBackground(int backgroundColor, int radius) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(radius);
        pressed.setColor(ColorUtils.darken(backgroundColor));

        // Registered first so the catch-all empty state added below does not shadow it.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        normal.setColor(backgroundColor);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * Both variants share a 9 dp radius; the fill is green when checked and the hint color
     * otherwise.
     */
    public static Drawable createCheckableBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        int radius = DensityUtils.dpToPx(context, 9);
        pressed.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        pressed.setColor(context.getResources().getColor(R.color.green));
        drawable.addState(new int[]{android.R.attr.state_checked}, pressed);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(context.getResources().getColor(R.color.skin_content_foreground_hint));
        normal.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * The stroke width is one raw pixel rather than one dp, so its thickness does not scale with
     * screen density.
     */
    public static Drawable createStrokedBackground(Context context, int strokeColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        int radius = DensityUtils.dpToPx(context, radiusDp);
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke(1, strokeColor);
        return drawable;
    }

    /**
     * Fills an 8 dp rounded shape with the translucent color resource.
     */
    public static Drawable createTranslucentBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        int radius = DensityUtils.dpToPx(context, 8);
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setColor(context.getResources().getColor(R.color.translucent));
        return drawable;
    }

    /**
     * Pressed shows the divider color in an 8 dp rounded shape. The default is transparent, so
     * whatever lies behind the view shows through until it is touched.
     */
    public static Drawable createPressedDividerBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(DensityUtils.dpToPx(context, 8));
        pressed.setColor(context.getResources().getColor(R.color.skin_content_divider));

        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(context.getResources().getColor(R.color.transparent));
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * The pressed overlay has no corner radius, so it fills the view's whole rectangle; the
     * default state is transparent.
     */
    public static Drawable createPressedOverlayBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(Color.parseColor("#20000000"));

        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(context.getResources().getColor(R.color.transparent));
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * Both variants share the 16 dp radius, so pressing only swaps the fill from the content
     * background to the divider color.
     */
    public static Drawable createPressedRoundedBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(DensityUtils.dpToPx(context, 16));
        pressed.setColor(context.getResources().getColor(R.color.skin_content_divider));
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(DensityUtils.dpToPx(context, 16));
        normal.setColor(context.getResources().getColor(R.color.skin_content_background));
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public static Drawable createTopRoundedBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        int cornerSize = DensityUtils.dpToPx(context, 16);
        // Only the first four radii, for the top-left and top-right corners, are 16 dp; the bottom
        // corners stay square.
        pressed.setCornerRadii(new float[]{cornerSize, cornerSize, cornerSize, cornerSize, 0, 0, 0, 0});
        pressed.setColor(context.getResources().getColor(R.color.skin_content_divider));
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{cornerSize, cornerSize, cornerSize, cornerSize, 0, 0, 0, 0});
        normal.setColor(context.getResources().getColor(R.color.skin_content_background));
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public static Drawable createBottomRoundedBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        int cornerSize = DensityUtils.dpToPx(context, 16);
        // Mirrors the top-rounded version: the last four radii round the bottom-right and
        // bottom-left corners.
        pressed.setCornerRadii(new float[]{0, 0, 0, 0, cornerSize, cornerSize, cornerSize, cornerSize});
        pressed.setColor(context.getResources().getColor(R.color.skin_content_divider));
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(new float[]{0, 0, 0, 0, cornerSize, cornerSize, cornerSize, cornerSize});
        normal.setColor(context.getResources().getColor(R.color.skin_content_background));
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * Same colors as createPressedRoundedBackground but with square corners.
     */
    public static Drawable createPlainPressableBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(context.getResources().getColor(R.color.skin_content_divider));
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(context.getResources().getColor(R.color.skin_content_background));
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * radius is in pixels.
     */
    public static Drawable createRoundRect(int color, int radius) {
        // Unlike createRoundedDrawable, this needs no Context because nothing is converted from
        // dp.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * A white 20 dp round thumb, inset 2 dp so the track shows around it.
     */
    public static Drawable createSwitchThumb(Context context) {
        int size = DensityUtils.dpToPx(context, 20);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setSize(size, size);
        drawable.setColor(Color.WHITE);
        drawable.setStroke(DensityUtils.dpToPx(context, 2), Color.TRANSPARENT);
        return drawable;
    }

    /**
     * A 36 x 20 dp pill, green when checked and grey otherwise.
     */
    public static Drawable createSwitchTrack(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        // Each state gets its own track object from the private overload, so the two variants
        // differ only in color.
        drawable.addState(new int[]{android.R.attr.state_checked}, createSwitchTrack(context, R.color.green));
        drawable.addState(new int[]{}, createSwitchTrack(context, R.color.skin_content_foreground_hint));
        return drawable;
    }

    private static Drawable createSwitchTrack(Context context, int colorId) {
        GradientDrawable track = new GradientDrawable();
        int height = DensityUtils.dpToPx(context, 20);
        track.setSize(DensityUtils.dpToPx(context, 36), height);
        // A radius of half the height turns both short ends into full semicircles at any density.
        track.setCornerRadius(height / 2f);
        track.setColor(context.getResources().getColor(colorId));
        return track;
    }
}
