package bravevex.lonicera.activity.message;

import android.os.Bundle;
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
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.message.Message;
import bravevex.lonicera.data.message.MessageDao;
import bravevex.lonicera.data.message.MessageManager;
import bravevex.lonicera.data.message.Session;
import bravevex.lonicera.util.ImageLoader;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.bottomnav.BadgeView;

/**
 * 会话
 */
public class SessionActivity extends TitleActivity {
    private TextView emptyView;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Backing list for SessionAdapter. It is refilled in place rather than replaced, so the
     * adapter always reads this same instance.
     */
    private List<Session> sessions = new ArrayList<>();

    private EventListener messageListener;
    private EventListener countListener;

    private void initViews() {
        setTitle(R.string.com_message);
        setMoreEnabled(false);

        listView = findViewById(R.id.session_lv);
        emptyView = findViewById(R.id.empty_tv);

        adapter = new SessionAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Reloads every session from the cache database. A null or empty result leaves the list empty,
     * which hides the ListView and shows the empty text instead.
     */
    private void loadSessions() {
        sessions.clear();
        List<Session> sessionList = MessageManager.getSessions(getCacheDatabase());
        if (sessionList != null && !sessionList.isEmpty()) {
            this.sessions.addAll(sessionList);
        }

        if (this.sessions == null || this.sessions.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }


    private void registerMessageListener() {
        // Guard so a second call cannot register a second listener for the same event.
        if (this.messageListener != null) {
            return;
        }

        messageListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events can still arrive while the activity is closing. Skipping them then avoids
                // rebuilding views that are being torn down.
                if (isFinishing()) {
                    return;
                }
                loadSessions();
            }
        };
        // Any message update triggers a full reload of the session list, not a per-row change.
        EventBus.getInstance().register("event.message.update", this.messageListener);
    }

    private void unregisterMessageListener() {
        if (this.messageListener == null) {
            return;
        }

        EventBus.getInstance().unregister("event.message.update", this.messageListener);
    }

    private void registerCountListener() {
        if (this.countListener != null) {
            return;
        }

        // The count event triggers the same full reload, so unread badges follow count changes.
        countListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (isFinishing()) {
                    return;
                }

                loadSessions();
            }
        };
        EventBus.getInstance().register("event.message.update.count", this.countListener);
    }

    private void unregisterCountListener() {
        if (this.countListener == null) {
            return;
        }

        EventBus.getInstance().unregister("event.message.update.count", this.countListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_session);
        initViews();
        loadSessions();

        registerMessageListener();
        registerCountListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering here stops the bus from calling into a destroyed activity and keeping it
        // reachable.
        unregisterMessageListener();
        unregisterCountListener();
    }

    private class SessionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Object getItem(int i) {
            return sessions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are list positions, so they shift after every reload.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View convertView = view != null ? view : LayoutInflater.from(SessionActivity.this).
                    inflate(R.layout.message_session_list_item, null);

            final Session session = sessions.get(i);
            View contentLayout = convertView.findViewById(R.id.item_ll);
            ImageView logoView = convertView.findViewById(R.id.logo_iv);

            TextView nameView = convertView.findViewById(R.id.name_tv);
            TextView timeView = convertView.findViewById(R.id.time_tv);
            TextView contentView = convertView.findViewById(R.id.content_tv);
            BadgeView unreadView = convertView.findViewById(R.id.unread_view);

            unreadView.setColor(getResources().getColor(R.color.red));
            unreadView.setTextColor(getResources().getColor(R.color.white));
            unreadView.setTextSize(11);
            if (session.unreadCount > 0) {
                unreadView.setVisibility(View.VISIBLE);
                // Counts above 99 show as 99. The cap is written back into the session object, so
                // it lasts until the next reload.
                if (session.unreadCount > 99) {
                    session.unreadCount = 99;
                }
                unreadView.setText(String.valueOf(session.unreadCount));
            } else {
                unreadView.setVisibility(View.GONE);
            }

            timeView.setText(MoneyFormatter.formatTime(getApplicationContext(), session.lastTime));

            String bookName = null;
            // Invite rows use a fixed title and describe who invited the user to which book. The
            // same fixed title is used in the delete prompt.
            if (session.type == Message.MessageType.INVITE) {
                bookName = getString(R.string.message_session_book_invite);
                nameView.setText(getString(R.string.message_session_book_invite));
                // Any exception while parsing or reading the member data leaves the row with blank
                // content and the default avatar, instead of throwing out of getView.
                try {
                    AccountBookMember member = AccountBookMember.fromJson(session.lastContent);
                    contentView.setText(getString(R.string.message_session_book_invite_desc, member.getName(), member.bookName));
                    ImageLoader.loadNetworkImageQuietly(SessionActivity.this, member.logoUri, logoView, i, true);

                } catch (Exception e) {
                    contentView.setText(null);
                    logoView.setImageResource(R.drawable.ic_avatar_default);
                }

                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openInviteMessage(SessionActivity.this, session.id);
                    }
                });

            } else if (session.type == Message.MessageType.BOOK) {
                try {
                    AccountBookMember member = AccountBookMember.fromJson(session.lastContent);
                    nameView.setText(member.bookName);
                    bookName = member.bookName;
                    // Actions are compared ignoring case. An action not listed here gives blank
                    // content, but the row still shows the book name and avatar.
                    if (session.lastAction.equalsIgnoreCase("action.book.member.accept")) {
                        contentView.setText(getString(R.string.message_session_book_accept_desc, member.getNickName(), member.bookName));

                    } else if (session.lastAction.equalsIgnoreCase("action.book.member.update.role")) {
                        contentView.setText(getString(R.string.message_session_book_update_role_desc,
                                member.getName(), member.getNickName(), member.role.getName(getApplicationContext())));

                    } else if (session.lastAction.equalsIgnoreCase("action.book.member.remove")) {
                        contentView.setText(getString(R.string.message_session_book_remove_desc,
                                member.getName(), member.getNickName(), member.bookName));

                    } else if (session.lastAction.equalsIgnoreCase("action.book.member.quit")) {
                        contentView.setText(getString(R.string.message_session_book_quit_desc, member.getNickName(), member.bookName));

                    } else if (session.lastAction.equalsIgnoreCase("action.book.member.delete")) {
                        contentView.setText(getString(R.string.message_session_book_delete_desc, member.bookName, member.getNickName()));
                    } else {
                        contentView.setText(null);
                    }

                    ImageLoader.loadNetworkImageQuietly(SessionActivity.this, member.logoUri, logoView, i, true);
                } catch (Exception e) {
                    contentView.setText(null);
                    logoView.setImageResource(R.drawable.ic_avatar_default);
                }

                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openBookMessage(SessionActivity.this, session.id);
                    }
                });
            }

            // Copied into a final local so the long-press callback can use it. It is null for a
            // BOOK row whose content failed to parse, and for any other type.
            final String bookNameText = bookName;
            contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showConfirmDialog(getString(R.string.message_delete_book_message_alert, bookNameText), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                            // After confirmation, every message of this session is deleted from
                            // the cache database and the list is rebuilt from storage.
                            MessageDao.deleteBySession(getCacheDatabase(), session.id);
                            loadSessions();
                        }
                    });

                    return true;
                }
            });
            return convertView;
        }
    }
}
