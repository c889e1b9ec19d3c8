/*
 * Binds one transaction row for list screens. createItemView reuses or inflates the row and fills
 * in the icon, category, note, account, attachment and unrecorded markers. It also picks which
 * amount and currency to show based on the optional TransactionFilter. When the filter's budgetId
 * matches one of the transaction's account ids, a balance chip replaces the account chip, and a
 * BASE or ACCOUNT scope switches the amount field and currency shown. A click either toggles the
 * checked flag, when the filter is a checkable TransactionOptions, or opens the editor; a long
 * press opens the actions menu.
 */
package bravevex.lonicera.activity.transactions;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionOptions;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.TransactionActions;

/**
 * 交易记录项
 *
 */
public class TransactionItemView {

    /**
     * view may be null and is inflated then. A null backgroundDrawable gets a plain pressable one,
     * and a null filter falls back to transaction.amount in transaction.currencyCode.
     */
    public static View createItemView(final BaseActivity activity, View view, final Transaction transaction, Drawable backgroundDrawable,
                                      final TransactionFilter filter) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.home_panel_transaction_item, null);
        }

        if (backgroundDrawable == null) {
            backgroundDrawable = DrawableFactory.createPlainPressableBackground(activity);
        }
        ViewCompat.setBackground(view, backgroundDrawable);

        ImageView iconImageView = view.findViewById(R.id.icon_iv);
        TextView categoryNameTextView = view.findViewById(R.id.category_tv);
        TextView amountTextView = view.findViewById(R.id.amount_tv);
        TextView noteTextView = view.findViewById(R.id.note_tv);
        TextView accountTextView = view.findViewById(R.id.account_tv);
        TextView balanceTextView = view.findViewById(R.id.balance_tv);

        accountTextView.setBackground(DrawableFactory.createStrokedBackground(view.getContext(),
                accountTextView.getCurrentTextColor(), 16));
        iconImageView.setImageDrawable(DrawableFactory.createOvalDrawable(transaction.getTypeColor(activity)));

        ImageView imageImageView = view.findViewById(R.id.image_iv);
        imageImageView.setColorFilter(activity.getResources()
                .getColor(R.color.skin_content_foreground_secondary));
        // The attachment lookup runs against the backup database on every bind.
        if (AttachmentDao.hasAttachments(activity.getBackupDatabase(), transaction.id)) {
            imageImageView.setVisibility(View.VISIBLE);
        } else {
            imageImageView.setVisibility(View.GONE);
        }

        TextView unrecordedTextView = view.findViewById(R.id.unrecorded_tv);
        unrecordedTextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // This local filter shadows the parameter and lists only transactions whose
                // recorded flag is false.
                TransactionFilter filter = new TransactionFilter();
                filter.name = activity.getString(R.string.trans_not_recorded);
                filter.recorded = false;
                ActivityNavigator.openTransactions(activity, filter);
            }
        });
        if (!transaction.included) {
            unrecordedTextView.setVisibility(View.VISIBLE);
            unrecordedTextView.setBackground(DrawableFactory.createStrokedBackground(activity,
                    unrecordedTextView.getTextColors().getDefaultColor(), 16));
        } else {
            unrecordedTextView.setVisibility(View.GONE);
        }

        String categoryName = transaction.getCategoryShortName(activity);
        // The short category name is the default; the preference switches to the full name.
        if (activity.getPreferenceManager().isDisplayParentCategory()) {
            categoryName = transaction.getCategoryName(activity);
        }
        categoryNameTextView.setText(categoryName);

        String accountNameDescription = transaction.getAccountsDescription(activity);

        // The second argument is true only when a filter exists and its repaymentId is 0 or less.
        String noteContent = transaction.getDisplayText(activity, filter != null && filter.repaymentId <= 0);

        double amount;


        double balanceAmount = 0;
        String balanceText = "";
        // accountId, inAccountId and outAccountId are tried in that order, and the first match
        // wins. For example, budgetId 5 equal to both accountId and inAccountId shows feeAmount.
        if (filter != null && filter.budgetId > 0) {
            if (filter.budgetId == transaction.accountId) {
                balanceAmount = transaction.feeAmount;
                balanceText = MoneyFormatter.formatNumber(transaction.feeAmount, 2);
            } else if (filter.budgetId == transaction.inAccountId) {
                balanceAmount = transaction.discountAmount;
                balanceText = MoneyFormatter.formatNumber(transaction.discountAmount, 2);
            } else if (filter.budgetId == transaction.outAccountId) {
                balanceAmount = transaction.taxAmount;
                balanceText = MoneyFormatter.formatNumber(transaction.taxAmount, 2);
            }
        }
        //初始隐藏
        balanceTextView.setVisibility(View.GONE);
        // All three fields are reset on each bind because a recycled view may still show values
        // from another transaction.
        noteTextView.setVisibility(View.GONE);
        accountTextView.setVisibility(View.GONE);
        // When a balance exists, the note is always shown, falling back to the type name, and the
        // account chip stays hidden.
        if (!TextUtils.isEmpty(balanceText)) {
            balanceTextView.setVisibility(View.VISIBLE);
            noteTextView.setVisibility(View.VISIBLE);
            balanceTextView.setText(activity.getString(R.string.account_balance_amount_of, balanceText));
            // Zero counts as non-negative and is shown green.
            if (balanceAmount >= 0) {
                balanceTextView.setTextColor(activity.getResources().getColor(R.color.green));
            } else {
                balanceTextView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            balanceTextView.setBackground(DrawableFactory.createStrokedBackground(activity,
                    balanceTextView.getTextColors().getDefaultColor(), 16));
            if (!TextUtils.isEmpty(noteContent)) {
                noteTextView.setText(noteContent);
            } else {
                noteTextView.setText(transaction.type.getName(activity));
            }
        } else {
            if (!TextUtils.isEmpty(noteContent)) {
                noteTextView.setVisibility(View.VISIBLE);
                noteTextView.setText(noteContent);
            }
            if (!TextUtils.isEmpty(accountNameDescription)) {
                accountTextView.setVisibility(View.VISIBLE);
                accountTextView.setText(accountNameDescription);
            }
        }

        amountTextView.setTextColor(transaction.getDefaultColor(activity));

        Currency currency;
        // The ACCOUNT branches compare budgetId in the same order as the balance block. In the
        // outAccountId case, an inAmountBase of 30 or -30 is shown as -30 either way.
        if (filter != null && filter.scope == TransactionFilter.Scope.BASE) {// 本位币视角
            currency = CurrencyRepository.getByCode(activity, transaction.baseCurrencyCode);
            amount = transaction.accountAmount;
        } else if (filter != null && filter.scope == TransactionFilter.Scope.ACCOUNT
                && filter.budgetId == transaction.accountId) {
            currency = CurrencyRepository.getByCode(activity, transaction.accountCurrencyCode);
            amount = transaction.outAmountBase;
        } else if (filter != null && filter.scope == TransactionFilter.Scope.ACCOUNT
                && filter.budgetId == transaction.inAccountId) {
            currency = CurrencyRepository.getByCode(activity, transaction.inCurrencyCode);
            amount = transaction.baseAmount;
        } else if (filter != null && filter.scope == TransactionFilter.Scope.ACCOUNT
                && filter.budgetId == transaction.outAccountId) {
            currency = CurrencyRepository.getByCode(activity, transaction.outCurrencyCode);
            amount = -Math.abs(transaction.inAmountBase);
        } else {
            currency = CurrencyRepository.getByCode(activity, transaction.currencyCode);
            amount = transaction.amount;
        }

        // The symbol is read from the repository result, formatted to 2 decimal places.
        amountTextView.setText(MoneyFormatter.format(activity, amount, 2, currency.symbol));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In checkable mode a click only toggles checked and the activated state, and
                // never opens the editor.
                if (filter instanceof TransactionOptions && ((TransactionOptions) filter).isCheckable()) {
                    transaction.checked = !transaction.checked;
                    v.setActivated(transaction.checked);
                    return;
                }
                ActivityNavigator.openEditTransaction(activity, transaction.id);
            }
        });
        // Applied on every bind so that recycled rows show this transaction's checked state.
        view.setActivated(transaction.checked);

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new TransactionActions(activity).showMenu(transaction);
                return true;
            }
        });

        return view;
    }
}
