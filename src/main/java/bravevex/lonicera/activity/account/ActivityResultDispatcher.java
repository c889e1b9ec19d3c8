package bravevex.lonicera.activity.account;

import android.content.Intent;
import android.text.InputFilter;
import android.view.View;

import org.json.JSONArray;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.widget.EditDialog;

/**
 * 编辑备注：以标题打开一个文本对话框，完成后把备注交给监听器
 */
public class ActivityResultDispatcher {

    /**
     * The icon-search site's address comes from the system property lonicera.icons.url; without it
     * the app looks for the site on this machine.
     */
    public static final String ICON_SEARCH_URL_PROPERTY = "lonicera.icons.url";

    /**
     * The icon-search site settings: the search page's path on the site (keyword and page number),
     * the script that hands the page's source to the app, and the start and end markers of one icon.
     */
    public static final JSONArray iconSearchConfig = new JSONArray()
            .put("/search?q=%s&page=%s")
            .put("javascript:window.local_obj.showSource(document.documentElement.outerHTML);")
            .put("<svg")
            .put("</svg>");

    public static String getIconSearchUrl() {
        return System.getProperty(ICON_SEARCH_URL_PROPERTY, "http://127.0.0.1:14910");
    }

    public interface OnRemarkChangeListener {
        void onRemarkChange(String remark);
    }

    private final BaseActivity activity;
    private OnRemarkChangeListener listener;
    private boolean removeVisible = true;
    private EditDialog dialog;

    public ActivityResultDispatcher(BaseActivity activity) {
        this.activity = activity;
    }

    public void setOnRemarkChangeListener(OnRemarkChangeListener listener) {
        this.listener = listener;
    }

    /**
     * false 时对话框不提供清空备注的操作
     */
    public void setRemoveVisible(boolean removeVisible) {
        this.removeVisible = removeVisible;
    }

    /**
     * 打开编辑对话框，初始内容为 remark
     */
    public void show(String remark) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new EditDialog(activity, false);
        dialog.setTitle(R.string.remark_edit_title);
        dialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});
        dialog.setText(remark);
        dialog.setDoneButton(R.string.comm_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                notifyChange(dialog.getEditText().getText().toString().trim());
            }
        });
        if (removeVisible) {
            dialog.addExpandAction(activity.getString(R.string.remark_clear), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    notifyChange("");
                }
            });
        }
        dialog.show();
    }

    private void notifyChange(String remark) {
        if (listener != null) {
            listener.onRemarkChange(remark);
        }
    }

    /**
     * The text editor starts no other screen, so there is no result to handle.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The text editor asks for no permission, so there is nothing to continue.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
