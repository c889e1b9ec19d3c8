/*
 * Scrolls a ListView so a given position ends up at the bottom. It selects the position first,
 * then, after a second posted delay, aligns the last visible child's bottom with the list's padded
 * bottom edge.
 */
package bravevex.lonicera.ai.asst;

import android.view.View;
import android.widget.ListView;

import bravevex.lonicera.util.TaskUtils;

public class ScrollToBottomTask implements Runnable {
    private final ListView listView;
    private final int position;

    public ScrollToBottomTask(ListView listView, int position) {
        this.listView = listView;
        this.position = position;
    }


    @Override
    public void run() {
        listView.setSelection(position);
        TaskUtils.postDelayed(326, 50, new Runnable() {
            @Override
            public void run() {
                int lastVisibleChildIndex = listView.getChildCount();
                if (lastVisibleChildIndex != 0) {
                    View child = listView.getChildAt(lastVisibleChildIndex - 1);
                    if (child != null) {
                        // Example: height 1000, top padding 0, bottom padding 20 and a 300px child
                        // give an offset of 680, so the row ends at 980.
                        int offsetY = listView.getHeight() - listView.getPaddingTop() - listView.getPaddingBottom() - child.getHeight();
                        listView.setSelectionFromTop(position, offsetY);
                    }
                }
            }
        });
    }
}
