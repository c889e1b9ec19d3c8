/*
 * Shows every locally stored tag in a list with check marks for picking several at once. Tags are
 * loaded synchronously from the database in the constructor, before the views are built. Each
 * Tag's mChecked field holds its selection, so the dialog and any caller of getTags share one
 * state. Tapping a row flips mChecked and redraws its check mark. The caller supplies the done
 * button's action and reads the choice through getSelecteds or hasSelected.
 */
package bravevex.lonicera.activity.transactions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.Tag;
import bravevex.lonicera.data.db.TagDao;
import bravevex.lonicera.widget.TitleDialog;

public class TagDialog extends TitleDialog {

    private TextView doneTV;
    private ListView lv;
    private List<Tag> data = new ArrayList<Tag>();
    private BaseAdapter adapter;

    private SQLiteDatabase database;

    public TagDialog(Context context, int theme, SQLiteDatabase database) {
        super(context, theme);
        this.database = database;
        initData();
        initView();
    }

    public TagDialog(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
        initData();
        initView();
    }

    public TagDialog(Context context, boolean cancelable, OnCancelListener cancelListener, SQLiteDatabase database) {
        super(context, cancelable, cancelListener);
        this.database = database;
        initData();
        initView();
    }

    private void initView() {
        this.setTitle(R.string.app_tags);
        setContentView(R.layout.transaction_tag_dialog);

        doneTV = (TextView) findViewById(R.id.done_tv);
        lv = (ListView) findViewById(R.id.list_lv);
        adapter = new DialogAdapter();
        lv.setAdapter(adapter);
    }

    private void initData() {
        // Runs on the calling thread; a null or empty result leaves the list empty.
        List<Tag> tags = TagDao.getAll(database);
        if (tags != null && !tags.isEmpty()) {
            data.addAll(tags);
        }
    }

    /**
     * Each overload replaces the done label and its click handler; neither closes the dialog by
     * itself.
     */
    public void setDoneButton(CharSequence text, View.OnClickListener listener) {
        doneTV.setText(text);
        doneTV.setOnClickListener(listener);
    }

    public void setDoneButton(int textId, View.OnClickListener listener) {
        doneTV.setText(textId);
        doneTV.setOnClickListener(listener);
    }

    public void setSelection(int position) {
        lv.setSelection(position);
    }

    /**
     * Returns a new list, in display order, holding the same Tag objects rather than copies.
     */
    public List<Tag> getSelecteds() {
        List<Tag> selecteds = new ArrayList<Tag>();
        for (int i = 0; i < data.size(); i++) {
            Tag tag = data.get(i);
            if (tag.mChecked) {
                selecteds.add(tag);
            }
        }
        return selecteds;
    }

    /**
     * Only adds checks: tags already checked stay checked, and every tag with a matching id is
     * marked.
     */
    public void setSelected(long tagId) {
        for (int i = 0; i < data.size(); i++) {
            Tag tag = data.get(i);
            if (tag.id == tagId) {
                tag.mChecked = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the internal list, so changes to it or to its tags show in the dialog after
     * notifyDataSetChanged.
     */
    public List<Tag> getTags() {
        return data;
    }

    /**
     * Stops scanning at the first checked tag.
     */
    public boolean hasSelected() {
        boolean hasSelected = false;
        for (int i = 0; i < data.size(); i++) {
            Tag tag = data.get(i);
            if (tag.mChecked) {
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    private class DialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.transaction_tag_dialog_item, null);
            }

            final Tag tag = data.get(position);
            TextView nameTV = (TextView) v.findViewById(R.id.tag_tv);
            final ImageView checkIV = (ImageView) v.findViewById(R.id.check_iv);
            nameTV.setText(tag.name);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click updates only this row's icon and does not notify the adapter. The
                    // state lives in the Tag, so a later getView draws it the same way.
                    tag.mChecked = !tag.mChecked;
                    if (tag.mChecked) {
                        checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                        checkIV.setColorFilter(getContext().getResources().getColor(R.color.transaction_check_tint_on));
                    } else {
                        checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                        checkIV.setColorFilter(getContext().getResources().getColor(R.color.transaction_check_tint_off));
                    }
                }
            });
            // Rows are recycled, so the icon is reset from mChecked on every bind rather than kept
            // from the previous tag.
            if (tag.mChecked) {
                checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                checkIV.setColorFilter(getContext().getResources().getColor(R.color.transaction_check_tint_on));
            } else {
                checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                checkIV.setColorFilter(getContext().getResources().getColor(R.color.transaction_check_tint_off));
            }
            return v;
        }
    }

}
