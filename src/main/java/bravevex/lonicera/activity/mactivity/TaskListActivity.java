/*
 * Shows the tasks of one reward activity, passed in through the intent, and lets the user claim
 * the reward of each finished task. onCreate reads the activity and builds the list with a hint
 * row on top. A page refresh loads the tasks from the server into the shared tasks list, sorts
 * them and redraws the adapter. Each row is drawn as done, claimable or an in-progress count.
 * Tapping a claimable row sends a receive request, marks that task accepted locally and shows a
 * dialog with the reward in hours. Each request shows a wait dialog first, and onFinish dismisses
 * it.
 */
package bravevex.lonicera.activity.mactivity;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.vip.PurchaseSuccessDialog;
import bravevex.lonicera.model.ActivityReward;
import bravevex.lonicera.model.CloudAccount;
import bravevex.lonicera.network.request.FetchTasksRequest;
import bravevex.lonicera.network.request.ReceiveTaskRequest;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 任务列表
 */
public class TaskListActivity extends TitleActivity {

    private ListView taskList;
    BaseAdapter adapter;
    /**
     * The list the adapter reads from. The load callback refills it in place with clear and
     * addAll, so the adapter keeps the same reference.
     */
    List<ActivityReward> tasks = new ArrayList<>();
    /**
     * Its email field becomes the title in a Chinese locale and its token field otherwise. Its
     * userId is sent as the activity ID when tasks are loaded.
     */
    private CloudAccount taskActivity;//奖励任务活动

    private PurchaseSuccessDialog rewardDialog;//领取任务奖励后的弹窗

    private void readIntentExtras() {
        Intent intent = getIntent();
        // If the extra is absent this stays null, so no title is set and onPageRefresh never loads
        // tasks.
        taskActivity = (CloudAccount) intent.getSerializableExtra("mActivity");
    }

