/*
 * Shows a searchable, grouped list of projects where the user can pick, create, rename or delete
 * one. refresh shows the dialog and loads projects from the local database in the background into
 * projects. filter then rebuilds data from projects and the search text, and ProjectAdapter
 * renders data as a "create" group and an "all projects" group. Add, rename and delete each send a
 * request through Transport; on success they edit projects in place, re-run filter, refresh the
 * adapter and report to the ProjectListener. The constructors require the context to be a
 * BaseActivity, which supplies user credentials, toasts and the wait dialog.
 */
package bravevex.lonicera.activity.transactions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.db.ProjectDao;
import bravevex.lonicera.data.request.project.AddProjectRequest;
import bravevex.lonicera.data.request.project.DeleteProjectRequest;
import bravevex.lonicera.data.request.project.UpdateProjectRequest;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.EmojiFilter;
import bravevex.lonicera.widget.NoTitleConfirmDialog;
import bravevex.lonicera.widget.TitleDialog;

/**
 * 项目选择Dialog
 */
public class ProjectDialog extends TitleDialog {

    /**
     * Group keys for data. SparseArray orders entries by key, so the CREATE group (0) always lists
     * before the ALL group (1).
     */
    private static final int CREATE = 0, ALL = 1;
    private BaseActivity activity;
    private SQLiteDatabase database;
    private ExpandableListView projectLV;
    private EditText searchET;
    private BaseExpandableListAdapter adapter;
    /**
     * Trimmed search text last read by filter. It is shown in the create row's label and reset to
     * null on dismiss.
     */
    private String pattern;
    /**
     * Full project list in the order the database query returns it; created projects are added at
     * the front.
     */
    private List<Project> projects = new ArrayList<Project>();
    private ProgressBar progressBar;
    /**
     * What the list currently shows, keyed by CREATE or ALL. A key is present only when its group
     * has at least one row, so group positions shift as groups come and go.
     */
    private SparseArray<List<Project>> data = new SparseArray<List<Project>>();
    private EditDialog nameDialog;
    private ProjectListener listener;
    private NoTitleConfirmDialog deleteDialog;

    public ProjectDialog(Context context, int theme, SQLiteDatabase database) {
        super(context, theme);
        // The cast throws ClassCastException unless the dialog is built from a BaseActivity.
        this.activity = (BaseActivity) context;
        this.database = database;
        initView();
    }

    public ProjectDialog(Context context, SQLiteDatabase database) {
        super(context);
        this.activity = (BaseActivity) context;
        this.database = database;
        initView();
    }

    public ProjectDialog(Context context, boolean cancelable, OnCancelListener cancelListener, SQLiteDatabase database) {
        super(context, cancelable, cancelListener);
        this.activity = (BaseActivity) context;
        this.database = database;
        initView();
    }

    /**
     * amount and time are passed to ProjectDao.getBestOrderAll to order the projects; the task
     * shows the dialog before loading starts.
     */
    public void refresh(double amount, long time) {
        new LoadProjectTask(amount, time).execute();
    }

    /**
     * Rebuilds data from projects and the current search text, and callers must call
     * adapter.notifyDataSetChanged afterwards. Matching is case-sensitive. With projects "Home"
     * and "Home Office", typing "Off" gives ALL = ["Home Office"] plus a CREATE row for "Off".
     * Typing "Home" gives ALL = both and no CREATE row, because one name matches exactly. Typing
     * "Gym" gives only the CREATE row.
     */
    private void filter() {
        pattern = searchET.getText().toString().trim();
        data.clear();
        if (TextUtils.isEmpty(pattern)) {
            if (projects != null && !projects.isEmpty()) {
                // With no search text, the ALL group is the projects list itself, not a copy.
                data.put(ALL, projects);
            }
        } else {
            boolean fullMatch = false;
            if (projects != null && !projects.isEmpty()) {
                List<Project> alls = null;
                for (int i = 0; i < projects.size(); i++) {
                    Project project = projects.get(i);

                    // Once an exact match is found the comparison is skipped, but the loop still
                    // collects every name that contains the pattern.
                    if (!fullMatch) {
                        fullMatch = (project.name.equals(pattern));
                    }

                    if (project.name.contains(pattern)) {
                        // The ALL list is created only on the first match, so the group stays
                        // absent when nothing matches.
                        if (alls == null) {
                            alls = data.get(ALL);
                            if(alls == null) {
                                alls = new ArrayList<>();
                                data.put(ALL, alls);
                            }
                        }
                        alls.add(project);
                    }
                }
            }

            // A CREATE row is offered only for text that no existing project has exactly. Its
            // Project is built locally and reaches the server only if the row is tapped.
            if (!fullMatch) {
                Project newProject = new Project(pattern);
                List<Project> news = new ArrayList<>(1);
                news.add(newProject);
                data.put(CREATE, news);
            }
        }
    }

