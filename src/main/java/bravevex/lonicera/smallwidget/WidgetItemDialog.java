/*
 * Builds an option dialog with one row per given item, showing its name and amount text. Tapping a
 * row closes the dialog and then passes that item to the listener, if one is set. The listener can
 * be attached after construction, because each click reads the field when it happens.
 */
package bravevex.lonicera.smallwidget;

import android.content.Context;
import android.view.View;

import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.appwidget.WidgetItem;
import bravevex.lonicera.widget.OptionDialog;

/**
 * 为小部件的一个位置选择数据项：每项显示标题和当前金额，选中后关闭并交给监听器
 */
public class WidgetItemDialog extends OptionDialog {

    public interface ItemSelectListener {
        void onItemSelected(WidgetItem item);
    }

    private ItemSelectListener itemSelectListener;

    public WidgetItemDialog(Context context, List<WidgetItem> items) {
        super(context);
        setTitle(R.string.widget_select_item);
        // The loop variable is final so each anonymous click handler captures its own item.
        for (final WidgetItem item : items) {
            addOption(item.getName(), item.getAmountText(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (itemSelectListener != null) {
                        itemSelectListener.onItemSelected(item);
                    }
                }
            });
        }
    }

    public void setOnItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }
}
