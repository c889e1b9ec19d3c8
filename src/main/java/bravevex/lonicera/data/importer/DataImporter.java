/*
 * Imports a bill file in two phases. On a background thread the translator parses the file, and
 * schedule() splits its accounts, projects, categories and transactions into batches of at most
 * 100, queuing one request per batch in reqs. executeBatchReq() links the requests into a chain
 * and sends the first; each response listener stores returned records in the importer's own lists
 * and calls next(), which sends the linked request or runs the linked task. AdjustTransactionTask
 * sits before the first transaction batch, NativeSynTask after the last request, and finish() or
 * failed() ends the run with a summary dialog.
 */
package bravevex.lonicera.data.importer;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.BackgroundTask;
import bravevex.android.sdk.http.ProcessCallback;
import bravevex.android.sdk.http.Request;
import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.AccountType;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.dao.LedgerRebuilder;
import bravevex.lonicera.data.request.account.AddAccountBatchRequest;
import bravevex.lonicera.data.request.category.AddCategoryBatchRequest;
import bravevex.lonicera.data.request.project.AddProjectBatchRequest;
import bravevex.lonicera.data.request.transaction.AddTransactionBatchRequest;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.widget.TitleMessageDialog;

/**
 * 数据导入管理器，负责数据导入流程的管理及UI管理
 */
public class DataImporter {
    //要导入的账单文件
    private final File file;
    //负责账单文件的解析和转换
    private final DataTranslator translator;
    /**
     * Records the server returned for the sent batches, filled by the response listeners;
     * getResult() compares their sizes with the translator's parsed lists, and the find methods
     * look up IDs in them.
     */
    private List<Account> accounts = new ArrayList<Account>();
    private List<Project> projects = new ArrayList<Project>();
    private List<Category> categories = new ArrayList<Category>();
    private List<Transaction> transactions = new ArrayList<Transaction>();
    private BaseActivity activity;
    private TitleMessageDialog messageDialog;
    /**
     * Batch requests in sending order; posOfTranactionPre and the progress percentage both refer
     * to positions and size of this list.
     */
    private List<Request<?>> reqs = new ArrayList<Request<?>>();
    /**
     * Number of responses received so far, incremented once per request in updateProgress().
     */
    private int progress = 0;
    /**
     * 每次发送的账户数量
     */
    private static final int ACCOUNT_PACKET_SIZE = 100;
    /**
     * 每次发送的项目数量
     */
    private static final int PROJECT_PACKET_SIZE = 100;
    /**
     * 每次发送的分类数量
     */
    private static final int CATEGORY_PACKET_SIZE = 100;
    /**
     * 每次发送的交易记录数量
     */
    private static final int TRANSACTION_PACKET_SIZE = 100;


    //交易记录请求之前最后一个请求的位置
    private int posOfTranactionPre = 0;

    public DataImporter(BaseActivity activity, File file, DataTranslator translator) {
        this.activity = activity;
        this.file = file;
        this.translator = translator;
    }

    /**
     * 开启导入
     */
    public void startup() {
        // Clearing shared state here lets the same importer run again; without it a second run
        // would add its requests and results to the old ones.
        accounts.clear();
        projects.clear();
        categories.clear();
        transactions.clear();
        posOfTranactionPre = 0;
        reqs.clear();
        progress = 0;
        translate();
    }

