/*
 * Lets the user create a new help question or edit an existing one, then submits the form text to
 * the server. onCreate first reads an optional Question from the launching intent's "question"
 * extra, then builds the views. That stored question decides whether the fields are prefilled and
 * whether the title-bar save button sends an update or an add request. Both request paths trim the
 * three fields, show progress, run the request through RequestExecutor and hide progress in
 * onFinish. The screen closes only when the result code is 200.
 */
package bravevex.lonicera.activity.help;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import bravevex.lib.android.request.RequestExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Question;
import bravevex.lonicera.request.help.AddQuestionRequest;
import bravevex.lonicera.request.help.UpdateQuestionRequest;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;

/**
 * 添加或编辑问题界面
 */
public class AddQuestionActivity extends TitleActivity {
    //要编辑的问题
    private Question question;

    /**
     * Title, tags and content inputs. They are bound in initViews and read by both request
     * methods, so a save can only happen after initViews has run.
     */
    private EditText nameEditText;
    private EditText tagsEditText;
    private EditText contentEditText;
    private ConfirmDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_add_question);
        // Must run before initViews, which reads question to prefill the fields and to pick the
        // save action.
        loadQuestionFromIntent();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void loadQuestionFromIntent() {
        question = (Question) getIntent().getSerializableExtra("question");
    }

    private void initViews() {
        setTitleText("添加问题");
        setMenuVisible(false);

        ImageView doneButton = addTitleImageButton(R.drawable.ic_done_white_24dp, 0, null,
                getString(R.string.com_save));
        // Gives the save icon 16dp of horizontal padding on each side, converted to pixels for the
        // current screen density.
        doneButton.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 编辑已有问题时更新，否则添加新问题
                if (question != null) {
                    updateQuestion();
                } else {
                    addQuestion();
                }

            }
        });

        nameEditText = (EditText) this.findViewById(R.id.name_et);
        tagsEditText = (EditText) this.findViewById(R.id.tags_et);
        contentEditText = (EditText) this.findViewById(R.id.content_et);

        // In edit mode only, the existing title, tags and content are copied into the inputs so
        // the user starts from the current values.
        if (question != null) {
            ViewUtils.setTextAndSelectEnd(nameEditText, question.title);
            ViewUtils.setTextAndSelectEnd(tagsEditText, question.tags);
            ViewUtils.setTextAndSelectEnd(contentEditText, question.content);
        }
    }

    private void addQuestion() {
        AddQuestionRequest request = new AddQuestionRequest();
        // Whitespace at both ends is stripped; nothing here checks for empty fields, so blank
        // inputs are sent as empty strings.
        request.setTitle(nameEditText.getText().toString().trim());
        request.setTags(tagsEditText.getText().toString().trim());
        request.setContent(contentEditText.getText().toString().trim());
        request.setCallback(request.new Callback(this) {
            @Override
            protected void onFinish() {
                hideProgress();
            }

            @Override
            protected void onResult(int code, Void value) {
                if (code == 200) {
                    // Any code other than 200 keeps the screen open with the typed text, so the
                    // user can try again.
                    finish();
                    showToast("添加成功");
                } else {
                    showToast("添加出错");
                }
            }
        });
        showProgress();
        RequestExecutor.execute(request);
    }

    private void updateQuestion() {
        UpdateQuestionRequest request = new UpdateQuestionRequest();
        // The id of the question passed in through the intent is sent with the new values; the
        // three fields are gathered the same way as in addQuestion.
        request.setId(question.id);
        request.setTitle(nameEditText.getText().toString().trim());
        request.setTags(tagsEditText.getText().toString().trim());
        request.setContent(contentEditText.getText().toString().trim());
        request.setCallback(request.new Callback(this) {
            @Override
            protected void onFinish() {
                hideProgress();
            }

            @Override
            protected void onResult(int code, Void value) {
                if (code == 200) {
                    finish();
                    showToast("更新成功");
                } else {
                    showToast("更新出错");
                }
            }
        });
        showProgress();
        RequestExecutor.execute(request);
    }
}
