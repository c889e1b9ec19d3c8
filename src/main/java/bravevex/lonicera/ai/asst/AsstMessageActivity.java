/*
 * Runs a chat screen with the assistant. Each reload reads the current session's stored messages
 * from the backup database into `messages`, and MessageAdapter renders them as Markdown bubbles
 * or, in ADD_TRANSACTION sessions, as cards of linked transactions. Typed or dictated text goes to
 * `assistant`, and its reply callback calls reloadMessages, which either re-renders only the
 * visible streaming row or refreshes the whole list. The speech listener and the input's watchers
 * share the `updatingInput` and `sending` flags so that dictated text and manual edits do not
 * overwrite each other. The recognizer must exist before the views are set up, and a session and
 * assistant must be bound before any reload.
 */
package bravevex.lonicera.ai.asst;


import bravevex.lonicera.R;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.transactions.SearchHistoryView;
import bravevex.lonicera.widget.CursorEditText;
import bravevex.lonicera.widget.DotProgressView;
import bravevex.lonicera.widget.LinearView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.utils.ClipboardUtils;
import bravevex.lonicera.util.ColorUtils;
import io.noties.markwon.core.CorePlugin;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import org.commonmark.node.Heading;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.core.CoreProps;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.FileSharer;
import bravevex.lonicera.util.TaskUtils;
import io.noties.markwon.ext.tables.TablePlugin;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.activity.transactions.TransactionItemView;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 智能助理对话页面
 */
public class AsstMessageActivity extends TitleActivity {

    /**
     * Request code for the session selector; onActivityResult only acts on results carrying this
     * code.
     */
    private static final int REQUEST_CODE_SESSION_SELECTOR = 128;

    /**
     * Data behind MessageAdapter, rebuilt on every reloadMessages call; its last element may be an
     * unsaved placeholder with id -1 while a reply is pending.
     */
    public final List<ChatMessage> messages = new ArrayList<>();//当前会话消息列表
    /**
     * Used for messages still being produced; unlike messageRenderer it has no table plugin, and
     * both get the heading sizes from configureRenderer.
     */
    public Markwon processingRenderer;//消息处理中的渲染器
    public Markwon messageRenderer;//消息渲染器
    public ChatSession session;//当前会话
    public ListView messageList;//消息列表视图
    public LinearLayout inputLayout;//输入布局容器
    public CursorEditText inputEditText;//消息输入框
    public SpeechRecognizer speechRecognizer;//语音识别器
    public ImageView voiceButton;//语音输入按钮
    public Assistant assistant;//智能助理对象
    public BaseAdapter messageAdapter;
    public ChatSession.Type sessionType = ChatSession.Type.ALL;
    /**
     * Maps a message id to the transactions it lists, in the order of that message's own ids;
     * filled only for ADD_TRANSACTION sessions.
     */
    public final Map<Long, List<Transaction>> transactionsByMessage = new HashMap<>();

    /**
     * True only while the speech listener edits the input, so the text watcher and cursor listener
     * can tell its edits from the user's.
     */
    public boolean updatingInput;//是否正在把语音识别结果写入输入框
    /**
     * Set by sending or by any manual edit or cursor move while listening; reset only in the
     * recognizer's onStart, so late results after that are dropped.
     */
    public boolean sending;//为true时不再写入语音识别结果
    /**
     * Makes the voice auto-start in the insets listener happen at most once per activity instance.
     */
    public boolean keyboardPromptShown;//是否已自动开始过语音输入


