/*
 * Shows one help article passed in the intent extra "article": its title as plain text and its
 * content rendered with Html.fromHtml, so the <br> and heading tags saved by the editor display as
 * line breaks and headings. The extra must be present, since initView reads its fields without a
 * null check.
 */
package bravevex.lonicera.activity.help;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.model.HelpArticle;
import bravevex.lonicera.util.DensityUtils;

/**
 * 帮助文章详情界面
 *
 */
public class HelpArticleDetailActivity extends TitleActivity {
    private HelpArticle article;
    private TextView questionTitleView;
    private TextView questionContentView;

    private void loadArticle() {
        article = (HelpArticle) getIntent().getSerializableExtra("article");
    }

    private void initView() {
        setTitle(R.string.setting_best_practices);
        setMoreEnabled(false);
        // The edit action appears only for a logged-in user whose email equals one fixed editor
        // address. It opens the editor with this article, which makes the editor update it rather
        // than add a new one.
        if (getPreferenceManager().isLoggedIn() && "editor@mail.example".equals(getPreferenceManager().getUserEmail())) {
            ImageView addImageView = addIconAction(R.drawable.ic_action_edit, 0, null, getString(R.string.com_edit));
            addImageView.setPadding(DensityUtils.dpToPx(this, 12.0F), 0, DensityUtils.dpToPx(this, 12.0F), 0);
            addImageView.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
            addImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openAddHelpArticle(HelpArticleDetailActivity.this, article, article.orderNumber);
                }
            });
        }
        questionTitleView = findViewById(R.id.question_title_tv);
        questionContentView = findViewById(R.id.question_content_tv);
        // An empty title or content leaves the text that the layout defines.
        if (!TextUtils.isEmpty(article.title)) {
            questionTitleView.setText(article.title);
        }
        if (!TextUtils.isEmpty(article.content)) {
            questionContentView.setText(Html.fromHtml(article.content));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_article_detail);
        loadArticle();
        initView();
        // Removes the remote item keyed "read_user_guide" through CloudListSync each time this
        // screen is created.
        CloudListSync.removeRemoteItem("read_user_guide");
    }


}
