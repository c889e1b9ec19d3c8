/*
 * Builds the user's "Me" screen: a header with avatar, nickname, ID and three stats, a VIP panel,
 * a four-column icon grid and two menu lists, with red dots for a newer server version, unread
 * messages, unread help articles and pending reminders. initViews builds the MenuItem lists, and
 * initListeners binds views and wraps those lists in adapters, so initViews must run first.
 * loadData uses the views bound in initListeners to refresh the dots, header and VIP panel,
 * fetches the profile only when none is cached, and starts a background task that updates the
 * reminder dot. An event-bus listener re-runs the VIP refresh from its registration in
 * initListeners until onDestroy.
 */
package bravevex.lonicera.activity.main;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.export.CsvExporter;
import bravevex.lonicera.data.message.MessageDao;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.ReminderQuery;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.PlatformAuth;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.n.userprofile.GetUserProfileRequest;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.util.ApkInstaller;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.BezierImageView;
import bravevex.lonicera.widget.CircleImageView;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.RedDotImageView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * "我"页面的fragment
 */
public class MeFragment extends BaseFragment {
    @Override
    public int getLayoutId() {
        return R.layout.main_me_fragment2;
    }

    /**
     * The main list feeds the icon grid; the second and other lists feed the two row lists, in the
     * order they are added.
     */
    private List<MenuItem> mainItems;
    private List<MenuItem> secondItems;
    private List<MenuItem> otherItems;

    /**
     * The same object is also added to secondItems; the field lets StatsLoadTask flip its showDot
     * without searching the list.
     */
    private MenuItem reminderItem;//账单提醒
    /**
     * Kept so loadData can set its dot from the help-articles-read setting; it is also the first
     * entry of otherItems.
     */
    private MenuItem practicesItem;//最佳实践

    /**
     * The row adapters are kept in fields so dot changes on shared MenuItem objects can be pushed
     * out with notifyDataSetChanged.
     */
    private MenuListAdapter secondAdapter;
    private MenuListAdapter otherAdapter;
    private CsvExporter exportHelper;

    private CircleImageView photoView;//用户头像
    private TextView nicknameText;//用户昵称
    private TextView idText;//用户ID
    private TextView dayCountText;//陪伴天数
    private TextView countText;//记账笔数
    private TextView assetsText;//总资产额

    private RedDotImageView settingView;
    private RedDotImageView messageView;

    private TextView openVipText;
    private TextView expiredText;
    private ImageView signView;

    private LinearLayout headerLayout;

    private EventListener updateListener;

    /**
     * Set before a profile request is sent and cleared in both callbacks, so a second loadData
     * cannot start an overlapping request.
     */
    boolean profileLoading = false;

