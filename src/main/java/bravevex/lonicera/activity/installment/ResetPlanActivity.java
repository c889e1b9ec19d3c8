/*
 * Builds a new installment plan covering what remains unpaid on an existing plan, lets the user
 * edit its terms in a grouped list of tappable items, and passes it to a repayment-plan screen.
 * `initData` derives `resetPlan` from `originalPlan`, or restores it after the activity is
 * recreated. `initViews` builds the items, and every item handler writes into `resetPlan` and then
 * calls `refreshGrid`. The save icon runs `startRepayPlan`, which validates the input and launches
 * the next screen with request code 100. When that screen returns OK, `onActivityResult` copies
 * the reset terms and the returned schedule onto `originalPlan` and stores it.
 */
package bravevex.lonicera.activity.installment;


import bravevex.lonicera.R;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.GroupingView;

import unnamed.AccountNavigator;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.config.AccountBook;
import unnamed.InstallmentPlan;
import unnamed.InstallmentStore;
import bravevex.lonicera.util.LocaleUtils2;

/**
 * 重置分期计划
 */
public class ResetPlanActivity extends TitleActivity {
	/**
	 * 模式
	 */
	public enum Mode {
		/**
		 * RESET collapses the partial-repayment group. PARTIAL shows that group, requires a
		 * partial capital above zero, and records a partial repayment when the result is saved.
		 */
		RESET,                            //重置计划
		PARTIAL,                     //部分还款后重置计划
	}

	/**
	 * Held so that a repeated tap on the rate item dismisses the previous dialog first, and so
	 * that `onDestroy` can dismiss it.
	 */
	public InterestRateDialog interestRateDialog;

	/**
	 * Items are addressed by (group, item) pairs. Group 1 holds the partial repayment, group 2 the
	 * capital, periods and rate, group 3 the interval and dates, and group 4 the first-period
	 * amounts.
	 */
	public GroupingView groupingView;