    private void translate() {
        // 异步转换和解析账单文件
        Transport.execute(new BackgroundTask<Void>() {
            // Set in doInBackground and read in onPostExecute to choose between failure handling
            // and sending the chain.
            private boolean isSuccess = false;
            private Throwable error;

            @Override
            public void onPreExecute() {
                isSuccess = false;
                showProgressDialog(activity.getString(R.string.import_scanning));
            }

            @Override
            public Void doInBackground() {
                try {
                    // Order matters: reset clears earlier results, translate fills the
                    // translator's lists, and schedule reads those lists to build the requests.
                    translator.reset();
                    translator.translate(file);
                    translator.adjustAccountTime();
                    schedule();
                    isSuccess = true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = e;
                    isSuccess = false;
                }
                return null;
            }

            // Runs on the background thread and only builds requests; nothing is sent until
            // executeBatchReq(). Batches are queued as accounts, projects, categories, then
            // transactions, and the chain relies on this: AdjustTransactionTask reads the returned
            // accounts, categories and projects before any transaction batch is sent.
            private void schedule() {
                // 账户相关收集
                if (translator.accounts != null && !translator.accounts.isEmpty()) {
                    // take() removes elements from the list it is given, so it works on a copy and
                    // the translator's lists stay whole for getResult() and AdjustTransactionTask.
                    // For example 250 accounts become batches of 100, 100 and 50.
                    List<Account> temp = new ArrayList<Account>(translator.accounts);
                    while (temp != null && !temp.isEmpty()) {
                        List<Account> packet = DataImporter.take(ACCOUNT_PACKET_SIZE, temp);
                        if (packet == null || packet.isEmpty()) {
                            continue;
                        }
                        reqs.add(addAccounts(packet));
                    }
                }
                // 项目记录相关收集
                if (translator.projects != null && !translator.projects.isEmpty()) {
                    List<Project> temp = new ArrayList<Project>(translator.projects);
                    while (temp != null && !temp.isEmpty()) {
                        List<Project> packet = DataImporter.take(PROJECT_PACKET_SIZE, temp);
                        if (packet == null || packet.isEmpty()) {
                            continue;
                        }
                        reqs.add(addProjects(packet));
                    }
                }
                // 分类相关收集
                if (translator.categories != null && !translator.categories.isEmpty()) {
                    List<String> expenseCategroies = new ArrayList<String>();
                    List<String> incomeCategroies = new ArrayList<String>();
                    List<String> transferCategroies = new ArrayList<String>();
                    for (int i = 0; i < translator.categories.size(); i++) {
                        Category category = translator.categories.get(i);
                        // A missing type is written back as EXPENSE on the parsed category itself,
                        // and any type other than income or transfer also lands in the expense
                        // group.
                        if (category.type == null) {
                            category.type = TransactionType.EXPENSE;
                        }
                        switch (category.type) {
                            case EXPENSE:
                                expenseCategroies.add(category.name);
                                break;
                            case INCOME:
                                incomeCategroies.add(category.name);
                                break;
                            case TRANSFER:
                                transferCategroies.add(category.name);
                                break;
                            default:
                                expenseCategroies.add(category.name);
                                break;
                        }
                    }
                    // Each type gets its own batches because a category request carries one type
                    // for all its names; these name lists are local, so take() may empty them.
                    while (!expenseCategroies.isEmpty()) {
                        List<String> packet = DataImporter.take(CATEGORY_PACKET_SIZE, expenseCategroies);
                        if (packet == null || packet.isEmpty()) {
                            continue;
                        }
                        // Parent ID -1 is passed for every batch, so all imported categories are
                        // sent with that same parent value.
                        reqs.add(addCategories(TransactionType.EXPENSE, -1, packet));
                    }
                    while (!incomeCategroies.isEmpty()) {
                        List<String> packet = DataImporter.take(CATEGORY_PACKET_SIZE, incomeCategroies);
                        if (packet == null || packet.isEmpty()) {
                            continue;
                        }
                        reqs.add(addCategories(TransactionType.INCOME, -1, packet));
                    }
                    while (!transferCategroies.isEmpty()) {
                        List<String> packet = DataImporter.take(CATEGORY_PACKET_SIZE, transferCategroies);
                        if (packet == null || packet.isEmpty()) {
                            continue;
                        }
                        reqs.add(addCategories(TransactionType.TRANSFER, -1, packet));
                    }
                }

                // 交易记录相关收集
                posOfTranactionPre = reqs.size() - 1;
                if (translator.transactions != null && !translator.transactions.isEmpty()) {
                    List<Transaction> temp = new ArrayList<Transaction>(translator.transactions);
                    while (temp != null && !temp.isEmpty()) {
                        List<Transaction> packet = DataImporter.take(TRANSACTION_PACKET_SIZE, temp);
                        if (packet == null || packet.isEmpty()) {
                            continue;
                        }
                        reqs.add(addTransactions(packet));
                    }
                }
            }

            // Links each request to the one after it and sends only the first; the rest go out one
            // at a time from next() as responses arrive.
            private void executeBatchReq() {
                if (reqs == null || reqs.isEmpty()) {
                    return;
                }
                Request<?> pre = null;
                Request<?> next = null;
                // 串联当前request下一个执行的request
                for (int i = 0; i < reqs.size(); i++) {
                    pre = reqs.get(i);
                    if (i + 1 < reqs.size()) {
                        next = reqs.get(i + 1);
                    } else {
                        next = null;
                    }
                    // The request at posOfTranactionPre gets no direct next request; instead it
                    // runs AdjustTransactionTask, which sends the first transaction batch after
                    // filling IDs.
                    if (i != posOfTranactionPre) {
                        pre.setNext(next);
                    } else {
                        pre.setNextTask(new AdjustTransactionTask(next));
                    }
                }
                // 串联最后一个request执行完成后的回调task
                if (pre != null) {
                    // The last request gets NativeSynTask as its follow-up. If the last request is
                    // the one at posOfTranactionPre, which happens when there are no transaction
                    // batches, this replaces its AdjustTransactionTask.
                    pre.setNextTask(new NativeSynTask());
                }
                Transport.send(reqs.get(0));
            }

            @Override
            public void onPostExecute(Void result) {
                if (!isSuccess) {
                    // Because doInBackground catches Throwable, an OutOfMemoryError while parsing
                    // lands here and is reported as a file too large; any other error is reported
                    // as a format error.
                    if (error != null && error instanceof OutOfMemoryError) {
                        failed(R.string.import_failure_error_too_large);
                    } else {
                        failed(R.string.import_failure_error_format);
                    }
                    return;
                }

                // A file with nothing to import finishes at once without sending any request.
                if (reqs == null || reqs.isEmpty()) {
                    finish();
                    return;
                }
                // Starts the progress display at 0% before the first request is sent.
                showProgressDialog(0);
                executeBatchReq();
            }
        }, 0);
    }

