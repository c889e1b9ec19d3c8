/*
 * Opens the activity's choice dialog with the cat_category_title_more string array and routes the
 * pick to a new MenuCallback, which reaches the activity back through this listener's activity
 * field.
 */
package bravevex.lonicera.activity.category;


import bravevex.lonicera.R;
import android.view.View;
import android.widget.ImageView;


public class MoreClickListener implements View.OnClickListener {

    public final CategoryActivity activity;
    public final ImageView anchor;

    public MoreClickListener(CategoryActivity activity, ImageView anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View view) {
        activity.showChoiceDialog(null,
                activity.getResources().getStringArray(R.array.cat_category_title_more), new MenuCallback(this));
    }

}
