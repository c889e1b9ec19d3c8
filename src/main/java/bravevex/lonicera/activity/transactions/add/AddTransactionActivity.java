/*
 * Records one new expense, income or transfer. Arguments are read first, from the restored bundle
 * or from the launching intent. A background task then picks a preset transaction: the copied
 * transaction, else a guess for the amount, else the first expense suggestion. It also loads up to
 * 8 suggestions and then installs a three-page pager. Each page's transaction is prepared with
 * amount, currency, labels, tags, times, accounts and project when the adapter creates its
 * fragment. Saving takes the current page's transaction and writes it, its handling charge and its
 * attachments in one database transaction. It then records the last-used times and project, logs
 * analytics and finishes.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionLinkDao;
import bravevex.lonicera.guess.GuessResult;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 增加收支明细
 */
public class AddTransactionActivity extends TitleActivity {

    /**
     * Stays null until LoadDataTask posts its result, so saveTransaction ignores taps made before
     * the pages exist.
     */
    private TransactionPagerAdapter pagerAdapter;
    private TabAdapter tabAdapter;
    private MonoLinearView tabLayout;

    private double amount;
    private String currencyCode;
    /**
     * The order fixes the page positions: 0 expense, 1 income, 2 transfer. The indexes passed to
     * setCurrentItem in onPostExecute rely on it.
     */
    private List<TransactionType> types = new ArrayList<>();
    /**
     * -1 means no default account was given; prepareTransaction only applies it when it is above
     * 0.
     */
    private long accountId;

    /**
     * Reused as the page transaction only for the page whose type matches; other pages start from
     * a new Transaction.
     */
    private Transaction presetTransaction = null;
    /**
     * Set in the background task; fillLabels reads it, so pages must not be created before
     * LoadDataTask has run.
     */
    private GuessResult hitFinder = null;
    private ViewPager pager;
    /**
     * Kept in the instance state so copy mode survives recreation of the activity.
     */
    private Transaction copiedTransaction = null;

