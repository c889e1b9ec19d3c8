/*
 * Shows the About screen as a list of tappable rows: the installed version (tapping starts an
 * update check), a contact group number that is copied to the clipboard, and three rows that open
 * the service, privacy and VIP terms. onCreate fills the items list first, then binds it to the
 * ListView through AboutAdapter, and only then creates the UpdateChecker. The version row's
 * listener reads versionUpdater only when tapped, so the checker exists by then. Activity results
 * and permission results are forwarded to the checker, and its dialog is dismissed on destroy.
 */
package bravevex.lonicera.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.utils.ClipboardUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.versionupdate.UpdateChecker;

/**
 * 关于
 */
public class AboutActivity extends TitleActivity {

    private ListView listView;
    private BaseAdapter adapter;
    private UpdateChecker versionUpdater;

    /**
     * Rows in display order, filled once by initItems and read directly by AboutAdapter, so it
     * must be populated before the adapter is bound.
     */
    private List<AboutItem> items = new ArrayList<>();

    private void initView() {
        setTitle(R.string.setting_about);
        setMoreEnabled(false);

        listView = (ListView) findViewById(R.id.about_lv);
        adapter = new AboutAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Builds the five rows in display order. The version row's note is the installed version name,
     * and its badge flag comes from comparing version codes. Rows created with a null note show
     * only their title.
     */
    private void initItems() {
        AboutItem versionClickItem = new AboutItem(getString(R.string.app_version_number), KeyboardUtils.getVersionName(getApplicationContext()), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // versionUpdater is assigned in onCreate after initItems returns, so it is read
                // here only at tap time, never while the rows are being built.
                versionUpdater.checkUpdate();
            }
        });
        // The badge shows only when getServerVersionCode() is strictly greater than the installed
        // version code. Equal values mean no badge.
        boolean hasNew = getPreferenceManager().getServerVersionCode() > KeyboardUtils.getVersionCode(getApplicationContext());
        versionClickItem.hasNew = hasNew;
        items.add(versionClickItem);
        AboutItem item = new AboutItem(getString(R.string.setting_about_contact_qq_group),
                getString(R.string.setting_about_contact_qq_group_number), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the same string resource that the row shows as its note, then confirms
                // with a toast.
                ClipboardUtils.setText(getApplicationContext(), getString(R.string.setting_about_contact_qq_group_number));
                showToastRes(R.string.com_copied);
            }
        });
        items.add(item);

        items.add(new AboutItem(getString(R.string.setting_about_service_terms), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openUseTerms(AboutActivity.this);
            }
        }));
        items.add(new AboutItem(getString(R.string.setting_about_privacy), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openPrivacy(AboutActivity.this);
            }
        }));
        items.add(new AboutItem(getString(R.string.setting_about_vip_terms), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openVipTerms(AboutActivity.this);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result reaching this screen is passed on to the update checker, whatever
        // its request code.
        versionUpdater.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to the update checker as well, unfiltered by request
        // code.
        versionUpdater.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about);

        initItems();

        initView();

        // Until this line runs versionUpdater is null, which the check in onDestroy guards
        // against.
        versionUpdater = new UpdateChecker(AboutActivity.this, false, true);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any update dialog before the activity goes away. The null check covers a
        // destroy that happens before onCreate reached the checker.
        if (versionUpdater != null) {
            versionUpdater.dismissDialog();
        }

        super.onDestroy();
    }

    private class AboutAdapter extends BaseAdapter {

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the ListView offers no recycled view. A recycled view keeps
            // its old visibility, padding and listener, so every branch below sets them again.
            if (convertView == null) {
                convertView = LayoutInflater.from(AboutActivity.this).inflate(R.layout.setting_about_list_item, null);
            }

            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
            TextView newView = (TextView) convertView.findViewById(R.id.new_tv);
            TextView noteTv = (TextView) convertView.findViewById(R.id.note_tv);
            final AboutItem item = items.get(position);
            if (item.hasNew) {
                newView.setVisibility(View.VISIBLE);
            } else {
                newView.setVisibility(View.GONE);
            }
            nameView.setText(item.title);

            // A row whose note is null or empty hides the note view and pads the title 6dp top and
            // bottom. A row with a note removes that padding.
            int dp_6 = DensityUtils.dpToPx(getApplicationContext(), 6);
            if (TextUtils.isEmpty(item.note)) {
                noteTv.setVisibility(View.GONE);
                nameView.setPadding(0, dp_6, 0, dp_6);
            } else {
                noteTv.setVisibility(View.VISIBLE);
                noteTv.setText(item.note);
                nameView.setPadding(0, 0, 0, 0);
            }

            // A fresh listener is set on each bind because the view may come from another
            // position. It delegates to the item's own listener and does nothing when that is
            // null.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.clickListener != null) {
                        item.clickListener.onClick(view);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * One About row: a title, an optional note, a tap action and a badge flag. hasNew starts false
     * and is set only on the version row.
     */
    private class AboutItem {
        public String title;
        public String note;
        public View.OnClickListener clickListener;
        public boolean hasNew;

        public AboutItem(String title, String note, View.OnClickListener clickListener) {
            this.title = title;
            this.note = note;
            this.clickListener = clickListener;
        }

    }

}
