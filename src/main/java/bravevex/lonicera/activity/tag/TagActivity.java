/*
 * Shows the active tags in a list and lets the user add, rename and soft-delete them, using each
 * tag's pinned flag as its selection mark. onPageRefresh reloads tags from TagDao.listActiveTags
 * and calls updateViews. updateViews sets the empty hint, the rename and delete actions, the title
 * count and the floating button from the current selection, then rebuilds the title menu. Clicks
 * and long clicks in TagAdapter flip pinned and call updateViews again; a plain click outside
 * selection mode opens the tag's transactions instead. Add, rename and delete go through dialogs
 * that write to the backup database and then call refreshAll(true).
 */
package bravevex.lonicera.activity.tag;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;

/**
 * 管理标签的页面
 */
public class TagActivity extends TitleActivity {

    /**
     * Shared by the fade-in and the fade-out of the floating button, so both use the same easing
     * curve.
     */
    private final static Interpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();

    private BaseAdapter adapter;
    private ListView listView;
    private TextView emptyText;

    private ImageView renameButton;
    private ImageView deleteButton;

    private FloatingActionButton fab;

    /**
     * Active tags as last loaded in onPageRefresh; each selection query below scans this list for
     * pinned tags.
     */
    private List<Category2> tags = new ArrayList<Category2>();

    /**
     * Kept in fields so that opening a new dialog can dismiss the previous one, and onDestroy can
     * dismiss whatever is still open.
     */
    private ConfirmDialog deleteDialog;
    private EditDialog inputDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open dialog from outliving the activity's window.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }

    /**
     * 初始化页面视图
     */
    private void initViews() {
        // tags is still empty at this point, so the title shows a count of 0 until a refresh runs
        // updateViews.
        setTitleText(getString(R.string.app_label) + " (" + tags.size() + ")");
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // This page has no settings entry in its title menu.
        removeTitleMenuItem(getString(R.string.app_settings));
        emptyText = (TextView) findViewById(R.id.empty_tv);
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        // Both actions start hidden, and updateViews shows them only once a tag is selected.
        renameButton = addIconAction(R.drawable.ic_action_edit, -1, null, getString(R.string.com_rename));
        deleteButton = addIconAction(R.drawable.ic_action_trash, -1, null, getString(R.string.com_delete));
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        listView = (ListView) findViewById(R.id.lv);
        // The footer is added before setAdapter, which ListView on older platform versions
        // requires.
        View footer = LayoutInflater.from(this).inflate(R.layout.tag_list_footer, null);
        listView.addFooterView(footer);
        adapter = new TagAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 更新页面
     */
    private void updateViews() {
        // notifyDataSetChanged is only needed while the list is visible; with no tags the list is
        // hidden and the hint, which also opens the add dialog, takes its place.
        if (hasTags()) {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // In selection mode the title shows only the selected count, e.g. 3 of 10 selected gives
        // "3". Rename needs exactly one tag, delete works on any number, and the floating button
        // is hidden so nothing can be added meanwhile.
        if (hasSelection()) {
            setTitleText(String.valueOf(getSelectedCount()));
            if (getSelectedCount() == 1) {
                renameButton.setVisibility(View.VISIBLE);
            } else {
                renameButton.setVisibility(View.GONE);
            }
            deleteButton.setVisibility(View.VISIBLE);
            hideFab();
        } else {
            // Example: 10 tags with nothing selected gives the label followed by " (10)".
            setTitleText(getString(R.string.app_label) + " (" + tags.size() + ")");
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            showFab();
        }
        updateTitleButtons();
    }

    /**
     * 更新标题菜单
     */
    private void updateTitleButtons() {
        // The menu is cleared and rebuilt on every update, so its items appear or vanish as the
        // tags and the selection change.
        clearTitleMenu();

        if (hasTags()) {
            // Offered only when there are tags; isAllSelected returns true for an empty list, so
            // this guard keeps the toggle from acting on nothing.
            addTitleMenuItem(getString(R.string.com_select_all), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAllSelected()) {//全部选中时就取消选中
                        clearSelection();
                    } else {//没有全部选中就选中全部
                        selectAll();
                    }
                    updateViews();
                }
            });
        }

