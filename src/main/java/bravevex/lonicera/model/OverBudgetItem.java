/*
 * Alert for a budget that has exceeded its amount; its key is the budget id as a string and its
 * type is OVER_BUDGET.
 */
package bravevex.lonicera.model;

/**
 * 超出预算提醒
 *
 */
public class OverBudgetItem extends Alert {
    private final Budget budget;

    public OverBudgetItem(Budget budget) {
        this.budget = budget;
    }

    public Budget getBudget() {
        return budget;
    }

    @Override
    public String getKey() {
        return String.valueOf(budget.id);
    }

    @Override
    public ReminderType getType() {
        return ReminderType.OVER_BUDGET;
    }
}
