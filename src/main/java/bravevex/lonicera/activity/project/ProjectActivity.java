/*
 * Shows the user's visible projects in a list where they can add, rename, hide, merge and browse
 * them, backed by the backup database. Selection has no separate field: each Project's deleted
 * flag marks it as selected, and any flagged project switches the screen into selection mode.
 * Every user action ends in a database write followed by refreshAll(true), or in refreshUi, which
 * rebuilds the empty view, title, action icons, FAB and toolbar menu from the current projects
 * list. onPageRefresh reloads that list, and ProjectAdapter renders it and toggles the flags on
 * click and long click.
 */
package bravevex.lonicera.activity.project;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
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
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;

/**
 * Project management
 */
public class ProjectActivity extends TitleActivity {
    private TextView emptyView;
    private ListView listView;
    private BaseAdapter adapter;
    private ImageView renameButton;
    private ImageView deleteButton;
    private ConfirmDialog deleteDialog;
    private EditDialog inputDialog;
    private FloatingActionButton fab;
    /**
     * Shared by every instance and used for both the FAB's in and out animations so they ease the
     * same way.
     */
    private static final Interpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();
    /**
     * Holds only the projects loaded by onPageRefresh, and it is the list the adapter draws from,
     * so the adapter must be notified after this list changes.
     */
    private List<Project> projects = new ArrayList<>();
    private ConfirmDialog mergeDialog;

    /**
     * Folds src into dest: the src row is removed and all its transactions are moved to dest
     * inside one SQLite transaction. If either DAO call throws, endTransaction rolls both back
     * because setTransactionSuccessful was never reached.
     */
    private void mergeProject(Project src, Project dest) {
        getBackupDatabase().beginTransaction();
        try {
            ProjectDao.deleteById(getBackupDatabase(), src.projectId);
            TransactionDao.reassignProject(getBackupDatabase(), src.projectId, dest.projectId);
            getBackupDatabase().setTransactionSuccessful();
        } finally {
            getBackupDatabase().endTransaction();
        }

        refreshAll(true);
    }

