/*
 * Shows the cached messages of one account-book session as a scrolling list, titled with the
 * book's name when both the session and the book are found. onCreate reads the session id, builds
 * the title menu and list, loads the messages, subscribes to "event.message.update" and marks the
 * session read. Each later update event marks the session read again and reloads the list. The
 * adapter parses each message's JSON content into a member and picks the row text by the message's
 * action string.
 */
package bravevex.lonicera.activity.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.message.Message;
import bravevex.lonicera.data.message.MessageDao;
import bravevex.lonicera.data.message.MessageManager;
import bravevex.lonicera.data.message.Session;
import bravevex.lonicera.util.ImageLoader;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ConfirmDialog2;

public class BookMessageActivity extends TitleActivity {

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Backing list shared with the adapter; refreshMessages clears and refills this same instance,
     * so the adapter never needs a new reference.
     */
    private List<Message> messages = new ArrayList<>();
    private ConfirmDialog2 clearDialog;
    private EventListener updateListener;
    /**
     * Stays -1 when neither the saved state nor the launching intent carries an id.
     */
    private long sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_book);
        // Must run before initViews and refreshMessages, since both query the databases by
        // sessionId.
        loadSessionId(savedInstanceState);
        initViews();
        refreshMessages();
        registerListener();
        MessageDao.markSessionRead(getCacheDatabase(), sessionId, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a still-open dialog keeps its window from outliving the activity.
        if (clearDialog != null) {
            clearDialog.dismiss();
        }
        unregisterListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only positive ids are saved; otherwise a recreated activity falls back to the -1 default
        // in loadSessionId.
        if (sessionId > 0) {
            outState.putLong("sessionId", sessionId);
        }
    }


    private void initViews() {
        setTitle(R.string.message_session_book_message);
        // If the session or its book is missing, the title set from the string resource above is
        // kept.
        Session session = MessageManager.findSession(getCacheDatabase(), sessionId);
        if (session != null) {
            AccountBook accountBook = AccountBookDao.findById(getUserDatabase(), session.bookId);
            if (accountBook != null) {
                setTitleText(accountBook.name);
            }
        }
        setMoreEnabled(true);
        // Clearing first leaves the clear action as the menu's single added item, even if the
        // inherited menu already held entries.
        clearTitleMenu();
        addTitleMenuItem(getString(R.string.message_clear_book_message), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });

        listView = findViewById(R.id.book_lv);
        adapter = new BookMessageAdapter();
        listView.setAdapter(adapter);
    }

    private void refreshMessages() {
        messages.clear();
        List<Message> ms = MessageDao.listBySession(getCacheDatabase(), sessionId);
        if (ms != null && !ms.isEmpty()) {
            messages.addAll(ms);
        }
        // An empty result hides the list; otherwise the list scrolls to the last row, e.g. 5
        // messages select position 4.
        if (messages != null && !messages.isEmpty()) {
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            listView.setSelection(messages.size() - 1);
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    private void registerListener() {
        // The null check keeps a second call from registering a duplicate listener.
        if (updateListener == null) {
            updateListener = new EventListener() {
                @Override
                public void onEvent(Event event) {
                    // Events arriving while the activity is finishing are ignored, so no database
                    // or view work starts on a closing screen.
                    if (isFinishing()) {
                        return;
                    }
                    MessageDao.markSessionRead(getCacheDatabase(), sessionId, true);
                    refreshMessages();
                }
            };
            EventBus.getInstance().register("event.message.update", updateListener);
        }
    }

    private void unregisterListener() {
        if (updateListener != null) {
            EventBus.getInstance().unregister("event.message.update", updateListener);
        }
    }

    private void loadSessionId(Bundle savedInstanceState) {
        // Saved state wins over the intent, e.g. an activity recreated with a saved 42 uses 42
        // whatever the intent holds; both sources default to -1.
        this.sessionId = savedInstanceState != null ? savedInstanceState.getLong("sessionId", -1) : getIntent().getLongExtra("sessionId", -1);
    }

    private void showClearDialog() {
        // The dialog is built once and reused on later taps.
        if (clearDialog == null) {
            clearDialog = new ConfirmDialog2(this);
            clearDialog.setMessage(R.string.message_clear_book_message_alert);
            clearDialog.setConfirmTextColor(getResources().getColor(R.color.red));
            clearDialog.setConfirm(R.string.app_clear, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDialog.dismiss();
                    // Nothing here reloads the list; it changes only when an update event reaches
                    // the listener.
                    MessageDao.deleteBySession(getCacheDatabase(), sessionId);
                }
            });
        }
        clearDialog.show();
    }

    /**
     * Rows are read by position from the shared messages list, and the position doubles as the
     * item id.
     */
    private class BookMessageAdapter extends BaseAdapter {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A layout is inflated only when there is no recycled row to reuse.
                convertView = LayoutInflater.from(BookMessageActivity.this).inflate(R.layout.message_book_message_list_item, null);
            }

            Message message = messages.get(position);
            ImageView logoIv = convertView.findViewById(R.id.logo_iv);
            TextView nameTv = convertView.findViewById(R.id.name_tv);
            TextView contentTv = convertView.findViewById(R.id.content_tv);
            TextView timeTv = convertView.findViewById(R.id.time_tv);

            // The time is set before parsing, so even a row whose content fails to parse shows its
            // time.
            timeTv.setText(MoneyFormatter.formatTime(getApplicationContext(), message.time));
            try {
                String image = null;
                AccountBookMember member = AccountBookMember.fromJson(message.content);
                // Actions match case-insensitively; an unknown action blanks both texts, and
                // because image stays null the default avatar is shown.
                if (message.action.equalsIgnoreCase("action.book.member.accept")) {
                    nameTv.setText(member.getNickName());
                    contentTv.setText(getString(R.string.message_session_book_accept_desc, member.getNickName(), member.bookName));
                    image = member.avatarUri;
                } else if (message.action.equalsIgnoreCase("action.book.member.update.role")) {
                    nameTv.setText(member.getName());
                    contentTv.setText(getString(R.string.message_session_book_update_role_desc, member.getName(), member.getNickName(), member.role.getName(getApplicationContext())));
                    image = member.avatarUri;
                } else if (message.action.equalsIgnoreCase("action.book.member.remove")) {
                    nameTv.setText(member.getName());
                    contentTv.setText(getString(R.string.message_session_book_remove_desc, member.getName(), member.getNickName(), member.bookName));
                    image = member.avatarUri;
                } else if (message.action.equalsIgnoreCase("action.book.member.quit")) {
                    nameTv.setText(member.getNickName());
                    contentTv.setText(getString(R.string.message_session_book_quit_desc, member.getNickName(), member.bookName));
                    image = member.avatarUri;
                } else if (message.action.equalsIgnoreCase("action.book.member.delete")) {
                    nameTv.setText(member.getNickName());
                    contentTv.setText(getString(R.string.message_session_book_delete_desc, member.bookName, member.getNickName()));
                    image = member.avatarUri;
                } else {
                    nameTv.setText(null);
                    contentTv.setText(null);
                }

                if (!TextUtils.isEmpty(image)) {
                    // The row position is passed to the loader together with the target view.
                    ImageLoader.loadNetworkImageQuietly(BookMessageActivity.this, image, logoIv, position, true);
                } else {
                    logoIv.setImageResource(R.drawable.ic_avatar_default);
                }
            } catch (Exception e) {
                nameTv.setText(null);
                contentTv.setText(null);
                logoIv.setImageResource(R.drawable.ic_avatar_default);
            }

            return convertView;
        }
    }

}