    /**
     * The call order matters: setupViews calls updateInputHint, which reads speechRecognizer, and
     * reloadMessages needs the session, assistant and adapter that the earlier calls create.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asst_message);

        //设置语音识别器
        setupSpeechRecognizer();

        //加载会话和消息
        setupSession(null);

        //设置视图
        setupViews();

        //加载消息
        reloadMessages(null, false);
    }

    /**
     * If the bound session still exists, only ADD_TRANSACTION sessions reload, so their
     * transaction cards are read again; otherwise the latest session of this type is bound, or a
     * new one is created and saved, and the list reloads.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        if (session != null && AsstSessionDao.find(getBackupDatabase(), session.id) != null) {
            if (sessionType == ChatSession.Type.ADD_TRANSACTION) {
                reloadMessages(null, false);
            }
            return;
        }

        //会话不存在或已被删除
        ChatSession newSession = AsstSessionDao.loadLatest(getBackupDatabase(), sessionType);
        if (newSession == null) {
            newSession = ChatSession.create(this, getBackupDatabase(), sessionType);
            AsstSessionDao.save(getBackupDatabase(), newSession);
        }

        setupSession(newSession);
        reloadMessages(null, false);
    }

    /**
     * Only RESULT_OK with data is handled; a non-null "session" extra from the selector replaces
     * the bound session and its assistant, and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SESSION_SELECTOR:
                ChatSession newSession = (ChatSession) data.getSerializableExtra("session");
                if (newSession != null) {
                    setupSession(newSession);
                    reloadMessages(null, false);
                }
                break;
        }
    }

    /**
     * Stops dictation when the screen leaves the foreground; the recognizer itself is released
     * only in onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (speechRecognizer.isListening()) {
            speechRecognizer.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        speechRecognizer.release();
    }

    /**
     * 滚动到最后一条消息
     */
    public static void scrollToLast(final ListView listView) {
        Adapter adapter = listView.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }

