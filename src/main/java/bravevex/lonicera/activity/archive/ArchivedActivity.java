/*
 * Shows the archived items of one archive type in a searchable list and lets the user recover or
 * delete them, one at a time or in bulk. An ArchiveController built from the intent's type and the
 * backup database supplies and changes the data. refreshList reloads that data, scores each title
 * against the search keyword, sorts by score and copies the kept items into items, which the inner
 * adapter draws. Selection lives in each item's selected flag. Edit mode is entered by a long
 * press and left by back or cancel; it swaps row icons for check marks, shows the bottom bar and
 * is restored after recreation from the saved bundle.
 */
package bravevex.lonicera.activity.archive;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.TitleView;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.util.ColorUtils;
import lib.text.match.StringSimilarity;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 归档页面，可以对归档的项目进行删除或撤销操作
 */
public class ArchivedActivity extends TitleActivity {
    /**
     * Created in initData from the intent's type; every load, recover and delete goes through it,
     * and its title fills the screen's messages.
     */
    public ArchiveController archiveController;
    /**
     * The filtered, score-sorted rows the adapter shows; it is rebuilt on each refreshList, and
     * the selection helpers only look at items held here.
     */
    public final List<ArchiveController.ArchiveItem> items = new ArrayList<>();
    public BaseAdapter adapter;
    public ListView listView;
    public TextView emptyView;
    /**
     * Last text from the search box; it stays null until the first search, and while it is null or
     * empty refreshList keeps every item.
     */
    public String keyword;

    /**
     * Restored from the saved state before initViews runs, so the final setEditMode call in
     * initViews shows the bar and check marks again after recreation.
     */
    public boolean editMode = false;

