/*
 * Lists help articles for the device language and opens each one's detail screen on tap. onCreate
 * builds the views and adapter first; fetchArticles then loads the list into the shared articles
 * field, which the adapter reads directly, and refreshList redraws after each replacement. For the
 * editor account, identified by a fixed email while logged in, the add button opens the editor
 * with the next order number, and a long press offers to delete an article.
 */
package bravevex.lonicera.activity.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.CachePolicy;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.HelpArticle;
import bravevex.lonicera.network.help.DeleteArticleRequest;
import bravevex.lonicera.network.help.ListArticleRequest;
import bravevex.lonicera.utils.ClipboardUtils;
import bravevex.lonicera.util.LocaleUtils2;

/**
 * 帮助文章列表的界面
 *
 */
public class HelpArticleListActivity extends TitleActivity {
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Backing list of the adapter. It is only replaced as a whole in fetchArticles, and its last
     * element decides the next order number.
     */
    List<HelpArticle> articles = new ArrayList<>();

    private void fetchArticles() {
        ListArticleRequest request = new ListArticleRequest();
        // Only two languages are requested: "zh" for a Chinese locale and "en" for every other.
        request.setLanguage(LocaleUtils2.isChineseLocale(getApplicationContext()) ? "zh" : "en");
        request.setDataManager(getProfileCache());
        request.setCachePolicy(CachePolicy.NETWORK_PRIOR);
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, List<HelpArticle> data) {
                // A failed or empty result keeps the current list, so the empty view stays when
                // nothing has loaded yet.
                if (code == ResultCode.RC_OK && data != null && !data.isEmpty()) {
                    articles.clear();
                    articles.addAll(data);
                    refreshList();
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    final void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes the last article's order number plus one, relying on the server's list order: a last
     * entry numbered 5 gives 6, and an empty list gives 1.
     */
    private int getNextOrderNumber() {
        int nextOrderNumber = 1;
        if (articles != null && !articles.isEmpty()) {
            nextOrderNumber = articles.get(articles.size() - 1).orderNumber + 1;
        }
        return nextOrderNumber;
    }

    private void initView() {
        setTitle(R.string.setting_best_practices);
        setMoreEnabled(false);
        if (getPreferenceManager().isLoggedIn() && "editor@mail.example".equals(getPreferenceManager().getUserEmail())) {
            setAddEnabled(true);
            setAddClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openAddHelpArticle(HelpArticleListActivity.this, null, getNextOrderNumber());
                }
            });
        }

        listView = findViewById(R.id.lv);
        listView.setEmptyView(findViewById(R.id.empty_tv));

        // Tapping the footer copies a contact number from the string resources to the clipboard.
        View footerView = LayoutInflater.from(this).inflate(R.layout.help_article_list_footer, null);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardUtils.setText(getApplicationContext(), getString(R.string.setting_about_contact_qq_group_number));
                showToastRes(R.string.com_copied);
            }
        });
        // The footer is added before setAdapter, which older platform versions require for list
        // footers.
        listView.addFooterView(footerView);

        adapter = new HelpArticleAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Deletes one article on the server after the confirm dialog. On a success code this list
     * screen closes rather than reloading; other codes show an error toast and keep it open.
     */
    private void deleteArticle(HelpArticle article) {
        DeleteArticleRequest request = new DeleteArticleRequest();
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.setId(article.id);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void data) {
                if (code == ResultCode.RC_OK) {
                    finish();
                    showToast("删除成功");
                } else {
                    showToast("删除出错");
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_article);
        initView();
        fetchArticles();
    }

    /**
     * Maps each article to a row showing its title.
     */
    private class HelpArticleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, since the adapter declares no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every listener is set again on each bind to point at
            // this position's article.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(HelpArticleListActivity.this).inflate(R.layout.help_article_list_item, null);
            }

            final HelpArticle article = articles.get(position);

            TextView nameTextView = view.findViewById(R.id.name_tv);
            nameTextView.setText(article.title);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openHelpArticleDetail(HelpArticleListActivity.this, article);
                }
            });
            // For non-editors the long-click listener is set to null, which also clears one left
            // on a recycled row. Returning true consumes the press, so the tap listener does not
            // open the detail screen as well.
            view.setOnLongClickListener(!getPreferenceManager().isLoggedIn() || !"editor@mail.example".equals(getPreferenceManager().getUserEmail())
                    ? null : new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showConfirmDialog("您确定要删除该帮助文章吗？",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deleteArticle(article);
                                }
                            });
                    return true;
                }
            });
            return view;
        }
    }
}
