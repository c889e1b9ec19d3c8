/*
 * Lists every icon from AccountIcons and returns the tapped one to the caller as the "accountIcon"
 * extra with RESULT_OK, then closes. onCreate loads the icons before initView sets the adapter,
 * because the adapter reads the icons field for its row count and row contents.
 */
package bravevex.lonicera.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.AccountIcons;

/**
 * 账户图标选择界面
 */
public class AccountIconActivity extends TitleActivity {

    /**
     * 账户图标列表
     */
    private List<AccountIcons.AccountIcon> icons;

    /*
     * 加载账户图标
     */
    private void loadIcons() {
        this.icons = AccountIcons.getAll();
    }

    /*
     * 初始化界面
     */
    private void initView() {
        setMoreEnabled(false);
        setTitle(R.string.com_icon);

        ListView lv = (ListView) findViewById(R.id.lv);
        lv.setAdapter(new IconAdapter());
    }

    /**
     * 设置返回的图标
     */
    private void setImageCache(AccountIcons.AccountIcon icon) {
        Intent data = new Intent();
        // Only a tapped row sets a result; leaving with back returns no data, and the standard
        // result is RESULT_CANCELED.
        data.putExtra("accountIcon", icon);
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_icon_list);
        // Icons must be loaded before initView, because setting the adapter lets the ListView call
        // getCount, which reads icons.
        loadIcons();
        initView();
    }

    private class IconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids stay stable only while the icon list is
            // unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with a null parent, so layout params from the row root are not applied;
                // recycled rows are reused as they are.
                convertView = LayoutInflater.from(AccountIconActivity.this).inflate(R.layout.account_icon_list_item, null);
            }
            final AccountIcons.AccountIcon icon = icons.get(position);

            ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            TextView nameTV = (TextView) convertView.findViewById(R.id.name_tv);
            View itemLL = convertView.findViewById(R.id.item_ll);

            iconIv.setImageResource(icon.iconResId);
            nameTV.setText(icon.getLocalizedName());
            // A new listener is set on every bind, so a recycled row returns the icon for its
            // current position, not the one it first showed.
            itemLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is set before finish() so it is delivered to the caller.
                    setImageCache(icon);
                    finish();
                }
            });
            return convertView;
        }
    }
}
