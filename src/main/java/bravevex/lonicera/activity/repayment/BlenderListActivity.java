/*
 * Shows the current account book's blenders as a list of names with receivable and payable
 * amounts, and lets the user sort, add, rename and hide them. onPageRefresh reloads the shared
 * blenders list from the backup database through BlenderDao, applies the chosen sortType, and
 * switches between the list and an empty view. BlenderAdapter renders that same list using the
 * currencyCode resolved in onCreate. Add, rename and delete go through dialogs held in fields,
 * write to the database, then call refreshAll(true). Deleting only marks a blender invisible, and
 * adding or renaming onto a hidden name reuses or removes that hidden row instead of reporting a
 * duplicate.
 */
package bravevex.lonicera.activity.repayment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.BlenderDao;
import bravevex.lonicera.model.Blender;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

// 收款方列表界面
public class BlenderListActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repayment_blender_list);
        // The currency must be resolved before any row is drawn, because getView formats every
        // amount with currencyCode.
        this.loadCurrency();
        // initViews creates emptyView, listView and adapter, which onPageRefresh and
        // updateEmptyState dereference, so a refresh must not run before this call.
        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each dialog is dismissed and dropped so no window stays attached to a destroyed
        // activity; the null checks cover dialogs that were never opened.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Clearing first keeps repeated refreshes from stacking duplicate rows; a null or empty
        // result leaves the list empty and shows the empty view.
        blenders.clear();
        List<Blender> list = BlenderDao.getAll(getBackupDatabase());
        if (list != null && !list.isEmpty()) {
            blenders.addAll(list);
            // Re-sorting after every reload keeps the user's chosen order across refreshes; with
            // SortType.NONE no case matches and the DAO order stays.
            this.sortBlenders();
        }

        updateEmptyState();
    }

    // 加载用户当前设置的币种
    private void loadCurrency() {
        AccountBook accountBook = getCurrentAccountBook();
        // The account book's code is passed through CurrencyRepository and its code is kept for
        // MoneyFormatter in getView.
        currencyCode = CurrencyRepository.getByCode(getApplicationContext(), accountBook.currencyCode).code;
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitleText(getString(R.string.app_blender));

        ImageView sortIv = addIconAction(R.drawable.ic_sort_black_24dp, 0, null, getString(R.string.com_sort));
        sortIv.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        sortIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        sortIv.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onThrottledClick(View v) {
                int margin = DensityUtils.dpToPx(getApplicationContext(), 8);
                double screenWidth = getResources().getDisplayMetrics().widthPixels;
                // The popup is shifted right by 45% of the screen minus the margin and pulled up
                // over the title bar. Example: width 1080 px, margin 24 px gives x = 462, and the
                // width set below is 594, so the right edge lands at 1056, one margin from the
                // screen edge.
                sortPopup.showAsDropDown(getTitleView(), (int) (screenWidth * 0.45f - margin), -getTitleView().getHeight() + margin);
                sortPopup.getPopupWindow().update((int) (screenWidth * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        sortPopup = new PopupMenu(this);
        sortPopup.addItem(getString(R.string.repayment_blender_sort_receivable_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu item sorts the shared list in place and notifies the adapter directly,
                // since a sort alone does not go through onPageRefresh.
                sortType = Blender.SortType.RECEIVABLE_DESC;
                sortBlenders();
                adapter.notifyDataSetChanged();
            }
        });
        sortPopup.addItem(getString(R.string.repayment_blender_sort_receivable_asc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = Blender.SortType.RECEIVABLE_ASC;
                sortBlenders();
                adapter.notifyDataSetChanged();
            }
        });
        sortPopup.addItem(getString(R.string.repayment_blender_sort_payable_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = Blender.SortType.PAYABLE_DESC;
                sortBlenders();
                adapter.notifyDataSetChanged();
            }
        });
        sortPopup.addItem(getString(R.string.repayment_blender_sort_payable_asc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = Blender.SortType.PAYABLE_ASC;
                sortBlenders();
                adapter.notifyDataSetChanged();
            }
        });

        ImageView addIv = addIconAction(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addIv.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        addIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAddDialog();
            }
        });

        emptyView = (TextView) findViewById(R.id.empty_tv);
        // Tapping the empty hint opens the same add dialog as the title bar's add icon.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        listView = (ListView) findViewById(R.id.lv);
        View footerView = LayoutInflater.from(this).inflate(R.layout.repayment_blender_list_footer, null);
        // The footer is added before setAdapter, which older Android versions require for ListView
        // footers.
        listView.addFooterView(footerView);

        adapter = new BlenderAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Sorts blenders in place by the current sortType; an empty list returns early and NONE leaves
     * the order untouched.
     */
    private void sortBlenders() {
        if (blenders == null || blenders.isEmpty()) {
            return;
        }
        switch (sortType) {
            case RECEIVABLE_DESC:
                Collections.sort(blenders, new Comparator<Blender>() {
                    @Override
                    public int compare(Blender b1, Blender b2) {
                        // Negating Double.compare gives descending order. Example: receivables 5,
                        // -3, 10 become 10, 5, -3, and ascending gives -3, 5, 10.
                        return -Double.compare(b1.receivable, b2.receivable);
                    }
                });
                break;
            case RECEIVABLE_ASC:
                Collections.sort(blenders, new Comparator<Blender>() {
                    @Override
                    public int compare(Blender b1, Blender b2) {
                        return Double.compare(b1.receivable, b2.receivable);
                    }
                });
                break;
            case PAYABLE_DESC:
                Collections.sort(blenders, new Comparator<Blender>() {
                    @Override
                    public int compare(Blender b1, Blender b2) {
                        return -Double.compare(b1.payable, b2.payable);
                    }
                });
                break;
            case PAYABLE_ASC:
                Collections.sort(blenders, new Comparator<Blender>() {
                    @Override
                    public int compare(Blender b1, Blender b2) {
                        return Double.compare(b1.payable, b2.payable);
                    }
                });
                break;
        }
    }

    /**
     * Returns true when the new name is stored or unchanged and false only when a visible blender
     * already has that name, which the caller reports as a duplicate.
     */
    private boolean renameBlender(Blender blender, String newName) {
        SQLiteDatabase db = getBackupDatabase();

        // An unchanged name skips all database work and counts as success.
        if (newName.equals(blender.name)) {
            //不需要修改
            return true;
        }

        Blender existingBlender = BlenderDao.findByName(db, newName);
        if (existingBlender != null) {
            //新名字与已存在的名字重复
            if (Visibility.INVISIBLE == existingBlender.visibility) {
                //如果该标签是隐藏状态，删除该标签
                BlenderDao.delete(getBackupDatabase(), existingBlender.id);
            } else {
                //如果该标签不是隐藏状态，不允许重命名
                return false;
            }
        }

        // Both the in-memory object and its row get the new name; the list is reloaded by the
        // caller through refreshAll.
        blender.name = newName;
        BlenderDao.update(db, blender);

        return true;
    }

    /**
     * Inserts a new blender, or makes a hidden one with the same name visible again so its
     * existing row and id are reused; returns false only when the name belongs to a visible
     * blender.
     */
    private boolean addBlender(String newName) {
        SQLiteDatabase db = getBackupDatabase();

        Blender existingBlender = BlenderDao.findByName(db, newName);
        if (existingBlender == null) {
            //新增
            BlenderDao.insert(db, new Blender(db, newName));
        } else {
            if (Visibility.INVISIBLE == existingBlender.visibility) {
                //将隐藏状态的标签改为可见
                existingBlender.visibility = Visibility.VISIBLE;
                BlenderDao.update(db, existingBlender);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The row is not removed, only marked INVISIBLE, which lets addBlender later restore it and
     * renameBlender delete it on a name clash.
     */
    private void hideBlender(Blender blender) {
        BlenderDao.updateVisibility(getBackupDatabase(), blender.id, Visibility.INVISIBLE);
    }

    private void updateEmptyState() {
        // The adapter is notified only when rows exist; when the list is empty the ListView is
        // hidden, so it is not redrawn.
        if (blenders.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * A previous action sheet is closed first so at most one is showing; the new one captures this
     * row's blender for its rename and delete actions.
     */
    private void showItemMenu(final Blender blender) {
        if (actionSheet != null) {
            actionSheet.dismiss();
        }
        actionSheet = new ListDialog2(this);
        actionSheet.setCancelable(true);
        actionSheet.setCanceledOnTouchOutside(true);
        actionSheet.setTitle(blender.name);
        actionSheet.addItem(getString(R.string.com_rename), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showRenameDialog(blender);
            }
        });
        actionSheet.addItem(getString(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDeleteDialog(blender);
            }
        });
        actionSheet.show();
    }

    /**
     * inputDialog is shared by the add and rename dialogs, so opening either one closes whichever
     * is still on screen.
     */
    public void showAddDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.repayment_add_blender);
        InputFilter[] fs = new InputFilter[1];
        // Names are capped at 64 characters as typed.
        fs[0] = new InputFilter.LengthFilter(64);
        inputDialog.setFilters(fs);
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = inputDialog.getInputText();
                // Empty input keeps the dialog open with a hint instead of writing a blank name.
                if (TextUtils.isEmpty(newName)) {
                    showToastRes(R.string.repayment_input_blender_hint);
                    return;
                }
                // A visible duplicate keeps the dialog open so the user can change the name.
                if (!addBlender(newName)) {
                    showToast(getString(R.string.repayment_blender_name_exists));
                    return;
                }

                inputDialog.dismiss();
                showToast(getString(R.string.com_added));
                refreshAll(true);
            }
        });
        inputDialog.show();
    }

    public void showDeleteDialog(final Blender blender) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(blender.name);
        deleteDialog.setMessage(getString(R.string.repayment_delete_blender_message));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button hides the blender rather than removing its row, then reloads
                // the page.
                deleteDialog.dismiss();
                hideBlender(blender);
                showToastRes(R.string.com_deleted);
                refreshAll(true);
            }
        });
        deleteDialog.show();
    }

    public void showRenameDialog(final Blender blender) {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.com_rename);
        InputFilter[] fs = new InputFilter[1];
        fs[0] = new InputFilter.LengthFilter(64);
        inputDialog.setFilters(fs);
        // The field starts with the current name and the cursor at its end, so submitting without
        // edits hits the unchanged-name path in renameBlender.
        ViewUtils.setTextAndSelectEnd(inputDialog.getEditText(), blender.name);
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = inputDialog.getInputText();

                if (TextUtils.isEmpty(newName)) {
                    showToastRes(R.string.repayment_input_blender_hint);
                    return;
                }

                if (!renameBlender(blender, newName)) {
                    showToast(getString(R.string.repayment_blender_name_exists));
                    return;
                }

                inputDialog.dismiss();
                refreshAll(true);
                showToast(getString(R.string.com_updated));
            }
        });
        inputDialog.show();
    }

    /**
     * Set once in onCreate and read by the adapter for every amount.
     */
    private String currencyCode;
    private TextView emptyView;
    private ListView listView;
    private BaseAdapter adapter;

    private ListDialog2 actionSheet;
    private ConfirmDialog deleteDialog;
    private EditDialog inputDialog;

    /**
     * Starts as NONE, so rows keep the DAO order until the user picks an option from the sort
     * menu.
     */
    private Blender.SortType sortType = Blender.SortType.NONE;
    /**
     * Shared list that onPageRefresh fills, sortBlenders reorders and BlenderAdapter reads; it is
     * never null.
     */
    private List<Blender> blenders = new ArrayList<Blender>();
    private PopupMenu sortPopup;

    /**
     * Adapter over the shared blenders list; getItemId returns the row position, not the blender
     * id.
     */
    private class BlenderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return blenders.size();
        }

        @Override
        public Object getItem(int position) {
            return blenders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is; its text, colors and listeners are all reset below
            // for the current position.
            if (convertView == null) {
                convertView = LayoutInflater.from(BlenderListActivity.this).inflate(R.layout.repayment_blender_list_item, null);
            }

            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView receivableTv = (TextView) convertView.findViewById(R.id.receivable_tv);
            TextView payableTv = (TextView) convertView.findViewById(R.id.payable_tv);

            final Blender blender = blenders.get(position);
            nameTv.setText(blender.name);
            receivableTv.setText(MoneyFormatter.format(getApplicationContext(), blender.receivable, 2, currencyCode));
            payableTv.setText(MoneyFormatter.format(getApplicationContext(), blender.payable, 2, currencyCode));

            // Zero or positive receivable shows green and negative shows red; payable uses the
            // opposite colors, so a positive payable is red.
            if (blender.receivable >= 0) {
                receivableTv.setTextColor(getResources().getColor(R.color.green));
            } else {
                receivableTv.setTextColor(getResources().getColor(R.color.red));
            }
            if (blender.payable >= 0) {
                payableTv.setTextColor(getResources().getColor(R.color.red));
            } else {
                payableTv.setTextColor(getResources().getColor(R.color.green));
            }

            // Listeners are set on every call, not only on inflation, so a recycled row opens or
            // edits its current blender rather than the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the repayment list filtered by this blender's id.
                    ActivityNavigator.openRepaymentList(BlenderListActivity.this, null, blender.id);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemMenu(blender);
                    // Returning true consumes the long press so it does not also fire the click
                    // that opens the repayment list.
                    return true;
                }
            });

            return convertView;
        }
    }

}
