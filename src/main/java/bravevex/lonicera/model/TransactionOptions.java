/*
 * Extends the transaction filter with a display mode; a row is checkable only in EDIT mode with
 * editable also set.
 */
package bravevex.lonicera.model;

/**
 * 交易列表项的显示选项：EDIT 模式下可编辑的列表项点击时切换勾选，而不是打开交易
 */
public class TransactionOptions extends TransactionFilter {

    public enum Mode {
        BROWSE,
        EDIT
    }

    public Mode mode = Mode.BROWSE;
    public boolean editable;

    public boolean isCheckable() {
        return mode == Mode.EDIT && editable;
    }
}
