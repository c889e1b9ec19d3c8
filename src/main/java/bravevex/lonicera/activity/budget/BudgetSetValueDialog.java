/*
 * Asks for a whole-number budget amount and hands it back to the BudgetEditorDialog set as its
 * target fragment. It reads the starting value from the "amount" long argument and prefills the
 * field with it. On done it parses the trimmed text as a long and passes it to setBudgetValue, and
 * the dialog closes whether or not the text parses. Page start and end are reported to StatManager
 * on resume and pause.
 */
package bravevex.lonicera.activity.budget;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.widget.TitleDialog;

public class BudgetSetValueDialog extends DialogFragment {
    private TextView currencyTV;
    private EditText valueET;
    private TextView cancelTV;
    private TextView doneTV;
    private TitleDialog dialog;

    private BudgetEditorDialog budgetEditorDialog;
    private long amount;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new TitleDialog(getActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(R.string.budget_enter_value);
        dialog.setContentView(R.layout.budget_set_value_dialog);
        // The soft keyboard is forced visible, so the value can be typed right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The target must be a BudgetEditorDialog: the cast fails for any other fragment, and done
        // calls back into it.
        budgetEditorDialog = (BudgetEditorDialog) getTargetFragment();

        // initData runs before initView, so the field is prefilled with the argument amount rather
        // than the default 0.
        initData();
        initView();
        return dialog;
    }

    public String getBaseCurrencySymbol() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }
        return ((BaseActivity) getActivity()).getCurrentCurrency().symbol;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatManager.onPageStart(getActivity(), getString(R.string.stat_budget_edit_set_value));
    }

    @Override
    public void onPause() {
        super.onPause();
        StatManager.onPageEnd(getActivity(), getString(R.string.stat_budget_edit_set_value));
    }

    private void initView() {
        currencyTV = (TextView) dialog.findViewById(R.id.currency_tv);
        valueET = (EditText) dialog.findViewById(R.id.value_et);
        cancelTV = (TextView) dialog.findViewById(R.id.cancel_tv);
        doneTV = (TextView) dialog.findViewById(R.id.done_tv);

        currencyTV.setText(getBaseCurrencySymbol());
        valueET.setText(String.valueOf(amount));
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = valueET.getText().toString().trim();
                try {
                    // Decimals, blank text or out-of-range numbers throw NumberFormatException and
                    // only close the dialog, leaving the editor's value unchanged.
                    long value = Long.valueOf(text);
                    budgetEditorDialog.setBudgetValue(value);
                    dialog.dismiss();
                } catch (NumberFormatException e) {
                    dialog.dismiss();
                } finally {
                    dialog.dismiss();
                }
            }
        });
    }

    private void initData() {
        // A missing "amount" argument yields 0.
        amount = getArguments().getLong("amount");
    }


}
