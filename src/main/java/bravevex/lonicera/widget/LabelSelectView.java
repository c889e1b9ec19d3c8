/*
 * Wrapping layout of tappable TextView labels, one per object in labels, with the selected and
 * disabled entries kept as index lists into labels. The list methods change only data;
 * rebuildLabelViews must be called to recreate the views, and it matches each view to its label by
 * child index. A label's click listener applies single or multiple selection, honouring
 * minSelectCount and disabled positions, restyles the affected views directly and reports through
 * OnLabelSelectedListener. Removing a label shifts the stored indices above it so they keep
 * pointing at the same labels.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DensityUtils;

/**
 * 标签选择视图
 */
public class LabelSelectView extends AutoLinefeedLayout {
    public interface OnLabelSelectedListener {
        void onLabelSelected(LabelSelectView labelView, int position, Object label, View labelChildView, boolean selected);
    }

    /**
     * Called for each new label after its default styling, so it can override text, colours or
     * background.
     */
    public interface OnLabelCreateListener {
        void onLabelCreate(TextView labelView, Object label, int position, boolean selected);
    }

    /**
     * Returning true consumes the tap, skipping the disabled check, the selection logic and the
     * selected callback.
     */
    public interface OnLabelClickListener {
        boolean onLabelClick(LabelSelectView labelView, TextView labelChildView, Object label, int position);
    }

    private List<Object> labels = new ArrayList<>();
    /**
     * Indices into labels in the order they were selected; in single-select mode selectPosition
     * keeps it to one entry.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    private List<Integer> disabledPositions = new ArrayList<>();

    private OnLabelSelectedListener onSelectedListener;
    private OnLabelCreateListener onCreateListener;
    private OnLabelClickListener onClickListener;

    private int paddingTop = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    private int normalBackgroundId;
    private int normalTextColor;
    private int selectedTextColor;
    private Drawable selectedBackground;

    private int labelTextSize;

    /**
     * Defaults to single selection; a minSelectCount of -1 or 0 sets no minimum.
     */
    private boolean singleSelect = true;
    private int minSelectCount = -1;