        // Sync is offered only while nothing is selected.
        if (isNotInSelectionMode()) {
            addTitleMenuItem(getString(R.string.app_sync), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSync();
                }
            });
        }

        setMoreEnabled(true);
    }

    /**
     * 删除选中的标签
     */
    private void deleteSelectedTags() {
        // Each selected tag is marked deleted in the database by its id; the in-memory tags list
        // is left as it is, so the page only shows the result once tags is reloaded.
        List<Category2> selectedTags = getSelectedTags();
        if (selectedTags == null || selectedTags.isEmpty()) {
            return;
        }
        for (int i = 0; i < selectedTags.size(); ++i) {
            Category2 tag = selectedTags.get(i);
            TagDao.markDeleted(getBackupDatabase(), tag.categoryId);
        }
    }

    /**
     * @param name 新标签名
     * @return 名称是否有效？如果重名的话就无效
     */
    private boolean addTag(String name) {
        // The name lookup can return a tag already marked deleted (checked), so there are three
        // cases. With no tag named "Food", a new row gets the next unused id and true is returned.
        // If "Food" exists but is deleted, it is restored with its old id and true is returned. If
        // an active "Food" exists, nothing changes and false is returned.
        SQLiteDatabase db = getBackupDatabase();
        Category2 tag = TagDao.findTagByName(db, name);
        if (tag == null) {//还没有同名的标签
            //创建新标签
            tag = new Category2(TagDao.nextUnusedId(db), name);
            TagDao.insert(db, tag);
            return true;
        }

        if (tag.checked) {//已删除的标签
            //恢复标签
            tag.checked = false;
            TagDao.update(db, tag);
            return true;
        }

        //还有未删除的同名的标签
        return false;
    }

    /**
     * 重命名选中的标签
     *
     * @param name 新名称
     * @return true-成功重命名；false-重命名失败，已经有同名的标签了
     */
    private boolean renameSelectedTag(String name) {
        SQLiteDatabase db = getBackupDatabase();
        // Takes the first selected tag in list order at the moment of confirming; callers must
        // ensure something is selected, otherwise get(0) throws on the empty list.
        Category2 tag = getSelectedTags().get(0);

        // Any tag with the new name blocks the rename, including a deleted one and the selected
        // tag itself, so confirming the unchanged name also returns false.
        Category2 other = TagDao.findTagByName(db, name);
        if (other == null) {//同名的标签不存在了
            tag.name = name;
            TagDao.update(db, tag);
        } else {//同名的标签还存在，为避免重名，返回false
            return false;
        }
        return true;
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        tags.clear();
        // The list is rebuilt from the database rather than patched, so it reflects the inserts,
        // renames and deletions made through TagDao.
        List<Category2> tagList = TagDao.listActiveTags(getBackupDatabase());
        if (tagList != null && !tagList.isEmpty()) {
            tags.addAll(tagList);
        }
        updateViews();
    }

    /**
     * @return 当前选中的个数
     */
    public int getSelectedCount() {
        // Counts the pinned tags, e.g. two pinned out of five gives 2.
        int pinnedCount = 0;
        for (int i = 0; i < tags.size(); ++i) {
            Category2 tag = tags.get(i);
            if (tag.pinned) {
                pinnedCount++;
            }
        }
        return pinnedCount;
    }

    /**
     * @return 当前选中的标签
     */
    public List<Category2> getSelectedTags() {
        // Returns a new list in the page's order, never null, and empty when nothing is selected.
        List<Category2> selectedTags = new ArrayList<Category2>();
        for (int i = 0; i < tags.size(); ++i) {
            Category2 tag = tags.get(i);
            if (tag.pinned) {
                selectedTags.add(tag);
            }
        }
        return selectedTags;
    }

    /**
     * 清掉所有选中状态
     */
    public void clearSelection() {
        for (int i = 0; i < tags.size(); ++i) {
            Category2 tag = tags.get(i);
            tag.pinned = false;
        }
    }

    /**
     * @return 是否都选中了？
     */
    public boolean isAllSelected() {
        // Returns true for an empty list, because no unselected tag is found.
        for (int i = 0; i < tags.size(); ++i) {
            Category2 tag = tags.get(i);
            if (!tag.pinned) {
                return false;
            }
        }
        return true;
    }

    /**
     * 选中全部的标签
     */
    public void selectAll() {
        for (int i = 0; i < tags.size(); ++i) {
            Category2 tag = tags.get(i);
            tag.pinned = true;
        }
    }

    public boolean isNotInSelectionMode() {
        return !hasSelection();
    }

    public boolean hasTags() {
        return tags.size() > 0;
    }

    /**
     * @return 是否选中了标签？
     */
    public boolean hasSelection() {
        // Selection mode exists exactly while at least one tag is pinned; there is no separate
        // mode flag, so clearing the last mark leaves the mode.
        for (int i = 0; i < tags.size(); ++i) {
            Category2 tag = tags.get(i);
            if (tag.pinned) {
                return true;
            }
        }
        return false;
    }

    /**
     * 显示删除对话框
     */
    public void showDeleteDialog() {
        // The previous dialog is dismissed and replaced, so only one delete dialog is open at a
        // time.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(R.string.tag_delete_dialog_title);
        // The message is formatted with the selection count at the time the dialog opens.
        deleteDialog.setMessage(getString(R.string.tag_delete_dialog_hint, getSelectedCount()));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletion happens only on confirm; cancelling or touching outside the dialog
                // leaves the selection as it was.
                deleteDialog.dismiss();
                //删除选中的标签
                deleteSelectedTags();
                showToastRes(R.string.com_deleted);
                refreshAll(true);
            }
        });
        deleteDialog.show();
    }

    /**
     * 显示重命名的对话框
     */
    public void showRenameDialog() {
        List<Category2> selectedTags = getSelectedTags();
        if (selectedTags == null || selectedTags.isEmpty()) {
            return;
        }
        // The captured tag only prefills the text; the rename itself re-reads the selection when
        // Done is pressed.
        final Category2 tag = selectedTags.get(0);
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.com_rename);
        // Names are capped at 64 characters, the same limit the add dialog uses.
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        ViewUtils.setTextAndSelectEnd(inputDialog.getEditText(), tag.name);
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
                // Surrounding spaces are trimmed, so input made only of spaces counts as empty.
                String name = inputDialog.getInputText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToastRes(R.string.tag_name_hint);
                    return;
                }
                // Guards renameSelectedTag, which calls get(0) on the selected list and so needs
                // at least one selected tag.
                if (!hasSelection()) {//没选中标签时的提示
                    showToastRes(R.string.tag_no_selected);
                    return;
                }
                if (!renameSelectedTag(name)) {//有同名的标签时的提示
                    showToastRes(R.string.tag_name_exists);
                    return;
                }
                refreshAll(true);
            }
        });
        inputDialog.show();
    }

    /**
     * 显示新增标签的对话框
     */
    public void showAddDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.tag_add);
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
                String name = inputDialog.getInputText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToastRes(R.string.tag_name_hint);
                    return;
                }
                // false means an active tag with this name already exists; a deleted one would
                // have been restored by addTag.
                if (!addTag(name)) {
                    showToast(getString(R.string.tag_name_exists));
                    return;
                }
                showToast(getString(R.string.tag_add_success));
                refreshAll(true);
            }
        });
        inputDialog.show();
    }

    /**
     * 显示FAB按钮
     */
    public void showFab() {
        if (fab == null) {
            return;
        }
        // Returning early when already visible and not fading out avoids restarting the fade-in on
        // every updateViews call.
        if (fab.getVisibility() == View.VISIBLE && fab.isClickable()) {
            return;
        }
        // show() makes the button visible again before the fade-in starts, and fill-after keeps
        // the last frame of the animation.
        fab.show();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.design_fab_in);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(interpolator);
        fab.startAnimation(animation);
        // clickable records the intended state: true means shown or being shown, which hideFab's
        // end callback checks before hiding.
        fab.setClickable(true);
    }

    /**
     * 隐藏FAB按钮
     */
    public void hideFab() {
        if (fab == null) {
            return;
        }
        // Already gone, so no fade-out is started.
        if (fab.getVisibility() == View.GONE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.design_fab_out);
        animation.setInterpolator(interpolator);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If showFab ran during the fade-out it set clickable back to true, and the button
                // then stays visible.
                if (!fab.isClickable()) {
                    fab.hide();
                }
            }
        });
        fab.startAnimation(animation);
        // Set as soon as the fade-out starts, so clicks do nothing and showFab treats the button
        // as hiding.
        fab.setClickable(false);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; the page closes only when nothing is selected.
        if (hasSelection()) {
            clearSelection();
            updateViews();
            return;
        }
        super.onBackPressed();
    }

    /**
     * 标签列表的适配器
     */
    private class TagAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            // List positions serve as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(TagActivity.this).inflate(R.layout.tag_list_item, null);
            }
            ImageView iconImage = view.findViewById(R.id.icon_iv);
            TextView titleText = view.findViewById(R.id.title_tv);
            TextView contentText = view.findViewById(R.id.content_tv);

            final Category2 tag = tags.get(position);
            titleText.setText(tag.name);
            // The tag's level value is formatted into the transaction-count string.
            contentText.setText(getString(R.string.app_transaction_count_of, tag.level));

            // Listeners are set on every bind, so a recycled row always acts on the tag at its
            // current position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasSelection()) {//如果已经进入选择状态
                        tag.pinned = !tag.pinned;//反转标签的选中状态
                        updateViews();
                    } else {//如果还没有进入选择状态
                        //进入交易页
                        TransactionFilter filter = new TransactionFilter();
                        // The filter is named after the tag and restricted to its id.
                        filter.name = tag.name;
                        filter.addTagId(tag.categoryId);
                        ActivityNavigator.openTransactions(TagActivity.this, filter);
                    }
                }
            });
            // A long click flips the mark whether or not selection mode is on, which is how
            // selection mode is entered.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tag.pinned = !tag.pinned;
                    updateViews();
                    return true;
                }
            });

            // Selected rows show the selected icon untinted; the filter is cleared because the row
            // view may be reused from an unselected row.
            if (tag.pinned) {
                iconImage.clearColorFilter();
                iconImage.setImageResource(R.drawable.ic_file_selected);
            } else {
                iconImage.setImageResource(R.drawable.ic_label_grey600_48dp);
                iconImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
            }

            return view;
        }
    }
}
