/*
 * Edits a help article: a new one, or the one passed in the intent extra "article", chosen by
 * whether that extra is present. onCreate loads the extra before initView, which prefills the
 * fields from it and wires the save action. Content is edited as plain text with real line breaks:
 * setContentHtml turns stored <br> into newlines on load, and getFormattedContent turns them back
 * on save after dropping those next to heading tags. The heading buttons insert <h1>–<h6> tags
 * straight into the text field.
 */
package bravevex.lonicera.activity.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.HelpArticle;
import bravevex.lonicera.network.help.AddArticleRequest;
import bravevex.lonicera.network.help.UpdateArticleRequest;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.ViewUtils;

/**
 * 添加帮助文章的界面
 *
 */
public class AddHelpArticleActivity extends TitleActivity {
    /**
     * Null means a new article is added; otherwise saving updates this one.
     */
    private HelpArticle article;
    private EditText languageEdit;
    private EditText nameEdit;
    private EditText orderNumberEdit;
    private EditText contentEdit;

    private void loadArticle() {
        article = (HelpArticle) getIntent().getSerializableExtra("article");
    }

    private void initView() {
        setTitleText("添加帮助文章");
        setMoreEnabled(false);
        // Save action; it calls updateArticle when an article was passed in, and addArticle
        // otherwise.
        ImageView addImageView = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        addImageView.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (article != null) {
                    updateArticle();
                } else {
                    addArticle();
                }
            }
        });

        languageEdit = findViewById(R.id.language_et);
        nameEdit = findViewById(R.id.name_et);
        orderNumberEdit = findViewById(R.id.order_number_et);
        contentEdit = findViewById(R.id.content_et);
        if (article != null) {
            ViewUtils.setTextAndSelectEnd(languageEdit, article.language);
            ViewUtils.setTextAndSelectEnd(nameEdit, article.title);
            ViewUtils.setTextAndSelectEnd(orderNumberEdit, String.valueOf(article.orderNumber));
            setContentHtml(article.content);
        } else {
            // New articles default to the language code of the app's configured locale.
            ViewUtils.setTextAndSelectEnd(languageEdit, getPreferenceManager().getAppLanguage().getLocale().getLanguage());
            // A missing extra gives 1, and zero or negative values are raised to 1, so the field
            // never starts below 1.
            int defaultOrderNumber = getIntent().getIntExtra("orderNumber", 1);
            if (defaultOrderNumber <= 0) {
                defaultOrderNumber = 1;
            }
            ViewUtils.setTextAndSelectEnd(orderNumberEdit, String.valueOf(defaultOrderNumber));
        }

        findViewById(R.id.h1_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(1);
            }
        });
        findViewById(R.id.h2_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(2);
            }
        });
        findViewById(R.id.h3_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(3);
            }
        });
        findViewById(R.id.h4_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(4);
            }
        });
        findViewById(R.id.h5_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(5);
            }
        });
        findViewById(R.id.h6_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(6);
            }
        });
    }

    private void addArticle() {
        AddArticleRequest request = new AddArticleRequest();
        request.setLanguage(languageEdit.getText().toString().trim());
        request.setTitle(nameEdit.getText().toString().trim());
        Integer orderNumber;
        // Empty, non-numeric or out-of-int-range order text throws NumberFormatException and
        // returns after a toast, before any request or wait dialog exists. Content is null when
        // the field is blank.
        try {
            orderNumber = Integer.valueOf(orderNumberEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            showToast("序号无效");
            return;
        }
        request.setOrderNumber(orderNumber);
        request.setContent(getFormattedContent());
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        // On a success code the screen closes; any other code keeps it open with an error toast,
        // so the input stays.
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void data) {
                if (code == ResultCode.RC_OK) {
                    finish();
                    showToast("添加成功");
                } else {
                    showToast("添加出错");
                }
            }
        });
        // Shown only after validation, so the early return never leaves it open; onFinish hides
        // it.
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Same flow as addArticle, plus the passed article's id; article is non-null here because the
     * save action only calls this method when it is.
     */
    private void updateArticle() {
        UpdateArticleRequest request = new UpdateArticleRequest();
        request.setId(article.id);
        request.setLanguage(languageEdit.getText().toString().trim());
        request.setTitle(nameEdit.getText().toString().trim());
        Integer orderNumber;
        try {
            orderNumber = Integer.valueOf(orderNumberEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            showToast("序号无效");
            return;
        }
        request.setOrderNumber(orderNumber);
        request.setContent(getFormattedContent());
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void data) {
                if (code == ResultCode.RC_OK) {
                    finish();
                    showToast("更新成功");
                } else {
                    showToast("更新出错");
                }
            }
        });
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    /**
     * Returns null for blank input. "\r\n" is replaced before "\n" and "\r" so it becomes one
     * <br>: "a\r\nb" gives "a<br>b", while replacing "\n" first would leave "\r<br>" and then
     * "<br><br>".
     */
    private String getFormattedContent() {
        String text = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Done first so that newlines next to heading tags do not become <br> around them.
        text = stripHeadingNewlines(text);
        text = text.replaceAll("\r\n", "<br>");
        text = text.replaceAll("\n", "<br>");
        text = text.replaceAll("\r", "<br>");
        return text;
    }

    /**
     * Wraps the text between the last line break and the cursor in a heading tag of the given level.
     */
    private void insertHeading(int level) {
        // The text is not trimmed, so the cursor position matches it. lineBreakIndex is 0 below
        // when the text before the cursor has no line break, or its only one is the first character.
        String text = contentEdit.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }

        String openTag = "<h" + level + ">";
        String closeTag = "</h" + level + ">";

        int selectionEnd = contentEdit.getSelectionEnd();
        String substring = text.substring(0, selectionEnd);
        // A second press of the same level does nothing once the text before the cursor ends with
        // its tag; other levels are not checked.
        if (substring.endsWith(closeTag)) {
            return;
        }

        int lineBreakIndex = substring.lastIndexOf('\n');
        if (lineBreakIndex < 0) {
            lineBreakIndex = 0;
        }

        String spannableContent;
        if (lineBreakIndex == 0) {
            // Example: "abc" with the cursor at 3 and level 1 becomes "<h1>abc</h1>", with the
            // cursor at 12, right after the close tag.
            spannableContent = openTag + substring + closeTag + text.substring(selectionEnd);
            contentEdit.setText(spannableContent);
            try {
                // A failure to move the cursor is ignored, and the new text stays.
                contentEdit.setSelection((openTag + substring + closeTag).length());
            } catch (Exception e) {
                //ignore
            }
        } else {
            // Keeps the text through the line break and wraps only the rest. For "abc\ndef",
            // cursor at 7, level 2: lineBreakIndex is 3, giving "abc\n<h2>def</h2>" with the
            // cursor at 16.
            spannableContent = substring.substring(0, lineBreakIndex + 1) + openTag + substring.substring(lineBreakIndex + 1) + closeTag + text.substring(selectionEnd);
            contentEdit.setText(spannableContent);
            try {
                contentEdit.setSelection((substring.substring(0, lineBreakIndex + 1) + openTag + substring.substring(lineBreakIndex + 1) + closeTag).length());
            } catch (Exception e) {
                //ignore
            }
        }
        KeyboardUtils.showKeyboard(contentEdit);
    }

    /**
     * Removes line breaks directly before and after heading tags.
     */
    private String stripHeadingNewlines(String html) {
        if (TextUtils.isEmpty(html)) {
            return html;
        }
        // Matches an h1–h6 opening or closing tag together with any run of '\n' right before or
        // after it.
        Pattern pattern = Pattern.compile("\n*</?h[1-6]>\n*");
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            String group = matcher.group();
            // Only matches holding a newline are rewritten, and then the matcher restarts on the
            // new string because the offsets have shifted. Each rewrite drops at least one '\n',
            // so the loop ends. "a\n<h1>t</h1>\nb" becomes "a<h1>t</h1>\nb", then "a<h1>t</h1>b".
            if (group.contains("\n")) {
                html = html.substring(0, matcher.start())
                        + group.replaceAll("\n", "")
                        + html.substring(matcher.end());
                matcher.reset(html);
            }
        }
        return html;
    }

    private void setContentHtml(String content) {
        if (!TextUtils.isEmpty(content)) {
            // Only the exact form "<br>" is mapped back; null or empty content reaches the field
            // unchanged.
            content = content.replaceAll("<br>", "\n");
        }
        ViewUtils.setTextAndSelectEnd(contentEdit, content);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_article_add);
        loadArticle();
        initView();
    }


}