	/**
	 * Read from the "instal" extra. It supplies the defaults and labels, and it is overwritten and
	 * stored once the repayment screen returns OK.
	 */
	public InstallmentPlan originalPlan;
	public Mode mode;
	/**
	 * The plan being edited. Every dialog writes into it, and it survives recreation under the
	 * "resetPlan" key.
	 */
	public InstallmentPlan resetPlan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_installment_reset);
		// Must run before `initViews`, because building the items reads `originalPlan` and
		// `refreshGrid` reads `resetPlan`.
		initData(savedInstanceState);
		initViews();
	}

	public void initData(Bundle savedInstanceState) {
		Intent intent = getIntent();
		originalPlan = (InstallmentPlan) intent.getSerializableExtra("instal");
		mode = (Mode) intent.getSerializableExtra("mode");

		if (savedInstanceState != null) {
			resetPlan = (InstallmentPlan) savedInstanceState.getSerializable("resetPlan");
		}

		// Defaults are built only when nothing was restored, so edits made before a recreation are
		// not overwritten.
		if (resetPlan == null) {
			resetPlan = new InstallmentPlan(getBackupDatabase());
			resetPlan.id = originalPlan.id;
			resetPlan.capital = originalPlan.getRemainingCapital();
			// Counts the remaining periods including the current one. For example, 12 periods with
			// `currentPeriod` 5 gives 12 - 5 + 1 = 8.
			resetPlan.periods = originalPlan.periods - originalPlan.currentPeriod + 1;
			resetPlan.interestType = originalPlan.interestType;
			resetPlan.interestRate = originalPlan.interestRate;
			resetPlan.intervalType = originalPlan.intervalType;
			resetPlan.startDate = new DateTime(System.currentTimeMillis());
			InstallmentPlan.Term termPlan = originalPlan.getCurrentTerm();
			// With a current term, repayment starts on that term's date and the plan starts one
			// month earlier. Without one, the plan starts now and repayment starts a month later.
			if (termPlan != null) {
				resetPlan.startDate = resetPlan.repayStartDate = termPlan.date;
				resetPlan.startDate = resetPlan.startDate.addMonths(-1);
			} else {
				resetPlan.repayStartDate = resetPlan.startDate.addMonths(1);
			}
		}

	}

	private void initViews() {
		setTitleDividerVisible(false);
		if (mode == Mode.RESET) {
			setTitle(R.string.installment_reset_manual_reset);
		} else {
			setTitle(R.string.installment_reset_partial_reset);
		}
		ImageView next = addActionIcon(R.drawable.ic_action_next, 0, null, getString(R.string.act_tally_save_desc));
		next.setPadding(DensityUtils.dpToPx(this, 16.0f), 0, DensityUtils.dpToPx(this, 16.0f), 0);
		// The save action only validates and hands off; nothing is stored until
		// `onActivityResult`.
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRepayPlan();
			}
		});
		next.setColorFilter(getResources().getColor(R.color.actionBar_menuTextColor));
		groupingView = (GroupingView) findViewById(R.id.content);
		groupingView.setActivity(this);
		// Items start with placeholder values; `refreshGrid` fills in the real values and decides
		// which items are visible.
		groupingView.addItem(1, 1, R.string.installment_reset_partial_repaid_amount, 0, null, formatText(R.string.null_string, R.string.installment_empty_prompt));
		groupingView.addItem(1, 2, R.string.installment_money_repaid_interest, 0, null, formatText(R.string.null_string, R.string.installment_empty_prompt));
		groupingView.addItem(2, 1, R.string.installment_money_remaining_capital, 0, null, formatText(R.string.null_string, R.string.installment_empty_prompt));
		groupingView.addItem(2, 2, R.string.installment_plan_title_periods, 0, null, 0);
		groupingView.addItem(2, 3, R.string.installment_money_interest_rate, 0, null, formatText(R.string.null_string, R.string.dialog_click_input));
		groupingView.addItem(3, 1, R.string.installment_plan_subtitle_date_interval, 0, null, 0);
		groupingView.addItem(3, 2, R.string.installment_reset_start_date, 0, null, 0);
		groupingView.addItem(3, 3, R.string.installment_reset_repay_start_date, 0, null, 0);
		groupingView.addItem(4, 1, R.string.installment_money_capital, 0, null, formatText(R.string.null_string, R.string.installment_empty_prompt));
		groupingView.addItem(4, 2, R.string.installment_money_interest, 0, null, formatText(R.string.null_string, R.string.installment_empty_prompt));
		groupingView.addItem(4, 3, R.string.installment_money_fees, 0, null, formatText(R.string.null_string, R.string.installment_empty_prompt));
		groupingView.addItem(4, 4, R.string.installment_money_service_charge, 0, null, formatText(R.string.null_string, R.string.installment_empty_prompt));
		// Unlike the other items, this label comes from `originalPlan` rather than from a string
		// resource.
		groupingView.addItem(4, 5, originalPlan.getExtraLabel(this), 0, null, formatText(R.string.null_string, R.string.installment_empty_prompt));

		groupingView.setGroupTitle(3, R.string.installment_plan_subtitle_reset_interval);
		groupingView.setGroupFooter(4, R.string.installment_reset_subtitle_repay_first);
		groupingView.setGroupTitle(4, R.string.installment_plan_subtitle_repay_first);
		groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
			@Override
			public void onItemClick(GroupingView.Item item) {
				// Dispatches on the (groupId, itemId) pair set when the item was added above.
				if (item.groupId == 1 && item.itemId == 1) {
					Double partialCapital = null;
					// A zero value is treated as unset and passed to the dialog as null.
					if (resetPlan.partialCapital != 0) {
						partialCapital = resetPlan.partialCapital;
					}
					showAmountDialog(R.string.installment_reset_partial_repaid_amount, 0, 0, null, partialCapital, new AmountDialog.AmountListener() {
						@Override
						public void onAmount(double amount) {
							// Subtracts only the change in partial capital, so entering a new
							// amount does not subtract twice. For example, capital 1000 with
							// partial 0, enter 200: capital becomes 800. Then enter 300: capital
							// becomes 800 - (300 - 200) = 700.
							resetPlan.capital -= Math.abs(amount) - resetPlan.partialCapital;
							resetPlan.partialCapital = Math.abs(amount);
							refreshGrid();
						}
					});
				} else if (item.groupId == 1 && item.itemId == 2) {
					Double partialInterest = null;
					if (resetPlan.partialInterest != 0) {
						partialInterest = resetPlan.partialInterest;
					}
					showAmountDialog(R.string.installment_money_repaid_interest, 0, 0, null, partialInterest, new AmountDialog.AmountListener() {
						@Override
						public void onAmount(double amount) {
							// As with every amount here, the sign is dropped, so negative input is
							// stored as positive.
							resetPlan.partialInterest = Math.abs(amount);
							refreshGrid();
						}
					});
				} else if (item.groupId == 2 && item.itemId == 1) {
					Double moneyRemainingCapital = null;
					if (resetPlan.capital != 0) {
						moneyRemainingCapital = resetPlan.capital;
					}
					showAmountDialog(R.string.installment_money_remaining_capital, 0, 0, null, moneyRemainingCapital, new AmountDialog.AmountListener() {
						@Override
						public void onAmount(double amount) {
							resetPlan.capital = Math.abs(amount);
							refreshGrid();
						}
					});
				} else if (item.groupId == 2 && item.itemId == 2) {
					// The period count is limited to 1–360, and the entered value is truncated to
					// an int.
					showNumberDialog(R.string.installment_plan_title_periods, 1, 360, resetPlan.periods, new AmountDialog.AmountListener() {
						@Override
						public void onAmount(double amount) {
							resetPlan.periods = (int) amount;
							refreshGrid();
						}
					});
				} else if (item.groupId == 2 && item.itemId == 3) {
					onInterestClick();
				} else if (item.groupId == 3 && item.itemId == 1) {
					showChoiceDialog(true, getString(R.string.installment_plan_subtitle_date_interval), getResources().getStringArray(R.array.installment_interval_types), getResources().getStringArray(R.array.installment_interval_types_desc), new BaseActivity.ChoiceListener() {
						@Override
						public void onChoice(String key, int position) {
							// The list position is zero-based, while the interval values are
							// looked up starting at 1.
							resetPlan.intervalType = InstallmentTypes.IntervalType.fromValue(position + 1);
							refreshGrid();
						}
					});
				} else if (item.groupId == 3 && item.itemId == 2) {
					showDateDialog(R.string.installment_reset_start_date, resetPlan.startDate, new SingleDateDialog.OnDateSetListener() {
						@Override
						public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
							resetPlan.startDate = new DateTime(year, month, day);
							refreshGrid();
						}
					});
				} else if (item.groupId == 3 && item.itemId == 3) {

					showDateDialog(R.string.installment_reset_repay_start_date, resetPlan.repayStartDate, new SingleDateDialog.OnDateSetListener() {
						@Override
						public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
							resetPlan.repayStartDate = new DateTime(year, month, day);
							refreshGrid();
						}
					});
				} else if (item.groupId == 4 && item.itemId == 1) {
					// Unlike the partial amounts, the first-period fields are nullable and are
					// passed through as they are; null means not yet entered.
					showAmountDialog(R.string.installment_money_capital, 0, 0, null, resetPlan.firstCapital, new AmountDialog.AmountListener() {
						@Override
						public void onAmount(double amount) {
							resetPlan.firstCapital = Math.abs(amount);
							refreshGrid();
						}
					});
				} else if (item.groupId == 4 && item.itemId == 2) {
					// The dialog title is read from the item, whose text `refreshGrid` sets to the
					// plan's interest label.
					showAmountDialog(groupingView.getItemTitle(4, 2), 0, 0, null, resetPlan.firstInterest, new AmountDialog.AmountListener() {
						@Override
						public void onAmount(double amount) {
							resetPlan.firstInterest = Math.abs(amount);
							refreshGrid();
						}
					});
				} else if (item.groupId == 4 && item.itemId == 3) {
					showAmountDialog(groupingView.getItemTitle(4, 3), 0, 0, null, resetPlan.firstFee, new AmountDialog.AmountListener() {
						@Override
						public void onAmount(double amount) {
							resetPlan.firstFee = Math.abs(amount);
							refreshGrid();
						}
					});
				} else if (item.groupId == 4 && item.itemId == 4) {
					showAmountDialog(R.string.installment_money_service_charge, 0, 0, null, resetPlan.firstServiceCharge, new AmountDialog.AmountListener() {
						@Override
						public void onAmount(double amount) {
							resetPlan.firstServiceCharge = Math.abs(amount);
							refreshGrid();
						}
					});
				} else if (item.groupId == 4 && item.itemId == 5) {
					showAmountDialog(groupingView.getItemTitle(4, 5), 0, 0, null, resetPlan.firstExtra, new AmountDialog.AmountListener() {
						@Override
						public void onAmount(double amount) {
							resetPlan.firstExtra = Math.abs(amount);
							refreshGrid();
						}
					});
				}
			}
		});
		refreshGrid();
	}

	private void startRepayPlan() {
		//验证输入
		if (validateInput()) {
			return;
		}
		// Fee-based plans hide and skip the first capital, so it may still be null here; it is set
		// to zero before the hand-off.
		if (resetPlan.firstCapital == null) {
			resetPlan.firstCapital = 0.0d;
		}
		// Records how many periods have already passed. For example, `currentPeriod` 5 gives an
		// offset of 4.
		resetPlan.periodOffset = originalPlan.currentPeriod - 1;
		// Request code 100 is the one `onActivityResult` checks for.
		AccountNavigator.openRepayPlan(this, resetPlan, RepayPlanActivity.Mode.RESET, 100);
	}

	/**
	 * 校验输入
	 * @return true：校验失败
	 */
	private boolean validateInput() {
		// The checks run in order and stop at the first failure, so only one message is shown at a
		// time.
		String error = null;

		if (resetPlan.capital <= 0) {
			error = formatText(R.string.null_string, R.string.installment_money_remaining_capital);
		} else if (mode == Mode.PARTIAL && resetPlan.partialCapital <= 0) {
			error = formatText(R.string.null_string, R.string.installment_reset_partial_repaid_amount);
		} else if (resetPlan.repayStartDate.compareTo(resetPlan.startDate) <= 0) {
			error = getString(R.string.installment_reset_repay_start_date_illegal);
		} else if (!resetPlan.isFeeBased() && resetPlan.firstCapital == null) {
			error = formatText(R.string.null_string, R.string.installment_money_capital);
		} else if (resetPlan.firstInterest == null) {
			error = formatText(R.string.null_string, originalPlan.getInterestLabel(this));
		} else if (resetPlan.isFeeBased() && resetPlan.firstFee == null) {
			error = formatText(R.string.null_string, originalPlan.getFeeLabel(this));
		} else if (resetPlan.hasServiceCharge() && resetPlan.firstServiceCharge == null) {
			error = formatText(R.string.null_string, R.string.installment_money_service_charge);
		} else if (resetPlan.isFeeBased() && resetPlan.firstExtra == null) {
			error = formatText(R.string.null_string, originalPlan.getExtraLabel(this));
		}
		if (!TextUtils.isEmpty(error)) {
			// Appends a full stop that matches the locale, unless the message already ends with a
			// period or an ideographic full stop.
			if (!error.endsWith(".") && !error.endsWith("\u3002")) {
				if (LocaleUtils2.isChineseLocale(this)) {
					error += "\u3002";
				} else {
					error += ".";
				}
			}
			showMessageDialog(getString(R.string.dialog_title_reminder), error);
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result carrying data from the request made in `startRepayPlan` changes
		// anything; otherwise the user stays on this screen.
		if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
			//更新源分期计划
			originalPlan.periods = originalPlan.currentPeriod + resetPlan.periods - 1;
			originalPlan.interestType = resetPlan.interestType;
			originalPlan.interestRate = resetPlan.interestRate;
			originalPlan.intervalType = resetPlan.intervalType;
			originalPlan.startDate = resetPlan.startDate;
			originalPlan.repayStartDate = resetPlan.repayStartDate;
			//更新还款计划
			InstallmentPlan.RepayPlan repayPlan = (InstallmentPlan.RepayPlan) data.getSerializableExtra("repayPlan");
			// Replaces the schedule from the current period onward with the returned plan, so
			// earlier periods keep their entries.
			originalPlan.repayPlans.replaceFrom(originalPlan.currentPeriod, repayPlan);
			//部分还款：记录已还本金和利息
			if (mode == Mode.PARTIAL) {
				// Dated with `originalPlan.startDate`, which was set to the reset start date just
				// above. The last argument is the sum of the partial capital and the partial
				// interest.
				originalPlan.addPartialRepayment(this, getBackupDatabase(), getCurrentAccountBook(), originalPlan.startDate.getTime(), resetPlan.partialCapital, resetPlan.partialInterest, resetPlan.partialCapital + resetPlan.partialInterest);
			}
			// Stores the plan only after every field and the schedule have been updated, then
			// refreshes and closes the screen.
			InstallmentStore.update(getBackupDatabase(), originalPlan);
			showToastRes(R.string.toast_save_successfully);
			refreshAll(true);
			finish();
		}
	}

	private void refreshGrid() {
		// In RESET mode the partial values are not shown, but they stay on `resetPlan`.
		if (mode == Mode.RESET) {
			groupingView.collapseGroup(1);
		} else {
			groupingView.expandGroup(1);
			// A zero amount is shown as null, so the item keeps its placeholder.
			groupingView.setItemValue(1, 1, resetPlan.partialCapital == 0 ? null : MoneyFormatter.formatNumber(resetPlan.partialCapital, 2));
			groupingView.setItemValue(1, 2, resetPlan.partialInterest == 0 ? null : MoneyFormatter.formatNumber(resetPlan.partialInterest, 2));
		}
		groupingView.setItemValue(2, 1, resetPlan.capital == 0 ? null : MoneyFormatter.formatNumber(resetPlan.capital, 2));
		groupingView.setItemValue(2, 2, getString(R.string.installment_total_periods, resetPlan.periods));
		groupingView.setItemValue(2, 3, resetPlan.interestRate == 0 ? null : resetPlan.getInterestRateText(this));
		groupingView.setItemValue(3, 1, resetPlan.intervalType.getName(this));
		groupingView.setItemValue(3, 2, resetPlan.startDate.format());
		groupingView.setItemValue(3, 3, resetPlan.repayStartDate.format());
		// The labels for interest and fee depend on the original plan, so they are set on every
		// refresh.
		groupingView.setItemText(4, 2, originalPlan.getInterestLabel(this));
		groupingView.setItemText(4, 3, originalPlan.getFeeLabel(this));
		// Fee-based plans hide the first capital and show the fee and extra items; other plans do
		// the reverse. The service-charge item follows `hasServiceCharge` independently.
		if (resetPlan.isFeeBased()) {
			groupingView.hideItem(4, 1);
		} else {
			groupingView.showItem(4, 1);
			groupingView.setItemValue(4, 1, resetPlan.firstCapital == null ? null : MoneyFormatter.formatNumber(resetPlan.firstCapital, 2));
		}
		groupingView.setItemValue(4, 2, resetPlan.firstInterest == null ? null : MoneyFormatter.formatNumber(resetPlan.firstInterest, 2));
		if (!resetPlan.isFeeBased()) {
			groupingView.hideItem(4, 3);
		} else {
			groupingView.showItem(4, 3);
			groupingView.setItemValue(4, 3, resetPlan.firstFee == null ? null : MoneyFormatter.formatNumber(resetPlan.firstFee, 2));
		}
		//手续费
		if (!resetPlan.hasServiceCharge()) {
			groupingView.hideItem(4, 4);
		} else {
			groupingView.showItem(4, 4);
			groupingView.setItemValue(4, 4, resetPlan.firstServiceCharge == null ? null : MoneyFormatter.formatNumber(resetPlan.firstServiceCharge, 2));
		}
		if (!resetPlan.isFeeBased()) {
			groupingView.hideItem(4, 5);
		} else {
			groupingView.showItem(4, 5);
			groupingView.setItemValue(4, 5, resetPlan.firstExtra == null ? null : MoneyFormatter.formatNumber(resetPlan.firstExtra, 2));
		}
		// Called once after all values and visibility changes, so the list updates in a single
		// pass.
		groupingView.render();
	}

	private void onInterestClick() {
		// Closes any earlier dialog so that only one is ever open.
		if (interestRateDialog != null) {
			interestRateDialog.dismiss();
		}
		interestRateDialog = new InterestRateDialog(this);
		// The plan stores the rate as a fraction, while the dialog works in percent. For example,
		// 0.05 is shown as 5.
		interestRateDialog.setInterest(resetPlan.interestType, resetPlan.interestRate * 100);
		interestRateDialog.setOnRateSelectedListener(new InterestRateDialog.RateSelectedListener() {
			@Override
			public void onRateSelected(InstallmentTypes.InterestType type, double rate) {
				resetPlan.interestType = type;
				// Converts the chosen percent back to a fraction, so 5 becomes 0.05.
				resetPlan.interestRate = rate / 100;
				refreshGrid();
			}
		});
		interestRateDialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog so it does not outlive the activity.
		if (interestRateDialog != null) {
			interestRateDialog.dismiss();
			interestRateDialog = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the edited plan so that `initData` can restore it instead of rebuilding the
		// defaults.
		if (outState != null && resetPlan != null) {
			outState.putSerializable("resetPlan", resetPlan);
		}
	}
}
