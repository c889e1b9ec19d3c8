/*
 * Shows two two-column grids of feature cards: four cards for money and contact features and two
 * for cycle and installment entries. Each card shows a figure read from the database and opens its
 * feature screen when tapped. initViews fills the two feature lists, initListeners places the
 * title under the status bar and binds one RepaymentAdapter per grid, and loadData asks both
 * adapters to redraw. Because getView queries the database on every call, each redraw recomputes
 * the totals and counts from current data.
 */
package bravevex.lonicera.activity.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.data.dao.BlenderDao;
import bravevex.lonicera.data.dao.CycleTransactionDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.data.dao.RepaymentDao;
import bravevex.lonicera.model.AdvanceFeature;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 高级功能Tab的Fragment
 */
public class AdvanceFragment extends BaseFragment {
    /**
     * Cards for the first grid. The adapter keeps this same list by reference, so the order of the
     * adds in initViews is the order of positions it reports.
     */
    private List<AdvanceFeature> firstItems;
    /**
     * Cards for the second grid, shared by reference with secondAdapter in the same way.
     */
    private List<AdvanceFeature> secondItems;

    /**
     * Created in initListeners and null until then, so loadData depends on initListeners having
     * run first.
     */
    private BaseAdapter listAdapter;
    private BaseAdapter secondAdapter;

    @Override
    public void initViews() {
        firstItems = new ArrayList<>();
        firstItems.add(AdvanceFeature.BORROWING);// 借入
        firstItems.add(AdvanceFeature.LENDING);// 借出
        firstItems.add(AdvanceFeature.REIMBURSEMENT);// 报销
        firstItems.add(AdvanceFeature.BLENDER);// 人情
        
        secondItems = new ArrayList<>();
        secondItems.add(AdvanceFeature.CYCLE);//周期记账
        secondItems.add(AdvanceFeature.INSTALLMENT);//分期借款
    }

    @Override
    public void initListeners() {
        // Uses the status bar height as the title's top margin so the title starts below the bar.
        // Setting new params replaces whatever layout params the title had from the XML.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = KeyboardUtils.getStatusBarHeight(getContext());
        findView(R.id.title_tv).setLayoutParams(params);

        MonoLinearView monoListView = (MonoLinearView) findView(R.id.first_lv);
        monoListView.setDividerHorizontal(getResources().getDimensionPixelSize(R.dimen.card_padding));
        monoListView.setDividerVertical(getResources().getDimensionPixelSize(R.dimen.card_padding));
        monoListView.setColumnCount(2);
        // Each grid gets its own adapter over its own list, but both grids use the same card
        // builder below.
        listAdapter = new RepaymentAdapter(firstItems);
        monoListView.setAdapter(listAdapter);
        
        MonoLinearView monoListView2 = (MonoLinearView) findView(R.id.second_lv);
        monoListView2.setDividerHorizontal(getResources().getDimensionPixelSize(R.dimen.card_padding));
        monoListView2.setDividerVertical(getResources().getDimensionPixelSize(R.dimen.card_padding));
        monoListView2.setColumnCount(2);
        secondAdapter = new RepaymentAdapter(secondItems);
        monoListView2.setAdapter(secondAdapter);
        
    }

    @Override
    protected void loadData() {
        // Only marks the rows as changed. The fresh sums and counts come from the database queries
        // that getView runs when the grids redraw.
        listAdapter.notifyDataSetChanged();
        secondAdapter.notifyDataSetChanged();
    }

    @Override
    public int getLayoutId() {
        return R.layout.advance_fragment;
    }


    /**
     * Serves both grids and builds one card per AdvanceFeature. getItemId simply returns the
     * position.
     */
    private class RepaymentAdapter extends BaseAdapter {

        List<AdvanceFeature> items;

