/*
 * A dialog lists every account book and lets the user check or uncheck each one. Selection lives
 * in the selected flag of the AccountBook objects in data. initData seeds those flags from the
 * sync settings, the setters overwrite them, and the getters read them back. A tap on a row first
 * applies the minimum count and single-selection rules, then flips the flag and redraws that row's
 * check icon. The caller supplies the done button's text and listener and reads the selection from
 * there.
 */
package bravevex.lonicera.activity.accountbook;

import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.widget.TitleDialog;

public class AccountBookSelectDialog extends TitleDialog {

    private TextView doneTV;
    private ListView lv;

    /**
     * These are the DAO's objects themselves, so selection is written straight into them, and
     * getAccountBooks returns this same list.
     */
    private List<AccountBook> data = new ArrayList<>();
    private BaseAdapter adapter;

    private BaseActivity activity;
    private SQLiteDatabase database;

    public AccountBookSelectDialog(BaseActivity activity, SQLiteDatabase database) {
        super(activity);
        this.activity = activity;
        this.database = database;

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // initData runs first so the list is filled before initView attaches the adapter.
        initData();
        initView();
    }

    /**
     * 0 turns the check off. Otherwise a tap that would uncheck a book is refused while the
     * checked count is at most minCount.
     */
    private int minCount;

    private void initView() {
        setTitle(R.string.accountbook_selected_use);
        setContentView(R.layout.accountbook_select_dialog);
        doneTV = (TextView) findViewById(R.id.done_tv);
        lv = (ListView) findViewById(R.id.list_lv);

        adapter = new DialogAdapter();
        lv.setAdapter(adapter);
    }

    private void initData() {
        data.clear();

        List<AccountBook> accountBooks = AccountBookDao.listAll(database);
        if (accountBooks != null && !accountBooks.isEmpty()) {
            data.addAll(accountBooks);
        }

        List<String> unCommonIds = activity.getSyncSettings().getUnCommonAccountBookIds();
        for (int i = 0; i < data.size(); ++i) {
            AccountBook accountBook = data.get(i);
            // A null or empty uncommon list checks every book; otherwise only books not on that
            // list start checked.
            if (unCommonIds == null || unCommonIds.isEmpty() || !unCommonIds.contains(accountBook.id)) {
                accountBook.selected = true;
            } else {
                accountBook.selected = false;
            }
        }
    }


    /**
     * 1, the default, lets any number of books be checked; 0 keeps one book checked at a time.
     */
    private int selectionMode = 1;

    /**
     * This only changes how later taps behave; books already checked stay checked.
     */
    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Checks exactly the books with these ids; a null or empty list checks every book.
     */
    public void setSelectedIds(List<String> ids) {
        for (int i = 0; i < data.size(); ++i) {
            AccountBook accountBook = data.get(i);
            accountBook.selected = ids == null || ids.isEmpty() || ids.contains(accountBook.id);
        }
        // Rows are redrawn so their icons match the new flags.
        adapter.notifyDataSetChanged();
    }

    /**
     * Ids come back in list order, and the list is empty when nothing is checked.
     */
    public List<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < data.size(); ++i) {
            if (data.get(i).selected) {
                ids.add(data.get(i).id);
            }
        }
        return ids;
    }

    //设置至少必须选中多少个帐簿
    public void setMinSelectCount(int minCount) {
        // This is enforced only on taps in the list; the setters here do not check it.
        this.minCount = minCount;
    }


    public void setDoneButton(CharSequence text, View.OnClickListener l) {
        doneTV.setText(text);
        // Each call replaces the previous listener. Tapping the button does not dismiss the
        // dialog.
        doneTV.setOnClickListener(l);
    }

    public void setDoneButton(int text, View.OnClickListener l) {
        doneTV.setText(text);
        doneTV.setOnClickListener(l);
    }

    public void setSelection(int selection) {
        // Scrolls the list so the given position is shown.
        lv.setSelection(selection);
    }

    //获取列表中未选中的账本
    public List<AccountBook> getUnSelecteds() {
        List<AccountBook> result = new ArrayList<>();
        for (int i = 0; i < data.size(); ++i) {
            AccountBook accountBook = data.get(i);
            if (!accountBook.selected) {
                result.add(accountBook);
            }
        }
        return result;
    }

    //获取列表中被选中的账本，只会获取第一个
    public AccountBook getSelected() {
        for (int i = 0; i < data.size(); ++i) {
            AccountBook accountBook = data.get(i);
            if (accountBook.selected) {
                return accountBook;
            }
        }
        return null;
    }

    //获取列表中被选中的账本数
    public int getSelectedCount() {
        int result = 0;
        for (int i = 0; i < data.size(); ++i) {
            AccountBook accountBook = data.get(i);
            if (accountBook.selected) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Checks the matching book without clearing the others, even in single-selection mode; an
     * unknown id changes nothing.
     */
    public void setSelected(String accountBookId) {
        for (int i = 0; i < data.size(); ++i) {
            AccountBook accountBook = data.get(i);
            if (accountBook.id.equals(accountBookId)) {
                accountBook.selected = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public List<AccountBook> getAccountBooks() {
        return data;
    }

    //是否有被选中的账簿
    public boolean hasSelected() {
        for (int i = 0; i < data.size(); ++i) {
            AccountBook accountBook = data.get(i);
            if (accountBook.selected) {
                return true;
            }
        }
        return false;
    }


    /**
     * Callers that change books from getAccountBooks call this to redraw the rows.
     */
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
            View view = convertView;
            if (view == null) {
                // Views are reused, so the listener and icon below are set again on every bind.
                view = LayoutInflater.from(getContext()).inflate(R.layout.accountbook_select_dialog_item, null);
            }

            final AccountBook accountBook = data.get(position);

            final TextView nameTV = (TextView) view.findViewById(R.id.tag_tv);
            final ImageView checkIV = (ImageView) view.findViewById(R.id.check_iv);
            nameTV.setText(accountBook.name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With minCount 1 and a single checked book, tapping that book shows the toast
                    // and it stays checked.
                    if (accountBook.selected && minCount > 0 && getSelectedCount() <= minCount) {
                        Toast.makeText(getContext(), getContext().getString(R.string.accountbook_min_select_count, minCount), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // In mode 0, tapping an unchecked book clears all flags first, then the toggle
                    // below checks it. The full refresh redraws the other rows' icons.
                    if (selectionMode == 0 && !accountBook.selected) {
                        for (int i = 0; i < data.size(); ++i) {
                            data.get(i).selected = false;
                        }
                        notifyDataSetChanged();
                    }
                    accountBook.selected = !accountBook.selected;
                    if (accountBook.selected) {
                        // Only this row's icon is changed directly, without a full refresh.
                        checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                    } else {
                        checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                    }
                }
            });

            // The icon is set from the flag so a reused view does not keep the previous book's
            // state.
            if (accountBook.selected) {
                checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            } else {
                checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            }

            return view;
        }
    }


}
