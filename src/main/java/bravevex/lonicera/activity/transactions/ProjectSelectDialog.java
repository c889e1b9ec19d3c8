/*
 * Lets the user pick, create or rename a project, with all storage going through ProjectDao on the
 * given database. reloadProjects fills projects with the "no project" entry followed by the
 * visible projects from the DAO. filterProjects then rebuilds groupedProjects from that list and
 * the search text: key 1 holds the matching projects, and key 0 holds one unsaved project made
 * from the keyword when no name equals it exactly. ProjectAdapter reads only groupedProjects, so
 * each change to projects or to the search text is followed by filterProjects and
 * notifyDataSetChanged, which also re-expands every group. Selection, creation and renaming are
 * reported through ProjectListener, and the deleted flag on each Project marks the row shown as
 * selected.
 */
package bravevex.lonicera.activity.transactions;

import android.content.Context;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 项目选择对话框
 *
 */

public class ProjectSelectDialog extends WideTitleDialog {
    private BaseActivity activity;
    private SQLiteDatabase database;
    private ProjectListener listener;
    private ExpandableListView listView;
    private EditText searchEditText;
    private List<Project> projects = new ArrayList<>();// 项目源数据
    /**
     * SparseArray keeps its keys in ascending order, so the create group (key 0) is always placed
     * above the results group (key 1) when both exist.
     */
    private SparseArray<List<Project>> groupedProjects = new SparseArray<>();// 经过分组的项目数据，也是Adapter实际使用的源数据
    private BaseExpandableListAdapter adapter;
    private EditDialog renameDialog;
    /**
     * Read by getChildView to build the "create" label, so it must be refreshed by filterProjects
     * before the adapter redraws.
     */
    private String keyword;//查询关键字
    private Project noProject;

    public ProjectSelectDialog(Context context, SQLiteDatabase database) {
        super(context);
        // The cast requires the context to be a BaseActivity; any other context throws
        // ClassCastException here.
        this.activity = (BaseActivity) context;
        this.database = database;
        initNoProject();
        // Must run after initNoProject: initView ends by loading the list, which adds
        // noProject and reads its name while filtering.
        initView();
    }

    /**
     * 对项目重命名
     *
     * @param project 原项目
     * @param newName 新的名称
     * @return 改名 成功则返回后的项目，否则null（因项目名称重复）
     */
    private Project renameProject(Project project, String newName) {
        // A new name is accepted only when findByName returns nothing for it. A null result tells
        // the caller to show the duplicate-name toast.
        Project existsProject = ProjectDao.findByName(database, newName);
        if (existsProject == null) {
            // The same Project instance is held in projects, so the new name appears in the list
            // without reloading from the database.
            project.name = newName;
            ProjectDao.update(database, project);
            return project;
        } else {
            return null;
        }
    }

    /**
     * 初始化“无项目”选项
     */
    private void initNoProject() {
        noProject = new Project();// 自动补上“无项目”选项
        // An id of -1 keeps this entry out of every projectId > 0 check, which blocks renaming it
        // and gives it special handling in selectProject.
        noProject.projectId = -1;
        noProject.name = getContext().getString(R.string.app_no_project);
        noProject.deleted = false;
    }

