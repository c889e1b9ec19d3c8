/*
 * Runs one import from another bookkeeping app's export file. It receives an ImportApp in the
 * "app" extra, sets its translator by packageName, and fills the title, note and description from
 * it. Tapping the file field opens a file chooser for a result. The chooser is narrowed by a
 * static filter on FileListFragment that is set before the jump and cleared when the result
 * returns. The chosen path goes into the field, which enables the import button, and a click hands
 * that path and the translator to a DataImporter.
 */
package bravevex.lonicera.activity.importdata;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.fs.FileListFragment;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.data.importer.DataImporter;
import bravevex.lonicera.data.importer.ImportApp;
import bravevex.lonicera.data.importer.cn.zzm.account.ZZMTranslator;
import bravevex.lonicera.data.importer.com.ea.view.EATranslator;
import bravevex.lonicera.data.importer.com.mymoney.MymoneyTranslator;
import bravevex.lonicera.data.importer.com.qeeniao.mobile.kdjz.QeeniaoTranslator;
import bravevex.lonicera.data.importer.com.sevendosoft.tools.everydayaccount.EverydayTranslator;
import bravevex.lonicera.data.importer.com.talicai.timiclient.TimiTranslator;
import bravevex.lonicera.data.importer.com.wacai365.WacaiTranslator;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.OnIntervalClickListener;

/**
 * 导入指定记账APP
 */
public class ImportActivity extends TitleActivity {
    /**
     * Request code that onActivityResult matches for the file chooser result.
     */
    private static final int ARC_FILE = 102;
    private ImportApp app;
    private TextView nameTV;
    private TextView descTV;
    private TextView fileTV;
    private Button importBtn;
    /**
     * Holds the importer started by the latest button click, so onDestroy can release it.
     */
    private DataImporter importer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_app);
        initData();
        initView();
    }


    private void initData() {
        // The ImportApp arrives as a serialized extra. Its translator is then set here by matching
        // packageName against the seven supported apps, and setApp links the two.
        app = (ImportApp) getIntent().getSerializableExtra("app");
        if ("cn.zzm.account".equals(app.packageName)) {
            app.translator = new ZZMTranslator(getApplicationContext(), getBackupDatabase());
        } else if ("com.ea.view".equals(app.packageName)) {
            app.translator = new EATranslator(getApplicationContext(), getBackupDatabase());
        } else if ("com.sevendosoft.tools.everydayaccount".equals(app.packageName)) {
            app.translator = new EverydayTranslator(getApplicationContext(), getBackupDatabase());
        } else if ("com.talicai.timiclient".equals(app.packageName)) {
            app.translator = new TimiTranslator(getApplicationContext(), getBackupDatabase());
        } else if ("com.mymoney".equals(app.packageName)) {
            app.translator = new MymoneyTranslator(getApplicationContext(), getBackupDatabase());
        } else if ("com.wacai365".equals(app.packageName)) {
            app.translator = new WacaiTranslator(getApplicationContext(), getBackupDatabase());
        } else if ("com.qeeniao.mobile.kdjz".equals(app.packageName)) {
            app.translator = new QeeniaoTranslator(getApplicationContext(), getBackupDatabase());
        }
        app.translator.setApp(app);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The page name includes app.name, so each source app is counted as its own page; onPause
        // ends the same name.
        StatManager.onPageStart(this, getString(R.string.stat_setting_data_import_app, app.name));
    }


    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_setting_data_import_app, app.name));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FileListFragment.fileFilter is a static field, so it is cleared on every result,
        // cancelled or not, and does not stay in place for later file choosers.
        FileListFragment.fileFilter = null;
        // A cancelled chooser or a missing file extra leaves the field text, and so the button
        // state, unchanged.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case ARC_FILE:
                    File file = (File) data.getSerializableExtra("file");
                    if (file != null) {
                        fileTV.setText(file.getAbsolutePath());
                    }
                    break;
            }
        }
    }


    private void initView() {
        setTitle(app.name);
        setMoreEnabled(false);
        nameTV = (TextView) findViewById(R.id.name_tv);
        nameTV.setText(getResources().getString(R.string.import_note, app.name));
        descTV = (TextView) findViewById(R.id.desc_tv);
        descTV.setText(Html.fromHtml(app.desc));
        fileTV = (TextView) findViewById(R.id.file_tv);
        // The hint names this app's expected suffix, while the chooser filter below accepts both
        // CSV and XLS.
        fileTV.setHint(getResources().getString(R.string.import_select_file_hint, app.fileSuffix));
        importBtn = (Button) findViewById(R.id.import_btn);
        fileTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//浏览文件
                // Directories stay visible so the user can browse. Files pass only with a csv or
                // xls extension in any letter case: "book.Xls" passes and "book.txt" does not.
                FileListFragment.fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String suffix = StringUtils.getFileExtension(pathname.getName());
                        return pathname.isDirectory()
                                || pathname.isFile() && ("CSV".equalsIgnoreCase(suffix) || "XLS".equalsIgnoreCase(suffix));
                    }
                };
                PageRouter.jumpToFileChooserForResult(ImportActivity.this, getResources().getString(R.string.import_select_file), FileType.TEXT,
                        null, ARC_FILE);
            }
        });
        // Every text change, including the path set in onActivityResult, re-evaluates the button.
        fileTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                checkEnabled();
            }
        });
        importBtn.setOnClickListener(new OnIntervalClickListener() {
            @Override
            public void onIntervalClick(View v) {
                String fileName = fileTV.getText().toString();
                // The path is trimmed before the File is built; checkEnabled already keeps the
                // button disabled for empty or blank text.
                if (!TextUtils.isEmpty(fileName)) {
                    importer = new DataImporter(ImportActivity.this, new File(fileName.trim()), app.translator);
                    // Each click builds a new DataImporter for the path currently in the field.
                    importer.startup();
                    StatManager.onEvent(getApplicationContext(), "5003",
                            getString(R.string.stat_event_import_startup));
                }
            }
        });
    }


    /**
     * Enables import only when the trimmed field text is non-empty; the local email holds that
     * path text.
     */
    private void checkEnabled() {
        String email = fileTV.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            importBtn.setEnabled(false);
        } else {
            importBtn.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when no import was started, so destory runs only after a click.
        if (importer != null) {
            importer.destory();
        }
        super.onDestroy();
    }
}
