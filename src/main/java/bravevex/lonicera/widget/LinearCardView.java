/*
 * A card with a title, a note or add button, a list of at most itemMaxCount rows, an empty-state
 * text, a more link and a footer. The constructor inflates the layout into this view and binds the
 * children. setData then chooses which of the list, empty text and more link are visible,
 * recomputes the container padding from that, and gives the adapter a truncated copy of the data.
 * Row views come from the ItemViewFactory, which must be set before non-empty data is passed in.
 */
package bravevex.lonicera.widget;


import bravevex.lonicera.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util.DensityUtils;

/**
 * 线性卡片视图
 *
 */
public class LinearCardView extends LinearLayout {
    public int itemMaxCount = 3;//最大显示子项的条数
    public ImageView addButton;
    public TextView noteView;
    public TextView titleView;
    public LinearView list;
    public ItemAdapter adapter;
    public TextView emptyView;
    public TextView moreView;
    public TextView footerView;
    public ItemViewFactory itemViewFactory;
    /**
     * When false, empty data hides the empty text too, leaving only the header and footer.
     */
    public boolean showEmptyView = true;
    /**
     * When true, the more link shows for any non-empty data, not only when the items exceed
     * itemMaxCount.
     */
    public boolean showMoreWhenNotNull = false;
    public LinearLayout container;

    public LinearCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.linear_card_view, this, true);
        initViews();
    }


    public final void initViews() {
        container = findViewById(R.id.container);
        titleView = findViewById(R.id.titleView);
        noteView = findViewById(R.id.noteView);
        addButton = findViewById(R.id.addButton);
        list = findViewById(R.id.list);

        moreView = findViewById(R.id.moreView);
        emptyView = findViewById(R.id.emptyView);
        footerView = findViewById(R.id.footerView);

        adapter = new ItemAdapter();
        list.setAdapter(adapter);

    }

    /**
     * Optional; sets a 1px divider, inset 16dp on each side, between list rows.
     */
    public void initDivider() {
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp.leftMargin = DensityUtils.dpToPx(getContext(), 16f);
        lp.rightMargin = DensityUtils.dpToPx(getContext(), 16f);
        list.setDividerLayoutParams(lp);
        list.setDividerEnabled(true);
        list.setDividerResource(R.color.divider);
    }

    public TextView getMoreTV() {
        return moreView;
    }

    public TextView getNoteTV() {
        return noteView;
    }

    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }

    public void setTitle(int title) {
        this.titleView.setText(title);
    }

    public void setNote(CharSequence note) {
        this.noteView.setText(note);
    }

    public void setNote(int note) {
        this.noteView.setText(note);
    }

    public void setFooter(String footer) {
        if (TextUtils.isEmpty(footer)) {
            footerView.setVisibility(GONE);
        } else {
            footerView.setVisibility(VISIBLE);
            footerView.setText(footer);
        }
    }

    /**
     * The add button and the note share the header: a null listener shows the note, and any other
     * listener shows the button. Call this before setData, since the container padding reads the
     * button's visibility.
     */
    public void setAddOnClickListener(OnClickListener listener) {
        if (listener == null) {
            addButton.setVisibility(View.GONE);
            noteView.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            noteView.setVisibility(View.GONE);
        }
        this.addButton.setOnClickListener(listener);
    }

    public void setShowEmptyView(boolean showEmptyView) {
        this.showEmptyView = showEmptyView;
    }

    public void setShowMoreWhenNotNull(boolean showMoreWhenNotNull) {
        this.showMoreWhenNotNull = showMoreWhenNotNull;
    }

    public void setMoreOnClickListener(OnClickListener listener) {
        this.moreView.setOnClickListener(listener);
    }

    public void setEmpty(CharSequence note) {
        this.emptyView.setText(note);
    }

    public void setEmpty(int stringRes) {
        this.emptyView.setText(stringRes);
    }

    public void setItemView(ItemViewFactory itemViewFactory) {
        this.itemViewFactory = itemViewFactory;
    }

    /**
     * 设置最大显示子项的条数
     */
    public void setItemMaxCount(int itemMaxCount) {
        this.itemMaxCount = itemMaxCount;
    }

    //更新UI，必须在主线程执行
    public void setData(List<?> items) {
        // Null and empty lists are treated alike.
        if (items == null || items.isEmpty()) {
            list.setVisibility(View.GONE);
            moreView.setVisibility(View.GONE);

            if (showEmptyView) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            // With itemMaxCount 3, five items show the more link and three rows; three items show
            // no link unless showMoreWhenNotNull is set.
            if (items.size() > itemMaxCount || showMoreWhenNotNull) {
                moreView.setVisibility(View.VISIBLE);
            } else {
                moreView.setVisibility(View.GONE);
            }
            list.setVisibility(View.VISIBLE);
        }
        // Must run after the visibility changes above, because it reads them.
        updateContainerPadding();
        adapter.updateItems(items);
    }

    /**
     * Right padding is 14dp while the add button is visible and 16dp otherwise; bottom padding is
     * 16dp only when both the list and the empty text are gone, and 0 otherwise.
     */
    public final void updateContainerPadding() {
        boolean addButtonVisible = addButton.getVisibility() == View.VISIBLE;
        boolean noData = emptyView.getVisibility() == View.GONE && list.getVisibility() == View.GONE;

        int defPadding = DensityUtils.dpToPx(getContext(), 16f);
        int rightPadding = defPadding;
        if (addButtonVisible) {
            rightPadding = DensityUtils.dpToPx(getContext(), 14f);
        }
        if (noData) {
            container.setPadding(defPadding, defPadding, rightPadding, defPadding);
        } else {
            container.setPadding(defPadding, defPadding, rightPadding, 0);
        }
    }

    public class ItemAdapter extends BaseAdapter {
        public final List items = new ArrayList();

        /**
         * Copies the elements into its own list, so later changes to the caller's list are not
         * seen, and keeps only the first min(itemMaxCount, size) items.
         */
        public void updateItems(List<?> items) {
            this.items.clear();
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items.subList(0, Math.min(itemMaxCount, items.size())));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not stay the same across updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return itemViewFactory.getView(getItem(position), position, convertView, parent);
        }
    }

    public interface ItemViewFactory {
        View getView(Object data, int position, View convertView, ViewGroup parent);
    }
}