    /**
     * 弹出项目改名对话框
     */
    private void showRenameDialog(Project project) {
        // Any rename dialog still open is closed first, so at most one is shown at a time.
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
        renameDialog = new EditDialog(activity);
        renameDialog.setTitle(R.string.trans_project_rename);
        renameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        String nameText = project.name;
        if (!TextUtils.isEmpty(nameText)) {
            renameDialog.setText(nameText);
            renameDialog.setSelection(nameText.length());
            // With the old name selected on focus, typing replaces it instead of appending to it.
            renameDialog.setSelectAllOnFocus(true);
        }
        renameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Clicks that come within 200 ms of the previous accepted click are ignored. For
                // example, taps at 0 ms and 150 ms rename once; a third tap at 400 ms is
                // processed.
                if (System.currentTimeMillis() - lastClickTime < 200) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();

                renameDialog.hideKeyboard();
                renameDialog.dismiss();
                // The text is read after dismiss; the dialog object still holds what was typed.
                String newName = renameDialog.getInputText();
                if (TextUtils.isEmpty(newName)) {
                    activity.showToastRes(R.string.trans_project_name_not_null);
                } else if (!newName.equals(project.name)) {
                    Project result = renameProject(project, newName);
                    if (result != null) {
                        // The filter runs again so that the renamed project is matched against the
                        // current keyword.
                        filterProjects();
                        adapter.notifyDataSetChanged();
                        if (listener != null) {
                            listener.onProjectRenamed(result);
                        }
                    } else {
                        activity.showToast(activity.getString(R.string.trans_project_name_duplicate, newName));
                    }
                }
            }
        });
        renameDialog.show();
    }

    /**
     * 添加项目
     *
     * @param project 项目
     * @return 添加成功则返回后的项目，否则null（因项目名称重复）
     */
    private Project addProject(Project project) {
        // There are three outcomes: a new name is inserted with a fresh id, an existing invisible
        // project is made visible and returned, and an existing visible project yields null.
        Project existsProject = ProjectDao.findByName(database, project.name);
        if (existsProject == null) {
            // 生成新的项目id
            project.projectId = ProjectDao.generateId(database);
            // The unsaved project built from the keyword gets its id and visibility only here,
            // right before the insert.
            project.visibility = Visibility.VISIBLE;
            ProjectDao.insert(database, project);
            return project;
        } else {
            if (existsProject.visibility.equals(Visibility.INVISIBLE)) {// 只允许“取回”不可见的项目
                existsProject.visibility = Visibility.VISIBLE;
                ProjectDao.update(database, existsProject);
                return existsProject;
            } else {
                return null;
            }
        }
    }

    /**
     * 查找项目列表
     */
    private void reloadProjects() {
        projects.clear();
        // noProject goes first, ahead of the DAO rows, which follow in the order the DAO returns
        // them.
        projects.add(noProject);
        List<Project> list = ProjectDao.listVisibleByTransactionCount(database);
        // A null or empty DAO result leaves only the "no project" entry.
        if (list != null && !list.isEmpty()) {
            projects.addAll(list);
        }
        filterProjects();
        adapter.notifyDataSetChanged();
    }

    /**
     * 过滤项目列表
     */
    private void filterProjects() {
        // The text is trimmed, so "  car " filters the same as "car".
        keyword = searchEditText.getText().toString().trim();
        groupedProjects.clear();
        if (TextUtils.isEmpty(keyword)) {
            if (projects != null && !projects.isEmpty()) {
                // The projects list itself is stored under key 1, not a copy, so group 1 and
                // projects are the same list until the next filter.
                groupedProjects.put(1, projects);
            }
        } else {
            boolean isKeywordExist = false;
            if (projects != null && !projects.isEmpty()) {
                List<Project> list = null;
                for (int i = 0; i < projects.size(); i++) {
                    Project wordbook = projects.get(i);
                    // The exact check is case-sensitive while the match below ignores case. For
                    // example, keyword "car" with a project "Car" lists "Car" and still offers to
                    // create "car".
                    if (!isKeywordExist) {// 是否存在与关键字完全相同的项目
                        isKeywordExist = wordbook.name.equals(keyword);
                    }
                    if (!StringUtils.containsIgnoreCase(wordbook.name, keyword)) {
                        continue;
                    }
                    // Group 1 is created only on the first match. When nothing matches, only the
                    // create group is shown.
                    if (list == null) {
                        list = groupedProjects.get(1);
                        if (list == null) {
                            list = new ArrayList<>();
                            groupedProjects.put(1, list);
                        }
                    }
                    list.add(wordbook);
                }
            }
            if (!isKeywordExist && !TextUtils.isEmpty(keyword)) {// 关键字查询下，可创建新项目，则自动补上新项目
                // This project has no id yet; it is saved only if the user taps the create row.
                Project inputProject = new Project(keyword);
                List<Project> list = new ArrayList<>(1);
                list.add(inputProject);
                groupedProjects.put(0, list);
            }
        }
    }

    /**
     * 初始化定义与控件
     */
    private void initView() {
        setTitle(R.string.trans_project);
        setContentView(R.layout.transaction_project_dialog);
        // Pan mode keeps the list visible above the keyboard, and the keyboard stays hidden until
        // the search field is touched.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = findViewById(R.id.project_lv);
        listView.setGroupIndicator(null);
        // Returning true consumes group clicks, so groups cannot be collapsed by tapping their
        // headers.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        adapter = new ProjectAdapter();
        listView.setAdapter((ProjectAdapter) adapter);

        searchEditText = findViewById(R.id.search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the groups from the full projects list, not from the previous
                // result.
                filterProjects();
                adapter.notifyDataSetChanged();
            }
        });
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        TextView doneTextView = findViewById(R.id.done_tv);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done button leaves this dialog for the project screen opened by
                // ActivityNavigator.
                ActivityNavigator.openProject(activity);
                dismiss();
            }
        });

        // Loading happens at the end of setup because filterProjects reads searchEditText and
        // reloadProjects calls the adapter.
        reloadProjects();
    }

    /**
     * 选中指定项目
     */
    public void selectProject(long projectId) {
        boolean scrolled = false;
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            // For a real id, only the project with that id is marked. For an id of 0 or less, real
            // projects (id > 0) are unmarked and noProject (id -1) falls to the else branch and is
            // marked. For example, selectProject(0) ticks "no project".
            if (projectId > 0 || project.projectId > 0) {
                project.deleted = project.projectId == projectId;
            } else {// 未指定项目时选中“无项目”
                project.deleted = true;
            }
            if (project.deleted && !scrolled) {
                // i indexes projects; the extra 1 accounts for the group-1 header row that sits
                // above them in the flat list.
                listView.setSelection(1 + i);// 加1跳过分组标题
                scrolled = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setListener(ProjectListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        // Clearing the text fires afterTextChanged, so the full unfiltered list is rebuilt before
        // the dialog is shown again.
        super.dismiss();
        searchEditText.setText(null);
        keyword = null;
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
    }

    /**
     * Callbacks run on the UI thread from click handlers. onProjectCreated and onProjectRenamed
     * receive the stored project after the database write.
     */
    public interface ProjectListener {
        void onProjectSelected(Project project);

        void onProjectCreated(Project project);

        void onProjectRenamed(Project project);
    }

    private class ProjectAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groupedProjects.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The group object is its key (0 or 1), not its list; the views branch on this key.
            return groupedProjects.keyAt(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.transaction_project_group_item, null);
            }
            Integer groupKey = (Integer) getGroup(groupPosition);
            TextView groupView = convertView.findViewById(R.id.group_tv);
            if (groupKey == 0) {// 新建分组
                groupView.setText(getContext().getResources().getString(R.string.trans_create));
            } else if (groupKey == 1) {// 搜索结果分组
                groupView.setText(getContext().getResources().getString(R.string.trans_all_projects));
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Groups are addressed by index, so valueAt stays aligned with keyAt for the same
            // position.
            return groupedProjects.valueAt(groupPosition).size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupedProjects.valueAt(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.transaction_project_list_item, null);
            }
            View dividerView = convertView.findViewById(R.id.divider);
            // The divider is hidden on the last child of each group so no line is drawn under the
            // group's final row.
            if (childPosition >= (getChildrenCount(groupPosition) - 1)) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
            // Recycled views may carry listeners from another row; both are cleared before one
            // branch sets new ones.
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            final Integer groupKey = (Integer) getGroup(groupPosition);
            final Project project = (Project) getChild(groupPosition, childPosition);
            TextView projectTextView = convertView.findViewById(R.id.project_tv);
            final TextView selectedTextView = convertView.findViewById(R.id.selected_tv);
            // Only group 1 holds stored projects plus noProject; these rows can be selected and
            // long-pressed.
            if (groupKey != 0) {// 搜索结果分组的子项目
                projectTextView.getPaint().setFakeBoldText(false);
                // deleted is the selection marker set by selectProject, shown as a check mark.
                if (project.deleted) {
                    selectedTextView.setVisibility(View.VISIBLE);
                    selectedTextView.setText("✓");
                } else {
                    selectedTextView.setVisibility(View.GONE);
                }
                projectTextView.setText(project.name);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEditText);
                        if (listener != null) {
                            listener.onProjectSelected(project);
                        }
                        dismiss();
                    }
                });
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // 只允许修改已有的项目，禁止改名“无项目”
                        if (project.projectId > 0) {
                            showRenameDialog(project);
                        }
                        return true;
                    }
                });
            } else {// 新建分组的子项目
                selectedTextView.setVisibility(View.GONE);
                // The create row is drawn bold, and its text comes from the keyword rather than
                // from project.name.
                projectTextView.getPaint().setFakeBoldText(true);
                projectTextView.setText(getContext().getResources()
                        .getString(R.string.trans_create_project, keyword));
                convertView.setOnClickListener(new View.OnClickListener() {
                    private long lastClickTime = 0;

                    @Override
                    public void onClick(View v) {
                        // This is the same 200 ms double-tap guard as in the rename dialog, so one
                        // tap creates at most one project.
                        if (System.currentTimeMillis() - lastClickTime < 200) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                        KeyboardUtils.hideKeyboard(searchEditText);
                        // dismiss clears the search field first, so the filterProjects call below
                        // sees an empty keyword and puts the whole list, including the new
                        // project, under group 1.
                        dismiss();

                        Project newProject = addProject(project);
                        if (newProject != null) {
                            // The new or revived project is put at index 0, ahead of "no project".
                            projects.add(0, newProject);
                            filterProjects();
                            adapter.notifyDataSetChanged();
                            if (listener != null) {
                                listener.onProjectCreated(newProject);
                            }
                        } else {
                            activity.showToast(activity.getString(R.string.trans_project_name_duplicate, project.name));
                        }
                    }
                });
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable through the list; the click listeners on each row view
            // handle all input.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Groups start collapsed and header clicks are consumed, so each refresh expands every
            // group to keep the rows visible.
            for (int i = 0; i < getGroupCount(); i++) {// 保持列表展开状态
                listView.expandGroup(i);
            }
        }
    }
}
