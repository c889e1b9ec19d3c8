/*
 * Shows help questions in swipeable pages, one page per tag, with a tab strip above them. onCreate
 * wires the tab strip and ViewPager first, then loadQuestions fetches the list. On a 200 result
 * with at least one question, groupQuestionsByTab rebuilds the shared tabTitles list and
 * questionsByTab map, and showPages attaches a fresh pager adapter and refreshes the tabs. Both
 * inner adapters index into tabTitles, so tab i and page i refer to the same tag string. Page
 * scrolls move the tab underline, and page changes recolor the tabs.
 */
package bravevex.lonicera.activity.help;

import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lib.android.request.CachePolicy;
import bravevex.lib.android.request.RequestExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Question;
import bravevex.lonicera.request.help.QuestionListRequest;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.widget.TabIndicator;

/**
 * 帮助Activity
 */
public class HelpActivity extends TitleActivity {
    private TabIndicator tabIndicator;
    private ViewPager viewPager;

    //按标示所组成的帮助文档标示列表
    private List<String> tabTitles = new ArrayList<>();
    //按标示所组成的帮助文档列表，这里以HashMap的形式存储问题对象列表
    private Map<String, ArrayList<Question>> questionsByTab = new HashMap<>();

    // tabIndicator对应的适配器
    private HelpTabAdapter tabAdapter;
    // viewPager对应的适配器
    private PagerAdapter pagerAdapter;

    /**
     * 拉取问题列表的方法
     * 请求问题listView适配器的数据
     */
    private void loadQuestions() {
        QuestionListRequest request = new QuestionListRequest();
        request.setDatabase(getBackupDatabase());
        request.setCachePolicy(CachePolicy.NETWORK_PRIOR);

        request.setCallback(request.new Callback(this) {
            @Override
            protected void onFinish() {
                hideTitleProgress();
            }

            @Override
            protected void onResult(int code, List<Question> value) {
                // A failed, null or empty result leaves any tabs and pages already shown
                // unchanged.
                if (code == 200 && value != null && !value.isEmpty()) {
                    groupQuestionsByTab(value);
                    showPages();
                }
            }
        });
        showTitleProgress();
        RequestExecutor.execute(request);
    }

    /**
     * 显示问题
     * 设置并配置ViewPager的适配器
     * 通知TabIndicator的适配器刷新
     */
    final void showPages() {
        // Setting a new adapter makes the ViewPager build its pages from the current tabTitles.
        // Notifying tabAdapter afterwards redraws the tab strip from the same list.
        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabAdapter.notifyDataSetChanged();
    }

    /**
     * 配置UI，这里修改了TabIndicator的设置
     * <CODE>HelpTabAdapter</CODE>
     * <CODE>viewPager</CODE>
     */
    private void initViews() {
        setTitle(R.string.com_help);
        setMoreEnabled(false);

        //配置tabIndicator
        tabIndicator = (TabIndicator) findViewById(R.id.tab);
        tabIndicator.setUnderlineColor(0xffffffff);
        tabIndicator.setUnderlineHeight(6);
        tabAdapter = new HelpTabAdapter();
        tabIndicator.setAdapter(tabAdapter);

        // 配置ViewPager
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Passes the page index and the fractional offset into the next page, so the
                // underline follows the swipe.
                tabIndicator.updateScroll(arg0, arg1);
            }

            public void onPageSelected(int arg0) {
                // Redraws every tab so HelpTabAdapter.getView colors the newly current one white.
                tabAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 对问题列表按标签分组，生成标签列表<CODE>tabTitles</CODE>
     * 和按标签存放问题的<CODE>questionsByTab</CODE>
     */
    private void groupQuestionsByTab(List<Question> questions) {
        // Returns before clearing, so a null or empty input keeps the previous grouping.
        if (questions == null || questions.isEmpty())
            return;

        tabTitles.clear();
        questionsByTab.clear();
        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            // A question with several comma-separated tags is added under each one. For example,
            // tags "login,pay" on q1 and "pay" on q2 give tabTitles [login, pay] and
            // questionsByTab {login: [q1], pay: [q1, q2]}. Tags are not trimmed, so "a, b" makes a
            // tab named " b".
            String[] tabs = question.tags.split(",");
            if (tabs == null || tabs.length <= 0)
                continue;
            for (int j = 0; j < tabs.length; j++) {
                String tab = tabs[j];
                // Tabs keep the order in which each tag first appears.
                if (!tabTitles.contains(tab)) {
                    tabTitles.add(tab);
                }
                ArrayList<Question> list = questionsByTab.get(tab);
                if (list == null) {
                    list = new ArrayList<>();
                    questionsByTab.put(tab, list);
                }
                list.add(question);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // initViews must come first because the request callback uses viewPager and tabAdapter.
        initViews();
        loadQuestions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume, using the same string resource as the page
        // name.
        Analytics.onPageEnd(this, getString(R.string.stat_help));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onPageStart(this, getString(R.string.stat_help));
    }

    /**
     * 帮助tabIndicator适配器
     */
    private class HelpTabAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return tabTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.help_tab_item, null);

            TextView tabTV = (TextView) view.findViewById(R.id.tab_tv);
            tabTV.setText(tabTitles.get(position));
            // The tab at the pager's current position is white and all others use the dark tab
            // color. The final position parameter lets the click listener below capture it.
            tabTV.setTextColor(position == viewPager.getCurrentItem() ? getResources().getColor(
                    R.color.white) : getResources().getColor(R.color.app_tab_font_color_dark));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a tab switches the pager to the matching page, which then triggers
                    // onPageSelected.
                    viewPager.setCurrentItem(position);
                }
            });
            return view;
        }
    }

    /**
     * 帮助页面适配器
     */
    private class HelpPagerAdapter extends FragmentPagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for position i. The
            // page gets the questions grouped under the tag at the same index.
            ArrayList<Question> questions = questionsByTab.get(tabTitles.get(i));
            Fragment fragment = QuestionListFragment.newInstance(questions);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // 数据刷新后让ViewPager重新实例化所有页面
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fragment already held by the FragmentManager for this position is reused without
            // calling getItem. The current list is pushed in here so a reused page matches the
            // latest grouping.
            Fragment fragment = (QuestionListFragment) super.instantiateItem(container, position);
            ((QuestionListFragment)fragment).setQuestions(questionsByTab.get(tabTitles.get(position)));
            return fragment;
        }
    }
}
