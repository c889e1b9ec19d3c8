/*
 * Lists the cached invitation messages of one session, sorted by status code, and lets the user
 * accept an invitation that is still new. The lifecycle matches the other message screens: read
 * the session id, build the views, load the messages, listen for "event.message.update" and mark
 * the session read. Accepting sends an AcceptInviteRequest with the user's token, id, book id and
 * invite code. The result code decides the invitation's stored status and the feedback shown, and
 * a success offers a sync dialog whose button calls startSync. The clear menu item deletes every
 * message of the session from the cache database.
 */
package bravevex.lonicera.activity.message;

import android.graphics.drawable.ColorDrawable;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.image.RemoteImageLoader;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.message.InviteStatus;
import bravevex.lonicera.data.message.Message;
import bravevex.lonicera.data.message.MessageDao;
import bravevex.lonicera.network.book.AcceptInviteRequest;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

public class InviteMessageActivity extends TitleActivity {

    private ListView listView;
    private BaseAdapter adapter;
    private List<Message> messages = new ArrayList<>();
    /**
     * A new sync dialog is created for each accepted invitation; the previous one is dismissed
     * first.
     */
    private ConfirmDialog syncDialog;
    private ConfirmDialog2 clearDialog;
    private EventListener updateListener;
    private long sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_invite);
        loadSessionId(savedInstanceState);
        initViews();
        refreshMessages();
        registerListener();
        // Marking read happens after the first load and again on every update event.
        MessageDao.markSessionRead(getCacheDatabase(), sessionId, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clearDialog != null) {
            clearDialog.dismiss();
        }
        if (syncDialog != null) {
            syncDialog.dismiss();
        }
        unregisterListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only positive ids are saved, so restoring otherwise yields the -1 default.
        if (sessionId > 0) {
            outState.putLong("sessionId", sessionId);
        }
    }


    private void initViews() {
        setTitle(R.string.message_session_book_invite);
        setMoreEnabled(true);
        clearTitleMenu();
        addTitleMenuItem(getString(R.string.message_clear_invite), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });

        listView = findViewById(R.id.invite_lv);
        adapter = new InviteMessageAdapter();
        listView.setAdapter(adapter);
    }

    private void refreshMessages() {
        messages.clear();
        List<Message> ms = MessageDao.listBySession(getCacheDatabase(), sessionId);
        // Collections.sort is stable, so messages with equal status keep the order the DAO
        // returned. For example, statuses [2, 0, 1] become [0, 1, 2].
        if (ms != null && !ms.isEmpty()) {
            // Order invitations by ascending status code
            Collections.sort(ms, new Comparator<Message>() {

                public int compareStatus(Message messageFirst, Message messageSecond) {
                    if (messageFirst.status > messageSecond.status) {
                        return 1;
                    }

                    if (messageFirst.status < messageSecond.status) {
                        return -1;
                    }

                    return 0;
                }

                @Override
                public int compare(Message lhs, Message rhs) {
                    return compareStatus(lhs, rhs);
                }
            });
            messages.addAll(ms);
        }
        // An empty list is hidden rather than shown with no rows.
        if (messages != null && !messages.isEmpty()) {
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    private void registerListener() {
        if (updateListener == null) {
            updateListener = new EventListener() {
                @Override
                public void onEvent(Event event) {
                    // Update events are ignored once the activity is finishing.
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
        // Saved state takes precedence over the intent extra; both fall back to -1.
        this.sessionId = savedInstanceState != null ? savedInstanceState.getLong("sessionId", -1) : getIntent().getLongExtra("sessionId", -1);
    }

    private class InviteMessageAdapter extends BaseAdapter {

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
                convertView = LayoutInflater.from(InviteMessageActivity.this).inflate(R.layout.message_invite_list_item, null);
            }

            Message message = messages.get(position);
            ImageView logoIv = convertView.findViewById(R.id.logo_iv);
            TextView nameTv = convertView.findViewById(R.id.name_tv);
            TextView contentTv = convertView.findViewById(R.id.content_tv);
            TextView agreeTv = convertView.findViewById(R.id.agree_tv);

            // A plain background color is set first, so a recycled row does not keep showing the
            // previous invitation's logo while the new one loads.
            logoIv.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.skin_layout_background)));
            // The status label is set outside the try block, so rows with unparseable content
            // still show their status.
            InviteStatus inviteStatus = InviteStatus.fromCode(message.status);
            agreeTv.setText(inviteStatus.getLabel(getApplicationContext()));
            try {
                // Declared final because the click listener below captures it along with the
                // message.
                final AccountBookMember member = AccountBookMember.fromJson(message.content);
                nameTv.setText(member.bookName);
                contentTv.setText(getString(R.string.message_session_book_invite_desc_2, member.bookName));
                if (!TextUtils.isEmpty(member.logoUri)) {
                    RemoteImageLoader.load(InviteMessageActivity.this, member.logoUri, logoIv, getFileCache());
                } else {
                    logoIv.setImageResource(R.drawable.ic_avatar_default);
                }

                // Only NEW invitations get the green, clickable button. Every other status clears
                // the listener, so a recycled row cannot keep an accept handler from an earlier
                // position.
                if (inviteStatus == InviteStatus.NEW) {
                    agreeTv.setBackground(DrawableFactory.createGreenButtonBackground());
                    agreeTv.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            acceptInvitation(message, member);
                        }
                    });
                } else {
                    agreeTv.setBackgroundResource(R.drawable.skin_content_foreground_secondary_background_round);
                    agreeTv.setOnClickListener(null);
                }
            } catch (Exception e) {
                nameTv.setText(null);
                contentTv.setText(null);
                agreeTv.setOnClickListener(null);
            }

            return convertView;
        }
    }

    /**
     * Sends the accept request for one invitation; the message is used to update its stored status
     * and the member supplies the book id, invite code and name.
     */
    private void acceptInvitation(final Message message, final AccountBookMember member) {
        AcceptInviteRequest request = new AcceptInviteRequest();
        request.setToken(getPreferenceManager().getUserToken());
        request.setUserId(getPreferenceManager().getUserId());
        request.setBookId(member.bookId);
        request.setSilent(true);
        request.setInviteCode(member.inviteCode);
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

            @Override
            protected void onSuccess(int code, Void data) {
                // 200 marks the invite ACCEPTED and offers a sync.
                if (code == ResultCode.RC_OK) {
                    Analytics.logEvent(getApplicationContext(), "event_invite_success");

                    MessageDao.updateStatus(getCacheDatabase(), message.id, InviteStatus.ACCEPTED.code);
                    showSyncDialog(member);
                    return;
                }

                // Each of these failure codes shows its own message and stores the invitation as
                // INVLIAD, so later renders no longer treat it as NEW or show an active accept
                // button.
                if (code == 8402) {
                    showToastRes(R.string.accountbook_not_exists);
                    MessageDao.updateStatus(getCacheDatabase(), message.id, InviteStatus.INVLIAD.code);
                    return;
                }

                if (code == 9402) {
                    showToastRes(R.string.accountbook_invite_not_exists);
                    MessageDao.updateStatus(getCacheDatabase(), message.id, InviteStatus.INVLIAD.code);
                    return;
                }

                if (code == ResultCode.RC_NOT_ALLOWED) {
                    showToastRes(R.string.app_not_allowed);
                    MessageDao.updateStatus(getCacheDatabase(), message.id, InviteStatus.INVLIAD.code);
                    return;
                }

                if (code == 471) {
                    showToastRes(R.string.accountbook_invite_over_date);
                    MessageDao.updateStatus(getCacheDatabase(), message.id, InviteStatus.INVLIAD.code);
                    return;
                }

                if (code == 470) {
                    showToastRes(R.string.accountbook_invite_over_count);
                    MessageDao.updateStatus(getCacheDatabase(), message.id, InviteStatus.INVLIAD.code);
                    return;
                }

                // Any other code shows a generic error and leaves the status unchanged, so a NEW
                // invitation can be tried again.
                showToastRes(R.string.com_unknown_error);

            }
        });
        // The wait dialog is shown before the request runs; onFinish dismisses it whatever the
        // result.
        showWaitDialog();
        TaskExecutor.execute(request);
    }

    private void showSyncDialog(AccountBookMember member) {
        // Dismissing the old dialog before replacing the field keeps two sync dialogs from
        // stacking.
        if (syncDialog != null) {
            syncDialog.dismiss();
        }

        syncDialog = new ConfirmDialog(this);
        syncDialog.setCancelable(true);
        syncDialog.setCanceledOnTouchOutside(true);
        syncDialog.setTitle(member.bookName);
        syncDialog.setMessage(getResources().getString(R.string.accountbook_add_success_sync_hint, member.bookName));
        syncDialog.setDoneButton(R.string.accountbook_sync_now, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The dialog closes before the sync starts.
                syncDialog.dismiss();
                startSync();
            }
        });
        syncDialog.show();
    }

    private void showClearDialog() {
        // Built once on the first tap and reused afterwards; confirming deletes the session's
        // messages without reloading the list here.
        if (clearDialog == null) {
            clearDialog = new ConfirmDialog2(this);
            clearDialog.setMessage(R.string.message_clear_invite_alert);
            clearDialog.setConfirmTextColor(getResources().getColor(R.color.red));
            clearDialog.setConfirm(R.string.app_clear, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDialog.dismiss();
                    MessageDao.deleteBySession(getCacheDatabase(), sessionId);
                }
            });
        }
        clearDialog.show();
    }
}
