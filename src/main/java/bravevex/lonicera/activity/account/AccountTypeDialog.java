/*
 * Lists account types, each with its icon, name and note, and hands the tapped one to
 * OnTypeSelectedListener. Either constructor sets the type list first and then builds the list
 * view, whose adapter reads that list by position.
 */
package bravevex.lonicera.activity.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 账户类型选择对话框
 *
 */
public class AccountTypeDialog extends WideTitleDialog {
    /**
     * Types shown in list order. The second constructor keeps the caller's list as given; the
     * first uses every AccountType value in declaration order.
     */
    protected List<AccountType> accountTypes;
    private ListView listView;
    private BaseAdapter adapter;
    private OnTypeSelectedListener listener;

    /**
     * 账户类型选择对话框
     *
     * @param context
     */
    public AccountTypeDialog(Context context) {
        super(context);
        // Arrays.asList gives a fixed-size list backed by the values array, so nothing can be
        // added to it or removed from it.
        accountTypes = Arrays.asList(AccountType.values());
        initViews();
    }

    /**
     * 账户类型选择对话框
     *
     * @param context
     * @param accountTypes 可选的账户类型
     */
    public AccountTypeDialog(Context context, List<AccountType> accountTypes) {
        super(context);
        this.accountTypes = accountTypes;
        initViews();
    }

    /**
     * Builds the whole dialog content. Both constructors call it once, after accountTypes is set.
     */
    private void initViews() {
        // The content view must be set before findViewById can find list_dialog_lv.
        setContentView(R.layout.app_list_dialog);
        setTitle(R.string.account_select_type);
        listView = (ListView) findViewById(R.id.list_dialog_lv);
        adapter = new AccountTypeAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 选择分组监听器参数
     *
     * @param listener 待设置的监听器参数
     */
    public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 选择分组监听器
     * 
     * 
     */
    public interface OnTypeSelectedListener {
        /**
         * 选择分组回调
         * 
         * @param type
         *            选择的账户分组
         */
        void onTypeSelected(AccountType type);
    }

    private class AccountTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return accountTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return accountTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) { //渲染列表项
            // A row is inflated only when no recycled row is passed in; the fields below are
            // rebound every time.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.account_type_dialog_list_item, null);
            }
            final AccountType type = accountTypes.get(position);
            ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView noteTv = (TextView) convertView.findViewById(R.id.note_tv);

            iconIv.setImageResource(type.getIconResId());
            nameTv.setText(type.getName(getContext()));
            noteTv.setText(type.getNote(getContext()));

            // A fresh listener on each bind captures the type for the current position, so a
            // recycled row never reports its old type.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, a tap does nothing and the dialog stays open. With one,
                    // the callback runs before dismiss.
                    if (listener != null) {
                        listener.onTypeSelected(type);
                        dismiss();
                    }
                }
            });

            return convertView;
        }
    }
}
