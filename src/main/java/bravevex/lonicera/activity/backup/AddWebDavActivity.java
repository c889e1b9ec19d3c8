/*
 * Collects a WebDAV account (display name, server, username, password) from a form and tests the
 * connection off the main thread before anything is stored. The connect button and the keyboard
 * "done" action on the password field both call submit(), which validates the fields and starts a
 * ConnectTask. ConnectTask opens a WebDavFileSystem rooted at a directory named after the app
 * package. Only after a successful connect does it build a BackupConfig2 on the sync settings,
 * open the backup group for the new id and close this screen. The arrow beside the server field
 * opens a dropdown of WebDavPreset servers that fills in that field.
 */
package bravevex.lonicera.activity.backup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.android.sdk.webdav.WebDavFileSystem;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupConfig2;
import bravevex.lonicera.backup.WebDavPreset;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 添加webdav的界面
 */
public class AddWebDavActivity extends TitleActivity {

    private EditText nameEditText;

    private EditText serverEditText;

    private EditText usernameEditText;

    private EditText passwordEditText;

    /**
     * Kept so that an open menu can be dismissed before a new one is shown and when the activity
     * is destroyed.
     */
    private PopupMenu serverMenu;


    private void initViews() {
        setTitle(R.string.backup_webdav);
        setMoreEnabled(false);

        nameEditText = findViewById(R.id.name_et);

        serverEditText = findViewById(R.id.server_et);

        usernameEditText = findViewById(R.id.username_et);

        passwordEditText = findViewById(R.id.password_et);

        Button connectBtn = findViewById(R.id.connect_btn);
        connectBtn.setBackground(DrawableFactory.createGreenButtonBackground());
        connectBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                KeyboardUtils.hideKeyboard(view);
                submit();
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME "done" action submits. Returning false for any other action leaves
                // it to the TextView's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(v);
                    submit();
                    return true;
                }
                return false;
            }
        });

        ImageView serverArrowIv = findViewById(R.id.server_arrow_iv);
        serverArrowIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // The menu is anchored to the whole server row rather than the arrow icon, so the
                // dropdown lines up under the row.
                showServerMenu(findViewById(R.id.server_ll));
            }
        });

        serverArrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

    }

    /**
     * Checks the fields in the order name, server, username, password, after trimming each one.
     * The first empty field shows its hint toast, takes focus and ends the method, so no
     * connection is attempted. The password is trimmed as well, so leading and trailing spaces
     * never reach the connection or the stored config.
     */
    private void submit() {
        String accountName = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(accountName)) {
            showToastRes(R.string.backup_webdav_name_hint);
            nameEditText.requestFocus();
            return;
        }

        String server = serverEditText.getText().toString().trim();
        if (TextUtils.isEmpty(server)) {
            showToastRes(R.string.backup_webdav_server_hint);
            serverEditText.requestFocus();
            return;
        }

        String username = usernameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            showToastRes(R.string.backup_webdav_username_hint);
            usernameEditText.requestFocus();
            return;
        }

        String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showToastRes(R.string.backup_webdav_password_hint);
            passwordEditText.requestFocus();
            return;
        }

        // Remote root directory is the package name plus ".backup"; for a package "p" this is
        // "p.backup". It is passed on as the config's path.
        String rootDir = getPackageName() + ".backup";
        new ConnectTask(accountName, server, rootDir, username, password).execute();
    }

    /**
     * Replaces any open menu with a fresh one. Each preset is listed as "server(name)", and
     * tapping it writes only the server text into the field and puts the cursor at the end.
     */
    private void showServerMenu(View anchorView) {
        if (serverMenu != null) {
            serverMenu.dismiss();
        }
        serverMenu = new PopupMenu(this);

        WebDavPreset[] presets = WebDavPreset.values();
        for (int i = 0; i < presets.length; i++) {
            final WebDavPreset preset = presets[i];
            serverMenu.addItem(preset.getServer(getApplicationContext()) + "(" + preset.getName(getApplicationContext()) + ")", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.setTextAndSelectEnd(serverEditText, preset.getServer(getApplicationContext()));
                }
            });
        }

        // Menu width is the screen width minus the margin on both sides. If dpToPx gives 96 px on
        // a 1080 px wide screen, the width is 1080 - 192 = 888.
        int margin = DensityUtils.dpToPx(getApplicationContext(), 32);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The width is applied through update() after the popup is shown, because it resizes the
        // window that is already showing.
        serverMenu.showAsDropDown(anchorView, 0, 0);
        serverMenu.getPopupWindow().update(width - margin * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_add_webdav);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the popup window from outliving the activity.
        if (serverMenu != null) {
            serverMenu.dismiss();
            serverMenu = null;
        }
    }

    /**
     * Holds the validated form values so they can be saved after the connect. The WebDavFileSystem
     * is built in the constructor, on the UI thread, and connect() runs in doInBackground.
     */
    private final class ConnectTask extends AsyncTask<Void, Void, Void> {
        private final String accountName;
        private final String server;
        private final String path;
        private final String username;
        private final String password;
        private boolean connected = false;
        private WebDavFileSystem fileSystem;

        ConnectTask(String accountName, String server, String path, String username, String password) {
            this.accountName = accountName;
            this.server = server;
            this.path = path;
            this.username = username;
            this.password = password;

            fileSystem = new WebDavFileSystem(server, username, password, path);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                fileSystem.connect();
                connected = true;
            } catch (Throwable e) {
                e.printStackTrace();
                connected = false;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissWaitDialog();

            // The wait dialog is dismissed first, then saving and navigation are skipped if the
            // activity is already finishing.
            if (isFinishing()) {
                return;
            }

            if (connected) {
                // The config is created only on this success path, so credentials that failed to
                // connect are never written to the sync settings.
                BackupConfig2 backupConfig = new BackupConfig2(getSyncSettings());
                backupConfig.setName(accountName);
                backupConfig.setServer(server);
                backupConfig.setPath(path);
                backupConfig.setUsername(username);
                backupConfig.setPassword(password);

                ActivityNavigator.openWebDavBackupGroup(AddWebDavActivity.this, backupConfig.getId(), true);
                finish();
            } else {
                showToastRes(R.string.backup_webdav_connect_failed);
            }
        }
    }
}
