/*
 * Shows the accounts returned by AccountDao.listHiddenByOrder in a ListView with a fixed note
 * footer, or an empty-state text when there are none. onPageRefresh refills the shared
 * hiddenAccounts list and switches between the list and the empty text. The inner adapter reads
 * that same list, formats each balance with the symbol of the currency named by the account's
 * remark, draws hidden entries at 30% alpha, and opens the account detail screen on tap.
 */
package bravevex.lonicera.activity.account;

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

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;

public class HiddenAccountListActivity extends TitleActivity {
    private ListView listView;
    private TextView emptyTv;

    private BaseAdapter adapter;

    /**
     * Shared with the adapter and refilled in place, so the adapter always reads this same list
     * object.
     */
    private List<Account> hiddenAccounts = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_hidden_list);

        initViews();
    }


    private void initViews() {
        setTitleText(getString(R.string.account_hidden_account));
        setMoreEnabled(false);

        emptyTv = (TextView) findViewById(R.id.empty_tv);
        listView = (ListView) findViewById(R.id.lv);
        TextView footerView = (TextView) LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.app_list_footer_16_18_12sp, null);
        footerView.setText(R.string.account_hidden_account_note);
        int footerPadding = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        footerView.setPadding(footerPadding, 0, footerPadding, 0);
        // The footer is added before setAdapter, which older Android ListView versions require.
        listView.addFooterView(footerView);

        adapter = new HiddenAccountAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * notifyDataSetChanged runs only when there are items; when empty the list is just hidden.
     */
    private void updateEmptyState() {
        if (hiddenAccounts.isEmpty()) {
            emptyTv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyTv.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Cleared first so a null or empty DAO result leaves the list empty.
        hiddenAccounts.clear();
        List<Account> allHiddenAccounts = AccountDao.listHiddenByOrder(getBackupDatabase());
        if (allHiddenAccounts != null && !allHiddenAccounts.isEmpty()) {
            hiddenAccounts.addAll(allHiddenAccounts);
        }
        updateEmptyState();
    }

    private class HiddenAccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return hiddenAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return hiddenAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is the id, not the account id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled when convertView is given, so every text, color and click listener
            // below is set again for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(HiddenAccountListActivity.this).
                        inflate(R.layout.account_stream_list_item, null);
            }

            ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView typeTv = (TextView) convertView.findViewById(R.id.type_tv);
            TextView balanceTv = (TextView) convertView.findViewById(R.id.balance_tv);

            final Account item = hiddenAccounts.get(position);
            // The account's remark is used as the currency code for the symbol lookup.
            String currencySymbol = CurrencyRepository.getByCode(getApplicationContext(), item.remark).symbol;
            iconIv.setImageResource(item.getIconResId());
            typeTv.setText(item.accountType.getName(getApplicationContext()));
            // Hidden accounts get the content color at 30% alpha; others get the normal secondary
            // or primary colors.
            if (item.hidden) {
                typeTv.setTextColor(ColorUtils.withAlpha(getResources().getColor(R.color.skin_content_foreground), 0.3));
            } else {
                typeTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
            }
            nameTv.setText(item.name);
            balanceTv.setText(MoneyFormatter.format(getApplicationContext(), item.balance, 2, currencySymbol));

            if (item.hidden) {
                nameTv.setTextColor(ColorUtils.withAlpha(getResources().getColor(R.color.skin_content_foreground), 0.3));
                balanceTv.setTextColor(ColorUtils.withAlpha(getBalanceColor(item.balance, false), 0.3));
            } else {
                nameTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                setBalanceColor(balanceTv, item.balance, false);
            }

            // The listener captures this row's account, so a recycled view opens the account it
            // now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openAccountDetail(HiddenAccountListActivity.this, item.id);
                }
            });
            return convertView;
        }

        private void setBalanceColor(TextView tv, double balance, boolean statisticIncome) {
            tv.setTextColor(getBalanceColor(balance, statisticIncome));
        }

        /**
         * Here statisticIncome is always false, so a balance of 0 or above is green and a negative
         * one, such as -5, uses the content foreground color; red applies only to negatives when
         * statisticIncome is true.
         */
        private int getBalanceColor(double balance, boolean statisticIncome) {
            return getResources().getColor(balance >= 0 ? R.color.green : (statisticIncome ? R.color.red : R.color.skin_content_foreground));
        }
    }

}
