/*
 * Lists saved import templates and lets the user pick or delete one. onPageRefresh copies the
 * templates from the preference manager into templates, switches between the list and the empty
 * text, and notifies TemplateAdapter. A tap sends an "event.import.config.changed" event carrying
 * the template and closes the screen. A long press opens a one-item popup whose delete entry leads
 * to a confirmation dialog; confirming disables the template through the preference manager and
 * refreshes the list. At most one popupMenu and one deleteDialog exist at a time, and onDestroy
 * closes both.
 */
package bravevex.lonicera.activity.imp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.importer.ImportTemplate;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

public class ImportTemplateActivity extends TitleActivity {

    /**
     * Backing list for TemplateAdapter; it is refilled in place, so the adapter always reads the
     * same list object.
     */
    private final List<ImportTemplate> templates = new ArrayList<>();

    private ListView listView;
    private TextView emptyView;

    private BaseAdapter adapter;

    private PopupMenu popupMenu;

    private ConfirmDialog deleteDialog;

    private void initView() {
        setTitle(R.string.import_template);
        setMoreEnabled(false);
        listView = findViewById(R.id.template_lv);
        emptyView = findViewById(R.id.empty_tv);

        adapter = new TemplateAdapter();
        listView.setAdapter(adapter);
    }

    private void showPopupMenu(View view, final ImportTemplate template) {
        // Any menu still open from an earlier long press is closed first, so only one is ever
        // shown.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        popupMenu = new PopupMenu(this);
        popupMenu.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(template);
            }
        });

        // The horizontal offset is 45% of the screen width minus 16dp, and the vertical offset
        // lifts the menu by the row height less 16dp; e.g. on a 1080px screen with a 150px row, if
        // 16dp comes to 48px, then x = 486 - 48 = 438 and y = -150 + 48 = -102.
        int offsetX = DensityUtils.dpToPx(getApplicationContext(), 16);
        double screenWidth = getResources().getDisplayMetrics().widthPixels;

        popupMenu.showAsDropDown(view, (int) (screenWidth * 0.45f - offsetX), -view.getHeight() + offsetX);
        PopupWindow popupWindow = popupMenu.getPopupWindow();
        // After it is shown, the popup window is resized to half the screen width (540px on a
        // 1080px screen) with wrapped height.
        popupWindow.update((int) (screenWidth * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showDeleteDialog(final ImportTemplate template) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(template.name);
        deleteDialog.setMessage(getString(R.string.import_template_delete_hint));
        deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The dialog is closed before the template is disabled, then a toast is shown and
                // the list is re-read from the preference manager so it reflects the change.
                deleteDialog.dismiss();
                getPreferenceManager().disableImportConfig(getApplicationContext(), template);
                showToastRes(R.string.com_deleted);
                onPageRefresh();
            }
        });
        deleteDialog.show();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // The list is cleared first, so a null or empty result leaves it empty and the empty text
        // is shown.
        templates.clear();
        List<ImportTemplate> templateList = getPreferenceManager().getImportConfigs(getApplicationContext());
        if (null != templateList && !templateList.isEmpty()) {
            templates.addAll(templateList);
        }

        if (!templates.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // Notified in both branches, so the adapter never keeps a count from the previous load.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imp_template);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes any popup or dialog that is still open and drops both references when the screen
        // is destroyed.
        if (null != popupMenu) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        if (null != deleteDialog) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    private class TemplateAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return templates.size();
        }

        @Override
        public Object getItem(int position) {
            return templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; only the name and the listeners are rebound, and the
            // listeners are replaced on each call so they capture the template at the current
            // position.
            if (convertView == null) {
                convertView = LayoutInflater.from(ImportTemplateActivity.this).inflate(R.layout.imp_template_list_item, null);
            }
            final ImportTemplate template = templates.get(position);

            TextView nameTv = convertView.findViewById(R.id.name_tv);

            nameTv.setText(template.name);

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The whole template object goes on the event, then the screen finishes, so
                    // the choice reaches whoever listens for this event name.
                    Event event = new Event("event.import.config.changed");
                    event.put("config", template);
                    EventBus.getInstance().sendEvent(event);
                    finish();
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showPopupMenu(v, template);
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            });

            return convertView;
        }
    }
}
