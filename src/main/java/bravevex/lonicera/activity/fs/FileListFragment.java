/*
 * Lists one directory's entries for a FileChooserActivity page and reports taps through
 * OnFileClickListener. The owner sets path, type and listener before the listing loads. loadData
 * then calls unregisterListener to rebuild files, and updates the FileListAdapter and the
 * empty-view toggle from that list. The static fileFilter narrows every instance's listing and is
 * set and cleared by FilePicker. registerListener opens a dialog that creates a subdirectory under
 * path and reloads the list on success.
 */
package bravevex.lonicera.activity.fs;

import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.util.ImageUtils2;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.EditDialog;

public class FileListFragment extends BaseFragment {

    /**
     * Shared by all instances; while it is null, every non-hidden entry is listed.
     */
    public static FileFilter fileFilter;
    private ListView listView;
    private List<FileItem> files = new ArrayList<>();
    private BaseAdapter adapter;
    private String path;
    private TextView emptyView;
    private OnFileClickListener listener;
    /**
     * Selection mode; it also decides whether directories sort first or last.
     */
    private FileType type;
    private EditDialog inputDialog;

    /**
     * Rebuilds files from path, skipping hidden entries and those fileFilter rejects. An empty or
     * missing path, a non-directory, or a null listFiles result leaves the list empty.
     */
    private void unregisterListener() {
        files.clear();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File directory = new File(path);
        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }

        File[] fileArray = directory.listFiles();
        if (fileArray != null && fileArray.length >= 0) {
            for (int i = 0; i < fileArray.length; i++) {
                File file = fileArray[i];
                if (file.isHidden()) {
                    continue;
                }

                if (fileFilter == null || fileFilter.accept(file)) {
                    files.add(new FileItem(file, false));
                }
            }
        }

        // In DIRECTORY mode directories come first, otherwise files do; within a group, names
        // compare case-insensitively. E.g. in FILE mode, b.txt, directory A and a.txt sort to
        // a.txt, b.txt, A.
        Collections.sort(files, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem o1, FileItem o2) {
                if (o1.file.isDirectory() && !o2.file.isDirectory()) {
                    if (type == FileType.DIRECTORY) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else if (!o1.file.isDirectory() && o2.file.isDirectory()) {
                    if (type == FileType.DIRECTORY) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    return o1.file.getName().compareToIgnoreCase(o2.file.getName());
                }
            }
        });
    }

    public void setOnFileClickListener(OnFileClickListener listener) {
        this.listener = listener;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    /**
     * Replaces any open dialog with a new one whose input is limited to 32 characters.
     */
    public void registerListener() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(getActivity(), true);
        inputDialog.setTitle(R.string.fs_create_file_title);
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
                String name = inputDialog.getInputText();
                // An empty name, or a false result from mkdirs (which includes a directory that
                // already exists), shows the failure toast; success reloads the listing.
                if (TextUtils.isEmpty(name) || !new File(path, name).mkdirs()) {
                    showToastResource(R.string.fs_create_file_failed);
                } else {
                    refresh();
                }
            }
        });
        inputDialog.show();
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initListeners() {
        listView = (ListView) findView(R.id.category_lv);
        emptyView = (TextView) findView(R.id.empty_tv);
        // With the text blanked, an empty directory shows an empty view with no message.
        emptyView.setText(null);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * The null checks skip the adapter and visibility updates while the views are not bound. When
     * nothing was listed, the empty view replaces the list.
     */
    @Override
    protected void loadData() {
        unregisterListener();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (emptyView != null && listView != null) {
            if (files.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fc_list_fragment;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Dismisses the dialog so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }

    private class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every branch below sets the icon again and a new click listener
            // is attached.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.export_list_item, null);
            }

            ImageView folderIv = (ImageView) convertView.findViewById(R.id.folder_iv);
            TextView titleTv = (TextView) convertView.findViewById(R.id.title_tv);
            final File file = files.get(position).file;
            titleTv.setText(file.getName());

            FileType itemType = FileType.fromFile(file);
            // The secondary tint is applied first, then cleared for APK, IMAGE and DIRECTORY,
            // whose icons keep their own colours.
            folderIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            switch (itemType) {
                case APK:
                    folderIv.clearColorFilter();
                    folderIv.setImageDrawable(KeyboardUtils.getApkIcon(getActivity(), file.getAbsolutePath()));
                    break;
                case PDF:
                    folderIv.setImageResource(R.drawable.ic_pdf);
                    break;
                case TEXT:
                    folderIv.setImageResource(R.drawable.ic_text);
                    break;
                case IMAGE:
                    folderIv.clearColorFilter();
                    // The thumbnail is decoded on the calling thread each time the row is bound.
                    folderIv.setImageBitmap(ImageUtils2.decodeSampledBitmap(96, 96 * 96, file.getAbsolutePath()));
                    break;
                case AUDIO:
                    folderIv.setImageResource(R.drawable.ic_audio);
                    break;
                case VIDEO:
                    folderIv.setImageResource(R.drawable.ic_video);
                    break;
                case PACKET:
                    folderIv.setImageResource(R.drawable.ic_compress);
                    break;
                case DIRECTORY:
                    folderIv.clearColorFilter();
                    folderIv.setImageResource(R.drawable.ic_action_folder_closed);
                    break;
                case FILE:
                default:
                    folderIv.setImageResource(R.drawable.ic_file);
                    break;
            }

            // Taps are dropped while no listener is set.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFileClick(file);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Wraps one listed File; entries are created here with selected false.
     */
    public static class FileItem {
        public File file;
        public boolean selected;

        public FileItem(File file, boolean selected) {
            this.file = file;
            this.selected = selected;
        }
    }

    /**
     * Implemented by FileChooserActivity's pager adapter to open directories or return files.
     */
    public interface OnFileClickListener {
        public void onFileClick(File file);
    }

}