    public LabelSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initDefaults();
    }

    /**
     * Sizes are converted from dp to pixels; labelTextSize is passed to
     * TextView.setTextSize(float), which reads it as sp.
     */
    private void initDefaults() {
        this.setDividerHorizontal(DensityUtils.dpToPx(getContext(), 12));
        this.setDividerVertical(DensityUtils.dpToPx(getContext(), 12));
        this.paddingTop = DensityUtils.dpToPx(getContext(), 4);
        this.paddingBottom = DensityUtils.dpToPx(getContext(), 4);
        this.paddingLeft = DensityUtils.dpToPx(getContext(), 8);
        this.paddingRight = DensityUtils.dpToPx(getContext(), 8);

        this.labelTextSize = 13;
        this.normalTextColor = getContext().getResources().getColor(R.color.skin_content_foreground_hint);
        this.selectedTextColor = Color.WHITE;

        this.normalBackgroundId = R.drawable.skin_content_foreground_secondary_background_round;

        this.selectedBackground = DrawableFactory.createGreenRectBackground();
    }

    /**
     * Gives each label its own mutable copy via the ConstantState, so a change to one label's
     * background does not show on the others; without a ConstantState the same instance is shared.
     */
    private Drawable newSelectedBackground() {
        if (selectedBackground == null) {
            return null;
        }
        Drawable.ConstantState state = selectedBackground.getConstantState();
        return state != null ? state.newDrawable().mutate() : selectedBackground;
    }

    /**
     * Walks from the end so removals do not skip entries, dropping the removed index and shifting
     * larger ones down by one: [1, 3, 5] with 3 removed becomes [1, 4].
     */
    private static void removePosition(List<Integer> positions, int removed) {
        for (int i = positions.size() - 1; i >= 0; i--) {
            int p = positions.get(i);
            if (p == removed) {
                positions.remove(i);
            } else if (p > removed) {
                positions.set(i, p - 1);
            }
        }
    }


    /**
     * Discards all views and builds one TextView per label; the view at child index i shows
     * labels.get(i), which the click handler relies on through getChildAt.
     */
    public void rebuildLabelViews() {
        removeAllViews();
        if (labels != null && labels.size() > 0) {
            for (int i = 0; i < labels.size(); i++) {
                final int position = i;
                final Object item = labels.get(i);
                // Each label's toString() becomes its displayed text.
                String name = item.toString();
                final TextView label = new TextView(getContext());
                label.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                label.setText(name);
                label.setTextSize(labelTextSize);
                label.setTextColor(normalTextColor);

                // The initial style comes from the stored selection, so selections made before a
                // rebuild show up.
                boolean selected = isSelected(i);

                if (selected) {
                    label.setTextColor(selectedTextColor);
                    label.setBackground(newSelectedBackground());
                } else {
                    label.setTextColor(normalTextColor);
                    label.setBackgroundResource(normalBackgroundId);
                }

                if (onCreateListener != null) {
                    onCreateListener.onLabelCreate(label, item, position, selected);
                }

                // Order of handling: a consuming click listener first, then disabled labels, which
                // only report their unchanged state, then the selection change.
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onClickListener != null && onClickListener.onLabelClick(LabelSelectView.this, label, item, position)) {
                            return;
                        }

                        if (isDisabled(position)) {
                            if (onSelectedListener != null) {
                                onSelectedListener.onLabelSelected(LabelSelectView.this, position, item, label, isSelected(position));
                            }
                            return;
                        }

                        // Single select: tapping another label resets the previous view and
                        // reports it as deselected before selecting this one; tapping the selected
                        // label clears it only when minSelectCount is 0 or less.
                        if (singleSelect) {
                            int preSelectedPosition = getSelectedPosition();
                            if (preSelectedPosition != position) {
                                if (preSelectedPosition != -1) {
                                    TextView labelView = (TextView) getChildAt(preSelectedPosition);
                                    if (labelView != null) {
                                        labelView.setTextColor(normalTextColor);
                                        labelView.setBackgroundResource(normalBackgroundId);

                                        if (onSelectedListener != null) {
                                            onSelectedListener.onLabelSelected(LabelSelectView.this, preSelectedPosition, labels.get(preSelectedPosition), labelView, false);
                                        }
                                    }
                                }
                                selectPosition(position);
                                label.setTextColor(selectedTextColor);
                                label.setBackground(newSelectedBackground());
                            } else {
                                if (minSelectCount <= 0) {
                                    clearSelection();
                                    label.setTextColor(normalTextColor);
                                    label.setBackgroundResource(normalBackgroundId);
                                }
                            }
                        } else {
                            // Multiple select: a selected label is removed only while more than
                            // minSelectCount are selected; with minSelectCount 2, two selected
                            // labels stay selected, and with three one may be removed.
                            if (!isSelected(position)) {
                                selectPosition(position);
                                label.setTextColor(selectedTextColor);
                                label.setBackground(newSelectedBackground());
                            } else {
                                if (minSelectCount <= 0 || minSelectCount < selectedPositions.size()) {
                                    deselectPosition(position);
                                    label.setTextColor(normalTextColor);
                                    label.setBackgroundResource(normalBackgroundId);
                                }
                            }
                        }

                        // Reported even when the tap changed nothing, with the label's current
                        // state.
                        if (onSelectedListener != null) {
                            onSelectedListener.onLabelSelected(LabelSelectView.this, position, item, label, isSelected(position));
                        }
                    }
                });

                addView(label);
            }
        }
    }

    /**
     * Ignored for disabled positions. In single-select mode the list is cleared first, so a
     * negative position, as from selectLabel with null or an unknown label, clears the selection
     * without adding one.
     */
    public void selectPosition(int position) {
        if (isDisabled(position)) {
            return;
        }

        if (singleSelect) {
            selectedPositions.clear();
        }
        if (position >= 0) {
            selectedPositions.add(position);
        }
    }

    /**
     * Finds the label by equals through indexOf, so only its first occurrence can be selected.
     */
    public void selectLabel(Object values) {
        selectPosition(values == null ? -1 : labels.indexOf(values));
    }

    public void addLabel(String name) {
        labels.add(name);
    }

    public void addLabels(List<Object> nameList) {
        if (nameList == null || nameList.isEmpty()) {
            return;
        }

        labels.addAll(nameList);
    }

    public void clearSelection() {
        selectedPositions.clear();
    }

    public void deselectPosition(int position) {
        // The Integer cast makes remove delete that value rather than the entry at that index.
        selectedPositions.remove((Integer) position);
    }

    /**
     * indexOf and remove both act on the first equal label, so the index matches the removed
     * entry; an unknown label leaves everything unchanged.
     */
    public void removeLabel(Object values) {
        int position = labels.indexOf(values);
        labels.remove(values);
        deselectPosition(position);
        if (position >= 0) {
            removePosition(selectedPositions, position);
            removePosition(disabledPositions, position);
        }
    }

    public void clearLabels() {
        disabledPositions.clear();
        clearSelection();
        labels.clear();
    }

    /**
     * Linear scan; each Integer entry is unboxed for the comparison, so values are compared, not
     * references.
     */
    public boolean isSelected(int position) {
        if (selectedPositions == null || selectedPositions.isEmpty()) {
            return false;
        }

        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.get(i) == position) {
                return true;
            }
        }

        return false;
    }

    public void clearDisabled() {
        disabledPositions.clear();
    }

    /**
     * Negative positions are ignored; the position is not checked against the label count.
     */
    public void addDisabled(int position) {
        if (position < 0) {
            return;
        }

        disabledPositions.add(position);
    }

    public boolean isDisabled(int position) {
        if (disabledPositions == null || disabledPositions.isEmpty()) {
            return false;
        }

        for (int i = 0; i < disabledPositions.size(); i++) {
            if (disabledPositions.get(i) == position) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter the selection.
     */
    public List<Integer> getAllSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Returns the label at the first stored position, the only one in single-select mode, or null
     * when there are no labels or no selection.
     */
    public Object getSelectedLabel() {
        if (labels == null || labels.isEmpty()) {
            return null;
        }

        if (selectedPositions == null || selectedPositions.isEmpty()) {
            return null;
        }

        return labels.get(selectedPositions.get(0));
    }

    /**
     * Labels in selection order; null rather than an empty list when nothing is selected.
     */
    public List<Object> getSelectedLabels() {
        if (labels == null || labels.isEmpty()) {
            return null;
        }

        if (selectedPositions == null || selectedPositions.isEmpty()) {
            return null;
        }

        List<Object> result = new ArrayList<>();
        for (int i = 0; i < this.selectedPositions.size(); i++) {
            result.add(labels.get(this.selectedPositions.get(i)));
        }
        return result;
    }

    /**
     * -1 when nothing is selected, otherwise the first stored position.
     */
    public int getSelectedPosition() {
        if (this.selectedPositions.isEmpty()) {
            return -1;
        }
        return this.selectedPositions.get(0);
    }

    public void setLabelNormalBackgroundId(int normalBackgroundId) {
        this.normalBackgroundId = normalBackgroundId;
    }

    public void setLabelNormalTextColor(int normalTextColor) {
        this.normalTextColor = normalTextColor;
    }

    public void setLabelPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setLabelPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setLabelPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setLabelPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    /**
     * newSelectedBackground copies this for each label, so one drawable can serve all labels.
     */
    public void setLabelSelectedBackground(Drawable selectedBackground) {
        this.selectedBackground = selectedBackground;
    }

    public void setLabelSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
    }

    public void setLabelTextSize(int labelTextSize) {
        this.labelTextSize = labelTextSize;
    }

    /**
     * Replacing the labels also clears the selection and disabled positions, since the old indices
     * would point at different labels.
     */
    public void setLabels(List<Object> nameList) {
        disabledPositions.clear();
        clearSelection();

        labels.clear();
        if (nameList == null || nameList.isEmpty()) {
            return;
        }

        labels.addAll(nameList);
    }

    /**
     * Copies the array into a list; a null or empty array gives an empty label set.
     */
    public void setLabels(String[] nameList) {
        List<Object> labels = new ArrayList<>();

        if (nameList != null && nameList.length > 0) {
            for (int i = 0; i < nameList.length; i++) {
                labels.add(nameList[i]);
            }
        }

        setLabels(labels);
    }

    public void setMinSelectCount(int minSelectCount) {
        this.minSelectCount = minSelectCount;
    }

    public void setOnLabelClickListener(OnLabelClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLabelCreateListener(OnLabelCreateListener onCreateListener) {
        this.onCreateListener = onCreateListener;
    }

    public void setOnLabelSelectedListener(OnLabelSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }
}
