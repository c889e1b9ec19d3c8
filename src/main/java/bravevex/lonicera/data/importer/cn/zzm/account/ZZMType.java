/*
 * Classifies a row's type text after trimming it. tag_init and tag_transfer map to INIT and
 * TRANSFER, any other non-empty text is a CATEGORY whose text is the category name, and null or
 * empty text is NONE.
 */
package bravevex.lonicera.data.importer.cn.zzm.account;

import android.text.TextUtils;

/**
 * ZZM 中的交易类型实体
 *
 */
public class ZZMType {
    public static final int NONE = 1;
    public static final int INIT = 2;
    public static final int TRANSFER = 3;
    public static final int CATEGORY = 4;
    /**
     * Non-null only for CATEGORY.
     */
    private final String text;
    private final int type;

    public ZZMType(String zzmType) {
        if (zzmType != null) {
            zzmType = zzmType.trim();
        }

        if ("tag_init".equals(zzmType)) {
            this.type = INIT;
            this.text = null;
        } else if ("tag_transfer".equals(zzmType)) {
            this.type = TRANSFER;
            this.text = null;
        } else if (!TextUtils.isEmpty(zzmType)) {
            this.type = CATEGORY;
            this.text = zzmType;
        } else {
            this.type = NONE;
            this.text = null;
        }
    }


    public int getType() {
        return type;
    }

    public String getText() {
        return this.text;
    }
}
