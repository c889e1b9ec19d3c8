/*
 * A balance-check dialog in which the user enters the account's actual balance and picks one of
 * four check types. Choosing an option sets checkType and redraws the radio icons. Confirm
 * evaluates the input as an arithmetic expression and passes the type and result to
 * OnCheckListener. Focusing or tapping the input opens a separate CalculatorDialog keyboard. The
 * dialog window then slides, through an ObjectAnimator, between its centered position and a bottom
 * offset equal to the keyboard's height. In read-only mode the balance option is disabled.
 */
package bravevex.lonicera.activity.account;


import bravevex.lonicera.R;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bravevex.lonicera.activity.BaseActivity;

import bravevex.lonicera.widget.BaseDialog;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.android.sdk.math.ExpressionEvaluator;
import bravevex.math.parser.core.CalculatorException;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import bravevex.lonicera.utils.ViewUtils;

/**
 * 账户对账对话框
 *
 */
public class BalanceCheckedDialog extends BaseDialog {
    /**
     * 实际账户金额输入框
     */
    public EditText amountInput;
    /**
     * 数字键盘对话框
     */
    public CalculatorDialog keyboard;
    /**
     * MISS 选项图标
     */
    public ImageView missIcon;
    /**
     * TRANSFER 选项图标
     */
    public ImageView transferIcon;
    /**
     * BALANCE 选项图标
     */
    public ImageView balanceIcon;
    /**
     * INIT 选项图标
     */
    public ImageView initIcon;
    /**
     * 对账事件监听器
     */
    public OnCheckListener listener;
    /**
     * 对账类型
     */
    public CheckType checkType = CheckType.MISS;
    /**
     * These finals are assigned in the constructor before initViews runs, because initViews uses
     * all three: the keyboard is built from activity, and readOnly and accountName shape the
     * layout.
     */
    public final Activity activity;
    public final boolean readOnly;
    public final String accountName;

    /**
     * @param activity    the parent activity
     * @param readOnly    true为只读模式，false为正常输入模式
     * @param accountName account's name
     */
    public BalanceCheckedDialog(BaseActivity activity, boolean readOnly, String accountName) {
        super(activity);
        this.activity = activity;
        this.readOnly = readOnly;
        this.accountName = accountName;
        initViews();
    }

    /**
     * The keyboard is its own dialog window, so it has to be closed together with this one.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (keyboard != null) {
            keyboard.dismiss();
        }
    }

    /**
     * The first back press closes an open keyboard and slides the dialog back to center. Only a
     * back press with no keyboard showing closes the dialog.
     */
    @Override
    public void onBackPressed() {
        if (keyboard != null && keyboard.isShowing()) {
            hideKeyboard();
            scrollDialogUp();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * set dialog's location animate
     *
     * @param from from location
     * @param to   to location
     */
    public void animateDialogLocation(int from, int to) {
        // ObjectAnimator finds setDialogLocation from the property name "dialogLocation". Renaming
        // that method would quietly stop the animation, even though no direct caller exists.
        Animator animator = ObjectAnimator.ofInt(this, "dialogLocation", from, to);
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * set dialog's location
     *
     * @param y dialog's y coordinate
     */
    @SuppressWarnings("unused")
    public void setDialogLocation(int y) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // set gravity of dialog to Gravity.BOTTOM
        params.gravity = Gravity.BOTTOM;

        params.y = y;

        window.setAttributes(params);
    }

    /**
     * 隐藏数字键盘对话框
     */
    public final void hideKeyboard() {
        if (keyboard != null && keyboard.isShowing()) {
            keyboard.dismiss();
        }
    }

    /**
     * move the dialog from the keyboard's offset back to the centered position
     */
    public final void scrollDialogUp() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int dialogHeight = getWindow().getDecorView().getHeight();

        // A centered window has equal space above and below it. For example, on a 1920px screen a
        // 600px dialog has (1920 - 600) / 2 = 660 as its bottom offset.
        int endY = (screenHeight - dialogHeight) / 2;

        int startY = keyboard.getCalculatorHeight();
        // The dialog animates only when the keyboard offset (for example 800) is above the
        // centered offset (660). Here that is a slide from 800 down to 660.
        if (startY > endY) {
            animateDialogLocation(startY, endY);
        }
    }

    /**
     * move the dialog from the centered position to the keyboard's offset
     */
    public final void scrollDialogDown() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int dialogHeight = getWindow().getDecorView().getHeight();

        int startY = (screenHeight - dialogHeight) / 2;
        int endY = keyboard.getCalculatorHeight();

        // The window moves only when the keyboard is taller than the centered offset. It starts at
        // most 32px below the target: with start 660 and end 800, it animates from max(660, 768) =
        // 768 to 800.
        if (startY < endY) {
            int dy = 32;
            animateDialogLocation(Math.max(startY, endY - dy), endY);
        }
    }

    /**
     * 更新各对账类型的选中图标
     */
    public final void updateSelectionIcons() {
        // Exactly one of the four icons is set to checked, the one that matches checkType.
        switch (checkType) {
            case MISS:
                missIcon.setImageResource(R.drawable.ic_radio_checked);
                transferIcon.setImageResource(R.drawable.ic_radio_unchecked);
                balanceIcon.setImageResource(R.drawable.ic_radio_unchecked);
                initIcon.setImageResource(R.drawable.ic_radio_unchecked);
                break;
            case TRANSFER:
                missIcon.setImageResource(R.drawable.ic_radio_unchecked);
                transferIcon.setImageResource(R.drawable.ic_radio_checked);
                balanceIcon.setImageResource(R.drawable.ic_radio_unchecked);
                initIcon.setImageResource(R.drawable.ic_radio_unchecked);
                break;
            case BALANCE:
                missIcon.setImageResource(R.drawable.ic_radio_unchecked);
                transferIcon.setImageResource(R.drawable.ic_radio_unchecked);
                balanceIcon.setImageResource(R.drawable.ic_radio_checked);
                initIcon.setImageResource(R.drawable.ic_radio_unchecked);
                break;
            case INIT:
                missIcon.setImageResource(R.drawable.ic_radio_unchecked);
                transferIcon.setImageResource(R.drawable.ic_radio_unchecked);
                balanceIcon.setImageResource(R.drawable.ic_radio_unchecked);
                initIcon.setImageResource(R.drawable.ic_radio_checked);
                break;
            default:
                break;
        }
    }

