/*
 * Lists the active merchants from the backup database and lets the user add, rename, merge, delete
 * and browse them. On this screen each Merchant's deleted flag is only the selection mark. The
 * adapter toggles it on tap or long-press, the selection helpers count and scan it, and
 * refreshViews switches the title, the rename and delete icons and the floating button between
 * normal and selection mode. Database changes are followed by refreshAll(true). The list itself is
 * reloaded in onPageRefresh, which refills merchants and then redraws.
 */
package bravevex.lonicera.activity.merchant;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;

public class MerchantActivity extends TitleActivity {

    private FloatingActionButton fab;

    private ListView listView;

    private ConfirmDialog deleteDialog;

    private EditDialog inputDialog;

    private ConfirmDialog mergeDialog;

    private BaseAdapter adapter;
    private TextView emptyTv;
    private ImageView editIv;
    private ImageView deleteIv;

    /**
     * This list backs the adapter and every selection helper. It is cleared and refilled in place
     * rather than reassigned.
     */
    private List<Merchant> merchants = new ArrayList<>();

    private void initViews() {
        setTitleText(getString(R.string.app_merchant) + " " + "(" + merchants.size() + ")");
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        removeTitleMenuItem(getString(R.string.app_settings));

        emptyTv = findViewById(R.id.empty_tv);
        emptyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        // The rename and delete icons start hidden and appear only in selection mode, which
        // refreshViews controls.
        editIv = addIconAction(R.drawable.ic_action_edit, -1, null, getString(R.string.com_rename));
        deleteIv = addIconAction(R.drawable.ic_action_trash, -1, null, getString(R.string.com_delete));

        editIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        editIv.setVisibility(View.GONE);
        deleteIv.setVisibility(View.GONE);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        listView = findViewById(R.id.lv);
        View footer = LayoutInflater.from(this).inflate(R.layout.merchant_list_footer, null);
        listView.addFooterView(footer);
        adapter = new MerchantAdapter();
        listView.setAdapter(adapter);
    }

    private void refreshViews() {
        // The adapter is notified only when there are rows to show. An empty list is hidden behind
        // the empty-state text, and tapping that text also opens the add dialog.
        if (merchants.size() > 0) {
            emptyTv.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyTv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        int selectedCount = getSelectedCount();
        // In selection mode the title becomes the bare selected count and the floating add button
        // is hidden. Rename is offered only when exactly one merchant is selected; for example,
        // with 2 selected the delete icon shows but the edit icon does not.
        if (selectedCount > 0) {
            setTitleText(getSelectedCount() + "");
            if (selectedCount == 1) {
                editIv.setVisibility(View.VISIBLE);
            } else {
                editIv.setVisibility(View.GONE);
            }
            deleteIv.setVisibility(View.VISIBLE);

            hideFab();
        } else {
            setTitleText(getString(R.string.app_merchant) + " " + "(" + merchants.size() + ")");
            editIv.setVisibility(View.GONE);
            deleteIv.setVisibility(View.GONE);

            showFab();
        }

        updateActionBar();
    }

    private void updateActionBar() {
        // The menu items are rebuilt on every refresh so they follow the current state. Select-all
        // appears only when merchants exist, and sync appears only when nothing is selected.
        clearTitleMenu();

        if (hasMerchants()) {
            addTitleMenuItem(getString(R.string.com_select_all), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item works as a toggle: when every merchant is already selected, it
                    // clears the selection instead.
                    if (isAllSelected()) {
                        clearSelection();
                    } else {
                        selectAll();
                    }
                    refreshViews();
                }
            });
        }

