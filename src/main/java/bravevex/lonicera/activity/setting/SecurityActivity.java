/*
 * Security settings list with two rows: a switch to use a passcode and an entry to change it.
 * Tapping a row starts one of the passcode screens, and onActivityResult acts on what comes back,
 * keyed by three request codes. The adapter reads isPasscodeEnabled each time a row is drawn, so
 * after a result or refreshItems, notifyDataSetChanged is enough to update the switch and whether
 * the change row is enabled.
 */
package bravevex.lonicera.activity.setting;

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

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.AppNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.util.DensityUtils;

/**
 * 安全设置界面
 */
public class SecurityActivity extends TitleActivity {

    /**
     * 设置项
     */
    private class SecurityItem {
        /**
         * 标题
         */
        public String title;
        /**
         * 描述信息
         */
        public String note;

        /**
         * 是否是开关
         */
        public boolean checked;
        /**
         * 开关是否打开
         */
        public boolean switchedOn;

        /**
         * @param title 设置项标题
         * @param note  描述信息
         */
        public SecurityItem(String title, String note) {
            this.title = title;
            this.note = note;
            this.switchedOn = false;
        }
    }

    private List<SecurityItem> items = new ArrayList<SecurityItem>();
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Row titles double as row identifiers: getView compares each item's title with these labels
     * to decide how the row behaves.
     */
    private String useLabel;
    private String changeLabel;

    /**
     * Request codes for results from the passcode screens: verify before turning the lock off, set
     * a new passcode, and verify before changing it.
     */
    private int requestCodeVerify = 100;
    private int requestCodeSetPasscode = 200;
    private int requestCodeChangePasscode = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_security);
        loadItems();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPageEnd(this, getString(R.string.stat_setting_secure));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onPageStart(this, getString(R.string.stat_setting_secure));
    }

    /**
     * Rebuilds the rows from scratch, which also re-reads the labels and the switch state, then
     * redraws the list.
     */
    @Override
    public void refreshItems() {
        super.refreshItems();
        items.clear();
        loadItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A verified passcode turns the lock off and clears the stored value.
        if (requestCode == requestCodeVerify && resultCode == RESULT_OK) {
            getPreferences().setPasscodeEnabled(false);
            getPreferences().setPasscode(null);
        } else if (requestCode == requestCodeSetPasscode && resultCode == RESULT_OK) {
            //return from set passcode.
        } else {
            // Changing takes two steps: once the current passcode is verified, the set screen is
            // started with requestCodeSetPasscode. Nothing has changed yet at this point, so the
            // list is not redrawn.
            if (requestCode == requestCodeChangePasscode && resultCode == RESULT_OK) {
                AppNavigator.startPasscodeSetForResult(this, null, requestCodeSetPasscode);
            }
            // Results that are not RESULT_OK, and the change-step result, return before the redraw
            // below.
            return;
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * 准备加载设置列表项
     */
    private void loadItems() {
        useLabel = getString(R.string.setting_security_use_passcode);
        changeLabel = getString(R.string.setting_security_change_passcode);

        SecurityItem useItem = new SecurityItem(useLabel, getString(R.string.setting_security_use_passcode_note));
        // checked marks a row that shows the switch icon, and only the use row has one.
        useItem.checked = true;
        useItem.switchedOn = getPreferences().isPasscodeEnabled();

        SecurityItem changeItem = new SecurityItem(changeLabel, null);
        changeItem.checked = false;

        items.add(useItem);
        items.add(changeItem);
    }

    /**
     * 初始化UI界面
     */
    private void initViews() {
        setTitle(R.string.setting_security);
        setAddEnabled(false);
        listView = (ListView) findViewById(R.id.security_lv);
        adapter = new SecurityAdapter();
        listView.setAdapter(adapter);
    }

    private class SecurityAdapter extends BaseAdapter {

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
            if (convertView == null) {
                // Rows are recycled through convertView, so the change branch sets or clears its
                // click listener on every draw rather than relying on the view's earlier state.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.setting_security_list_item, null);
            }
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView noteTv = (TextView) convertView.findViewById(R.id.note_tv);
            final ImageView checkIv = (ImageView) convertView.findViewById(R.id.check_iv);
            final SecurityItem item = items.get(position);
            nameTv.setText(item.title);
            // With the lock off, the change row is greyed out and its listener removed, so a
            // recycled view cannot keep an earlier listener.
            if (item.title.equals(changeLabel)) { //“更改密码”项
                if (getPreferences().isPasscodeEnabled()) { //启用了密码，“更改密码”有效
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppNavigator.startPasscodeEnterForResult(SecurityActivity.this, requestCodeChangePasscode);
                        }
                    });
                    convertView.setEnabled(true);
                    nameTv.setTextColor(getResources().getColor(R.color.setting_text_normal));
                } else { //未启用密码，“更改密码”无效
                    convertView.setEnabled(false);
                    nameTv.setTextColor(getResources().getColor(R.color.setting_text_diabled));
                    convertView.setOnClickListener(null);
                }

            } else if (item.title.equals(useLabel)) { //“使用密码”项
                // The switch state is re-read on every draw, which is how results from the
                // passcode screens reach this row.
                item.switchedOn = getPreferences().isPasscodeEnabled();
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turning the lock off needs the current passcode first. Turning it on
                        // opens the set screen directly, without a request code.
                        if (getPreferences().isPasscodeEnabled()) { //使用密码，关闭密码前要验证
                            AppNavigator.startPasscodeEnterForResult(SecurityActivity.this, requestCodeVerify);
                        } else { //未启用密码，打开密码
                            AppNavigator.startPasscodeSet(SecurityActivity.this, null);
                        }
                    }
                });
            }

            // Without a note, the title gets 6 dp of padding above and below. With a note, that
            // padding is removed and the note line shows instead.
            int padding = DensityUtils.dpToPx(getApplicationContext(), 6.0F);
            if (TextUtils.isEmpty(item.note)) {
                noteTv.setVisibility(View.GONE);
                nameTv.setPadding(0, padding, 0, padding);
            } else {
                noteTv.setVisibility(View.VISIBLE);
                noteTv.setText(item.note);
                nameTv.setPadding(0, 0, 0, 0);
            }
            if (item.checked) {
                checkIv.setVisibility(View.VISIBLE);
            } else {
                checkIv.setVisibility(View.GONE);
            }
            // switchedOn picks between the on and off check drawables.
            checkIv.setImageResource(item.switchedOn ? R.drawable.abc_btn_check_to_on_mtrl_015:R.drawable.abc_btn_check_to_on_mtrl_000);
            return convertView;
        }
    }
}