    /**
     * 设置对账事件监听器
     *
     * @param listener 事件监听器
     */
    public void setOnCheckListener(OnCheckListener listener) {
        this.listener = listener;
    }

    /**
     * 设置输入框默认值
     *
     * @param balance 账户当前值
     */
    public void setAmount(double balance) {
        // ViewUtils.setTextAndSelectEnd places the balance, formatted by
        // MoneyFormatter.format(balance, 4, false), in the input with the cursor after the text.
        ViewUtils.setTextAndSelectEnd(amountInput, MoneyFormatter.format(balance, 4, false));
    }

    private void initViews() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_balance_checked);

        // One keyboard instance is created per dialog and reused each time the input is focused or
        // tapped.
        keyboard = new CalculatorDialog(activity);

        amountInput = (EditText) findViewById(R.id.amount_input);
        TextView cancelBt = (TextView) findViewById(R.id.cancel);
        TextView confirmBt = (TextView) findViewById(R.id.confirm);
        missIcon = (ImageView) findViewById(R.id.miss_icon);
        transferIcon = (ImageView) findViewById(R.id.transfer_icon);
        balanceIcon = (ImageView) findViewById(R.id.balance_icon);
        initIcon = (ImageView) findViewById(R.id.init_icon);

        // Each option row only sets checkType and redraws the icons. ThrottledClickListener guards
        // against rapid repeated taps.
        findViewById(R.id.miss_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                checkType = CheckType.MISS;
                updateSelectionIcons();
            }
        });
        findViewById(R.id.transfer_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                checkType = CheckType.TRANSFER;
                updateSelectionIcons();
            }
        });
        findViewById(R.id.balance_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                checkType = CheckType.BALANCE;
                updateSelectionIcons();
            }
        });
        findViewById(R.id.init_layout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                checkType = CheckType.INIT;
                updateSelectionIcons();
            }
        });

        TextView transferHintTv = (TextView) findViewById(R.id.transfer_hint);
        TextView balanceHintTv = (TextView) findViewById(R.id.balance_hint);
        // In read-only mode only the balance row is disabled. The transfer row stays clickable,
        // and only its hint text is greyed out.
        if (readOnly) {//只读模式下禁用余额选项
            findViewById(R.id.balance_layout).setEnabled(false);
            balanceIcon.setColorFilter(activity.getResources().getColor(R.color.disabled));
            balanceHintTv.setText(R.string.balance_unavailable);
            transferHintTv.setTextColor(activity.getResources().getColor(R.color.disabled));
            balanceHintTv.setTextColor(activity.getResources().getColor(R.color.disabled));
        }

        TextView titleTv = (TextView) findViewById(R.id.title);
        titleTv.setText(activity.getResources().getString(R.string.check_balance_title_format, accountName));

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input shows a toast and focuses the input again, which opens the keyboard
                // through the focus listener.
                String fStr = amountInput.getText().toString().trim();
                if (TextUtils.isEmpty(fStr)) {
                    Toast.makeText(getContext(), R.string.input_empty, Toast.LENGTH_SHORT).show();
                    amountInput.requestFocus();
                    return;
                }
                double amount = 0;
                try {
                    // The input is read as an expression, so "100+20.5" gives 120.5. Arithmetic
                    // failures and parse failures show different messages and keep the dialog
                    // open.
                    amount = ExpressionEvaluator.evaluate(fStr);
                } catch (ArithmeticException e) {
                    Toast.makeText(getContext(), R.string.input_arithmetic_error, Toast.LENGTH_SHORT).show();
                    amountInput.requestFocus();
                    return;
                } catch (CalculatorException e) {
                    Toast.makeText(getContext(), R.string.input_invalid, Toast.LENGTH_SHORT).show();
                    amountInput.requestFocus();
                    return;
                }
                // The listener is optional. Any successful evaluation dismisses the dialog,
                // whether or not a listener is set.
                if (listener != null) {
                    listener.onCheck(checkType, amount);
                }
                dismiss();
            }
        });

        // The click listener covers taps on an input that already has focus, where no focus change
        // happens and the focus listener would not fire.
        amountInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
            }
        });
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard();
                } else {
                    hideKeyboard();
                }
            }
        });

        updateSelectionIcons();
    }

    /**
     * 显示数字键盘对话框
     */
    public final void showKeyboard() {
        // The keyboard is attached to the input and given its current text before it is shown, so
        // it continues from what is already typed. The window slides down only after the keyboard
        // is shown.
        keyboard.attachTo(amountInput);
        keyboard.setExpression(amountInput.getText().toString().trim());
        keyboard.show();
        scrollDialogDown();
    }

    /**
     * 对账事件监听器
     */
    public interface OnCheckListener {
        /**
         * 对账事件
         *
         * @param type        账的类型
         * @param amount      实际账户余额
         */
        void onCheck(CheckType type, double amount);
    }

    /**
     * 对账类型
     */
    public enum CheckType {
        MISS,
        TRANSFER,
        BALANCE,
        INIT,
    }
}