        public RepaymentAdapter(List<AdvanceFeature> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new card on every call and ignores convertView, so no view is recycled
            // and the card's database query runs again each time. No parent is passed, so the grid
            // decides the card's layout params.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.advance_fragment_list_item, null);
            ImageView iconView = view.findViewById(R.id.icon_iv);
            TextView nameTxt = view.findViewById(R.id.name_tv);
            TextView noteTxt = view.findViewById(R.id.note_tv);
            AdvanceFeature item = items.get(position);
            String accountSymbol = getCurrentCurrencySymbol();
            int green = getResources().getColor(R.color.green);
            int red = ColorUtils.withAlpha(getResources().getColor(R.color.red), 230);

            // Every icon gets the green tint. The branches below change only the drawable, never
            // the tint.
            iconView.setColorFilter(green);
            nameTxt.setText(item.getName(getContext()));
            // Each of the six known features matches exactly one branch. A feature outside them
            // keeps the layout's default icon and note and gets no click handler.
            if (item.equals(AdvanceFeature.BORROWING)) {
                iconView.setImageResource(R.drawable.more_borrow);
                // Sums what is left on unfinished borrowing records, then formats it with the
                // current currency symbol into the note.
                double borrowUnsettledCost = RepaymentDao.sumUnfinishedLeftAmount(getWritableDatabase(), Transfer.TransferType.BORROWING);
                noteTxt.setText(getString(R.string.repayment_to_be_return, MoneyFormatter.format(getContext(), borrowUnsettledCost, 0, accountSymbol)));

                view.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        ActivityNavigator.openRepaymentList(getActivity(), Transfer.TransferType.BORROWING, -1);
                    }
                });
            } else if (item.equals(AdvanceFeature.LENDING)) {
                iconView.setImageResource(R.drawable.more_lend);
                // Same query as borrowing, but for the lending type, so the two notes show
                // separate totals.
                double lendUnsettledCost = RepaymentDao.sumUnfinishedLeftAmount(getWritableDatabase(), Transfer.TransferType.LENDING);
                noteTxt.setText(getString(R.string.repayment_to_be_collected, MoneyFormatter.format(getContext(), lendUnsettledCost, 0, accountSymbol)));

                view.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        ActivityNavigator.openRepaymentList(getActivity(), Transfer.TransferType.LENDING, -1);
                    }
                });
            } else if (item.equals(AdvanceFeature.REIMBURSEMENT)) {
                // Same pattern as the two loan cards, except the listener is set before the amount
                // is read. The order does not change what the card shows.
                iconView.setImageResource(R.drawable.more_remib);
                view.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        ActivityNavigator.openRepaymentList(getActivity(), Transfer.TransferType.REIMBURSEMENT, -1);
                    }
                });

                double reimbursementUnsettledCost = RepaymentDao.sumUnfinishedLeftAmount(getWritableDatabase(), Transfer.TransferType.REIMBURSEMENT);
                noteTxt.setText(getString(R.string.repayment_to_be_reimbursed, MoneyFormatter.format(getContext(), reimbursementUnsettledCost, 0, accountSymbol)));
            } else if (item.equals(AdvanceFeature.BLENDER)) {
                iconView.setImageResource(R.drawable.more_blender);
                // The note shows a contact count rather than an amount, so no currency formatting
                // is applied.
                noteTxt.setText(getString(R.string.repayment_in_contact, BlenderDao.count(getWritableDatabase())));
                view.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        ActivityNavigator.openBlenderList(getActivity());
                    }
                });
            } else if (item.equals(AdvanceFeature.CYCLE)) {
                iconView.setImageResource(R.drawable.more_cycle);
                // Counts cycle entries that are not yet finished and puts that number in the note.
                noteTxt.setText(getString(R.string.repayment_cycle_in_progress, CycleTransactionDao.countUnfinished(getWritableDatabase())));
                view.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        ActivityNavigator.openCycleTransaction(getActivity());
                    }
                });
            } else if (item.equals(AdvanceFeature.INSTALLMENT)) {
                iconView.setImageResource(R.drawable.more_install);
                // Counts installments the DAO reports as active and puts that number in the note.
                noteTxt.setText(getString(R.string.repayment_installment_in_progress, InstallmentDao.countActive(getWritableDatabase())));
                view.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        ActivityNavigator.openInstallmentList(getActivity(), -1);
                    }
                });
            }
            // The returned card is fully bound. When no branch matched, only the name and the tint
            // are set on it.
            return view;
        }
    }

}
