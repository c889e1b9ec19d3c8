/*
 * Shows a list of apps whose exported records can be imported and opens the import screen for the
 * tapped one. initData fills the list once with seven ImportApp entries. Each entry is built from
 * an icon, a raw resource, the expected file suffix (csv or xls) and a translator given the backup
 * database. AppAdapter renders the list, and a tap on a row passes that row's ImportApp to
 * PageRouter.jumpToImportApp.
 */
package bravevex.lonicera.activity.importdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.importer.ImportApp;
import bravevex.lonicera.data.importer.cn.zzm.account.ZZMTranslator;
import bravevex.lonicera.data.importer.com.ea.view.EATranslator;
import bravevex.lonicera.data.importer.com.mymoney.MymoneyTranslator;
import bravevex.lonicera.data.importer.com.qeeniao.mobile.kdjz.QeeniaoTranslator;
import bravevex.lonicera.data.importer.com.sevendosoft.tools.everydayaccount.EverydayTranslator;
import bravevex.lonicera.data.importer.com.talicai.timiclient.TimiTranslator;
import bravevex.lonicera.data.importer.com.wacai365.WacaiTranslator;
import bravevex.lonicera.stat.StatManager;

/**
 * 选择导入APP
 */
public class ChooseImportAppActivity extends TitleActivity {
    private ListView lv;
    private BaseAdapter adapter;
    /**
     * Filled only by initData, before the adapter is attached; list order is display order.
     */
    private List<ImportApp> data = new ArrayList<ImportApp>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_choose_app);
        initData();
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_setting_data_import));
    }


    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_setting_data_import));
    }


    /**
     * Seven fixed entries: the first four expect csv files and the last three expect xls. Each
     * translator is constructed with the application context and getBackupDatabase().
     */
    private void initData() {
        data.add(new ImportApp(getApplicationContext(), R.drawable.app_zzm, R.raw.import_zzm, "csv", new ZZMTranslator(getApplicationContext(), getBackupDatabase())));
        data.add(new ImportApp(getApplicationContext(), R.drawable.app_ea, R.raw.import_ea, "csv", new EATranslator(getApplicationContext(), getBackupDatabase())));
        data.add(new ImportApp(getApplicationContext(), R.drawable.app_everyday, R.raw.import_everydayaccount, "csv", new EverydayTranslator(getApplicationContext(), getBackupDatabase())));
        data.add(new ImportApp(getApplicationContext(), R.drawable.app_timi, R.raw.import_timi, "csv", new TimiTranslator(getApplicationContext(), getBackupDatabase())));
        data.add(new ImportApp(getApplicationContext(), R.drawable.app_mymoney, R.raw.import_mymoney, "xls", new MymoneyTranslator(getApplicationContext(), getBackupDatabase())));
        data.add(new ImportApp(getApplicationContext(), R.drawable.app_wacai, R.raw.import_wacai365, "xls", new WacaiTranslator(getApplicationContext(), getBackupDatabase())));
        data.add(new ImportApp(getApplicationContext(), R.drawable.app_qeeniao, R.raw.import_qeeniao, "xls", new QeeniaoTranslator(getApplicationContext(), getBackupDatabase())));
    }


    /**
     * Runs after initData, so the adapter sees the full list from its first layout.
     */
    private void initView() {
        setMoreEnabled(false);
        setTitle(R.string.setting_import);
        lv = (ListView) findViewById(R.id.app_lv);
        adapter = new AppAdapter();
        lv.setAdapter(adapter);
    }


    private class AppAdapter extends BaseAdapter {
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
            // The row position is used as the id. The list is never changed after initData, so ids
            // stay stable.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView passes one, else inflates
            // import_app_list_item.
            View v = null;
            if (convertView != null) {
                v = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                v = inflater.inflate(R.layout.import_app_list_item, null);
            }
            final ImportApp app = data.get(position);
            ImageView iconIV = (ImageView) v.findViewById(R.id.icon_iv);
            TextView nameTV = (TextView) v.findViewById(R.id.name_tv);
            iconIV.setImageResource(app.icon);
            nameTV.setText(app.name);
            // The listener is set again on every bind, so a recycled row opens the app now at this
            // position, not the one it showed before.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageRouter.jumpToImportApp(ChooseImportAppActivity.this, app);
                }
            });
            return v;
        }
    }
}
