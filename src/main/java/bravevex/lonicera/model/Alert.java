/*
 * Base for reminder entries that subclasses identify by type and key, with a dismissed flag kept
 * here; toString gives the type, a colon, the key and a dismissed marker when set.
 */
package bravevex.lonicera.model;

/**
 * 提醒项的基类：类型、键和是否已提醒（已读）
 *
 */
public abstract class Alert {

    private boolean dismissed;

    /**
     * 同一类型内区分提醒项的键
     */
    public abstract String getKey();

    public abstract ReminderType getType();

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    @Override
    public String toString() {
        return getType() + ":" + getKey() + (dismissed ? " (dismissed)" : "");
    }
}
