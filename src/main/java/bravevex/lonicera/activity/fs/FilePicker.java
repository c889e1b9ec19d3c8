/*
 * Lets the user pick a document by extension or MIME type and hands the result to UriCallback as a
 * Uri. Below Android Q, it opens the app's own chooser with a static extension filter on
 * FileListFragment and turns the returned File into a file Uri. On Q and newer, it uses the system
 * document picker instead. The caller must forward its onActivityResult here.
 */
package bravevex.lonicera.activity.fs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileFilter;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.util.StringUtils;

public class FilePicker {
    private Activity activity;
    private Fragment fragment;
    private UriCallback callback;

    public FilePicker(Activity activity, UriCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only request codes 102 and 103 are handled; launchPicker uses 102.
        if (reqCode != 102 && reqCode != 103) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The shared filter is cleared on every handled result, even a cancelled one, so later
            // choosers list all files.
            FileListFragment.fileFilter = null;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        Uri uri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Reads the File that FileChooserActivity put in the "file" extra.
            File file = (File) data.getSerializableExtra("file");
            if (file == null) {
                return;
            }

            if (callback == null) {
                return;
            }

            uri = Uri.fromFile(file);
        } else {
            uri = data.getData();
            if (uri == null) {
                return;
            }

            if (callback == null) {
                return;
            }
        }

        callback.onUriSelected(uri);
    }

    public void launchPicker(String mimeType, String extension) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            FileListFragment.fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String ext = StringUtils.getFileExtension(file.getName());
                    // Directories always pass so the user can still move through folders; files
                    // must match the extension, ignoring case.
                    return file.isDirectory() || file.isFile() && extension.equalsIgnoreCase(ext);
                }
            };

            if (fragment != null) {
                // fromFileName never returns DIRECTORY, so the chooser opens in file-selection
                // mode.
                ActivityNavigator.openFileChooserFromFragment(fragment, fragment.getResources().getString(R.string.import_select_file), FileType.fromFileName(extension), null, 102);
            } else if (activity != null) {
                ActivityNavigator.openFileChooserForResult(activity, activity.getResources().getString(R.string.import_select_file), FileType.fromFileName(extension), null, 102);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setTypeAndNormalize(mimeType);
            if (fragment != null) {
                fragment.startActivityForResult(intent, 102);
            } else if (activity != null) {
                activity.startActivityForResult(intent, 102);
            }
        }
    }

    public interface UriCallback {
        public void onUriSelected(Uri uri);
    }

}
