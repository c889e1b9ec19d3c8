package bravevex.lonicera.data.account;

import org.json.JSONObject;

/**
 * 当前用户在账本中的状态。enabled、vip和themeEnabled由AccountManager按会员状态设置，不从数据中读取
 */
public class AccountInfo {
    public boolean enabled;
    public boolean vip;
    public boolean themeEnabled;
    //未登录的访客
    public boolean guest;
    //是否显示余额
    public boolean visibleBalance = true;
    //转账时是否记录手续费
    public boolean recordHandlingCharge = true;

    public AccountInfo() {
    }

    /**
     * Reads only the keys that are not tied to the membership state; missing keys keep their
     * defaults.
     */
    public AccountInfo(JSONObject json) {
        this.guest = json.optBoolean("guest", guest);
        this.visibleBalance = json.optBoolean("visibleBalance", visibleBalance);
        this.recordHandlingCharge = json.optBoolean("recordHandlingCharge", recordHandlingCharge);
    }
}
