/*
 * A dialog for choosing tags whose search box also creates new tags. It loads the active tags
 * once, then refreshList rebuilds groupedTags from the search keyword. The full list is always
 * included, plus either the exact-name match or an unsaved new tag at the top, and the adapter
 * expands every group. Row clicks set or flip each tag's pinned flag, which getSelectedTags reads
 * back; creating a tag writes it to the database at once. The caller wires the done button through
 * setDoneButton and may preset the selection with setSelectedTags.
 */
package bravevex.lonicera.activity.tag;

import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 选标签的对话框，支持新建标签
 */
public class TagSelectDialog extends WideTitleDialog {

    /**
     * Active tags loaded once in the constructor; this same list object is placed in group 2, so
     * added tags and pinned changes show there without copying.
     */
    private List<Category2> tags = new ArrayList<Category2>();

    private SQLiteDatabase database;
    /**
     * Trimmed search text, taken in refreshList.
     */
    private String keyword;

    private ExpandableListView tagListView;
    private BaseExpandableListAdapter adapter;
    private EditText searchEditText;
    private TextView doneView;

    //分组：0-新建标签，1-同名标签，2-全部标签
    private SparseArray<List<Category2>> groupedTags = new SparseArray<List<Category2>>();

    /**
     * loadTags and initViews must both run before refreshList, which reads searchEditText and
     * notifies the adapter created in initViews.
     */
    public TagSelectDialog(BaseActivity activity, SQLiteDatabase database) {
        super(activity);
        this.database = database;
        loadTags();
        initViews();
        refreshList();
    }