    /**
     * 更新进度UI
     */
    private void updateProgress() {
        // Percent is responses so far over queued requests, truncated: 3 of 8 gives (3/8)*100 =
        // 37.5, shown as 37.
        progress++;
        int percent = 0;
        if (reqs.size() > 0) {
            percent = (int) (((float) progress / reqs.size()) * 100);
        }
        showProgressDialog(percent);
    }

    /**
     * Only the summary dialog is dismissed here; the loading dialog is not touched.
     */
    public void destory() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    private void showMessage(String title, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // An older summary dialog is dismissed before the new one replaces it in messageDialog.
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        messageDialog = new TitleMessageDialog(activity);
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        messageDialog.show();
    }

    /**
     * 流程完成
     */
    private void finish() {
        hideProgressDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Reports success whenever the chain completes, even if some batches saved nothing; the
        // counts from getResult() show any difference.
        StatManager.onEvent(activity, "5001", activity.getResources().
                getString(R.string.stat_event_import_success));
        showMessage(activity.getResources().getString(R.string.import_success), getResult());
    }

    /**
     * 流程失败
     *
     * @param reason 失败原因,请使用R.string.*内定的资源文件
     */
    private void failed(int reason) {
        hideProgressDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The reason text and the summary counts are separated by a blank line; the counts show
        // how far the import got before it stopped.
        StatManager.onEvent(activity, "5002", activity.getResources().
                getString(R.string.stat_event_import_failed));
        showMessage(activity.getResources().getString(R.string.import_failure),
                activity.getResources().getString(reason) + "\n\n" + getResult());
    }

    private String getResult() {
        // Fills the import_result format with three numbers each for transactions, accounts,
        // categories and projects, in that order: parsed count, saved count, and parsed minus
        // saved. For example 120 parsed and 100 saved transactions give 120, 100, 20.
        return activity.getResources().getString(R.string.import_result,
                translator.transactions.size(), transactions.size(),
                translator.transactions.size() - transactions.size(),
                translator.accounts.size(), accounts.size(),
                translator.accounts.size() - accounts.size(),
                translator.categories.size(), categories.size(),
                translator.categories.size() - categories.size(),
                translator.projects.size(), projects.size(),
                translator.projects.size() - projects.size());
    }

    /**
     * 异步执行完毕后的回调Task，用于补全交易记录关联的账户、分类和项目ID
     */
    private class AdjustTransactionTask implements BackgroundTask<Void> {
        /**
         * Request to send once IDs are filled in; null means the chain ends here and finish() is
         * called.
         */
        private Request<?> next;