    private void initViews() {
        if (taskActivity != null) {
            setTitleText(LocaleUtils2.isChineseLocale(getApplicationContext()) ? taskActivity.email : taskActivity.token);
        }
        this.setMoreEnabled(false);
        taskList = findViewById(R.id.lv);
        TextView footerView = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_list_footer_16_18_12sp, null);
        footerView.setText(R.string.activity_do_task_hint);
        footerView.setTextSize(11);
        footerView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
        int padding = DensityUtils.dpToPx(getApplicationContext(), 16);
        footerView.setPadding(padding, 0, padding, 0);
        // Added as a header view, so the hint appears above the tasks, not below them.
        taskList.addHeaderView(footerView);
        adapter = new TaskAdapter();
        taskList.setAdapter(adapter);
    }

    private void loadTasks() {
        FetchTasksRequest request = new FetchTasksRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setToken(getPreferenceManager().getUserToken());
        // Dereferences taskActivity without a check. The only caller, onPageRefresh, checks it for
        // null first.
        request.setActivityId(taskActivity.userId);//任务对应的活动ID
        request.setCallback(request.new ActivityCallback(this) {

            @Override
            protected void onSuccess(int code, List<ActivityReward> tasks) {
                // A failed or empty reply leaves the tasks already shown unchanged.
                if (code == ResultCode.RC_OK && tasks != null && !tasks.isEmpty()) {
                    TaskListActivity.this.tasks.clear();
                    TaskListActivity.this.tasks.addAll(tasks);
                    Collections.sort(TaskListActivity.this.tasks, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareTasks((ActivityReward) o1, (ActivityReward) o2);
                        }

                        // Puts unaccepted tasks before accepted ones. Among unaccepted tasks,
                        // claimable ones (doCount >= repeatCount) come before those still in
                        // progress, and ties go by ascending orderNumber. For example, A is
                        // accepted with order 1, B is at 2/3 with order 2, and C is at 3/3 with
                        // order 3; they sort as C, B, A.
                        public int compareTasks(ActivityReward task1, ActivityReward task2) {
                            if (task1.acceptedReward && !task2.acceptedReward) {
                                return 1;
                            }
                            if (!task1.acceptedReward && task2.acceptedReward) {
                                return -1;
                            }
                            if (!task1.acceptedReward) {
                                if (task1.doCount < task1.repeatCount) {
                                    if (task2.doCount >= task2.repeatCount) {
                                        return 1;
                                    }
                                } else if (task2.doCount < task2.repeatCount) {
                                    return -1;
                                }
                            }
                            return Integer.compare(task1.orderNumber, task2.orderNumber);
                        }
                    });
                    // The adapter is told only after sorting, so rows never show the unsorted
                    // order.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }


        });
        // Shown before execute; onFinish in the callback dismisses it.
        showWaitDialog();
        TaskExecutor.execute(request);
    }


    private void receiveReward(ActivityReward reward) {
        ReceiveTaskRequest request = new ReceiveTaskRequest();
        request.setUserId(getPreferenceManager().getUserId());
        request.setToken(getPreferenceManager().getUserToken());
        request.setTaskId(reward.id);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onSuccess(int code, Void result) {
                // Code 12033 is handled the same as RC_OK, so the task is marked accepted in
                // either case.
                if (code == ResultCode.RC_OK || code == 12033) {
                    // Only the local object in tasks is changed. The list is not reloaded, so the
                    // row switches to done and keeps its place until the next refresh re-sorts it.
                    reward.acceptedReward = true;
                    adapter.notifyDataSetChanged();
                    showRewardDialog(reward);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }

            @Override
            protected void onFinish() {
                dismissWaitDialog();
            }

        });
        showWaitDialog();
        TaskExecutor.execute(request);
    }


    private void showRewardDialog(ActivityReward reward) {
        // No dialog is shown on an activity that is finishing, since the callback can arrive after
        // the user has left.
        if (this.isFinishing()) {
            return;
        }

        // One dialog is created lazily and reused for every claim; only its message changes.
        if (this.rewardDialog == null) {
            this.rewardDialog = new PurchaseSuccessDialog(this);
        }
        // rewardDays is in days, so multiplying by 24 gives hours. For example, 0.5 days becomes
        // 12.0 hours before formatting.
        String hour = getString(R.string.app_hour_of, MoneyFormatter.formatNumber(Double.valueOf(reward.rewardDays * 24.0), 2));
        this.rewardDialog.setMessage(getString(R.string.activity_task_receive_success, hour));
        this.rewardDialog.show();
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (taskActivity != null) {
            // Guards loadTasks, which reads taskActivity.userId.
            loadTasks();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        readIntentExtras();
        initViews();

    }


    private class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int i) {
            return tasks.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // Rows are recycled. Every field below is set again on each call so a reused view
                // shows nothing left over from another task.
                convertView = LayoutInflater.from(TaskListActivity.this).inflate(R.layout.activity_task_list_item, null);
            }
            TextView name = convertView.findViewById(R.id.name_tv);
            TextView reward = convertView.findViewById(R.id.reward_tv);
            TextView note = convertView.findViewById(R.id.note_tv);
            TextView accept = convertView.findViewById(R.id.accept_tv);
            ImageView sign = convertView.findViewById(R.id.sign_iv);
            sign.setColorFilter(getResources().getColor(R.color.green));
            ActivityReward task = tasks.get(i);
            if (LocaleUtils2.isChineseLocale(getApplicationContext())) {
                name.setText(task.name);
                note.setText(task.note);
            } else {
                name.setText(task.nameEn);
                note.setText(task.noteEn);
            }
            showHours(reward, task.rewardDays);
            // Clears any listener left from a recycled row. Without it, an in-progress or done row
            // could still claim the task it showed before.
            accept.setOnClickListener(null);
            if (task.acceptedReward) {
                accept.setText(R.string.activity_task_done);
                accept.setBackground(DrawableFactory.createRoundedDrawable(getApplicationContext(), getResources().getColor(R.color.skin_content_foreground_hint), 8));
            } else {
                // Claimable once the count reaches the target, for example 3 of 3. Only this
                // branch attaches a click handler.
                if (task.doCount >= task.repeatCount) {
                    accept.setText(R.string.activity_task_receive);
                    accept.setBackground(DrawableFactory.createRoundedDrawable(getApplicationContext(), getResources().getColor(R.color.green), 8));
                    // A throttled listener limits rapid repeat taps that would each send a receive
                    // request.
                    accept.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            receiveReward(task);
                        }
                    });
                } else {
                    // Shows progress such as "1/3". The button stays green but has no handler.
                    accept.setText(task.doCount + "/" + task.repeatCount);
                    accept.setBackground(DrawableFactory.createRoundedDrawable(getApplicationContext(), getResources().getColor(R.color.green), 8));
                }
            }
            return convertView;
        }

        /**
         * The argument passed in is rewardDays, so multiplying by 24 gives hours. For example, 2
         * days shows as 48.
         */
        private void showHours(TextView textView, double hours) {
            String str = getString(R.string.app_hour_of, MoneyFormatter.format(Double.valueOf(hours * 24), 2, true));
            textView.setText(str);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses and drops the reused dialog with the activity, so it does not outlive its
        // window.
        if (this.rewardDialog != null) {
            this.rewardDialog.dismiss();
            this.rewardDialog = null;
        }

    }
}
