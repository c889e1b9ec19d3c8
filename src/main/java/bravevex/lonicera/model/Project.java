/*
 * A mutable project record with constructors for a name, an id and name, or an id, name and
 * visibility. When they are not given, visibility defaults to VISIBLE and projectId to 0.
 */
package bravevex.lonicera.model;

import android.content.Context;

import java.io.Serializable;

import bravevex.lonicera.R;

/**
 * 项目
 *
 */
public class Project implements Serializable {
    //编号
    public long projectId;
    //项目名称
    public String name;
    public Visibility visibility = Visibility.VISIBLE;
    //交易数量，用于排序
    public int sortOrder;
    //界面上的标记（已删除或已选中），不保存
    public boolean deleted;

    public Project() {
    }

    public Project(String name) {
        this.name = name;
    }

    public Project(long projectId, String name) {
        this.projectId = projectId;
        this.name = name;
    }

    public Project(long projectId, String name, Visibility visibility) {
        this.projectId = projectId;
        this.name = name;
        this.visibility = visibility;
    }

    /**
     * “无项目”选项，id为-1
     */
    public static Project createNoProject(Context context) {
        // Uses the two-argument constructor, so visibility stays VISIBLE.
        return new Project(-1, context.getString(R.string.app_no_project));
    }

    @Override
    public String toString() {
        // Returns the name for display, which is null when none was set.
        return name;
    }
}