        public AdjustTransactionTask(Request<?> next) {
            this.next = next;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground() {
            // Walks the parsed transactions, which are the same objects held by the transaction
            // batch requests, so IDs set here are in the batches when they are sent.
            if (translator.transactions == null || translator.transactions.isEmpty()) {
                return null;
            }
            for (int i = 0; i < translator.transactions.size(); i++) {
                Transaction t = translator.transactions.get(i);
                // Only IDs that are not yet positive and have a name are looked up; a name with no
                // returned record leaves the ID unchanged.
                if (t.accountId <= 0 && !TextUtils.isEmpty(t.nAccountName)) {
                    Account account = findAccount(t.nAccountName, t.mAccountType);
                    if (account != null) {
                        t.accountId = account.id;
                    }
                }
                if (t.outAccountId <= 0 && !TextUtils.isEmpty(t.nOutAccountName)) {
                    Account account = findAccount(t.nOutAccountName, t.mOutAccountType);
                    if (account != null) {
                        t.outAccountId = account.id;
                    }
                }
                if (t.inAccountId <= 0 && !TextUtils.isEmpty(t.nInAccountName)) {
                    Account account = findAccount(t.nInAccountName, t.mInAccountType);
                    if (account != null) {
                        t.inAccountId = account.id;
                    }
                }
                if (t.categoryId <= 0 && !TextUtils.isEmpty(t.nCategoryName)) {
                    // Categories match by name and the transaction's type; a name with no
                    // category of that type takes the first match in response order.
                    Category category = findCategory(t.nCategoryName, t.type);
                    if (category != null) {
                        t.categoryId = category.id;
                    }
                }
                if (t.projectId <= 0 && !TextUtils.isEmpty(t.nProjectName)) {
                    Project project = findProject(t.nProjectName);
                    if (project != null) {
                        t.projectId = project.id;
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (next != null) {
                Transport.send(next);
            } else {
                finish();
            }
        }
    }

    /**
     * 异步执行完毕后的回调Task，用于执行本地同步
     */
    private class NativeSynTask implements BackgroundTask<Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground() {
            // When the activity is finishing the ledger rebuild is skipped, but onPostExecute
            // still calls finish(), which then shows nothing.
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            // Recalculates the ledger in the backup database using the current account book's
            // currency, after all batches have been stored.
            LedgerRebuilder.recalculateAll(activity, activity.getBackupDatabase(), activity.getCurrentAccountBook().currencyCode);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            finish();
        }
    }

    /**
     * Called from every response listener after a response: counts progress, then sends the linked
     * request, else runs the linked task, else ends the import.
     */
    private void next(Request<?> req) {
        updateProgress();
        if (req.getNext() != null) {
            Transport.send(req.getNext());
        } else if (req.getNextTask() != null) {
            Transport.execute(req.getNextTask(), 0);
        } else {
            finish();
        }
    }

    private void showProgressDialog(int percent) {
        // Shows the import_progress text followed by the number and a percent sign, so 37 ends the
        // message with 37%.
        showProgressDialog(activity.getString(R.string.import_progress) + percent + "%");
    }

    private void showProgressDialog(String message) {
        if (activity != null && !activity.isFinishing()) {
            activity.showLoadingDialog(message);
        }
    }

    private void hideProgressDialog() {
        if (activity != null && !activity.isFinishing()) {
            activity.dismissLoadingDialog();
        }
    }

    private Request<?> addAccounts(final List<Account> accounts) {
        final AddAccountBatchRequest req = new AddAccountBatchRequest(activity.getBackupDatabase());
        req.setUserId(activity.getPreferenceManager().getUserId());
        req.setToken(activity.getPreferenceManager().getUserToken());
        req.seAccounts(accounts);
        // The request writes to the backup database and carries the user ID and token from
        // preferences. A response with any result code calls next(), so a non-OK batch only leaves
        // its records uncounted; onFailure stops the chain through failed().
        req.setResponseListener(req.new UIBravevexResponseListener(activity) {
            @Override
            protected void onResponse(int resultCode, List<Account> result) {
                if (resultCode == ResultCode.RC_OK && result != null && !result.isEmpty()) {
                    DataImporter.this.accounts.addAll(result);
                }
                DataImporter.this.next(req);
            }

            @Override
            protected void onFailure(int reason) {
                DataImporter.this.failed(reason);
            }

            @Override
            protected void finallyResponse() {

            }
        });
        return req;
    }


    private Request<?> addProjects(final List<Project> projects) {
        final AddProjectBatchRequest req = new AddProjectBatchRequest(activity.getBackupDatabase());
        req.setUserId(activity.getPreferenceManager().getUserId());
        req.setToken(activity.getPreferenceManager().getUserToken());
        req.seProjects(projects);
        req.setResponseListener(req.new UIBravevexResponseListener(activity) {
            @Override
            protected void onResponse(int resultCode, List<Project> result) {
                if (resultCode == ResultCode.RC_OK && result != null && !result.isEmpty()) {
                    DataImporter.this.projects.addAll(result);
                }
                // As with accounts, returned projects are kept only on an OK, non-empty result,
                // and the chain moves on either way.
                DataImporter.this.next(req);
            }

            @Override
            protected void onFailure(int reason) {
                DataImporter.this.failed(reason);
            }

            @Override
            protected void finallyResponse() {

            }
        });
        return req;
    }


    private Request<?> addCategories(final TransactionType type,
                                     long parentId, final List<String> categories) {
        final AddCategoryBatchRequest req = new AddCategoryBatchRequest(activity.getBackupDatabase());
        req.setUserId(activity.getPreferenceManager().getUserId());
        req.setToken(activity.getPreferenceManager().getUserToken());
        req.seCategories(categories);
        req.setParentId(parentId);
        req.setType(type);
        // Returned categories keep their types, which findCategory uses to choose between
        // categories sharing a name.
        req.setResponseListener(req.new UIBravevexResponseListener(activity) {
            @Override
            protected void onResponse(int resultCode, List<Category> result) {
                if (resultCode == ResultCode.RC_OK && result != null && !result.isEmpty()) {
                    DataImporter.this.categories.addAll(result);
                }
                DataImporter.this.next(req);
            }

            @Override
            protected void onFailure(int reason) {
                DataImporter.this.failed(reason);
            }

            @Override
            protected void finallyResponse() {

            }
        });
        return req;
    }


    private Request<?> addTransactions(final List<Transaction> transactions) {
        final AddTransactionBatchRequest req = new AddTransactionBatchRequest(activity.getBackupDatabase());
        req.setUserId(activity.getPreferenceManager().getUserId());
        req.setToken(activity.getPreferenceManager().getUserToken());
        // The batch is handed to the request only in onPreSendRequest, just before it goes out,
        // after AdjustTransactionTask has filled account, category and project IDs into these
        // Transaction objects.
        req.setProcessCallback(new ProcessCallback() {
            @Override
            public void onPreSendRequest() {
                req.seTransactions(transactions);
            }
        });
        req.setResponseListener(req.new UIBravevexResponseListener(activity) {
            @Override
            protected void onResponse(int resultCode, List<Transaction> result) {
                if (resultCode == ResultCode.RC_OK && result != null && !result.isEmpty()) {
                    DataImporter.this.transactions.addAll(result);
                }
                DataImporter.this.next(req);
            }

            @Override
            protected void onFailure(int reason) {
                DataImporter.this.failed(reason);
            }

            @Override
            protected void finallyResponse() {

            }
        });
        return req;
    }

    /**
     * Name-only lookup: the first returned account whose non-empty name equals name, or null.
     */
    private Account findAccount(String name) {
        Account result = null;
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            if (TextUtils.isEmpty(account.name)) {
                continue;
            }
            if (account.name.equals(name)) {
                result = account;
                break;
            }
        }
        return result;
    }

    private Account findAccount(String name, AccountType type) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Account result = null;
        // With a type, only an account matching both name and type is taken, with no fallback to a
        // name-only match; without a type the name-only lookup is used.
        if (type != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                if (!name.equals(account.name)) {
                    continue;
                }
                if (account.type == type) {
                    result = account;
                    break;
                }
            }
        } else {
            result = findAccount(name);
        }
        return result;
    }