    @Override
    public void initViews() {
        // The host activity must be a BaseActivity, or this cast throws a ClassCastException.
        exportHelper = new CsvExporter((BaseActivity) getActivity());

        mainItems = new ArrayList<>();
        secondItems = new ArrayList<>();
        otherItems = new ArrayList<>();

        // Eight grid entries; list order is display order, laid out by setColumnCount(4) in
        // initListeners.
        mainItems.add(new MenuItem(R.drawable.me_category, R.string.app_category, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openCategoryManage(getActivity());
            }
        }));
        mainItems.add(new MenuItem(R.drawable.me_project, R.string.app_project, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openProject(getActivity());
            }
        }));
        mainItems.add(new MenuItem(R.drawable.me_merchant, R.string.app_merchant, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openMerchant(getActivity());
            }
        }));
        mainItems.add(new MenuItem(R.drawable.me_tag, R.string.app_label, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openTag(getActivity());
            }
        }));
        mainItems.add(new MenuItem(R.drawable.me_import, R.string.app_import, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openSelectExcelFile(getActivity());
            }
        }));
        mainItems.add(new MenuItem(R.drawable.me_export, R.string.app_export, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                exportHelper.export();
            }
        }));
        mainItems.add(new MenuItem(R.drawable.me_invite, R.string.accountbook_invite, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Invites go to the account book currently held by getAccountStore.
                ActivityNavigator.openInviteMember(getActivity(), getCurrentAccountBook().id);
            }
        }));
        mainItems.add(new MenuItem(R.drawable.me_book, R.string.accountbook, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAccountBookDetail(getActivity());
            }
        }));

        secondItems.add(new MenuItem(R.drawable.me_backup, R.string.backup, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openBackup(getActivity());
            }
        }));
        secondItems.add(new MenuItem(R.drawable.me_secure, R.string.setting_security, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openSecurity(getActivity());
            }
        }));
        // Built separately so the field and the list share one instance; a copy would leave the
        // dot set by StatsLoadTask invisible.
        reminderItem = new MenuItem(R.drawable.me_alert, R.string.app_reminder, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAlert(getActivity());
            }
        });
        secondItems.add(reminderItem);
        secondItems.add(new MenuItem(R.drawable.me_exchange, R.string.currency_exchange_rate, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openExchangeRate(getActivity());
            }
        }));

        practicesItem = new MenuItem(R.drawable.me_manual, R.string.setting_best_practices, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The flag is set before navigating, so the next loadData computes
                // practicesItem.showDot as false and the dot disappears.
                getSettings().setHelpArticlesRead(true);
                ActivityNavigator.openHelpArticleList(getActivity());
            }
        });
        otherItems.add(practicesItem);
        otherItems.add(new MenuItem(R.drawable.me_rate, R.string.setting_rate, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.logEvent(getContext(), "event_eval");
                ApkInstaller.openRating(getActivity());
            }
        }));
        otherItems.add(new MenuItem(R.drawable.me_share, R.string.setting_share, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.logEvent(getContext(), "event_share");
                ApkInstaller.shareApp(getActivity());
            }
        }));
        otherItems.add(new MenuItem(R.drawable.me_advise, R.string.setting_about_feedback, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The body format string receives six arguments in this fixed order: nickname,
                // manufacturer, model, OS version, app version name and channel, and they must
                // line up with its placeholders.
                ApkInstaller.sendEmail(getActivity(), getString(R.string.setting_about_contact_email),
                        getString(R.string.setting_about_contact_subject), getString(R.string.setting_about_contact_body_hint,
                                getNickname(),
                                KeyboardUtils.getManufacturer(),
                                KeyboardUtils.getModel(),
                                KeyboardUtils.getOsVersion(),
                                KeyboardUtils.getVersionName(getContext()),
                                KeyboardUtils.getChannel(getContext())));
            }
        }));
    }

    @Override
    public void initListeners() {
        MonoLinearView mainView = findView(R.id.main_ll);
        LinearView secondView = findView(R.id.second_ll);
        LinearView otherView = findView(R.id.other_ll);

        mainView.setColumnCount(4);
        // Only a text color is set, so the adapter's iconColor stays at its -1 default and grid
        // icons keep their own colors.
        mainView.setAdapter(new IconGridAdapter(mainItems).withTextColor(getResources().getColor(R.color.skin_content_foreground)));
        mainView.setDividerVertical(DensityUtils.dpToPx(getContext(), 24));

        // Each adapter copies its list when constructed, so every item must already be in the list
        // by this point.
        secondAdapter = new MenuListAdapter(secondItems);
        secondView.setAdapter(secondAdapter);

        otherAdapter = new MenuListAdapter(otherItems);
        otherView.setAdapter(otherAdapter);

        BezierImageView bezierImageView = findView(R.id.image_iv);
        bezierImageView.setFitImageSize(false);
        messageView = findView(R.id.message_iv);
        messageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openSession(getActivity());
            }
        });
        settingView = findView(R.id.setting_iv);
        settingView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openSetting(getActivity());
            }
        });

        headerLayout = findView(R.id.header_ll);
        LinearLayout topLayout = findView(R.id.top_ll);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) topLayout.getLayoutParams();
        // Pushes the top bar below the status bar plus 8dp; the cast requires topLayout's parent
        // to be a FrameLayout.
        layoutParams.topMargin = KeyboardUtils.getStatusBarHeight(getContext()) + DensityUtils.dpToPx(getContext(), 8);
        topLayout.setLayoutParams(layoutParams);

        photoView = findView(R.id.photo_iv);
        nicknameText = findView(R.id.name_tv);
        idText = findView(R.id.desc_tv);
        dayCountText = findView(R.id.day_tv);
        countText = findView(R.id.count_tv);
        assetsText = findView(R.id.assets_tv);

        View vipView = findView(R.id.vip_ll);

        openVipText = findView(R.id.open_vip_tv);
        expiredText = findView(R.id.expired_tv);
        signView = findView(R.id.sign_iv);
        // Rounded background in green with its alpha set to 20 and a corner argument of 16.
        openVipText.setBackground(DrawableFactory.createRoundedDrawable(getContext(), ColorUtils.withAlpha(getResources().getColor(R.color.green), 20), 16));

        vipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openVipMember(getActivity());
            }
        });

        // Registers the VIP update listener; onDestroy removes it.
        registerListener();
    }

    @Override
    protected void loadData() {
        // Shows the settings dot only when the stored server version code is strictly greater than
        // the installed one, e.g. 42 against 41 shows it and 41 against 41 does not.
        settingView.setShowDot(getSettings().getServerVersionCode() > KeyboardUtils.getVersionCode(getContext()));
        messageView.setShowDot(MessageDao.countUnread(((BaseActivity) getActivity()).getCacheDatabase()) > 0);
        // Only the flag changes here, so the following notify is what makes otherAdapter rebuild
        // its rows with the new dot.
        practicesItem.showDot = !getSettings().isHelpArticlesRead();
        otherAdapter.notifyDataSetChanged();

        // Runs its database queries on the calling thread, unlike the reminder count, which
        // StatsLoadTask computes in the background.
        refreshUserInfo();

        refreshVipState();

        // The request is sent only when no profile is cached; otherwise the cached copy shown by
        // refreshUserInfo stays.
        loadUserProfile();

        // A new task is created on each load, because an AsyncTask instance can be executed only
        // once.
        new StatsLoadTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the bus listener so later events do not reach a destroyed fragment.
        unregisterListener();
    }

    /**
     * Returns early while a listener is held, so repeated initListeners calls never register
     * twice; unregisterListener nulls the field so a later call can register again.
     */
    private void registerListener() {
        if (updateListener != null) {
            return;
        }
        updateListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events can arrive after the fragment leaves its activity; touching its views or
                // resources then would fail, so such events are dropped.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }

                refreshVipState();
            }
        };
        // The key must match the one in unregisterListener, or the listener stays registered.
        EventBus.getInstance().register("event.very.update", updateListener);
    }

    private void unregisterListener() {
        if (updateListener != null) {
            EventBus.getInstance().unregister("event.very.update", updateListener);
            updateListener = null;
        }
    }

    /**
     * Shows member state only when the user is logged in, the stored PlatformAuth is non-null and
     * its valid flag is true; otherwise shows the join prompt and hides the sign icon.
     */
    private void refreshVipState() {
        boolean isLoggedIn = getSettings().isLoggedIn();
        PlatformAuth platformAuth = getRepository().getPlatformAuth();
        if (isLoggedIn && platformAuth != null && platformAuth.valid) {
            openVipText.setText(R.string.vip_renew_vip);
            expiredText.setText(getString(R.string.vip_expired, MoneyFormatter.formatDate(getContext(), platformAuth.expired)));
            signView.setVisibility(View.VISIBLE);
        } else {
            openVipText.setText(R.string.vip_open_vip);
            expiredText.setText(R.string.vip_member_desc);
            signView.setVisibility(View.GONE);
        }
    }

    private int getDayCount() {
        // A value of zero or less means no transaction time was found, so the install time is used
        // instead; a user with no transactions counts days from installation.
        long earliest = TransactionDao.getEarliestTime(getWritableDatabase());
        if (earliest <= 0) {
            earliest = KeyboardUtils.getInstallTime(getActivity());
        }
        return DateUtils.getDaysDiff(earliest, System.currentTimeMillis());
    }

    /**
     * Despite its field name, the task stores the number of pending reminders since the current
     * account book's month start and uses it only to drive the reminder dot.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, Void> {

        private int dayCount = 0;

        @Override
        protected Void doInBackground(Void... params) {
            SQLiteDatabase database = getWritableDatabase();
            SQLiteDatabase readonly = getReadOnlyDatabase();
            // If either database is missing, dayCount stays 0, so onPostExecute turns the reminder
            // dot off.
            if (database == null || readonly == null) {
                return null;
            }

            dayCount = ReminderQuery.countPending(database, readonly, getCurrentAccountBook().getMonthStart());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread after the query; the activity may be gone by
            // then, so no view work is done.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // When hidden, the result is discarded; the reminder dot is updated on the next
            // loadData instead.
            if (!isVisible()) {
                return;
            }

            // Any count above zero shows the dot, e.g. 3 pending shows it and 0 clears it.
            reminderItem.showDot = dayCount > 0;
            secondAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Mutable holder for one menu entry; adapters hold references to the same instances, so
     * changing showDot takes effect after the owning adapter is notified.
     */
    private static final class MenuItem {
        public int iconRes;
        public int nameRes;
        public boolean showDot;
        public View.OnClickListener clickListener;

        public MenuItem(int iconRes, int nameRes, View.OnClickListener clickListener) {
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.clickListener = clickListener;
        }
    }

    private class IconGridAdapter extends BaseAdapter {
        private final List<MenuItem> items = new ArrayList<>();
        /**
         * -1 means no color is set, so a color whose int value is -1, such as opaque white, is
         * treated as unset and not applied.
         */
        private int iconColor = -1;
        private int textColor = -1;

        /**
         * The list is copied, so items added to the source list later are not shown, but changes
         * to the shared MenuItem objects are.
         */
        public IconGridAdapter(List<MenuItem> items) {
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
        }

        public IconGridAdapter withTextColor(int textColor) {
            this.textColor = textColor;
            return this;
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
            // Each call inflates a new view with no parent, and convertView is not used.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.main_me_fragment_icon_item, null);
            final ImageView iconImg = view.findViewById(R.id.icon_iv);
            final TextView nameText = view.findViewById(R.id.name_tv);
            final MenuItem item = items.get(position);
            iconImg.setImageResource(item.iconRes);
            nameText.setText(item.nameRes);
            view.setOnClickListener(item.clickListener);
            // Icons are tinted only when iconColor was changed from -1, which no builder method in
            // this adapter does.
            if (iconColor != -1) {
                iconImg.setColorFilter(iconColor);
            }

            if (textColor != -1) {
                nameText.setTextColor(textColor);
            }

            return view;
        }
    }

    private class MenuListAdapter extends BaseAdapter {
        private final List<MenuItem> items = new ArrayList<>();

        public MenuListAdapter(List<MenuItem> items) {
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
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
            View view = LayoutInflater.from(getContext()).inflate(R.layout.main_me_fragment_list_item, null);
            final RedDotImageView iconImg = view.findViewById(R.id.icon_iv);
            final TextView nameText = view.findViewById(R.id.name_tv);
            final MenuItem item = items.get(position);
            iconImg.setImageResource(item.iconRes);
            // List icons always get the skin foreground tint, and the dot follows the item's
            // current showDot at the time the row is built.
            iconImg.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
            iconImg.setShowDot(item.showDot);
            nameText.setText(item.nameRes);
            view.setOnClickListener(item.clickListener);
            return view;
        }
    }

    /**
     * Logged-in users see their ID, the cached avatar and nickname with defaults, and a header
     * that opens the profile; others see login prompts and a header that opens login. The three
     * stats are refreshed in both cases.
     */
    final void refreshUserInfo() {
        if (getSettings().isLoggedIn()) {
            // The numeric user id is turned into a string and passed to StringUtils.lastChars with
            // 10, and the result gets an "ID:" prefix.
            idText.setText("ID:" + StringUtils.lastChars(String.valueOf(getSettings().getUserId()), 10));

            UserProfile userProfile = getProfileCache().loadUserProfile();
            // An empty or missing avatar URI falls back to the default header image, so a previous
            // user's image is never left in place.
            if (userProfile != null && !TextUtils.isEmpty(userProfile.avatarUri)) {
                photoView.setImageURI(Uri.parse(userProfile.avatarUri));
            } else {
                photoView.setImageResource(R.drawable.header_default);
            }

            if (userProfile != null && !TextUtils.isEmpty(userProfile.nickname)) {
                nicknameText.setText(userProfile.nickname);
            } else {
                nicknameText.setText(getString(R.string.user_profile_nickname_default));
            }

            // The header listener is replaced on every call, so it always follows the current
            // login state.
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openUserProfile(getActivity());
                }
            });

        } else {
            idText.setText(R.string.main_me_click_login_hint);
            photoView.setImageResource(R.drawable.header_default);
            nicknameText.setText(R.string.main_me_login_hint);
            headerLayout.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The login screen receives the stored email, so a returning user can find it
                    // pre-filled.
                    ActivityNavigator.openLogin(getActivity(), getSettings().getUserEmail());
                }
            });
        }

        dayCountText.setText(String.valueOf(getDayCount()));
        // Counts every row through TransactionDao.countAll on the writable database.
        countText.setText(String.valueOf(TransactionDao.countAll(getWritableDatabase())));

        double balance = AccountDao.totalBalance(getWritableDatabase());
        // The balance is formatted with 0 as the second argument to formatNumber.
        assetsText.setText(MoneyFormatter.formatNumber(balance, 0));
    }

    /**
     * The guards run in order: a cached profile, no network, logged out, or a request already in
     * flight each stop the fetch before profileLoading is set.
     */
    private void loadUserProfile() {
        if (getProfileCache().loadUserProfile() != null) {
            return;
        }

        if (!KeyboardUtils.isNetworkAvailable(getContext())) {
            return;
        }

        if (!getSettings().isLoggedIn()) {
            return;
        }

        if (profileLoading) {
            return;
        }

        profileLoading = true;

        GetUserProfileRequest request = new GetUserProfileRequest(getActivity());
        request.setUserId(getSettings().getUserId());
        request.setToken(getSettings().getUserToken());
        // The flag is cleared in both onFinish and onSuccess, so it is reset whichever of them the
        // request calls.
        request.setCallback(request.new ActivityCallback((BaseActivity) getActivity()) {

            @Override
            protected void onFinish() {
                profileLoading = false;
            }

            @Override
            protected void onSuccess(int resultCode, UserProfile result) {
                profileLoading = false;

                // On a non-200 code or a null body the cached profile stays null, so the next
                // loadData tries again.
                if (resultCode != ResultCode.RC_OK) {
                    return;
                }

                if (result == null) {
                    return;
                }

                // The profile is saved before refreshUserInfo, because that method reads the
                // profile back from the cache rather than taking it as an argument.
                getProfileCache().saveUserProfile(result);
                refreshUserInfo();
            }
        });
        TaskExecutor.execute(request);
    }


    /**
     * Returns the cached profile nickname, or the user email with its domain removed by
     * StringUtils when the nickname is empty, or "" when that is null as well; the result is never
     * null.
     */
    private String getNickname() {
        String nickname = "";

        UserProfile userProfile = getProfileCache().loadUserProfile();
        if (userProfile != null) {
            nickname = userProfile.nickname;
        }

        if (TextUtils.isEmpty(nickname)) {
            nickname = StringUtils.stripEmailDomain(getSettings().getUserEmail());
        }

        if (nickname == null) {
            nickname = "";
        }

        return nickname;
    }

}
