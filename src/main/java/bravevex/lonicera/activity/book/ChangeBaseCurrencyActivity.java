/*
 * Lets the user pick a new base currency for the current account book and send the change to the
 * server. initData loads the book and its present currency into both old and currency. The chooser
 * result replaces only currency, and the change button compares the two before it asks for
 * confirmation. Confirming sends an UpdateBaseCurrencyCodeRequest with the book id, the new
 * currency code and the isConvert checkbox state, then reloads data and closes on success.
 */
package bravevex.lonicera.activity.book;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.bean.Book;
import bravevex.lonicera.data.bean.Currencies;
import bravevex.lonicera.data.bean.Currency;
import bravevex.lonicera.data.request.book.UpdateBaseCurrencyCodeRequest;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.OnIntervalClickListener;

/**
 * 变更本位币
 */
public class ChangeBaseCurrencyActivity extends TitleActivity {
    /**
     * The current book whose base currency is changed. It is null when there is no current book,
     * which leaves the change button disabled.
     */
    private AccountBook book;
    /**
     * Currency the book had when the screen opened; it does not change while the screen is shown
     * and is what the change button compares against.
     */
    private Currency old;
    /**
     * Currently selected currency; it starts equal to old and is replaced only by the chooser
     * result.
     */
    private Currency currency;
    /**
     * Checkbox state sent as the request's updateTransaction flag; it starts unchecked (the _000
     * image) and each tap flips it.
     */
    private boolean isConvert = false;
    private Button chanageBtn;
    private TextView currencyTV;
    private ImageView rateCheckIV;
    private TextView updateTransactionTV;
    private ConfirmDialog chanageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_chanage_base_currency);
        initData();
        initView();
    }

    /**
     * Runs before initView so the views can be filled from old and currency; when there is no
     * book, or getCurrency returns null, they stay null and the change button ends up disabled.
     */
    private void initData() {
        book = getCurrentAccountBook();
        if (book != null) {
            String currencyCode = book.currencyCode;
            old = Currencies.getCurrency(getApplicationContext(), currencyCode);
            currency = old;
        }
    }

    private void initView() {
        setMoreEnabled(false);
        setTitle(R.string.book_std_currency_chanage);

        currencyTV = findViewById(R.id.currency_tv);
        rateCheckIV = findViewById(R.id.rate_check_iv);
        chanageBtn = findViewById(R.id.change_btn);
        updateTransactionTV = findViewById(R.id.update_transaction_tv);

        chanageBtn.setEnabled(true);

        refreshUpdateTransactionView();

        if (currency != null) {
            currencyTV.setText(currency.name);
        }

        currencyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Currency> currencies = new ArrayList<>();
                if (currency != null) {
                    currencies.add(currency);
                }
                // Request code 100 must match the check in onActivityResult; the present selection
                // goes in as a one-element list, or an empty list when nothing is selected.
                PageRouter.jumpToCurrencyChooserForResult(ChangeBaseCurrencyActivity.this, 100, false, 1, currencies);
            }
        });

        if (isConvert) {
            rateCheckIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
        } else {
            rateCheckIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
        }
        rateCheckIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isConvert = !isConvert;
                if (isConvert) {
                    rateCheckIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                } else {
                    rateCheckIV.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                }
            }
        });

        chanageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the same currency again, for example the book's own currency, only
                // shows a hint and sends nothing.
                if (old.equals(currency)) {
                    showToastRes(R.string.book_please_select_other_currency);
                    return;
                }
                showChanageConfirmDialog();
            }
        });

        // This sets the final enabled state over the earlier setEnabled(true): without a book or a
        // resolved currency the button stays disabled, which also keeps the click handler from
        // calling equals on a null old.
        chanageBtn.setEnabled((currency != null) && (old != null) && (book != null));
    }

    private void refreshUpdateTransactionView() {
        // Leaves the label's layout text in place until both currencies are known.
        if ((old == null) || (currency == null)) {
            return;
        }

        String title = getResources().getString(R.string.book_update_transaction_currency, currency.name);
        updateTransactionTV.setText(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }

            // The chooser returns a list under the "currencies" key and only its first element is
            // used; a missing or empty list keeps the previous selection.
            ArrayList<Currency> currencies = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            if (currencies == null || currencies.isEmpty()) {
                return;
            }

            this.currency = currencies.get(0);

            this.currencyTV.setText(currency.name);

            refreshUpdateTransactionView();

        }
    }

    private void showChanageConfirmDialog() {
        // Dismissing any earlier dialog first means at most one confirmation dialog is on screen.
        if (chanageDialog != null) {
            chanageDialog.dismiss();
        }

        chanageDialog = new ConfirmDialog(ChangeBaseCurrencyActivity.this);
        chanageDialog.setTitle(R.string.app_alerts);
        chanageDialog.setMessage(R.string.book_exchange_alert);
        chanageDialog.setDoneButton(R.string.book_exchange, new OnIntervalClickListener() {
            @Override
            public void onIntervalClick(View v) {
                chanageDialog.dismiss();
                // book and currency are non-null here because the button that opens this dialog is
                // enabled only when both are.
                updateBaseCurrencyCode(book.id, currency.code, isConvert);
            }
        });
        chanageDialog.show();
    }

    private void updateBaseCurrencyCode(String id, String currencyCode, boolean updateTransaction) {
        // The user id and token come from stored preferences; the wait dialog shown before sending
        // is closed again in finallyResponse.
        UpdateBaseCurrencyCodeRequest req = new UpdateBaseCurrencyCodeRequest(this, getBackupDatabase());
        req.setUserId(getPrefs().getUserId());
        req.setToken(getPrefs().getUserToken());
        req.setId(id);
        req.setCurrencyCode(currencyCode);
        req.setUpdateTransaction(updateTransaction);
        req.setResponseListener(req.new UIBravevexResponseListener(this) {
            @Override
            protected void onResponse(int resultCode, Book data) {
                // On success, cached data is reloaded and the other pages are refreshed before the
                // activity closes; any other code only shows a message and leaves the screen open
                // for another try.
                if (resultCode == ResultCode.RC_OK) {
                    showToastRes(R.string.book_chanage_currecy_success);
                    reload();
                    refreshAll(true);
                    finish();
                } else if (resultCode == ResultCode.RC_NOT_EXISTS) {
                    showToastRes(R.string.book_not_exists);
                } else if (resultCode == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.book_not_allowed);
                } else {
                    showToastRes(R.string.app_unkonwn_error);
                }
            }

            @Override
            protected void finallyResponse() {
                dismissWaitDialog();
            }
        });
        showWaitDialog();
        Transport.send(req);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a confirmation dialog that is still showing so it does not outlive the activity's
        // window.
        if (chanageDialog != null) {
            chanageDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start here and page end in onPause use the same label, so each visible period is
        // reported as one pair.
        StatManager.onPageStart(this, getString(R.string.stat_book_chanage_base_currency));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_book_chanage_base_currency));
    }

}