    @Override
    public boolean shouldCheckAccount() {
        // Defaults to true when the caller passes no "isNeedGuard" extra.
        return getIntent().getBooleanExtra("isNeedGuard", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_add);
        // Must run before LoadDataTask, which guesses from amount and prefers copiedTransaction.
        readArguments(savedInstanceState);
        initViews();
        new LoadDataTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys that readArguments reads back when it gets a non-null bundle.
        outState.putDouble("amount", amount);
        outState.putString("currencyCode", currencyCode);
        outState.putLong("accountId", accountId);
        if (copiedTransaction != null) {
            outState.putSerializable("copy", copiedTransaction);
        }
    }

    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        setTitle(R.string.app_add_transaction);
        findViewById(R.id.accounting_setting_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openDisplayOption(AddTransactionActivity.this);
            }
        });
        // The toolbar icon and the bottom button both call saveTransaction, each through
        // ThrottledClickListener with 1 * 1000.
        ImageView doneIV = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        doneIV.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        doneIV.setOnClickListener(new ThrottledClickListener(1 * 1000) {
            @Override
            public void onThrottledClick(View v) {
                saveTransaction();
            }
        });
        doneIV.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        tabLayout = findViewById(R.id.tab);
        // One column per transaction type.
        tabLayout.setColumnCount(3);
        tabLayout.setDividerHorizontal(DensityUtils.dpToPx(getApplicationContext(), 16.0F));

        pager = this.findViewById(R.id.pager);
        tabAdapter = new TabAdapter();
        tabLayout.setAdapter(tabAdapter);

        // 给3个tab一个预加载机制
        pager.setOffscreenPageLimit(3);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // The tabs are redrawn because TabAdapter highlights whichever item the pager
                // currently shows.
                tabAdapter.notifyDataSetChanged();
                KeyboardUtils.hideKeyboard(pager);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        Button saveBtn = findViewById(R.id.save_btn);
        saveBtn.setBackground(DrawableFactory.createGreenButtonBackground());
        saveBtn.setOnClickListener(new ThrottledClickListener(1 * 1000) {
            @Override
            public void onThrottledClick(View v) {
                saveTransaction();
            }
        });
    }

    /**
     * Aborts silently while the pager is not ready or the fragment returns no transaction. The new
     * id is assigned before any write, so the insert, the handling-charge link and the attachments
     * all use it.
     */
    private void saveTransaction() {
        if (pagerAdapter == null) {
            return;
        }
        // The primary fragment recorded by setPrimaryItem; null until the pager has laid out a
        // page.
        Fragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment == null) {
            return;
        }
        Transaction transaction = ((TransactionAddFragment) fragment).getTransaction();
        if (transaction == null) {
            return;
        }


        if (!validateTransfer(transaction)) {
            return;
        }

        KeyboardUtils.hideKeyboard(getWindow().getDecorView());

        transaction.id = TransactionDao.newTransactionId(getBackupDatabase());
        // Location is never saved from this screen: -1/-1 and a null address are always written.
        transaction.latitude = -1;
        transaction.longitude = -1;
        transaction.address = null;
        {
            // 看情况下决定是否要保存账目信息
            if (!getPreferenceManager().isDisplayPicture()) {
                transaction.imagePaths = null;
            }
            if (!getPreferenceManager().isDisplayProject()) {
                transaction.projectId = -1;
            }
            if (!getPreferenceManager().isGroupEnabled()) {
                transaction.groupId = -1;
            }
            if (!getPreferenceManager().isDisplayTag()) {
                transaction.tags = null;
            }
        }

        // If any of the three writes throws, setTransactionSuccessful is skipped and
        // endTransaction rolls everything back; the code after the block is then not reached.
        SQLiteDatabase db = getBackupDatabase();
        db.beginTransaction();
        try {
            TransactionDao.insertWithItems(db, transaction);

            {
                TransactionLinkDao.createHandlingChargeTransaction((LoniceraApplication) getApplication(), db, transaction, getSyncSettings().getHandlingChargeMode());
            }

            AttachmentDao.save((LoniceraApplication) getApplication(), db, transaction);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Seconds are stored as milliseconds. resolveTimes later compares these against the clock
        // to reuse datePosted, and resetProject reads the stored project.
        getSyncSettings().setLastCreateTime(((long) transaction.createTime) * 1000);
        getSyncSettings().setLastDatePosted(((long) transaction.datePosted) * 1000);
        getSyncSettings().setLastProjectId(transaction.projectId);

        trackAddEvent(transaction);
        trackHitResult(transaction);

        showToastRes(R.string.trans_saved);

        refreshAll(true);
        finish();
    }

    /**
     * The parameter is the restored bundle; when it is non-null it takes precedence over the
     * intent extras. The type list is rebuilt on each call so it never holds duplicates. An empty
     * or missing currency falls back to the current currency code.
     */
    private void readArguments(Bundle outState) {
        types.clear();
        types.add(TransactionType.EXPENSE);
        types.add(TransactionType.INCOME);
        types.add(TransactionType.TRANSFER);


        if (outState != null) {
            amount = outState.getDouble("amount");
            currencyCode = outState.getString("currencyCode");
            accountId = outState.getLong("accountId", -1);
            copiedTransaction = (Transaction) outState.getSerializable("copy");
        } else {
            Intent data = getIntent();
            amount = data.getDoubleExtra("value", 0);
            currencyCode = data.getStringExtra("currencyCode");
            accountId = data.getLongExtra("accountId", -1);
            copiedTransaction = (Transaction) data.getSerializableExtra("copy");
        }

        if (TextUtils.isEmpty(currencyCode)) {
            currencyCode = getCurrentCurrencyCode();
        }
    }

    /**
     * Only a saved transfer (id above 0) can have a linked handling-charge transaction; its amount
     * becomes rewardAmount. visible becomes true when the charge sits on the out account and false
     * when it sits on the in account. It is left unchanged when the charge has no account or is on
     * a third account.
     */
    private void resolveHandlingCharge(Transaction transaction) {
        if (transaction == null) {
            return;
        }

        if (transaction.id <= 0) {
            return;
        }

        // 只有转账才有手续费
        if (transaction.type != TransactionType.TRANSFER) {
            return;
        }


        Transaction handlingCharge = TransactionLinkDao.findLinkedTransaction(getBackupDatabase(), transaction.id, HandlingChargeType.HANDING_CHARGE);
        if (handlingCharge == null) {
            return;
        }

        transaction.rewardAmount = handlingCharge.amount;

        // 如果手续费保存在“转出账户”上，那就把它的表现形式设置成“可见”的，否则就是“不可见”的
        if (handlingCharge.accountId > 0) {
            if (handlingCharge.accountId == transaction.outAccountId) {
                transaction.visible = true;
            } else if (handlingCharge.accountId == transaction.inAccountId) {
                transaction.visible = false;
            }
        }
    }


    /**
     * 为各个页面准备流水：设置金额、币种、联想标签和标签.
     * 从流水副本新建流水时，只重置创建时间和记账时间
     * 转入账户/转出账户: 设置为accountId, 如果和转入/转出一样，那么重新给另外一个(转入/转出)赋值
     */
    private void prepareTransaction(Transaction transaction, TransactionType transactionType) {
        {
            // 转账的手续费，如果原始流水上已经有了手续费，那么就继续使用这个手续费.
            resolveHandlingCharge(transaction);
        }

        {
            transaction.amount = amount;
            transaction.currencyCode = currencyCode;
            transaction.included = true;
        }

        fillLabels(transaction, transactionType);
        resolveTags(transaction);


        // The identity test is true only when the preset was the copy and this page's type matches
        // it; other pages of a copy are prepared as new.
        Transaction copiedTransaction = this.copiedTransaction;
        long nowInSecs = System.currentTimeMillis() / 1000;

        // 从流水副本创建新流水
        if (transaction == copiedTransaction) {
            transaction.createTime = (int) nowInSecs;// 创建时间设置成新的
            transaction.datePosted = transaction.createTime;// 复制创建的流水，datePosted和createTime保持一致
            transaction.relatedId = -1;
            return;
        }

        transaction.createTime = (int) nowInSecs;
        transaction.note = null;
        transaction.checked = false;
        transaction.relatedId = -1;

        // For a transfer the default account becomes the out account. If the in account is then
        // the same, another recent account is chosen, or -1 when there is none, so
        // validateTransfer would not reject the default.
        if (accountId > 0) {// 有需要指定默认账户的情况
            if (transaction.type != null && transaction.type == TransactionType.TRANSFER) {
                transaction.outAccountId = accountId;
                if (transaction.inAccountId == transaction.outAccountId) {
                    //转入账户被设置成跟转出账户一样，不允许这种情况
                    Account anotherAccount = AccountDao.findOtherRecent(getBackupDatabase(), transaction.outAccountId);
                    if (anotherAccount != null) {
                        transaction.inAccountId = anotherAccount.id;
                    } else {
                        transaction.inAccountId = -1;
                    }
                }
            } else {
                transaction.accountId = accountId;
            }
        }

        // Runs after createTime is set, because resolveTimes falls back to it.
        resolveTimes(transaction);

        resetProject(transaction);
    }

    /**
     * 解析流水的datePosted(为了提高记账速度，如果上一笔流水是5分钟之内保存的，就沿用它的datePosted作为新流水的时间)
     */
    private void resolveTimes(Transaction transaction) {
        {
            // Example: the last save was 3 minutes ago with a datePosted of yesterday, so the new
            // transaction also gets yesterday. If that datePosted was today, or the last save was
            // over 5 minutes ago, createTime (now) is used instead. Any result later than now is
            // clamped to now.
            long datePosted = getSyncSettings().getLastCreateTime();
            long latestDatePosted = getSyncSettings().getLastDatePosted();
            if (Math.abs(System.currentTimeMillis() - datePosted) < 5 * 60 * 1000L
                    && latestDatePosted > 0 && !DateUtils.isToday(latestDatePosted)) {
                transaction.datePosted = (int) (latestDatePosted / 1000);
            } else {
                transaction.datePosted = transaction.createTime;
            }

            int nowInSecs = (int) (System.currentTimeMillis() / 1000);
            if (transaction.datePosted > nowInSecs) {
                transaction.datePosted = nowInSecs;
            }
        }
    }

    /**
     * 给原始Transaction添加label
     */
    private void fillLabels(Transaction transaction, TransactionType transactionType) {
        // Asks hitFinder for up to 8 suggestions for this page's type and the entered amount.
        transaction.labels = hitFinder.recommend((LoniceraApplication) getApplication(), transactionType, amount, 8);
    }

    /**
     * 重置项目
     */
    private void resetProject(Transaction transaction) {
        // Clears the project only when no last project was recorded; otherwise the transaction
        // keeps whatever project it already carries.
        long projectId = getSyncSettings().getLastProjectId();
        if (projectId <= 0) {
            transaction.projectId = -1;
            transaction.projectName = null;
            transaction.project = null;
        }
    }

    /**
     * 已保存过的流水需要查询一次最新的标签，并去掉以"i:"开头的标签
     */
    private void resolveTags(Transaction transaction) {
        // An unsaved transaction keeps its tags as they are.
        if (transaction.id <= 0) {
            return;
        }

        transaction.tags = TagDao.listByTransactionId(getBackupDatabase(), transaction.id);
        for (int i = 0; transaction.tags != null && i < transaction.tags.size(); i++) {
            if (transaction.tags.get(i).name.startsWith("i:")) {
                transaction.tags.remove(i);
                // Steps back after a removal so the element shifted into slot i is checked too.
                // Example: [i:a, i:b, c] removes i:a, rechecks index 0, removes i:b and keeps c.
                i--;
            }
        }
    }

    /**
     * 根据流水类型记录添加流水的事件
     */
    private void trackAddEvent(Transaction transaction) {
        if (transaction == null) {
            return;
        }

        // The generic item is removed for every saved transaction. The type-specific item is
        // removed for expenses, incomes and transfers. The refund and handling-fee items are
        // removed only when the subtype or fee applies; any other type stops after the generic
        // item.
        CloudListSync.removeRemoteItem("add_transaction");

        String recordKey;
        if (transaction.type == TransactionType.EXPENSE) {
            CloudListSync.removeRemoteItem("add_expense");

            if (transaction.subtype != TransactionSubtype.EXPENSE_REFUND) {
                return;
            }

            recordKey = "add_spending_refund";
        } else if (transaction.type == TransactionType.INCOME) {
            CloudListSync.removeRemoteItem("add_income");


            if (transaction.subtype != TransactionSubtype.INCOME_REFUND) {
                return;
            }

            recordKey = "add_income_refund";
        } else {
            if (transaction.type != TransactionType.TRANSFER) {
                return;
            }


            CloudListSync.removeRemoteItem("add_transfer");
            if (transaction.rewardAmount == null) {
                return;
            }// 转账加手续费
            recordKey = "add_transfer_with_handling_fee";
        }

        CloudListSync.removeRemoteItem(recordKey);
    }

    /**
     * 记录联想命中情况的埋点
     */
    private void trackHitResult(Transaction transaction) {
        // The handling-charge event is logged only for a transfer that carries a fee. Every save
        // logs event_add_transaction.
        if (transaction != null) {

            if (transaction.type == TransactionType.TRANSFER && transaction.rewardAmount != null) {
                Analytics.logEvent(getApplicationContext(), "event_add_handling_charge");
            }
        }

        Analytics.logEvent(getApplicationContext(), "event_add_transaction");

        // An exact hit logs both the hit and the multi-hit successes. Otherwise the multi-hit
        // result depends on whether the chosen category was among the labels offered on the page.
        boolean isCommonOfFuzzy = getGuessManager().confirm(transaction);
        if (isCommonOfFuzzy) {
            Analytics.logEvent(getApplicationContext(), "event_add_transaction_hit_success");
            Analytics.logEvent(getApplicationContext(), "event_add_transaction_multi_hit_success");
        } else {
            Analytics.logEvent(getApplicationContext(), "event_add_transaction_hit_failed");

            // 自动联想里面匹配，因为有些联想出来给用户的不是完全匹配的
            boolean isInHits = false;
            if (transaction != null && transaction.labels != null && !transaction.labels.isEmpty()) {
                for (int i = 0; i < transaction.labels.size(); i++) {
                    if (transaction.labels.get(i).id == transaction.categoryId) {
                        isInHits = true;
                        break;
                    }
                }
            }
            if (isInHits) {
                Analytics.logEvent(getApplicationContext(), "event_add_transaction_multi_hit_success");
            } else {
                Analytics.logEvent(getApplicationContext(), "event_add_transaction_multi_hit_failed");
            }
        }
    }

    /**
     * 检查是否：转账 并且转账账户一致
     */
    private boolean validateTransfer(Transaction transaction) {
        if (transaction.type != TransactionType.TRANSFER) {
            return true;
        }
        // The outAccountId > 0 test lets two unset (-1) accounts pass; only the same real account
        // on both sides is rejected.
        if (transaction.outAccountId > 0 && transaction.outAccountId == transaction.inAccountId) {
            showToastRes(R.string.trans_transfer_can_not_same_account);
            return false;
        }
        return true;
    }

    /**
     * Inflates a new view on every call without reusing convertView. The tab at the pager's
     * current index is drawn green on white text, the others in the skin colors. A click moves the
     * pager to that position.
     */
    private class TabAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(int position) {
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(AddTransactionActivity.this)
                    .inflate(R.layout.transaction_add_tab_item, null);

            TextView tv = (TextView) view.findViewById(R.id.tab_tv);
            TransactionType type = types.get(position);
            tv.setText(type.getName(getApplicationContext()));

            Drawable background;
            if (position == pager.getCurrentItem()) {
                int color = getResources().getColor(R.color.green);
                tv.setTextColor(getResources().getColor(R.color.white));
                background = DrawableFactory.createRoundedDrawable(getApplicationContext(), color, 16);
            } else {
                tv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                int color = getResources().getColor(R.color.skin_layout_background);
                background = DrawableFactory.createRoundedDrawable(getApplicationContext(), color, 16);
            }
            tv.setBackground(background);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });

            return view;
        }
    }

    /**
     * Builds one fragment per entry in types and tracks the currently shown fragment for
     * saveTransaction.
     */
    private class TransactionPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private Fragment primaryFragment;

        private TransactionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private Fragment getCurrentFragment() {
            return primaryFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE reports every page as changed whenever the adapter's data set changes.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            TransactionType type = types.get(position);
            Transaction transaction = new Transaction();
            Fragment fragment;

            // Example: for a guessed income preset, page 1 gets the preset while pages 0 and 2 get
            // new transactions.
            if (presetTransaction != null && presetTransaction.type == type) {
                transaction = presetTransaction;
            }

            switch (type) {
                case EXPENSE:
                    prepareTransaction(transaction, TransactionType.EXPENSE);
                    fragment = ExpenseAddFragment.newInstance(transaction);
                    break;
                case INCOME:
                    prepareTransaction(transaction, TransactionType.INCOME);
                    fragment = IncomeAddFragment.newInstance(transaction);
                    break;
                case TRANSFER:
                    prepareTransaction(transaction, TransactionType.TRANSFER);
                    fragment = TransferAddFragment.newInstance(transaction);
                    break;
                default:
                    // Reached only if types held a type other than the three handled above.
                    throw new IllegalArgumentException("unknown type:" + type.getName(getApplicationContext()));
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called repeatedly for the same page, so the early return skips unchanged selections.
            // onActivityReady is sent only when switching from a previous page, not for the first
            // page shown.
            super.setPrimaryItem(container, position, object);

            Fragment previousFragment = primaryFragment;
            if (previousFragment != null && previousFragment == object) {
                return;
            }
            primaryFragment = (Fragment) object;
            // 只有切换页面时才通知新的页面
            if (previousFragment != null && primaryFragment != null) {
                ((TransactionAddFragment) primaryFragment).onActivityReady();
            }
        }
    }

    /**
     * doInBackground fills presetTransaction and hitFinder off the main thread. onPostExecute then
     * creates the adapter and opens the page for the preset's type without animation. When no
     * preset was found, a new transaction defaulting to expense opens page 0.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            presetTransaction = copiedTransaction != null ? copiedTransaction : getGuessManager().guess(amount);
            hitFinder = getGuessManager().guessList(amount, 8);
            if (presetTransaction == null) {
                List<Transaction> transactions = hitFinder.listOf(TransactionType.EXPENSE);
                if (transactions != null && !transactions.isEmpty()) {
                    presetTransaction = transactions.get(0);
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Nothing is built if the activity is already closing.
            if (isFinishing()) {
                return;
            }

            if (presetTransaction == null) {
                presetTransaction = new Transaction();
            }

            if (presetTransaction.type == null) {
                presetTransaction.type = TransactionType.EXPENSE;
            }

            pagerAdapter = new TransactionPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);

            switch (presetTransaction.type) {
                case TRANSFER:
                    pager.setCurrentItem(2, false);
                    break;
                case INCOME:
                    pager.setCurrentItem(1, false);
                    break;
                case EXPENSE:
                    pager.setCurrentItem(0, false);
                    break;
            }
        }
    }

}
