/*
 * Settings screen that lists three fixed actions (CSV export, import from another app, and
 * clearing user data) in a ListView backed by the shared items list. initData fills items before
 * initView attaches OptionsAdapter, and tapping a row runs that item's own listener. Export opens
 * a directory chooser with request code ARC_FILE, and onActivityResult then writes the CSV on a
 * background task and remembers the folder. Clearing first asks for confirmation, then sends a
 * ClearDataRequest while a loading dialog is shown.
 */
package bravevex.lonicera.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.BackgroundTask;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.fs.FileListFragment;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.data.bean.UserData;
import bravevex.lonicera.data.export.ExportUtils;
import bravevex.lonicera.data.request.user.ClearDataRequest;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.OnIntervalClickListener;

/**
 * 数据中心
 *
 */
public class DataActivity extends TitleActivity {

    /**
     * Request code for the directory chooser; onActivityResult acts only when the returned code
     * matches it.
     */
    private static final int ARC_FILE = 101;

    private BaseAdapter adapter;
    /**
     * Rows shown by the list, filled once in initData and read by OptionsAdapter by position, so
     * their order is the on-screen order.
     */
    private List<Item> items = new ArrayList<Item>();
    private ListView lv;

    /**
     * Holds at most one confirmation dialog, so a new one can replace the old and onDestroy can
     * close it.
     */
    private ConfirmDialog clearDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_data);
        // initData runs before initView, so items already holds every row when the adapter is
        // attached.
        initData();
        initView();
    }

    private void initView() {
        setTitle(R.string.setting_data);
        setMoreEnabled(false);

        lv = (ListView) findViewById(R.id.options_lv);
        adapter = new OptionsAdapter();
        lv.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page timing is reported as a pair: onPause ends what onResume starts, under the same
        // page name.
        StatManager.onPageStart(this, getString(R.string.stat_setting_data));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_setting_data));
    }

    private void initData() {
        items.add(new Item(getString(R.string.setting_export), getString(R.string.setting_export_note), false,
                false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs external storage; without it only a toast is shown and no chooser
                // opens.
                if (!KeyboardUtils.isSDcardAvailable()) {
                    showToastRes(R.string.fs_no_found_storage);
                } else {
                    // Resets the chooser's shared static filter to null before starting it, so a
                    // value left there by an earlier caller is not reused.
                    FileListFragment.fileFilter = null;
                    // Opens the chooser in directory mode at the last saved export path; the
                    // chosen folder comes back through onActivityResult with ARC_FILE.
                    PageRouter.jumpToFileChooserForResult(DataActivity.this, getResources()
                            .getString(R.string.export_title), FileType.DIRECTORY,
                            getPersonalizedPrefs().getExportPath(), ARC_FILE);
                }
            }
        }));

        items.add(new Item(getString(R.string.setting_import), getString(R.string.setting_import_note), false,
                false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToChooseImportApp(DataActivity.this);
            }
        }));

        items.add(new Item(getString(R.string.setting_data_clear), getString(R.string.setting_data_clear_note), false,
                false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearConfirmDialog();
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled choosers, empty result intents and request codes other than ARC_FILE are all
        // ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case ARC_FILE: {
                    // The chooser returns the chosen directory as a serializable File under the
                    // key "file"; without it there is nothing to export into.
                    final File file = (File) data.getSerializableExtra("file");
                    if (file == null) {
                        return;
                    }
                    Transport.execute(new BackgroundTask<Boolean>() {
                        @Override
                        public void onPreExecute() {
                            showLoadingDialogRes(R.string.export_processing);
                        }

                        private String getFileName() {
                            // The name is the fixed prefix, the current time as formatted by
                            // FormatUtils, and a .csv suffix.
                            return "my_transactions_" + FormatUtils.formatDate(System.currentTimeMillis()) + ".csv";
                        }

                        @Override
                        public Boolean doInBackground() {
                            File csv = new File(file, getFileName());
                            try {
                                // Exports from the backup database into the chosen folder; an
                                // IOException becomes a false result instead of propagating, so
                                // onPostExecute shows the failure toast.
                                ExportUtils.exportCSV(getApplicationContext(), getBackupDatabase(), csv.getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void onPostExecute(Boolean result) {
                            dismissLoadingDialog();
                            if (result) {
                                showToastRes(R.string.export_success);
                                // Only a successful export updates the saved path, so the next
                                // chooser opens in the folder that last worked.
                                getPersonalizedPrefs().setExportPath(file.getAbsolutePath());
                            } else {
                                showToastRes(R.string.export_failed);
                            }
                        }
                    }, 0);

                }
            }
        }
    }

    private void showClearConfirmDialog() {
        // Any earlier dialog is closed before a new one is built, so repeated taps leave a single
        // dialog on screen.
        if (clearDialog != null) {
            clearDialog.dismiss();
        }
        clearDialog = new ConfirmDialog(this);
        clearDialog.setTitle(R.string.app_alerts);
        clearDialog.setMessage(R.string.setting_data_clear_alert);
        clearDialog.setDoneButton(R.string.com_clear, new OnIntervalClickListener() {
            @Override
            public void onIntervalClick(View v) {
                // The confirmation closes first; clearUserData then shows its own loading dialog.
                clearDialog.dismiss();
                clearUserData();
            }
        });
        clearDialog.show();
    }

    private void clearUserData() {
        // The request carries the backup database plus the signed-in user's id, token and app
        // version code.
        ClearDataRequest req = new ClearDataRequest(this, getBackupDatabase());
        req.setUserId(getPrefs().getUserId());
        req.setToken(getPrefs().getUserToken());
        req.setVersionCode(KeyboardUtils.getVersionCode(getApplicationContext()));
        // The listener is an inner class of this request instance, so it is created through
        // req.new.
        req.setResponseListener(req.new UIBravevexResponseListener(this) {
            @Override
            protected void onResponse(int resultCode, UserData result) {
                // A non-OK result code and a null UserData both count as failure and only show the
                // failure toast.
                if (resultCode != ResultCode.RC_OK || result == null) {
                    showToastRes(R.string.setting_data_clear_failed);
                    return;
                }
                dismissLoadingDialog();
                showToastRes(R.string.setting_data_clear_success);
            }

            @Override
            protected void finallyResponse() {
                // Also dismisses the loading dialog from this callback; the failure branch in
                // onResponse returns without dismissing it.
                dismissLoadingDialog();
            }
        });
        showLoadingDialogRes(R.string.setting_data_clearing);
        Transport.send(req);
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog before the activity is destroyed keeps its window from outliving the
        // activity.
        if (clearDialog != null) {
            clearDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * One row: its title, an optional note, whether a check icon is shown and toggled, the current
     * check state, and the action run on tap.
     */
    private class Item {
        public String name;
        public String note;
        /**
         * Every row added in initData passes false here, so their check icons stay hidden and
         * isChecked is never flipped.
         */
        public boolean checkedEnabled;
        public boolean isChecked;
        public View.OnClickListener listener;

        public Item(String name, String note, boolean checkedEnabled, boolean isChecked,
                    View.OnClickListener listener) {
            this.name = name;
            this.note = note;
            this.checkedEnabled = checkedEnabled;
            this.isChecked = isChecked;
            this.listener = listener;
        }
    }

    private class OptionsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Recycled row views are reused; only new rows are inflated, and they get no parent.
            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.setting_options_list_item, null);
            }
            TextView nameTV = (TextView) v.findViewById(R.id.name_tv);
            final TextView noteTV = (TextView) v.findViewById(R.id.note_tv);
            final ImageView checkIV = (ImageView) v.findViewById(R.id.check_iv);

            final Item item = items.get(position);
            nameTV.setText(item.name);
            noteTV.setText(item.note);
            // An empty or null note hides the note line, so the row shows only its name.
            if (TextUtils.isEmpty(item.note)) {
                noteTV.setVisibility(View.GONE);
            } else {
                noteTV.setVisibility(View.VISIBLE);
            }

            if (!item.checkedEnabled) {
                checkIV.setVisibility(View.GONE);
            } else {
                checkIV.setVisibility(View.VISIBLE);
            }

            // Set on every bind because a recycled view may have shown another row; it captures
            // this position's item and icon.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checkable rows flip isChecked and swap the icon before the item's own
                    // listener runs, so that listener sees the new state.
                    if (item.checkedEnabled) {
                        item.isChecked = !item.isChecked;
                        if (item.isChecked) {
                            checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                        } else {
                            checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                        }
                    }
                    if (item.listener != null) {
                        item.listener.onClick(v);
                    }
                }
            });

            // The icon is redrawn from isChecked on each bind so a recycled view does not keep the
            // previous row's icon.
            if (item.checkedEnabled) {
                if (item.isChecked) {
                    checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                } else {
                    checkIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                }
            }

            return v;
        }
    }

}
