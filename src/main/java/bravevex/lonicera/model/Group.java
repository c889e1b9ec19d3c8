/*
 * A mutable group record. The full constructor stamps time with the current millis, while the
 * no-argument constructor leaves every field at its default, including a null type.
 */
package bravevex.lonicera.model;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

import bravevex.lonicera.R;

/**
 * 分组
 */
public class Group implements Serializable {
    public long id;
    public GroupType type;
    public String name;
    public double order;
    /**
     * 备注，保存在备注表
     */
    public String remark;
    public double amount;
    public double money;
    /**
     * 创建时间(毫秒)
     */
    public long time;

    public Group() {
    }

    public Group(long id, GroupType type, String name, double order) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.order = order;
        this.time = System.currentTimeMillis();
    }

    /**
     * 分组头像：默认头像图标
     */
    public void loadAvatar(Activity activity, ImageView imageView) {
        // The activity is not used, and every group shows the same default avatar.
        imageView.setImageResource(R.drawable.ic_avatar_default);
    }
}