    private void initView() {
        this.setTitle(R.string.trans_project);

        setContentView(R.layout.transaction_project_dialog);
        // Keeps the soft keyboard hidden when the dialog opens, even though it contains the search
        // field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        projectLV = (ExpandableListView) findViewById(R.id.project_lv);
        projectLV.setGroupIndicator(null);
        // Consuming every group click stops groups from collapsing; the adapter's
        // notifyDataSetChanged keeps them expanded.
        projectLV.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });
        adapter = new ProjectAdapter();
        projectLV.setAdapter(adapter);

        searchET = (EditText) findViewById(R.id.search_et);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters and redraws the list, including the clear done in dismiss.
                filter();
                adapter.notifyDataSetChanged();
            }
        });
        // Search input is limited to 32 characters and also passed through EmojiFilter.
        searchET.setFilters(new InputFilter[]{new EmojiFilter(), new InputFilter.LengthFilter(32)});
    }

    /**
     * Opens a rename dialog pre-filled with the current name. Any earlier rename dialog is
     * dismissed first, so only one exists at a time.
     */
    private void showNameDialog(Project project) {
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        nameDialog = new EditDialog(activity);
        nameDialog.setTitle(R.string.trans_project_rename);
        nameDialog.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(32), new EmojiFilter()});
        String oldName = project.name;
        if (!TextUtils.isEmpty(oldName)) {
            nameDialog.setText(oldName);
            nameDialog.setSelection(oldName.length());
            // Selecting all on focus lets the user overwrite the old name by typing.
            nameDialog.setSelectAllOnFocus(true);
        }
        nameDialog.setDoneButton(R.string.app_done,
                new View.OnClickListener() {
                    private long lastClickTime = 0;

                    @Override
                    public void onClick(View v) {
                        // A tap less than 200 ms after the previous accepted tap is ignored, so a
                        // double tap cannot send two requests.
                        if (System.currentTimeMillis() - lastClickTime < 200) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();

                        nameDialog.hideKeyboard();
                        nameDialog.dismiss();

                        // The input is read after dismissing. An empty name only shows a toast,
                        // and an unchanged name sends nothing.
                        String name = nameDialog.getInputText();
                        if (TextUtils.isEmpty(name)) {
                            activity.showToastRes(R.string.trans_project_name_not_null);
                            return;
                        }

                        if (name.equals(project.name)) {
                            return;
                        }

                        update(project, name);
                    }
                });

        nameDialog.show();
    }

    /**
     * Sends the rename with the stored user id and token. The wait dialog is shown before sending
     * and hidden in finallyResponse whatever the result.
     */
    private void update(final Project project, String name) {
        UpdateProjectRequest req = new UpdateProjectRequest(activity, database);
        req.setUserId(activity.getPrefs().getUserId());
        req.setToken(activity.getPrefs().getUserToken());
        req.setId(project.id);
        req.setName(name);
        req.setResponseListener(req.new UIBravevexResponseListener(activity) {
            @Override
            protected void onResponse(int resultCode, Project result) {
                if (resultCode == ResultCode.RC_OK) {
                    // The Project object is renamed in place with the name the server returned, so
                    // every list holding it sees the change once filter re-runs.
                    project.name = result.name;
                    filter();
                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onProjectRename(project);
                    }
                } else if (resultCode == ResultCode.RC_NOT_EXISTS) {
                    activity.showToastRes(R.string.trans_project_not_exists);
                } else if (resultCode == ResultCode.RC_NOT_ALLOWED) {
                    activity.showToastRes(R.string.trans_project_not_allowed);
                } else if (resultCode == ResultCode.RC_DUPLICATE) {
                    // A duplicate is reported with the server's name when one is returned,
                    // otherwise with the rejected new name.
                    if (result != null) {
                        activity.showToast(activity.getString(R.string.trans_project_name_duplicate, result.name));
                    } else if (project != null) {
                        activity.showToast(activity.getString(R.string.trans_project_name_duplicate, name));
                    }
                } else {
                    activity.showToastRes(R.string.app_unkonwn_error);
                }
            }

            @Override
            protected void finallyResponse() {
                activity.dismissWaitDialog();
            }
        });

        activity.showWaitDialog();
        Transport.send(req);
    }

    /**
     * Asks for confirmation before deleting, and returns without opening a new dialog while one is
     * already showing.
     */
    private void showDeleteProjectDialog(final Project project) {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }

        deleteDialog = new NoTitleConfirmDialog(getContext());
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setMessage(activity.getString(R.string.trans_project_delete_alert, project.name));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 200) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();

                deleteDialog.dismiss();
                delete(project);
            }
        });
        deleteDialog.show();
    }

    /**
     * Creates the project from the CREATE row's locally built Project. The dialog is already
     * dismissed by then, so the caller only learns of the result through onProjectCreated.
     */
    private void add(final Project project) {
        AddProjectRequest req = new AddProjectRequest(activity, database);
        req.setUserId(activity.getPrefs().getUserId());
        req.setToken(activity.getPrefs().getUserToken());
        req.setName(project.name);
        req.setResponseListener(req.new UIBravevexResponseListener(activity) {
            @Override
            protected void onResponse(int resultCode, Project result) {
                if (resultCode == ResultCode.RC_OK) {
                    // The server's returned Project is stored, not the local placeholder, so later
                    // rename or delete requests use the returned object.
                    projects.add(0, result);
                    filter();
                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onProjectCreated(result);
                    }
                } else if (resultCode == ResultCode.RC_DUPLICATE) {
                    if (result != null) {
                        activity.showToast(activity.getString(R.string.trans_project_name_duplicate, result.name));
                    } else if (project != null) {
                        activity.showToast(activity.getString(R.string.trans_project_name_duplicate, project.name));
                    }
                } else if (resultCode == ResultCode.RC_PROJECT_OVER_LIMIT) {
                    // The over-limit message includes the user's maximum project count from
                    // preferences.
                    activity.showToast(activity.getString(R.string.trans_project_over_limit, activity.getPrefs().getUserMaxProjectCount()));
                } else {
                    activity.showToastRes(R.string.app_unkonwn_error);
                }
            }

            @Override
            protected void finallyResponse() {
                activity.dismissWaitDialog();
            }
        });

        activity.showWaitDialog();
        Transport.send(req);
    }

    /**
     * Deletes by id on the server. On success the local entry is removed, and the listener
     * receives the server's returned Project rather than the local one.
     */
    private void delete(final Project project) {
        DeleteProjectRequest req = new DeleteProjectRequest(activity, database);
        req.setUserId(activity.getPrefs().getUserId());
        req.setToken(activity.getPrefs().getUserToken());
        req.setId(project.id);
        req.setResponseListener(req.new UIBravevexResponseListener(activity) {
            @Override
            protected void onResponse(int resultCode, Project result) {
                if (resultCode == ResultCode.RC_OK) {
                    // List.remove(Object) drops the first element equal to project; filter then
                    // rebuilds the groups without it.
                    projects.remove(project);
                    filter();
                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onProjectDeleted(result);
                    }
                } else {
                    activity.showToastRes(R.string.app_unkonwn_error);
                }
            }

            @Override
            protected void finallyResponse() {
                activity.dismissWaitDialog();
            }
        });

        activity.showWaitDialog();
        Transport.send(req);
    }

    /**
     * Besides closing, clears the search field, which re-filters back to the full list through the
     * text watcher. It also closes any rename or delete dialog left open.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        searchET.setText(null);
        pattern = null;
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
    }

    public void setProjectSelectedListener(ProjectListener listener) {
        this.listener = listener;
    }

    public interface ProjectListener {
        void onProjectCreated(Project project);

        void onProjectDeleted(Project project);

        void onProjectRename(Project project);

        void onProjectSelected(Project project);
    }

    /**
     * Exposes data as groups in key order; each group's children are the project list stored under
     * that key.
     */
    private class ProjectAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return data.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns the group key (CREATE or ALL), not the list. The views use it to pick labels
            // and row behaviour.
            return data.keyAt(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(
                        R.layout.transaction_project_group_item, null);
            }

            Integer value = (Integer) getGroup(groupPosition);
            TextView groupTV = (TextView) v.findViewById(R.id.group_tv);
            if(value == CREATE) {
                groupTV.setText(getContext().getResources().getString(R.string.trans_create));
            } else if(value == ALL) {
                groupTV.setText(getContext().getResources().getString(R.string.trans_all_projects));
            }

            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions index data directly, so data must not change without a following
            // notifyDataSetChanged.
            return data.valueAt(groupPosition).size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return data.valueAt(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(
                        R.layout.transaction_project_list_item, null);
            }

            // A recycled row may still carry listeners from a row of the other group, so they are
            // cleared before new ones are set.
            v.setOnClickListener(null);
            v.setOnLongClickListener(null);

            Integer value = (Integer) getGroup(groupPosition);
            final Project project = (Project) getChild(groupPosition, childPosition);
            TextView nameTV = (TextView) v.findViewById(R.id.project_tv);
            TextView deleteTV = (TextView) v.findViewById(R.id.delete_tv);
            // For an existing project, a tap selects it and closes the dialog, a long press
            // renames it, and the delete label asks for confirmation.
            if(value != CREATE) {
                nameTV.setText(project.name);

                deleteTV.setVisibility(View.VISIBLE);
                deleteTV.setOnClickListener(new View.OnClickListener() {
                    private long lastClickTime = 0;

                    @Override
                    public void onClick(View v1) {
                        if (System.currentTimeMillis() - lastClickTime < 200) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();

                        showDeleteProjectDialog(project);
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v2) {
                        if (listener != null) {
                            listener.onProjectSelected(project);
                        }
                        ProjectDialog.this.dismiss();
                    }
                });

                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v2) {
                        showNameDialog(project);
                        return true;
                    }
                });
            } else {
                deleteTV.setVisibility(View.GONE);
                // The create row shows the current search text through a format string rather than
                // the placeholder's name.
                nameTV.setText(getContext().getResources().getString(R.string.trans_create_project, pattern));
                v.setOnClickListener(new View.OnClickListener() {
                    private long lastClickTime = 0;

                    @Override
                    public void onClick(View v1) {
                        if (System.currentTimeMillis() - lastClickTime < 200) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();

                        // dismiss clears the search text and pattern, but project was captured
                        // earlier, so add still sends the typed name.
                        ProjectDialog.this.dismiss();
                        add(project);
                    }
                });
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are never selectable through the list; clicks come from the row listeners
            // set in getChildView.
            return false;
        }

        /**
         * Re-expands every group after each data change, since group headers cannot be tapped to
         * expand them.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (int i = 0; i < getGroupCount(); i++) {
                projectLV.expandGroup(i);
            }
        }
    }

    /**
     * The database query runs in doInBackground. All view and list updates run in onPreExecute and
     * onPostExecute.
     */
    private class LoadProjectTask extends AsyncTask<Void, Void, Void> {
        private List<Project> localProjects;
        private double amount;
        private long time;

        public LoadProjectTask(double amount, long time) {
            this.amount = amount;
            this.time = time;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // The dialog appears at once with the progress bar, still showing the previous load's
            // projects until this load finishes.
            ProjectDialog.this.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            localProjects = ProjectDao.getBestOrderAll(database, amount, time);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null or empty result leaves projects empty, so only a search's create row can
            // appear.
            projects.clear();
            if (localProjects != null && !localProjects.isEmpty()) {
                projects.addAll(localProjects);
            }
            filter();
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

}