        int position = adapter.getCount() - 1;
        TaskUtils.postDelayed(325, 10, new ScrollToBottomTask(listView, position));
    }

    /**
     * 设置视图
     */
    private void setupViews() {
        // Both renderers share the heading size plugin; only the renderer for finished messages
        // can draw tables.
        Markwon.Builder processingRendererBuilder = Markwon.builder(this)
                .usePlugin(CorePlugin.create());
        processingRendererBuilder = configureRenderer(processingRendererBuilder);

        Markwon.Builder messageRendererBuilder = Markwon.builder(this)
                .usePlugin(CorePlugin.create())
                .usePlugin(TablePlugin.create(this));
        messageRendererBuilder = configureRenderer(messageRendererBuilder);

        processingRenderer = processingRendererBuilder.build();
        messageRenderer = messageRendererBuilder.build();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        showBackArrow();
        setTitleClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openSessionSelector(AsstMessageActivity.this, sessionType, REQUEST_CODE_SESSION_SELECTOR);
            }
        });

        // The menu action starts a new session only when the current one already has stored
        // messages; with none it shows a toast and keeps the current session.
        ImageView menuImageView = addIconAction(R.drawable.more, 0, null,
                getString(R.string.menu_description));
        menuImageView.setPadding(DensityUtils.dpToPx(this, 10), 0, DensityUtils.dpToPx(this, 16), 0);
        menuImageView.setColorFilter(getResources().getColor(R.color.icon_tint));
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = AsstMessageDao.countMessages(getBackupDatabase(), session.id);
                if (count <= 0) {
                    showToastRes(R.string.no_history);
                } else {
                    ChatSession newSession = ChatSession.create(AsstMessageActivity.this, getBackupDatabase(), sessionType);
                    AsstSessionDao.save(getBackupDatabase(), newSession);
                    setupSession(newSession);
                    reloadMessages(null, false);
                }
            }
        });

        messageList = findViewById(R.id.message_list);

        // The suggestion header is only added for ALL sessions, and it is added before setAdapter,
        // which older Android versions require for ListView headers.
        if (sessionType == ChatSession.Type.ALL) {
            SearchHistoryView searchHistoryView = new SearchHistoryView(this);
            final int verticalPadding = DensityUtils.dpToPx(getApplicationContext(), 8);
            final int horizontalPadding = DensityUtils.dpToPx(getApplicationContext(), 12);
            searchHistoryView.setDividerVertical(DensityUtils.dpToPx(getApplicationContext(), 16));
            searchHistoryView.setDividerHorizontal(DensityUtils.dpToPx(getApplicationContext(), 16));
            searchHistoryView.setHideHistories(true);
            searchHistoryView.setKeywordManager(null);
            searchHistoryView.setOnTextViewListener(new SearchHistoryView.OnTextViewListener() {
                @Override
                public void onTextViewReady(TextView textView) {
                    textView.setSingleLine(false);
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.text_size));
                }
            });
            String[] suggestions = getResources().getStringArray(R.array.search_suggestions);
            for (String suggestion : suggestions) {
                searchHistoryView.addHistory(suggestion, new SearchHistoryView.OnHistoryListener() {
                    @Override
                    public void onHistoryClicked(SearchHistoryView.KeywordHistory history) {
                        // Reads the `assistant` field at click time, so a suggestion always goes
                        // to whichever session is bound then.
                        assistant.sendMessage(suggestion, "text");
                    }
                });
            }
            searchHistoryView.refresh();

            messageList.addHeaderView(searchHistoryView);
        }

        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);

        inputLayout = (LinearLayout) findViewById(R.id.input_layout);

        inputLayout.setBackground(DrawableFactory.createStrokedRoundedDrawable(this, getResources().getColor(R.color.input_border), 16, 1, getResources().getColor(R.color.bubble_background)));

        inputEditText = (CursorEditText) findViewById(R.id.input_edit);

        // Any of these five IME actions sends the input and consumes the event; other actions
        // return false and keep the default handling.
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO) {
                    sendInputText();
                    return true;
                }

                return false;
            }
        });
        // A cursor move during dictation that the listener did not cause marks the input as taken
        // over, so pending results are dropped and listening stops.
        inputEditText.setOnCursorChangeListener(new CursorEditText.CursorChangeListener() {
            @Override
            public void onCursorChanged(int selectionStart, int selectionEnd) {
                if (speechRecognizer.isListening() && !updatingInput) {//语音输入状态下，用户手动改变光标
                    sending = true;
                    speechRecognizer.stop();
                }
            }
        });
        final ImageView sendButton = (ImageView) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                sendInputText();
            }

        });
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The send button is only visible for non-blank trimmed text. An edit made while
            // `updatingInput` is false counts as manual: it blocks further speech results and
            // stops listening. This includes the clear in sendInputText, where `sending` is
            // already true.
            @Override
            public void afterTextChanged(Editable s) {
                String input = inputEditText.getText().toString().trim();
                if (TextUtils.isEmpty(input)) {
                    sendButton.setEnabled(false);
                    sendButton.setVisibility(View.GONE);
                } else {
                    sendButton.setEnabled(true);
                    sendButton.setVisibility(View.VISIBLE);
                }

                if (!updatingInput) {//用户手动改变了文本
                    sending = true;
                    if (speechRecognizer.isListening()) {
                        speechRecognizer.stop();
                    }
                }
            }
        });

        voiceButton = findViewById(R.id.voice_button);
        // The button toggles dictation. Before starting, the session type's PermissionGate must
        // allow it; the input is focused first because the listener inserts speech at its
        // selection start, and the keyboard is shown on the next draw.
        voiceButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (speechRecognizer.isListening()) {
                    speechRecognizer.stop();
                } else {
                    PermissionGate permissionGate = PermissionGate.forType(sessionType);
                    if (!permissionGate.isAllowed(AsstMessageActivity.this)) {
                        return;
                    }
                    inputEditText.requestFocus();
                    speechRecognizer.start();
                    showKeyboardWhenDrawn();
                }
            }
        });

        updateInputHint();

        if (sessionType == ChatSession.Type.ADD_TRANSACTION) {
            showKeyboardWhenDrawn();
        }

        // Returns the insets unchanged after adjusting the input's bottom margin: 48dp when the
        // bottom inset is over 100 pixels, otherwise 16dp. In ADD_TRANSACTION sessions a large
        // inset also starts dictation once, if the voice auto-start preference is on and the
        // access check passes.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                int bottomInset = insets.getSystemWindowInsetBottom();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) inputLayout.getLayoutParams();

                if (bottomInset > 100) {
                    layoutParams.bottomMargin = DensityUtils.dpToPx(getApplicationContext(), 48);
                    if (sessionType == ChatSession.Type.ADD_TRANSACTION &&
                            !keyboardPromptShown && getPreferenceManager().isVoiceAutoStartEnabled() && PermissionGate.forType(sessionType).checkAccess(AsstMessageActivity.this)) {
                        keyboardPromptShown = true;
                        speechRecognizer.start();
                    }
                } else {
                    layoutParams.bottomMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
                }

                inputLayout.setLayoutParams(layoutParams);
                return insets;
            }
        });
    }

    /**
     * Replaces Markwon's heading spans with absolute sizes based on text_size: level 1, or no
     * level, gives ×1.2, level 2 gives ×1.1, and deeper levels give ×1. With a 30px text size, h1
     * becomes 36px, h2 33px and h3 30px, after truncation to int.
     */
    public final Markwon.Builder configureRenderer(Markwon.Builder builder) {
        final float textSize = getResources().getDimension(R.dimen.text_size);
        builder = builder.usePlugin(new AbstractMarkwonPlugin() {
            @Override
            public void configureSpansFactory(MarkwonSpansFactory.Builder registry) {
                registry.setFactory(Heading.class, (configuration, props) -> {
                    int level = props.get(CoreProps.HEADING_LEVEL, 1);
                    float scale = switch (level) {
                        case 2 -> 1.1f;
                        case 1 -> 1.2f;
                        default -> 1f;
                    };
                    return new AbsoluteSizeSpan((int) (textSize * scale));
                });
            }
        });
        return builder;
    }

    /**
     * 设置会话
     */
    public final void setupSession(ChatSession newSession) {
        Intent intent = getIntent();
        sessionType = ChatSession.Type.fromValue(intent.getIntExtra("sessionType", ChatSession.Type.ALL.value));
        if (sessionType == null) {
            sessionType = ChatSession.Type.ALL;
        }

        if (newSession != null) {
            session = newSession;
        } else if (sessionType == ChatSession.Type.ALL) {
            session = AsstSessionDao.loadLatest(getBackupDatabase(), sessionType);
        }

        if (session == null) {
            session = ChatSession.create(this, getBackupDatabase(), sessionType);
            AsstSessionDao.save(getBackupDatabase(), session);
        }

        assistant = new Assistant(this, session);
        assistant.setReplyListener(new Assistant.ReplyListener() {
            @Override
            public void onReply(ChatMessage message, String replyToken) {
                reloadMessages(replyToken, true);
            }
        });
    }

    /**
     * 设置语音识别器
     */
    public final void setupSpeechRecognizer() {
        // The listener tracks the span of the input that the current dictation owns, so partial
        // results replace each other in place; onResult, onError and onStop clear the span, so the
        // next dictation inserts at the cursor again.
        speechRecognizer = SpeechRecognizer.create(this);
        speechRecognizer.setListener(new SpeechRecognizer.Listener() {

            private int startPos = -1, endPos = -1;//语音文本在输入框中的起止位置

            // Example: input "abcdef" with the cursor at 3 gives startPos=endPos=3. Partial "he"
            // is inserted, so endPos=5; partial "hello" deletes 3..5 and inserts, so endPos=8. A
            // repeat of the same text is skipped. endPos is clamped in case the text got shorter,
            // a null result counts as empty, and nothing is written once `sending` is set.
            private void setText(String text) {
                if (sending) {
                    return;
                }

                // Set before editing because the insert and delete fire the text watcher
                // synchronously, and it must not mistake them for manual edits.
                updatingInput = true;
                if (text == null) {
                    text = "";
                }
                if (startPos < 0) {
                    startPos = inputEditText.getSelectionStart();
                    endPos = startPos;
                }

                if (endPos > inputEditText.getText().length()) {
                    endPos = inputEditText.getText().length();
                }

                if (endPos > startPos) {
                    if (text.equals(inputEditText.getText().subSequence(startPos, endPos).toString())) {
                        updatingInput = false;
                        return;
                    }
                    inputEditText.getText().delete(startPos, endPos);
                }

                inputEditText.getText().insert(startPos, text);
                endPos = startPos + text.length();

                updatingInput = false;
            }

            @Override
            public void onStart() {
                sending = false;
                int cornerRadius = DensityUtils.dpToPx(AsstMessageActivity.this, 14);
                voiceButton.setBackground(DrawableFactory.createRoundRect(ColorUtils.withAlpha(getResources().getColor(R.color.accent), 38), cornerRadius));
                voiceButton.setColorFilter(getResources().getColor(R.color.accent));
                updateInputHint();
            }

            @Override
            public void onPartialResult(String text) {
                setText(text);
            }

            // The final text is written with the current span, and only then is the span cleared.
            @Override
            public void onResult(String text) {
                setText(text);
                startPos = -1;
                endPos = -1;

                voiceButton.setBackground(null);
                voiceButton.setColorFilter(getResources().getColor(R.color.muted));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                voiceButton.setBackground(null);
                voiceButton.setColorFilter(getResources().getColor(R.color.muted));
                startPos = -1;
                endPos = -1;
                updateInputHint();
            }

            @Override
            public void onStop() {
                voiceButton.setBackground(null);
                voiceButton.setColorFilter(getResources().getColor(R.color.muted));
                startPos = -1;
                endPos = -1;
                updateInputHint();
            }

            @Override
            public void onVolumeChanged(double volume) {

            }
        });
    }

    /**
     * Hint priority: listening first, then the ADD_TRANSACTION prompt, then the default hint.
     */
    public final void updateInputHint() {
        if (speechRecognizer.isListening()) {
            inputEditText.setHint(R.string.listening_hint);
        } else if (sessionType == ChatSession.Type.ADD_TRANSACTION) {
            inputEditText.setHint(R.string.add_transaction_hint);
        } else {
            inputEditText.setHint(R.string.input_hint);
        }
    }

    /**
     * The map is cleared first so entries from a previous session never remain. All ids are
     * fetched in one query using a comma-joined filter, then each message's list is rebuilt in its
     * own id order, and ids with no transaction are dropped. Example: message 7 has ids [12, 5]
     * and the query returns 5 and 12 in any order, giving [tx12, tx5]; if 5 no longer exists it
     * gives [tx12], and if none are found message 7 gets no entry.
     */
    public final void loadTransactionsForMessages() {
        if (sessionType != ChatSession.Type.ADD_TRANSACTION) {
            return;
        }

        transactionsByMessage.clear();
        if (messages.isEmpty()) {
            return;
        }

        Map<Long, List<Long>> ids = new HashMap<>();
        List<Long> allIds = new ArrayList<>();
        for (ChatMessage item : messages) {
            List<Long> transactionIds = item.transactionIds();
            if (transactionIds == null || transactionIds.isEmpty()) {
                continue;
            }

            ids.put(item.id, transactionIds);
            allIds.addAll(transactionIds);
        }

        if (allIds.isEmpty()) {
            return;
        }

        TransactionFilter filter = new TransactionFilter();
        filter.ids = StringUtils.joinList(allIds, ",");

        List<Transaction> transactions = TransactionDao.listByFilter(getBackupDatabase(), filter);
        if (transactions == null || transactions.isEmpty()) {
            return;
        }

        Map<Long, Transaction> transactionMap = new HashMap<>();
        for (Transaction transaction : transactions) {
            transactionMap.put(transaction.id, transaction);
        }

        for (Map.Entry<Long, List<Long>> entry : ids.entrySet()) {
            List<Long> transactionIds = entry.getValue();
            if (transactionIds == null || transactionIds.isEmpty()) {
                continue;
            }

            List<Transaction> orderedTransactions = new ArrayList<>(transactionIds.size());
            for (long transactionId : transactionIds) {
                Transaction transaction = transactionMap.get(transactionId);
                if (transaction != null) {
                    orderedTransactions.add(transaction);
                }
            }

            if (!orderedTransactions.isEmpty()) {
                transactionsByMessage.put(entry.getKey(), orderedTransactions);
            }
        }
    }

    /**
     * 加载会话的消息
     */
    public final void reloadMessages(String replyToken, boolean needScroll) {
        if (sessionType == ChatSession.Type.ADD_TRANSACTION) {
            setTitle(R.string.add_transaction_title);
        } else {
            setTitleText(MoneyFormatter.formatDateTime(this, session.time));
        }

        int originalSize = messages.size();
        boolean hasProcessingMessage = !messages.isEmpty() && messages.get(messages.size() - 1).id <= 0;
        messages.clear();
        List<ChatMessage> loadedMessages = AsstMessageDao.loadMessages(getBackupDatabase(), session.id);
        if (loadedMessages != null && !loadedMessages.isEmpty()) {
            messages.addAll(loadedMessages);
        }
        loadTransactionsForMessages();

        boolean isLastMessageAssistant = !messages.isEmpty()
                && messages.get(messages.size() - 1).role == ChatMessage.Role.ASSISTANT;

        // While a reply is pending but no assistant message is stored last yet, a placeholder is
        // appended to show progress dots, and the token is dropped so the list does a full
        // refresh.
        if (assistant.isProcessing() && !isLastMessageAssistant) {
            ChatMessage processingMessage = new ChatMessage();
            processingMessage.id = -1;
            processingMessage.role = ChatMessage.Role.ASSISTANT;
            processingMessage.status = ChatMessage.Status.PROCESSING;
            messages.add(processingMessage);
            replyToken = null;
        }

        // Only a streaming update of a stored assistant message, with the same count and no
        // earlier placeholder, re-renders just the visible row. Example: 4 items, the last being a
        // placeholder, then a reload with 4 stored items gives a full refresh, so the dots are
        // swapped for text.
        if (replyToken != null && originalSize == messages.size() && !hasProcessingMessage) {
            if (!updateStreamingMessage(replyToken)) {
                messageAdapter.notifyDataSetChanged();
            }
        } else {
            messageAdapter.notifyDataSetChanged();
        }

        if (needScroll) {
            scrollToLast(messageList);
        }
    }

    /**
     * 在输入框下一次绘制前弹出键盘
     */
    public final void showKeyboardWhenDrawn() {
        inputEditText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                inputEditText.getViewTreeObserver().removeOnPreDrawListener(this);
                KeyboardUtils.showKeyboard(inputEditText);
                return true;
            }
        });
    }

    /**
     * `sending` is set before stopping so a final result delivered on stop is not written back.
     * Blank input resets it and returns. The field is cleared before sending, and that clear goes
     * through the text watcher with `sending` already true.
     */
    public final void sendInputText() {
        sending = true;
        if (speechRecognizer.isListening()) {
            speechRecognizer.stop();
        }
        String input = inputEditText.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            sending = false;
            return;
        }

        KeyboardUtils.hideKeyboard(inputEditText);
        inputEditText.clearFocus();
        inputEditText.setText("");

        assistant.sendMessage(input, "text");
    }

    /**
     * Returns true only when the last message is from the assistant and its row is on screen;
     * false tells reloadMessages to do a full notify. The data position is shifted by the header
     * count to a list position, and then by the first visible position to a child index. Example:
     * with 1 header and 6 messages, data 5 becomes list 6, and with rows 3..7 visible it is child
     * 3.
     */
    public final boolean updateStreamingMessage(String replyToken) {
        if (messages == null || messages.isEmpty()) {
            return false;
        }

        int position = messageAdapter.getCount() - 1;
        if (position < 0) {
            return false;
        }

        ChatMessage message = messages.get(position);
        if (message.role != ChatMessage.Role.ASSISTANT) {
            return false;
        }

        position += messageList.getHeaderViewsCount();
        int start = messageList.getFirstVisiblePosition();
        int end = messageList.getLastVisiblePosition();
        if (position < start || position > end) {
            return false;
        }
        View itemView = messageList.getChildAt(position - start);
        if (itemView == null) {
            return false;
        }

        // While processing, only the text is re-rendered with the streaming renderer; once done,
        // the whole row is rebound through getView using its existing view.
        if (assistant.isProcessing()) {
            TextView contentTextView = itemView.findViewById(R.id.message_text);
            processingRenderer.setMarkdown(contentTextView, replyToken);
            contentTextView.setContentDescription(replyToken);
        } else {
            messageAdapter.getView(position - messageList.getHeaderViewsCount(), itemView, messageList);
        }
        return true;
    }

    /**
     * Item ids are positions and rows are recycled, so getView sets every visibility and listener
     * in both branches to clear state left by a previous message.
     */
    public class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {
            if (itemView == null) {
                itemView = LayoutInflater.from(AsstMessageActivity.this).inflate(R.layout.item_message, null);
            }
            final ChatMessage message = messages.get(position);

            LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.message_layout);
            TextView contentTextView = itemView.findViewById(R.id.message_text);
            DotProgressView progressView = itemView.findViewById(R.id.progress);
            ImageView retryButton = itemView.findViewById(R.id.retry_button);
            LinearLayout actionsLayout = (LinearLayout) itemView.findViewById(R.id.actions_layout);
            ImageView copyButton = itemView.findViewById(R.id.copy_button);
            ImageView resendButton = itemView.findViewById(R.id.resend_button);
            ImageView shareButton = itemView.findViewById(R.id.share_button);
            ImageView viewTransactionButton = itemView.findViewById(R.id.view_transaction_button);
            TextView amountTextView = itemView.findViewById(R.id.amount_text);
            LinearLayout transactionLayout = itemView.findViewById(R.id.transaction_layout);
            TextView transactionTitleTextView = itemView.findViewById(R.id.transaction_title);
            LinearView transactionListView = itemView.findViewById(R.id.transaction_list);

            List<Long> transactionIds = message.transactionIds();

            // In ADD_TRANSACTION sessions a completed assistant reply becomes a card: its content
            // is a plain title, and the transaction list is hidden when transactionsByMessage has
            // nothing for it. All other messages use the bubble layout.
            if (sessionType == ChatSession.Type.ADD_TRANSACTION &&
                    message.role == ChatMessage.Role.ASSISTANT && message.status == ChatMessage.Status.COMPLETED) {
                transactionLayout.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                transactionTitleTextView.setText(message.content);

                List<Transaction> transactions = transactionsByMessage.get(message.id);
                if (transactions != null && !transactions.isEmpty()) {
                    transactionListView.setVisibility(View.VISIBLE);
                    transactionListView.setAdapter(new TransactionAdapter(transactions));
                } else {
                    transactionListView.setVisibility(View.GONE);
                }
            } else {
                transactionLayout.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);

                if (message.status == ChatMessage.Status.PROCESSING) {//处理中的消息使用不带主题插件的渲染器
                    processingRenderer.setMarkdown(contentTextView, message.content != null ? message.content : "");
                } else {
                    messageRenderer.setMarkdown(contentTextView, message.content != null ? message.content : "");
                }
                contentTextView.setContentDescription(message.content);

                //用户消息最大宽度为(屏幕宽度-56dp)的80%
                int maxMessageWidth = (int) ((KeyboardUtils.getScreenWidth(AsstMessageActivity.this) - DensityUtils.dpToPx(AsstMessageActivity.this, 56)) * 0.8f);

                LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) contentTextView.getLayoutParams();
                Drawable background;
                if (message.role == ChatMessage.Role.USER) {
                    layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    contentTextView.setTextColor(getResources().getColor(R.color.user_text));
                    background = DrawableFactory.createGreenRectBackground();
                    contentTextView.setMaxWidth(maxMessageWidth);
                    // -2 is WRAP_CONTENT, so user bubbles shrink to their text; assistant bubbles
                    // use -1, MATCH_PARENT, with no max width.
                    contentLayoutParams.width = -2;
                } else {
                    layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    contentTextView.setTextColor(getResources().getColor(R.color.assistant_text));
                    background = DrawableFactory.createRoundedDrawable(AsstMessageActivity.this, getResources().getColor(R.color.bubble_background));
                    contentTextView.setMaxWidth(Integer.MAX_VALUE);
                    contentLayoutParams.width = -1;
                }
                contentTextView.setLayoutParams(contentLayoutParams);

                // Only the placeholder from reloadMessages matches here; the bubble background
                // goes on whichever of the dots or text is visible.
                if (message.role == ChatMessage.Role.ASSISTANT &&
                        message.status == ChatMessage.Status.PROCESSING &&
                        message.id <= 0) {//第一个字到来之前显示...
                    contentTextView.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setBackground(background);
                } else {
                    contentTextView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    contentTextView.setBackground(background);
                }
            }

            // Retry appears only on failed user messages and sends their content and content type
            // again through the assistant.
            if (message.role == ChatMessage.Role.USER && message.status == ChatMessage.Status.FAILED) {
                retryButton.setVisibility(View.VISIBLE);
            } else {
                retryButton.setVisibility(View.GONE);
            }
            retryButton.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    assistant.sendMessage(message.content, message.contentType);
                }
            });

            // Action buttons are for completed non-user messages outside ADD_TRANSACTION; the
            // timestamp below is shown for completed non-user messages of every session type, and
            // the last row gets an extra suffix.
            if (message.role != ChatMessage.Role.USER &&
                    message.status == ChatMessage.Status.COMPLETED &&
                    sessionType != ChatSession.Type.ADD_TRANSACTION) {
                actionsLayout.setVisibility(View.VISIBLE);
            } else {
                actionsLayout.setVisibility(View.GONE);
            }

            if (message.role != ChatMessage.Role.USER && message.status == ChatMessage.Status.COMPLETED) {
                amountTextView.setVisibility(View.VISIBLE);

                String timeStr = MoneyFormatter.formatDate(AsstMessageActivity.this, message.time) + " " + MoneyFormatter.formatTime(message.time);
                if (position == messages.size() - 1) {
                    timeStr += " ";
                    timeStr += getString(R.string.last_message_suffix);
                }

                amountTextView.setText(timeStr);
            } else {
                amountTextView.setVisibility(View.GONE);
            }

            copyButton.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    ClipboardUtils.setText(getApplicationContext(), message.content);
                }
            });

            // Ignored while a reply is pending. The user message this reply answers is looked up,
            // this reply is removed, and the user's text is sent again; if no user message is
            // found, nothing changes.
            resendButton.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    if (assistant.isProcessing()) {
                        return;
                    }
                    ChatMessage userMessage = AsstMessageDao.findUserMessage(getBackupDatabase(), message);
                    if (userMessage != null) {
                        AsstMessageDao.remove(getBackupDatabase(), message);
                        assistant.sendMessage(userMessage.content, userMessage.contentType);
                    }
                }
            });

            // The user's prompt becomes the share title only when its content type is "text";
            // otherwise the title is null.
            shareButton.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    ChatMessage userMessage = AsstMessageDao.findUserMessage(getBackupDatabase(), message);
                    String title = null;
                    if (userMessage != null && "text".equals(userMessage.contentType)) {
                        title = userMessage.content;
                    }
                    FileSharer.shareText(AsstMessageActivity.this, title, message.content);
                }
            });

            // Messages with linked transaction ids swap copy, resend and share for one view
            // button: a single id opens that transaction's editor, and several open the
            // transaction list filtered by the comma-joined ids.
            if (transactionIds != null && !transactionIds.isEmpty()) {
                viewTransactionButton.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                viewTransactionButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (transactionIds.size() == 1) {
                            ActivityNavigator.openEditTransaction(AsstMessageActivity.this, transactionIds.get(0));
                        } else {
                            TransactionFilter filter = new TransactionFilter();
                            filter.ids = StringUtils.joinList(transactionIds, ",");
                            ActivityNavigator.openTransactions(AsstMessageActivity.this, filter);
                        }
                    }
                });
            } else {
                viewTransactionButton.setVisibility(View.GONE);
                copyButton.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            }

            // Long-press copy is for user bubbles only; other rows get a null listener so recycled
            // views do not keep it.
            if (message.role == ChatMessage.Role.USER) {
                contentTextView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardUtils.setText(getApplicationContext(), message.content);
                        return true;
                    }
                });
            } else {
                contentTextView.setOnLongClickListener(null);
            }

            return itemView;
        }
    }

    /**
     * Copies the given list so later changes to the caller's list do not affect it; a new card
     * view is built on every getView call, with the title and amount resized to text_size.
     */
    public class TransactionAdapter extends BaseAdapter {

        public final List<Transaction> items = new ArrayList<>();

        public TransactionAdapter(List<Transaction> transactions) {
            if (transactions != null && !transactions.isEmpty()) {
                items.addAll(transactions);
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
            Transaction transaction = items.get(position);
            Drawable cardBackground = DrawableFactory.createPressedRoundedBackground(AsstMessageActivity.this);

            View cardView = TransactionItemView.createItemView(AsstMessageActivity.this, null, transaction, cardBackground, null);

            TextView titleTextView = cardView.findViewById(R.id.category_tv);
            TextView amountTextView = cardView.findViewById(R.id.amount_tv);
            float textSize = getResources().getDimension(R.dimen.text_size);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            amountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            return cardView;
        }
    }

}