    /**
     * Keeps the first name match as a fallback and replaces it only with a match of the wanted
     * type, stopping there. With Food as INCOME then Food as EXPENSE and type EXPENSE, result is
     * first the income one, then the expense one, and the loop breaks.
     */
    private Category findCategory(String name, TransactionType type) {
        Category result = null;
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (TextUtils.isEmpty(category.name)) {
                continue;
            }
            if (category.name.equals(name) && (result == null || category.type == type)) {
                result = category;
                if (category.type == type) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Projects match by name only; the first returned project with that name wins.
     */
    private Project findProject(String name) {
        Project result = null;
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            if (TextUtils.isEmpty(project.name)) {
                continue;
            }
            if (project.name.equals(name)) {
                result = project;
                break;
            }
        }
        return result;
    }

    /**
     * 从列表头部取出最多length个元素，取出的元素会从源列表中移除
     *
     * @param length     最多取出的元素数量
     * @param datePacket 源列表
     * @return 取出的元素列表，源列表为空时返回null
     */
    private static <T> List<T> take(int length, List<T> datePacket) {
        if (datePacket == null || datePacket.isEmpty()) {
            return null;
        }
        List<T> result = new ArrayList<T>();
        // Takes fewer than length when the list is shorter: length 100 on 30 elements returns all
        // 30 and leaves the source empty.
        int takeCount = Math.min(length, datePacket.size());
        for (int i = 0; i < takeCount; i++) {
            // Removing at index 0 each time keeps the original order in the batch and leaves the
            // rest at the front for the next call.
            result.add(datePacket.remove(0));
        }
        return result;
    }
}
