/*
 * Shows the title and content of one help question received through the intent's "question" extra,
 * and reports the screen to Analytics under that question's title.
 */
package bravevex.lonicera.activity.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.bean.Question;
import bravevex.lonicera.analytics.Analytics;

/**
 * 问题详情界面
 */
public class QuestionDetailActivity extends TitleActivity {
    private TextView titleTextView;
    private TextView contentTextView;
    private Question question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_detail);
        // Must run before initViews and the lifecycle callbacks, all of which read question.
        loadQuestionFromIntent();
        initViews();
    }

    private void loadQuestionFromIntent() {
        question = (Question) getIntent().getSerializableExtra("question");
    }

    private void initViews() {
        setTitle(R.string.com_help);
        setMoreEnabled(false);
        titleTextView = (TextView) findViewById(R.id.question_title_tv);
        contentTextView = (TextView) findViewById(R.id.question_content_tv);
        // An empty title or content is skipped, which leaves the text the layout defines for that
        // view.
        if (!TextUtils.isEmpty(question.title)) {
            titleTextView.setText(question.title);
        }
        if (!TextUtils.isEmpty(question.content)) {
            contentTextView.setText(question.content);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same title as onResume, so the start and end events name the same page.
        Analytics.onPageEnd(this, question.title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onPageStart(this, question.title);
    }
}
