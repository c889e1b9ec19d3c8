/*
 * Lists the assistant chat sessions of one type from the backup database. Tapping a session
 * returns it to the caller as the activity result, a long press deletes it, and the title bar
 * action clears them all. The type comes from the "sessionType" extra, falling back to ALL. The
 * sessions list is shared with the adapter, and loadSessions refills it in place and switches
 * between the list and the empty view after every change.
 */
package bravevex.lonicera.ai.asst;


import bravevex.lonicera.R;
import android.content.Intent;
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

import bravevex.lonicera.activity.TitleActivity;

import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.ConfirmDialog;

public class AsstSessionActivity extends TitleActivity {
    /**
     * Created lazily on the first clear request and reused afterwards; onDestroy dismisses it if
     * it exists.
     */
    public ConfirmDialog dialog;
    public ListView listView;
    public BaseAdapter adapter;
    public TextView emptyView;
    /**
     * Final, so the adapter always reads this same list; loadSessions clears and refills it rather
     * than replacing it.
     */
    public final List<ChatSession> sessions = new ArrayList<>();
    public ChatSession.Type sessionType = ChatSession.Type.ALL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asst_session_activity_layout);
        // The type must be resolved first, because initViews uses its name for the title and
        // footer and loadSessions uses it to filter the query.
        initSessionType();
        initViews();
        loadSessions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving its activity's window.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void initSessionType() {
        // getSerializableExtra returns null when the extra is absent, which the check below turns
        // into ALL.
        sessionType = (ChatSession.Type) getIntent().getSerializableExtra("sessionType");
        if (sessionType == null) {
            sessionType = ChatSession.Type.ALL;
        }
    }

    private void initViews() {
        setTitleText(sessionType.getName(this));
        setTitleDividerVisible(false);
        ImageView deleteButton = addIconAction(R.drawable.ic_delete, 0, null, getString(R.string.clear));
        deleteButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        deleteButton.setColorFilter(getResources().getColor(R.color.red));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });

        listView = findViewById(R.id.list);

        // The footer is added before setAdapter is called, which older Android versions require
        // for list footers.
        TextView footerView = (TextView) LayoutInflater.from(this).inflate(R.layout.footer_view, null);
        footerView.setText(formatText(R.string.delete_recent_data, sessionType.getName(this)));
        int paddingSize = DensityUtils.dpToPx(getApplicationContext(), 16);
        footerView.setPadding(paddingSize, 0, paddingSize, 0);
        listView.addFooterView(footerView);

        emptyView = findViewById(R.id.empty_view);

        adapter = new SessionListAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Clearing first means a null or empty query result leaves the list empty. In that case the
     * list is hidden instead of the adapter being notified.
     */
    private void loadSessions() {
        sessions.clear();
        List<ChatSession> list = AsstSessionDao.getSessions(getBackupDatabase(), sessionType);
        if (list != null && !list.isEmpty()) {
            sessions.addAll(list);
        }

        if (sessions.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    private void showClearDialog() {
        // The message is built once from sessionType, which does not change after onCreate, so
        // reusing the dialog keeps its text correct.
        if (dialog == null) {
            dialog = new ConfirmDialog(this);
            dialog.setMessage(formatText(R.string.delete_recent_data_prompt, sessionType.getName(this)));
            dialog.setDoneTextColor(getResources().getColor(R.color.accent));
            dialog.setDoneButton(R.string.clear, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // For ALL, the session and message tables are cleared outright. For any other
                    // type, only the sessions currently listed are deleted, one by one by id, and
                    // their messages are left in place.
                    if (sessionType == ChatSession.Type.ALL) {
                        AsstSessionDao.clear(getBackupDatabase());
                        AsstMessageDao.clear(getBackupDatabase());
                    } else {
                        for (ChatSession session : new ArrayList<>(sessions)) {
                            AsstSessionDao.delete(getBackupDatabase(), session.id);
                        }
                    }
                    // Reloading refreshes both the list and the empty-state toggle after the
                    // deletions.
                    loadSessions();
                }
            });
        }
        dialog.show();
    }

    /**
     * Returns the chosen session under the "session" extra with RESULT_OK and closes the screen.
     */
    public final void finishWithSession(ChatSession session) {
        Intent intent = new Intent();
        intent.putExtra("session", session);
        setResult(RESULT_OK, intent);
        finish();
    }

    public class SessionListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Object getItem(int position) {
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids shift whenever the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old listeners, so both listeners below are set again on
            // every bind to capture the current session.
            if (convertView == null) {
                convertView = LayoutInflater.from(AsstSessionActivity.this).inflate(R.layout.asst_session_item, null);
            }

            final ChatSession session = sessions.get(position);

            TextView titleView = convertView.findViewById(R.id.session_title);
            TextView timeView = convertView.findViewById(R.id.time);
            titleView.setText(session.title);
            timeView.setText(MoneyFormatter.formatTime(getApplicationContext(), session.time));

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    finishWithSession(session);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and return the session.
                    showConfirmDialog(getString(R.string.delete_ai_transaction, session.title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                            // Deletes only this session by id, then reloads so the row and the
                            // empty state update.
                            AsstSessionDao.delete(getBackupDatabase(), session.id);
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