    /**
     * Exact, case-sensitive match against the loaded active tags only, so a deleted tag with the
     * same name is not found here.
     */
    private Category2 findTagByName(String name) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        for (int i = 0; i < tags.size(); ++i) {
            Category2 tag = tags.get(i);
            if (tag.name.equals(name)) {
                return tag;
            }
        }
        return null;
    }

    private Category2 insertOrRestoreTag(Category2 tag) {
        // Looks in the database, which also sees deleted tags and tags added since loading.
        // Returns the given tag after inserting it, the restored row when a deleted tag has the
        // name, or null when an active tag already has it.
        Category2 other = TagDao.findTagByName(database, tag.name);
        if (other == null) {
            TagDao.insert(database, tag);
            return tag;
        } else if (other.checked) {
            other.checked = false;
            TagDao.update(database, other);
            return other;
        } else {
            return null;
        }
    }

    private void loadTags() {
        List<Category2> tagList = TagDao.listActiveTags(database);
        tags.clear();
        if (tagList != null && !tagList.isEmpty()) {
            tags.addAll(tagList);
        }
    }

    private void initViews() {
        setTitle(R.string.app_label);
        setContentView(R.layout.tag_select_dialog);
        // The keyboard stays hidden when the dialog opens, and the window pans rather than resizes
        // once it appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        doneView = (TextView) findViewById(R.id.done_tv);
        tagListView = (ExpandableListView) findViewById(R.id.tag_lv);
        tagListView.setGroupIndicator(null);

        // Consuming group clicks keeps groups from collapsing, since the adapter expands them all
        // on each refresh.
        tagListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;//设置true后，可以阻止点击事件，使组项无法展开
            }
        });

        adapter = new TagGroupAdapter();
        tagListView.setAdapter(adapter);

        searchEditText = (EditText) findViewById(R.id.search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit rebuilds the groups, including the clears made in code after a create
                // or a select.
                refreshList();
            }
        });
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
    }

    /**
     * Pinned tags in list order; tags created here are inserted at the front, so they come first.
     */
    public ArrayList<Category2> getSelectedTags() {
        ArrayList<Category2> list = new ArrayList<>();
        for (int i = 0; i < tags.size(); ++i) {
            final Category2 tag = tags.get(i);
            if (tag.pinned) {
                list.add(tag);
            }
        }
        return list;
    }

    public void setDoneButton(int resId, View.OnClickListener listener) {
        doneView.setText(resId);
        doneView.setOnClickListener(listener);
    }

    /**
     * 设置选中的标签
     *
     * @param tags 选中的标签
     */
    public void setSelectedTags(List<Category2> tags) {
        // A null or empty argument leaves the current marks untouched rather than clearing them.
        // Otherwise each loaded tag is marked by List.contains, so matching follows Category2's
        // equals.
        if (tags == null || tags.isEmpty()) {
            return;
        }
        for (int i = 0; i < this.tags.size(); ++i) {
            Category2 tag = this.tags.get(i);
            tag.pinned = tags.contains(tag);
        }
        refreshList();
    }

    private void refreshList() {
        // Example: with tags Food and Travel, the keyword "Food" gives groups 1 [Food] and 2
        // [Food, Travel], and "Gym" gives 0 [new Gym] and 2 [Food, Travel]. SparseArray keeps its
        // keys sorted, so index order is 0, 1, 2 and the extra row sits above the full list.
        keyword = searchEditText.getText().toString().trim();

        groupedTags.clear();
        if (tags != null && !tags.isEmpty()) {
            groupedTags.put(2, this.tags);
        }

        if (!TextUtils.isEmpty(keyword)) {//有关键字时
            Category2 samedTag = findTagByName(keyword);
            if (samedTag != null) {//如果有同名的标签,选择该标签
                List<Category2> samedTagList = new ArrayList<Category2>(1);
                samedTagList.add(samedTag);
                groupedTags.put(1, samedTagList);//加在列表顶部
            } else {//没有同名的标签就添加新建标签项
                List<Category2> createTagList = new ArrayList<Category2>(1);
                // The candidate gets a fresh id from TagDao.nextUnusedId on every refresh, but it
                // is only saved when its row is clicked.
                createTagList.add(new Category2(TagDao.nextUnusedId(database), keyword));
                groupedTags.put(0, createTagList);//加在列表顶部
            }
        }
        adapter.notifyDataSetChanged();//刷新列表
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text fires the watcher, so the list shows all tags again if the dialog is
        // reopened.
        searchEditText.setText(null);
        keyword = null;
    }

    private class TagGroupAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groupedTags.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Groups are addressed by index, not by key; getGroup returns the key, which tells
            // each row what kind it is.
            return groupedTags.valueAt(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupedTags.keyAt(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupedTags.valueAt(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.tag_select_dialog_group_item, null);
            }

            Integer group = (Integer) getGroup(groupPosition);
            TextView groupText = (TextView) view.findViewById(R.id.group_tv);
            if (group == 0) {
                groupText.setText(getContext().getResources().getString(R.string.tag_create));
            } else if (group == 1) {
                groupText.setText(getContext().getResources().getString(R.string.tag_select));
            } else if (group == 2) {
                groupText.setText(getContext().getResources().getString(R.string.tag_all));
            } else {
                return view;
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.tag_select_dialog_list_item, null);
            }

            View divider = view.findViewById(R.id.divider);
            // The divider is hidden under the last row of each group.
            if (childPosition >= getChildrenCount(groupPosition) - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            Integer group = (Integer) getGroup(groupPosition);
            final Category2 tag = (Category2) getChild(groupPosition, childPosition);

            TextView tagText = view.findViewById(R.id.tag_tv);
            ImageView checkImage = view.findViewById(R.id.check_iv);
            checkImage.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));
            if (group == 0) {
                tagText.getPaint().setFakeBoldText(true);
                tagText.setText(getContext().getResources().getString(R.string.tag_create_tag, tag.name));
                checkImage.setVisibility(View.INVISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(TagSelectDialog.this.searchEditText);
                        // On success the saved tag is pinned and put at the front of tags, and
                        // clearing the search text removes the create row; null means an active
                        // tag with that name already exists in the database.
                        Category2 newTag = insertOrRestoreTag(tag);
                        if (newTag != null) {
                            newTag.pinned = true;
                            tags.add(0, newTag);
                            searchEditText.setText(null);
                            keyword = null;
                            refreshList();
                        } else {
                            Toast.makeText(getContext(), R.string.tag_name_exists, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (group == 1) {
                tagText.getPaint().setFakeBoldText(true);
                tagText.setText(getContext().getResources().getString(R.string.tag_select_tag, tag.name));
                checkImage.setVisibility(View.INVISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(TagSelectDialog.this.searchEditText);
                        // Choosing the exact match pins it rather than toggling, so choosing it
                        // twice keeps it selected.
                        tag.pinned = true;
                        searchEditText.setText(null);
                        keyword = null;
                        refreshList();
                    }
                });
            } else if (group == 2) {
                tagText.getPaint().setFakeBoldText(false);
                tagText.setText(tag.name);
                checkImage.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows in the full list toggle, and refreshList redraws their check icons.
                        tag.pinned = !tag.pinned;
                        refreshList();
                    }
                });
                checkImage.setImageResource(tag.pinned ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable in the list's own sense; each row handles clicks through
            // its own listener.
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            // Expanding every group after each data change, together with the consumed group
            // clicks, keeps all rows visible.
            super.notifyDataSetChanged();
            //全部展开
            for (int i = 0; i < getGroupCount(); ++i) {
                tagListView.expandGroup(i);
            }
        }
    }
}
