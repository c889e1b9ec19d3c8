package bravevex.lonicera.widget;

/**
 * 两个选项中选中一个的行值，GroupingView 把它显示为左右两个可切换的标签
 */
public class CheckItem {
    private final String leftText;
    private final String rightText;
    private final boolean leftChecked;

    public CheckItem(String leftText, String rightText, boolean leftChecked) {
        this.leftText = leftText;
        this.rightText = rightText;
        this.leftChecked = leftChecked;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }

    public boolean isLeftChecked() {
        return leftChecked;
    }
}