        if (canSync()) {
            addTitleMenuItem(getString(R.string.app_sync), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSync();
                }
            });
        }

        setMoreEnabled(true);
    }

    private void deleteSelectedMerchants() {
        List<Merchant> selectedMerchants = getSelectedMerchants();
        if (selectedMerchants == null || selectedMerchants.isEmpty()) {
            return;
        }

        // Each selected merchant is marked deleted in the database one at a time, with no database
        // transaction around the loop. The caller refreshes the screen afterwards.
        for (int i = 0; i < selectedMerchants.size(); i++) {
            Merchant merchant = selectedMerchants.get(i);
            MerchantDao.markDeleted(getBackupDatabase(), merchant.merchantId);
        }
    }

    private void showMergeDialog(final Merchant src, final Merchant dest) {
        if (mergeDialog != null) {
            mergeDialog.dismiss();
        }
        mergeDialog = new ConfirmDialog(this);
        mergeDialog.setCancelable(true);
        mergeDialog.setCanceledOnTouchOutside(true);

        mergeDialog.setTitle(R.string.merchant_merge_dialog_title);
        // The hint string receives the destination name, the source name and the destination name
        // again, each wrapped in bold and rendered as HTML.
        mergeDialog.setMessage(Html.fromHtml(getString(R.string.merchant_merge_dialog_hint,
                StringUtils.wrapBold(dest.name), StringUtils.wrapBold(src.name),
                StringUtils.wrapBold(dest.name))));

        mergeDialog.setDoneButton(R.string.com_merge, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeDialog.dismiss();
                mergeMerchants(src, dest);
            }
        });

        mergeDialog.show();
    }

    /**
     * Returns false only when an active merchant already has this name. An archived merchant with
     * the name is revived instead of a duplicate being inserted: adding a name that exists as
     * archived sets archived to false, updates that row and returns true.
     */
    private boolean addMerchant(String name) {
        SQLiteDatabase database = getBackupDatabase();

        Merchant sameMerchant = MerchantDao.findByName(database, name);
        if (sameMerchant == null) {
            Merchant merchant = new Merchant(MerchantDao.generateId(database), name);
            MerchantDao.insert(database, merchant);
        } else {
            if (sameMerchant.archived) {
                sameMerchant.archived = false;
                MerchantDao.update(database, sameMerchant);
            } else {
                return false;
            }
        }

        return true;
    }

    private void renameMerchant(String name) {
        SQLiteDatabase database = getBackupDatabase();

        // Renames the first selected merchant. Callers must make sure a selection exists, or
        // get(0) fails.
        Merchant srcMerchant = getSelectedMerchants().get(0);
        if (name.equals(srcMerchant.name)) {
            return;
        }

        Merchant destMerchant = MerchantDao.findByName(database, name);
        // If the name already belongs to an active merchant, the rename stops here and the user is
        // offered a merge instead. The archived case falls through to the rename below.
        if (destMerchant != null) {
            if (destMerchant.archived) {
                // an archived merchant with the same name is removed and its transactions moved over
                MerchantDao.deleteById(getBackupDatabase(), destMerchant.merchantId);
                TransactionDao.reassignMerchant(getBackupDatabase(), srcMerchant.merchantId,
                        destMerchant.merchantId);
            } else {
                showMergeDialog(srcMerchant, destMerchant);
                return;
            }
        }

        srcMerchant.name = name;
        // updateTime is stamped with the current wall-clock millis on every rename that gets this
        // far.
        srcMerchant.updateTime = System.currentTimeMillis();
        MerchantDao.update(database, srcMerchant);

        refreshAll(true);
    }

    private void mergeMerchants(Merchant src, Merchant dest) {
        // Deleting the source and reassigning its transactions run in one database transaction, so
        // both commit or neither does. endTransaction in the finally block rolls back if an
        // exception skips setTransactionSuccessful.
        getBackupDatabase().beginTransaction();
        try {
            MerchantDao.deleteById(getBackupDatabase(), src.merchantId);
            TransactionDao.reassignMerchant(getBackupDatabase(), dest.merchantId, src.merchantId);
            getBackupDatabase().setTransactionSuccessful();
        } finally {
            getBackupDatabase().endTransaction();
        }

        refreshAll(true);
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // The list is cleared before reloading, so a null or empty result from listActive leaves
        // an empty list and the empty state rather than stale rows.
        merchants.clear();
        List<Merchant> merchantList = MerchantDao.listActive(getBackupDatabase());
        if (merchantList != null && !merchantList.isEmpty()) {
            merchants.addAll(merchantList);
        }
        refreshViews();
    }

    /**
     * Counts the merchants whose deleted flag is set, which is the selection mark on this screen.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < merchants.size(); i++) {
            if (merchants.get(i).deleted) {
                count++;
            }
        }
        return count;
    }

    public List<Merchant> getSelectedMerchants() {
        List<Merchant> selectedList = new ArrayList<>();
        for (int i = 0; i < merchants.size(); i++) {
            Merchant merchant = merchants.get(i);
            if (merchant.deleted) {
                selectedList.add(merchant);
            }
        }

        return selectedList;
    }

    public void clearSelection() {
        for (int i = 0; i < merchants.size(); i++) {
            merchants.get(i).deleted = false;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Also returns true for an empty list, since no unselected merchant is found.
     */
    public boolean isAllSelected() {
        for (int i = 0; i < merchants.size(); i++) {
            if (!merchants.get(i).deleted) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        for (int i = 0; i < merchants.size(); i++) {
            merchants.get(i).deleted = true;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sync is offered only outside selection mode.
     */
    public boolean canSync() {
        return !hasSelection();
    }

    public boolean hasMerchants() {
        return merchants.size() > 0;
    }

    public boolean hasSelection() {
        for (int i = 0; i < merchants.size(); i++) {
            if (merchants.get(i).deleted) {
                return true;
            }
        }
        return false;
    }

    public void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);

        deleteDialog.setTitle(R.string.merchant_delete_dialog_title);
        // The message is formatted with the number of selected merchants.
        deleteDialog.setMessage(getString(R.string.merchant_delete_dialog_hint, getSelectedCount()));

        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteSelectedMerchants();
                showToastRes(R.string.com_deleted);
                refreshAll(true);
            }
        });
        deleteDialog.show();
    }

    public void showRenameDialog() {
        List<Merchant> selectedMerchants = getSelectedMerchants();
        if (selectedMerchants == null || selectedMerchants.isEmpty()) {
            return;
        }
        final Merchant selected = selectedMerchants.get(0);
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.com_rename);
        // Names are limited to 64 characters as they are typed.
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});

        ViewUtils.setTextAndSelectEnd(inputDialog.getEditText(), selected.name);

        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
                String name = inputDialog.getInputText().toString().trim();
                // The dialog is dismissed before validation, so an empty name only shows a hint
                // and the user has to reopen the dialog.
                if (TextUtils.isEmpty(name)) {
                    showToastRes(R.string.merchant_name_hint);
                    return;
                }

                // This is checked again when the user confirms, because renameMerchant reads the
                // first selected merchant and get(0) would fail on an empty selection.
                if (!hasSelection()) {
                    showToastRes(R.string.merchant_no_selected);
                    return;
                }

                renameMerchant(name);
            }
        });
        inputDialog.show();
    }

    public void showAddDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }

        inputDialog = new EditDialog(this, true);
        inputDialog.setTitle(R.string.merchant_add);
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});

        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
                String name = inputDialog.getInputText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToastRes(R.string.merchant_name_hint);
                    return;
                }

                // A false result means an active merchant with this name already exists and
                // nothing was written.
                if (addMerchant(name)) {
                    showToast(getString(R.string.merchant_add_success));
                    refreshAll(true);
                } else {
                    showToast(getString(R.string.merchant_name_exists));
                }
            }
        });
        inputDialog.show();
    }

    public void showFab() {
        // Skips when already visible and not fading out, so repeated refreshes don't restart the
        // entry animation.
        if (fab == null || fab.getVisibility() == View.VISIBLE && fab.isClickable()) {
            return;
        }
        fab.show();

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_in);
        anim.setDuration(200L);
        anim.setFillAfter(true);
        anim.setInterpolator(interpolator);
        fab.startAnimation(anim);

        fab.setClickable(true);
    }

    public void hideFab() {
        // The check is against GONE because the fab stays VISIBLE until the exit animation ends.
        if (fab == null || fab.getVisibility() == View.GONE) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_out);
        anim.setInterpolator(interpolator);
        anim.setDuration(200L);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fab is hidden only once the exit animation finishes, so it stays visible
                // while animating out. A show during the animation makes it clickable again and
                // keeps it.
                if (!fab.isClickable()) {
                    fab.hide();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fab.startAnimation(anim);

        // Clickable is cleared at once, so showFab treats the fab as hiding and onAnimationEnd can
        // tell whether a show happened in the meantime.
        fab.setClickable(false);
    }

    @Override
    public void onBackPressed() {
        // With a selection active, back first leaves selection mode instead of closing the screen.
        if (hasSelection()) {
            clearSelection();
            refreshViews();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each dialog is dismissed and dropped so none stays attached to the destroyed activity's
        // window.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }

        if (mergeDialog != null) {
            mergeDialog.dismiss();
            mergeDialog = null;
        }
    }

    /**
     * One interpolator is shared by both fab animations.
     */
    private static final Interpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();

    private class MerchantAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return merchants.size();
        }

        @Override
        public Object getItem(int position) {
            return merchants.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id; rows are not keyed by merchantId.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so the text, listeners and icon below are reset on every call
                // and a reused view never keeps another merchant's state.
                convertView = LayoutInflater.from(MerchantActivity.this).inflate(R.layout.merchant_list_item, null);
            }

            ImageView iconIv = convertView.findViewById(R.id.icon_iv);
            TextView titleTv = convertView.findViewById(R.id.title_tv);
            TextView contentTv = convertView.findViewById(R.id.content_tv);

            final Merchant merchant = merchants.get(position);
            titleTv.setText(merchant.name);

            // The count shown in the row comes from the merchant's sortOrder field.
            contentTv.setText(getString(R.string.app_transaction_count_of, merchant.sortOrder));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap toggles the mark. Otherwise it opens the transaction
                    // list filtered by this merchant's id and name.
                    if (hasSelection()) {
                        merchant.deleted ^= true;
                        refreshViews();
                    } else {
                        TransactionFilter filter = new TransactionFilter();
                        filter.name = merchant.name;
                        filter.merchantId = merchant.merchantId;
                        ActivityNavigator.openTransactions(MerchantActivity.this, filter);
                    }
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    merchant.deleted ^= true;
                    refreshViews();
                    // Returning true consumes the long press, so the tap handler does not also
                    // run. A long press on an unselected row therefore enters selection mode.
                    return true;
                }
            });

            // Selected rows show a checked icon with no tint. Other rows show the grey shop icon
            // tinted with the hint color.
            if (merchant.deleted) {
                iconIv.clearColorFilter();
                iconIv.setImageResource(R.drawable.ic_file_selected);
            } else {
                iconIv.setImageResource(R.drawable.ic_shop_grey600_48dp);
                iconIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
            }

            return convertView;
        }
    }

}
