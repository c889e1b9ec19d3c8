/*
 * Holds two nested enums whose integer codes, starting at 1, identify an attachment's owner type
 * and file type; neither enum has a reverse lookup from a code.
 */
package bravevex.lonicera.model;

/**
 * 附件所属对象的类型和附件的类型，code保存在AttachFile表中
 */
public class EntityKind {

    /**
     * 附件所属的对象（targetType）
     */
    public enum Entity {
        TRANSACTION(1), CYCLE_TRANSACTION(2);

        public final int code;

        Entity(int code) {
            this.code = code;
        }
    }

    /**
     * 附件的类型（fileType）
     */
    public enum Attachment {
        IMAGE(1);

        public final int code;

        Attachment(int code) {
            this.code = code;
        }
    }
}