    private void initViews() {
        // Until onPageRefresh fills the list, this title shows a count of 0; refreshUi sets it
        // again later.
        setTitleText(getString(R.string.app_project) + " (" + projects.size() + ")");
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The title bar's settings entry is removed on this screen.
        removeTitleMenuItem(getString(R.string.app_settings));
        emptyView = findViewById(R.id.empty_tv);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        // Rename and delete start hidden and are shown by refreshUi only while projects are
        // selected.
        renameButton = addIconAction(R.drawable.ic_action_edit, -1, null, getString(R.string.com_rename));
        deleteButton = addIconAction(R.drawable.ic_action_trash, -1, null, getString(R.string.com_delete));

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRenameDialog();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        listView = findViewById(R.id.lv);
        // The footer is attached before setAdapter, which older ListView versions require for
        // header and footer views.
        View footView = LayoutInflater.from(this).inflate(R.layout.project_list_footer, null);
        listView.addFooterView(footView);
        adapter = new ProjectAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * The whole screen state is derived from projects and their flags. For example, with 3
     * projects and 2 flagged, the title reads "2", delete is shown, rename is hidden (it needs
     * exactly one) and the FAB slides out. With none flagged, the title returns to the name plus
     * "(3)" and the FAB comes back.
     */
    private void refreshUi() {
        if (projects.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is only notified when the list is non-empty; an empty list hides the
            // ListView and shows the empty view instead.
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        int selectedCount = getSelectedCount();
        if (selectedCount > 0) {
            setTitleText(String.valueOf(getSelectedCount()));
            if (selectedCount == 1) {
                renameButton.setVisibility(View.VISIBLE);
            } else {
                renameButton.setVisibility(View.GONE);
            }
            deleteButton.setVisibility(View.VISIBLE);
            hideFab();
        } else {
            setTitleText(getString(R.string.app_project) + " (" + projects.size() + ")");
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            showFab();
        }

        updateToolbar();
    }

    private void updateToolbar() {
        // The menu is cleared first because refreshUi calls this on every change, and items would
        // otherwise pile up.
        clearTitleMenu();
        if (hasProjects()) {
            addTitleMenuItem(getString(R.string.com_select_all), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Select all works as a toggle: if everything is already flagged, it clears
                    // the whole selection.
                    if (isAllSelected()) {
                        clearSelection();
                    } else {
                        selectAll();
                    }

                    refreshUi();
                }
            });
        }

        // Sync is offered only outside selection mode.
        if (isSelectionEmpty()) {
            addTitleMenuItem(getString(R.string.app_sync), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSync();
                }
            });
        }

        setMoreEnabled(true);
    }

    /**
     * Deleting only hides each selected project by setting it INVISIBLE; the row and its
     * transactions stay. Because onPageRefresh lists visible projects only, hidden ones drop off
     * the screen.
     */
    private void deleteSelected() {
        List<Project> selected = getSelectedProjects();
        if (selected != null && !selected.isEmpty()) {
            for (int i = 0; i < selected.size(); i++) {
                Project project = selected.get(i);
                ProjectDao.updateVisibility(getBackupDatabase(), project.projectId, Visibility.INVISIBLE);
            }
        }
    }

    /**
     * Returns false only when a visible project with this exact name exists. A hidden one with the
     * same name is made visible again, keeping its id and transactions, rather than duplicated. A
     * new project gets its id from MerchantDao.generateId.
     */
    private boolean addProject(String name) {
        SQLiteDatabase database = getBackupDatabase();
        Project project = ProjectDao.findByName(database, name);
        if (project == null) {
            ProjectDao.insert(database, new Project(MerchantDao.generateId(database), name, Visibility.VISIBLE));
        } else if (project.visibility == Visibility.INVISIBLE) {
            project.visibility = Visibility.VISIBLE;
            ProjectDao.update(database, project);
        } else {
            return false;
        }

        return true;
    }

    private void renameProject(String newName) {
        SQLiteDatabase database = getBackupDatabase();
        // Acts on the first flagged project at the moment of the call, not necessarily the one
        // shown when the dialog opened.
        Project project = getSelectedProjects().get(0);
        // Renaming to the current name writes nothing and does not refresh.
        if (newName.equals(project.name)) {
            return;
        }

        Project samename = ProjectDao.findByName(database, newName);
        // A visible project with the new name cannot be silently replaced, so the user is asked to
        // merge. A hidden one is removed and its transactions are moved onto the renamed project,
        // so the name stays unique among rows.
        if (samename != null) {
            if (samename.visibility != Visibility.INVISIBLE) {
                showMergeDialog(project, samename);
                return;
            }

            ProjectDao.deleteById(getBackupDatabase(), samename.projectId);
            TransactionDao.reassignProject(getBackupDatabase(), samename.projectId, project.projectId);
        }

        project.name = newName;
        ProjectDao.update(database, project);
        refreshAll(true);
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // The list is emptied before reloading, so a null or empty query result leaves no projects
        // and refreshUi shows the empty view.
        projects.clear();
        List<Project> projectList = ProjectDao.listVisibleByTransactionCount(getBackupDatabase());
        if (projectList != null && !projectList.isEmpty()) {
            projects.addAll(projectList);
        }

        refreshUi();
    }

    /**
     * show dialog for merging two project that has equivalently named
     */
    private void showMergeDialog(final Project src, final Project dest) {
        // Only one merge dialog is kept; an older one is dismissed before its field is replaced.
        if (mergeDialog != null) {
            mergeDialog.dismiss();
        }

        mergeDialog = new ConfirmDialog(this);
        mergeDialog.setCancelable(true);
        mergeDialog.setCanceledOnTouchOutside(true);
        mergeDialog.setTitle(R.string.project_merge_dialog_title);
        // The hint is filled with the dest, src and dest names, each wrapped in bold, and parsed
        // as HTML so the bold shows.
        CharSequence hint = Html.fromHtml(
                getString(R.string.project_merge_dialog_hint,
                        StringUtils.wrapBold(dest.name),
                        StringUtils.wrapBold(src.name),
                        StringUtils.wrapBold(dest.name)));
        mergeDialog.setMessage(hint);

        mergeDialog.setDoneButton(R.string.com_merge, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeDialog.dismiss();
                mergeProject(src, dest);
            }
        });

        mergeDialog.show();
    }

    /**
     * Get the number of selected projects
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            // The deleted flag is the selection mark on this screen, not a deletion state.
            if (project.deleted) {
                count++;
            }
        }
        return count;
    }

    public List<Project> getSelectedProjects() {
        List<Project> selected = new ArrayList<>();
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            if (project.deleted) {
                selected.add(project);
            }
        }
        return selected;
    }

    public void clearSelection() {
        for (int i = 0; i < projects.size(); i++) {
            projects.get(i).deleted = false;
        }
    }

    /**
     * This is true for an empty list as well; the select-all item that uses it is only added when
     * projects exist.
     */
    public boolean isAllSelected() {
        for (int i = 0; i < projects.size(); i++) {
            if (!projects.get(i).deleted) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        for (int i = 0; i < projects.size(); i++) {
            projects.get(i).deleted = true;
        }
    }

    public boolean isSelectionEmpty() {
        return !hasSelection();
    }

    public boolean hasProjects() {
        return projects.size() > 0;
    }

    public boolean hasSelection() {
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            if (project.deleted) {
                return true;
            }
        }

        return false;
    }


    public void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(R.string.project_delete_dialog_title);
        // The message receives the number of projects about to be hidden.
        deleteDialog.setMessage(getString(R.string.project_delete_dialog_hint, getSelectedCount()));

        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteSelected();
                showToastRes(R.string.com_deleted);

                refreshAll(true);
            }
        });

        deleteDialog.show();
    }

    public void showRenameDialog() {
        List<Project> selected = getSelectedProjects();
        if (selected == null || selected.isEmpty()) {
            return;
        }

        final Project project = selected.get(0);
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.com_rename);
        // Names are capped at 64 characters while typing, here and in the add dialog.
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        ViewUtils.setTextAndSelectEnd(inputDialog.getEditText(), project.name);
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
                // Unlike the add dialog, the name is trimmed here, so input made only of spaces
                // counts as empty.
                String newName = inputDialog.getInputText().toString().trim();

                if (TextUtils.isEmpty(newName)) {
                    showToastRes(R.string.project_name_hint);
                    return;
                }

                // This check guards the get(0) in renameProject, which would fail if nothing were
                // flagged when Done is pressed.
                if (!hasSelection()) {
                    showToastRes(R.string.project_no_selected);
                    return;
                }

                renameProject(newName);
            }
        });

        inputDialog.show();
    }

    public void showAddDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.project_add);
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
                String name = inputDialog.getInputText();

                if (TextUtils.isEmpty(name)) {
                    showToastRes(R.string.project_name_hint);
                    return;
                }

                // A false result means a visible project already uses the name; nothing was
                // written.
                if (!addProject(name)) {
                    showToast(getString(R.string.project_name_exists));
                    return;
                }

                showToast(getString(R.string.project_add_success));
                refreshAll(true);
            }
        });

        inputDialog.show();
    }

    public void showFab() {
        if (fab == null) {
            return;
        }

        // A FAB that is still visible but not clickable is mid-way through hideFab's out
        // animation, so it is shown and animated back in as well.
        if (fab.getVisibility() != View.VISIBLE || !fab.isClickable()) {
            fab.show();
            Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_in);
            in.setDuration(200L);
            in.setFillAfter(true);
            in.setInterpolator(interpolator);

            fab.startAnimation(in);
            fab.setClickable(true);
        }
    }

    public void hideFab() {
        if (fab == null) {
            return;
        }

        // Clickable is used as a marker of the intended state: it is set false as soon as the out
        // animation starts, and the end callback hides the FAB only if it is still false. A
        // showFab call within those 200 ms sets it true again, which keeps the FAB from being
        // hidden.
        if (fab.getVisibility() != View.GONE) {
            Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_out);
            out.setInterpolator(interpolator);
            out.setDuration(200L);
            out.setFillAfter(true);
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!fab.isClickable()) {
                        fab.hide();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            fab.startAnimation(out);
            fab.setClickable(false);
        }
    }

    @Override
    public void onBackPressed() {
        // While projects are selected, Back only leaves selection mode; a second press leaves the
        // screen.
        if (hasSelection()) {
            clearSelection();
            refreshUi();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // All three dialogs are dismissed and released so none stays attached to the destroyed
        // activity.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }

        if (mergeDialog != null) {
            mergeDialog.dismiss();
            mergeDialog = null;
        }
    }

    private class ProjectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return projects.size();
        }

        @Override
        public Object getItem(int i) {
            return projects.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id; ids are not tied to projectId.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Rows are recycled, so every view property set below is reset for each position.
            View convertView = view != null ? view : LayoutInflater.from(ProjectActivity.this).inflate(R.layout.project_list_item, null);
            ImageView iconView = convertView.findViewById(R.id.icon_iv);
            TextView nameView = convertView.findViewById(R.id.title_tv);
            TextView countView = convertView.findViewById(R.id.content_tv);

            final Project project = projects.get(i);
            nameView.setText(project.name);
            // The count shown comes from the project's sortOrder field.
            countView.setText(getString(R.string.app_transaction_count_of, project.sortOrder));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap toggles the row. Otherwise the tap opens the
                    // transaction list filtered by this project's id and labelled with its name.
                    if (hasSelection()) {
                        project.deleted = !project.deleted;
                        refreshUi();
                    } else {
                        TransactionFilter filter = new TransactionFilter();
                        filter.name = project.name;
                        filter.projectId = project.projectId;
                        ActivityNavigator.openTransactions(ProjectActivity.this, filter);
                    }
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles the row and, on an unselected list, starts selection
                    // mode; returning true consumes the press so no tap follows.
                    project.deleted = !project.deleted;
                    refreshUi();
                    return true;
                }
            });

            if (project.deleted) {
                // The color filter is cleared because a recycled view may carry the grey tint set
                // in the other branch.
                iconView.clearColorFilter();
                iconView.setImageResource(R.drawable.ic_file_selected);
            } else {
                iconView.setImageResource(R.drawable.ic_assignment_grey600_48dp);
                iconView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
            }

            return convertView;
        }
    }
}