    public View editBar;
    public ImageView selectAllButton;
    public TextView selectedCountView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_archived);
        initData(savedInstanceState);
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one read back in initData.
        outState.putBoolean("isInEditMode", editMode);
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        refreshList();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, which also clears the selection; only a second press closes
        // the page.
        if (editMode) {
            setEditMode(false);
            return;
        }

        super.onBackPressed();
    }

    private void initData(Bundle savedInstanceState) {
        ArchiveController.ArchiveType type = (ArchiveController.ArchiveType) getIntent().getSerializableExtra("type");
        // The controller must exist before initViews, which reads its title at once.
        archiveController = ArchiveController.create(this, getBackupDatabase(), type);

        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean("isInEditMode", false);
        }
    }

    private void initViews() {
        setTitleText(archiveController.getTitle());
        setSearchMode(false);
        setBackClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onBackPressed();
            }
        });
        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(getString(R.string.arc_empty, archiveController.getTitle().toLowerCase()));

        listView = (ListView) findViewById(R.id.list_view);

        // Inflated without a parent; the footer is added before setAdapter because older ListView
        // versions only accept footers before an adapter is set.
        TextView footer = (TextView) LayoutInflater.from(this).inflate(R.layout.widget_footer, null);
        footer.setText(R.string.arc_hint);
        int padding = DensityUtils.dpToPx(getApplicationContext(), 16);
        footer.setPadding(padding, 0, padding, 0);
        listView.addFooterView(footer);

        adapter = new ItemAdapter();
        listView.setAdapter(adapter);

        setOnSearchListener(new TitleView.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                ArchivedActivity.this.keyword = keyword;
                refreshList();
            }
        });

        ImageView addButton = addIconAction(R.drawable.ic_menu_delete, 0, null, null);
        addButton.setPadding(DensityUtils.dpToPx(this, 10), 0, DensityUtils.dpToPx(this, 16), 0);
        addButton.setColorFilter(getResources().getColor(R.color.light_red));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirm(getString(R.string.cm_clear),
                        getString(R.string.arc_clear_all_confirm, archiveController.getTitle().toLowerCase()),
                        getString(R.string.cm_clear), true, new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                dismissConfirmDialog();
                                // Nothing to act on, so the dialog just closes with no toast or
                                // reload.
                                if (archiveController.isEmpty()) {
                                    return;
                                }

                                archiveController.recover(archiveController.getItems());
                                showToastRes(R.string.arc_cleared);
                                refreshList();
                            }
                        });
            }
        });

        editBar = findViewById(R.id.edit_bar);
        selectAllButton = (ImageView) findViewById(R.id.select_all_button);
        selectedCountView = (TextView) findViewById(R.id.selected_count_text);

        TextView recoverView = (TextView) findViewById(R.id.recover_view);
        TextView deleteView = (TextView) findViewById(R.id.delete_view);
        TextView cancelButton = (TextView) findViewById(R.id.cancel_button);

        recoverView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The count guard means an empty selection opens no dialog at all.
                final int count = getSelectedCount();
                if (count <= 0) {
                    return;
                }

                showConfirm(getString(R.string.arc_recover),
                        getString(R.string.arc_recover_confirm, count,
                                archiveController.getTitle().toLowerCase()),
                        getString(R.string.arc_recover), true, new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                dismissConfirmDialog();
                                // getSelectedItems is read when the user confirms, so it uses the
                                // selection as it stands at that moment; refreshList then resets
                                // it.
                                archiveController.recover(getSelectedItems());
                                showToastRes(R.string.arc_recovered);
                                refreshList();
                            }
                        });
            }
        });

        deleteView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                final int count = getSelectedCount();
                if (count <= 0) {
                    return;
                }

                showConfirm(getString(R.string.cm_delete),
                        getString(R.string.cm_delete_confirm, count, archiveController.getTitle().toLowerCase()),
                        getString(R.string.cm_delete), false, new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                dismissConfirmDialog();
                                // Uses the selected rows as they are when the user confirms; the
                                // reload that follows drops them from the list and clears the
                                // selection.
                                archiveController.deleteItems(getSelectedItems());
                                showToastRes(R.string.cm_deleted);
                                refreshList();
                            }
                        });
            }
        });

        selectAllButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Toggles the selection. With 2 of 5 selected, every row becomes selected; with 5
                // of 5 selected, every row is cleared. An empty list gives 0 < 0, which is false,
                // so it only resets the header.
                int selectedCount = getSelectedCount();
                int itemCount = items.size();

                if (selectedCount < itemCount) {
                    selectAll();
                } else {
                    clearSelection();
                }

                adapter.notifyDataSetChanged();
            }
        });

        cancelButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                setEditMode(false);
            }
        });

        // Must stay last, because setEditMode uses editBar, the select-all views and the adapter
        // set up above.
        setEditMode(editMode);
    }

    private void refreshList() {
        // Reload from the controller first, so rows recovered or deleted since the last load
        // disappear.
        archiveController.load();
        items.clear();
        // items was just cleared, so here this only resets the select-all icon and label.
        clearSelection();
        final boolean emptyKeyword = TextUtils.isEmpty(keyword);

        if (!archiveController.isEmpty()) {
            for (ArchiveController.ArchiveItem item : archiveController.getItems()) {
                // equalsIgnoreCase returns false for a null keyword, so before any search every
                // item goes on to the similarity score.
                if (item.title.equalsIgnoreCase(keyword)) {
                    // an exact match ranks above any similarity score
                    item.score = 110;
                    continue;
                }

                item.score = StringSimilarity.score(item.title, keyword);
            }
            // Sorts the controller's own list in place, highest score first, by negating the
            // comparison. With keyword "mail", an item titled "Mail" (110) comes before one
            // scoring 40, and one scoring 0 is then skipped.
            Collections.sort(archiveController.getItems(),
                    (o1, o2) -> -Integer.compare(o1.score, o2.score));

            for (ArchiveController.ArchiveItem item : archiveController.getItems()) {
                // Items scoring zero or less are dropped only while a keyword is set; with no
                // keyword, every loaded item is listed in score order.
                if (item.score <= 0 && !emptyKeyword) {
                    continue;
                }

                items.add(item);
            }
        }

        // With no rows, the empty text takes the list's place. The adapter is only notified when
        // the list is shown.
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Also used when leaving edit mode. It sets the header straight to the unchecked state instead
     * of going through updateSelectAllButton.
     */
    public final void clearSelection() {
        for (ArchiveController.ArchiveItem item : items) {
            item.selected = false;
        }

        selectAllButton.setImageResource(R.drawable.radio_button_unchecked);
        selectedCountView.setText(R.string.cm_select_all);
    }

    public final void selectAll() {
        for (ArchiveController.ArchiveItem item : items) {
            item.selected = true;
        }

        updateSelectAllButton();
    }

    /**
     * Counts over the shown rows only, so items hidden by the search filter never count as
     * selected.
     */
    public final int getSelectedCount() {
        int result = 0;
        for (ArchiveController.ArchiveItem item : items) {
            if (item.selected) {
                result++;
            }
        }

        return result;
    }

    /**
     * Returns a new list, so the controller can change its data without touching items while this
     * list is used.
     */
    private List<ArchiveController.ArchiveItem> getSelectedItems() {
        List<ArchiveController.ArchiveItem> result = new ArrayList<>();
        for (ArchiveController.ArchiveItem item : items) {
            if (item.selected) {
                result.add(item);
            }
        }

        return result;
    }

    public final void updateSelectAllButton() {
        int selectedCount = getSelectedCount();
        // The size check keeps an empty list from showing as fully selected, since 0 >= 0 would
        // otherwise be true.
        if (items.size() > 0 && selectedCount >= items.size()) {
            selectAllButton.setImageResource(R.drawable.radio_button_checked);
            selectedCountView.setText(R.string.cm_select_all);
            return;
        }

        selectAllButton.setImageResource(R.drawable.radio_button_unchecked);
        // Shows the number only for a partial selection, for example "3" with 3 of 5 rows
        // selected.
        if (selectedCount > 1 && selectedCount < items.size()) {
            selectedCountView.setText(String.valueOf(selectedCount));
        } else {
            selectedCountView.setText(R.string.cm_select_all);
        }
    }

    /**
     * Leaving edit mode clears every selection. Either way the adapter is notified, so each row
     * redraws with its icon or its check mark.
     */
    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            editBar.setVisibility(View.VISIBLE);
        } else {
            editBar.setVisibility(View.GONE);
            clearSelection();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Updates the header before switching mode, because setEditMode(true) does not touch the
     * select-all views.
     */
    public void enterEditMode() {
        updateSelectAllButton();
        setEditMode(true);
    }

    public class ItemAdapter extends BaseAdapter {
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
            // Rows are identified only by their place in items, so ids change whenever a search or
            // reload reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows come back with the last row's listeners, tint and visibility, so every
            // one of them is set again below for this item.
            if (view == null) {
                view = LayoutInflater.from(ArchivedActivity.this).inflate(R.layout.item_archive, null);
            }
            final ArchiveController.ArchiveItem item = items.get(position);

            ImageView iconImageView = (ImageView) view.findViewById(R.id.icon_image);
            ImageView checkButton = (ImageView) view.findViewById(R.id.check_button);
            TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
            TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle_text);

            TextView deleteButton = (TextView) view.findViewById(R.id.delete_view);

            // Account rows show their own icon without a tint, and clearColorFilter removes any
            // tint left by a recycled row. All other rows get the brand color: faded to alpha 50
            // on a light theme, or darkened on a dark one.
            if (item.account instanceof Account) {
                iconImageView.clearColorFilter();
                iconImageView.setImageResource(((Account) item.account).getIconResId());
            } else {
                if (!archiveController.theme.isDark()) {
                    iconImageView.setColorFilter(ColorUtils.withAlpha(getResources()
                            .getColor(R.color.lightBrandColor), 50));
                    iconImageView.setImageResource(item.iconRes);
                } else {
                    iconImageView.setColorFilter(ColorUtils.darken(getResources()
                            .getColor(R.color.lightBrandColor)));
                    iconImageView.setImageResource(item.iconRes);
                }
            }

            deleteButton.setBackground(DrawableFactory.createRoundedDrawable(ArchivedActivity.this, getResources().getColor(R.color.lightBrandColor), 32));
            titleTextView.setText(item.title);
            subtitleTextView.setText(item.subtitle);

            // The listener captures this row's item, so it must be bound again each time, or a
            // recycled row would delete the wrong item.
            deleteButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    showConfirm(item.title, getString(R.string.arc_delete_confirm, item.title),
                            getString(R.string.cm_delete),
                            new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View v) {
                                    dismissConfirmDialog();
                                    archiveController.deleteItem(item);
                                    refreshList();
                                    showToastRes(R.string.cm_deleted);
                                }
                            });
                }
            });

            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // In edit mode a tap toggles the row's flag, then enterEditMode refreshes the
                    // header count and redraws the list. Outside edit mode the tap goes to the
                    // item's own listener, if it has one.
                    if (editMode) {
                        item.selected = !item.selected;

                        enterEditMode();
                        return;
                    }

                    if (item.clickListener != null) {
                        item.clickListener.onClick(v);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (editMode) {
                        // Returning true consumes the long press, so no normal click fires after
                        // it, both inside and outside edit mode.
                        return true;
                    }

                    item.selected = true;

                    enterEditMode();
                    return true;
                }
            });

            // The check mark's image and tint are only set in edit mode. Outside it the check mark
            // is hidden below, so its old state does not show.
            if (editMode) {
                if (item.selected) {
                    checkButton.setImageResource(R.drawable.radio_button_checked);
                    checkButton.setColorFilter(getResources().getColor(R.color.lightBrandColor));
                } else {
                    checkButton.setImageResource(R.drawable.radio_button_unchecked);
                    checkButton.setColorFilter(getResources().getColor(R.color.darkBrandColor));
                }
            }

            if (editMode) {
                iconImageView.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
            } else {
                iconImageView.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
