package bravevex.lonicera.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import bravevex.android.sdk.http.HttpUrlService;
import bravevex.android.sdk.http.Request;
import bravevex.android.sdk.http.Task;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.http.TaskResult;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookType;
import bravevex.lonicera.data.bean.Bravevex;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.db.chunk.AccountBookChunk;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.HelpArticle;
import bravevex.lonicera.model.LoginSession;
import bravevex.lonicera.model.Product;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.n.userprofile.GetUserProfileRequest;
import bravevex.lonicera.n.userprofile.UpdateAvatarIdRequest;
import bravevex.lonicera.n.userprofile.UpdateNicknameRequest;
import bravevex.lonicera.n.version.CheckVersionRequest;
import bravevex.lonicera.net.ApiRequest;
import bravevex.lonicera.net.account.DeleteAccountRequest;
import bravevex.lonicera.net.account.SignupRequest;
import bravevex.lonicera.net.accountbook.DeleteTask;
import bravevex.lonicera.net.image.AvatarLoader;
import bravevex.lonicera.net.member.ChangeMemberTask;
import bravevex.lonicera.net.member.DeleteAccountBookTask;
import bravevex.lonicera.net.member.GetMembersTask;
import bravevex.lonicera.net.request.AccountBookRequest;
import bravevex.lonicera.net.vip.LoadTask;
import bravevex.lonicera.net.vip.OrderTask;
import bravevex.lonicera.network.account.LoginSessionsRequest;
import bravevex.lonicera.network.account.LogoutSessionRequest;
import bravevex.lonicera.network.account.ModifyPasswordRequest;
import bravevex.lonicera.network.account.UpdateEmailRequest;
import bravevex.lonicera.network.book.AcceptInviteRequest;
import bravevex.lonicera.network.book.InviteMemberRequest;
import bravevex.lonicera.network.help.AddArticleRequest;
import bravevex.lonicera.network.help.DeleteArticleRequest;
import bravevex.lonicera.network.help.ListArticleRequest;
import bravevex.lonicera.network.help.UpdateArticleRequest;
import bravevex.lonicera.network.request.FetchRemoteListRequest;
import bravevex.lonicera.network.user.EmailLoginRequest;
import bravevex.lonicera.network.user.ResetPasswordRequest;
import bravevex.lonicera.network.user.SendCheckCodeRequest;
import bravevex.lonicera.network.user.VerifyCheckCodeRequest;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.versionupdate.VersionInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The stand-in backend, reached through the app's own request classes and the code that sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void startServer() throws Exception {
        System.setProperty(Task.SERVER_URL_PROPERTY, "http://127.0.0.1:" + BackendServer.start(0));
    }

    @After
    public void stopServer() {
        BackendServer.stop();
        System.clearProperty(Task.SERVER_URL_PROPERTY);
    }

    @Test
    public void signUpLogInAndEndAnotherSession() throws Exception {
        UserAccount first = signUp("ann@mail.example", "secret1");
        assertEquals(1004, send(signup("ann@mail.example", "other")).code);

        EmailLoginRequest login = new EmailLoginRequest();
        login.setEmail("ann@mail.example");
        login.setPassword("wrong");
        assertEquals(1001, send(login).code);
        login.setPassword("secret1");
        UserAccount second = send(login).content;
        assertNotEquals(first.token, second.token);

        List<LoginSession> sessions = send(as(second, new LoginSessionsRequest())).content;
        assertEquals(2, sessions.size());
        LogoutSessionRequest logout = as(second, new LogoutSessionRequest());
        logout.setSessionToken(first.token);
        assertEquals(200, send(logout).code);
        assertEquals(401, send(as(first, new LoginSessionsRequest())).code);
    }

    @Test
    public void passwordIsResetWithTheMailedCheckCode() throws Exception {
        signUp("bob@mail.example", "old-pass");
        SendCheckCodeRequest sendCode = new SendCheckCodeRequest();
        sendCode.setEmail("nobody@mail.example");
        assertEquals(1000, send(sendCode).code);
        sendCode.setEmail("bob@mail.example");
        assertEquals(200, send(sendCode).code);
        String code = BackendServer.lastCode("bob@mail.example");

        VerifyCheckCodeRequest verify = new VerifyCheckCodeRequest();
        verify.setEmail("bob@mail.example");
        verify.setCheckCode(code + "0");
        assertEquals(1007, send(verify).code);
        verify.setCheckCode(code);
        assertEquals(200, send(verify).code);

        ResetPasswordRequest reset = new ResetPasswordRequest();
        reset.setEmail("bob@mail.example");
        reset.setCheckCode(code);
        reset.setPassword("new-pass");
        assertEquals(200, send(reset).code);
        assertEquals(1007, send(reset).code);
        EmailLoginRequest login = new EmailLoginRequest();
        login.setEmail("bob@mail.example");
        login.setPassword("new-pass");
        assertEquals(200, send(login).code);
    }

    @Test
    public void passwordAndEmailChangeThenTheAccountIsDeleted() throws Exception {
        UserAccount carl = signUp("carl@mail.example", "pw1");
        signUp("dora@mail.example", "pw2");
        ModifyPasswordRequest modify = as(carl, new ModifyPasswordRequest());
        modify.setOldPassword("bad");
        modify.setNewPassword("pw3");
        assertEquals(1001, send(modify).code);
        modify.setOldPassword("pw1");
        assertEquals(200, send(modify).code);

        UpdateEmailRequest update = as(carl, new UpdateEmailRequest());
        update.setPassword("pw3");
        update.setEmail("dora@mail.example");
        assertEquals(1004, send(update).code);
        update.setEmail("carl2@mail.example");
        assertEquals("carl2@mail.example", send(update).content.email);

        DeleteAccountRequest delete = as(carl, new DeleteAccountRequest());
        delete.setPassword("pw3");
        assertEquals(200, send(delete).code);
        EmailLoginRequest login = new EmailLoginRequest();
        login.setEmail("carl2@mail.example");
        login.setPassword("pw3");
        assertEquals(1003, send(login).code);
        assertEquals(401, send(as(carl, new LoginSessionsRequest())).code);
    }

    @Test
    public void profileKeepsTheNicknameAndTheUploadedAvatar() throws Exception {
        UserAccount eve = signUp("eve@mail.example", "pw");
        AppSettings.getInstance(app).saveUserInfo(eve);
        UpdateNicknameRequest nickname = as(eve, new UpdateNicknameRequest());
        nickname.updateNickname("Eve");
        assertEquals(200, send(nickname).code);
        UpdateNicknameRequest taken = as(signUp("fay@mail.example", "pw"), new UpdateNicknameRequest());
        taken.updateNickname("Eve");
        assertEquals(450, send(taken).code);

        byte[] picture = {1, 2, 3, 4};
        File file = new File(app.getCacheDir(), "avatar.png");
        Files.write(file.toPath(), picture);
        String imageId = offMain(() -> AvatarLoader.uploadImage(app, file.getPath()));
        UpdateAvatarIdRequest avatar = as(eve, new UpdateAvatarIdRequest());
        avatar.updateAvatarId(imageId);
        assertEquals(200, send(avatar).code);

        UserProfile profile = send(as(eve, new GetUserProfileRequest(app))).content;
        assertEquals("Eve", profile.nickname);
        assertEquals(imageId, profile.avatarId);
        assertArrayEquals(picture, Files.readAllBytes(new File(Uri.parse(profile.avatarUri).getPath()).toPath()));
    }

    @Test
    public void bookMembersComeByInviteAndManagersSetTheirRoles() throws Exception {
        UserAccount owner = signUp("owner@mail.example", "pw");
        UserAccount guest = signUp("guest@mail.example", "pw");
        addBook(owner, "b1");
        AccountBookRequest again = as(owner, new AccountBookRequest());
        again.setAccountBook(new AccountBook("b1", owner.id, "Other", AccountBookType.STANDARD, null, null, true, "USD", ""));
        assertEquals(451, send(again).code);

        InviteMemberRequest invite = as(owner, new InviteMemberRequest());
        invite.setBookId("b1");
        invite.setEmail("nobody@mail.example");
        assertEquals(1000, send(invite).code);
        invite.setEmail("guest@mail.example");
        assertEquals(200, send(invite).code);
        AcceptInviteRequest accept = as(guest, new AcceptInviteRequest());
        accept.setBookId("b1");
        accept.setInviteCode("none");
        assertEquals(9402, send(accept).code);
        accept.setInviteCode(BackendServer.lastCode("guest@mail.example"));
        assertEquals(200, send(accept).code);

        GetMembersTask members = as(guest, new GetMembersTask());
        members.setAccountBookId("b1");
        List<AccountBookMember> list = send(members).content;
        assertEquals(2, list.size());
        assertEquals(MemberRole.MEMBER, list.get(1).role);
        assertEquals("Home", list.get(1).bookName);
        assertEquals("owner@mail.example", list.get(1).operatorName);

        ChangeMemberTask change = as(guest, new ChangeMemberTask());
        change.setAccountBookId("b1");
        change.setMemberUserId(owner.id);
        change.setRole(MemberRole.OBSERVER);
        assertEquals(403, send(change).code);
        change = as(owner, new ChangeMemberTask());
        change.setAccountBookId("b1");
        change.setMemberUserId(guest.id);
        change.setRole(MemberRole.OBSERVER);
        assertEquals(200, send(change).code);
        assertEquals(MemberRole.OBSERVER, send(members).content.get(1).role);

        DeleteAccountBookTask quit = as(owner, new DeleteAccountBookTask());
        quit.setAccountBookId("b1");
        assertEquals(403, send(quit).code);
        DeleteTask delete = as(owner, new DeleteTask());
        delete.setAccountBookId("b1");
        assertEquals(200, send(delete).code);
        assertEquals(8402, send(members).code);
    }

    @Test
    public void syncChunksGoUpAndComeDownInOrder() throws Exception {
        UserAccount owner = signUp("sync@mail.example", "pw");
        addBook(owner, "b2");
        JSONObject init = chunkRequest(owner, "/account_book_chunk/commit", "id", "c1", "bookId", "b2", "version", "1",
                "contentType", "2", "data", "[\"create\"]", "description", "init");
        assertEquals(200, init.getInt("resultCode"));
        AccountBookChunk first = new AccountBookChunk(init.getJSONObject("content").getJSONObject("accountBookChunk"));
        assertEquals(451, chunkRequest(owner, "/account_book_chunk/commit", "id", "c1", "bookId", "b2", "version", "1",
                "contentType", "3", "data", "[]").getInt("resultCode"));
        assertEquals(452, chunkRequest(owner, "/account_book_chunk/commit", "id", "c2", "bookId", "b2", "version", "1",
                "contentType", "2", "data", "[]").getInt("resultCode"));
        assertEquals(200, chunkRequest(owner, "/account_book_chunk/commit", "id", "c3", "bookId", "b2", "version", "1",
                "contentType", "3", "data", "[\"金额\"]").getInt("resultCode"));

        JSONObject all = chunkRequest(owner, "/account_book_chunk/checkout", "bookId", "b2", "startTime", "0");
        assertEquals(2, all.getJSONObject("content").getJSONArray("accountBookChunks").length());
        JSONObject newer = chunkRequest(owner, "/account_book_chunk/checkout", "bookId", "b2",
                "startTime", String.valueOf(first.createTime));
        AccountBookChunk last = new AccountBookChunk(newer.getJSONObject("content").getJSONArray("accountBookChunks").getJSONObject(0));
        assertEquals("[\"金额\"]", last.data);
        assertEquals(AccountBookChunk.ContentType.NORMAL, last.contentType);
    }

    @Test
    public void doneTasksLeaveTheRemoteList() throws Exception {
        UserAccount user = signUp("tasks@mail.example", "pw");
        AppSettings.getInstance(app).saveUserInfo(user);
        waitUntil(() -> app.getSyncSettings().getRemoteIds().contains("read_user_guide"));

        CloudListSync.removeRemoteItem("read_user_guide");
        waitUntil(() -> {
            try {
                return !send(as(user, new FetchRemoteListRequest())).content.contains("read_user_guide");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void onlyEditorsWriteHelpArticles() throws Exception {
        UserAccount editor = signUp("editor@mail.example", "pw");
        assertEquals(403, send(article(signUp("reader@mail.example", "pw"), "en", "Budgets", 2)).code);
        assertEquals(200, send(article(editor, "en", "Budgets", 2)).code);
        assertEquals(200, send(article(editor, "en", "Accounts", 1)).code);
        assertEquals(200, send(article(editor, "zh", "账户", 1)).code);

        ListArticleRequest list = new ListArticleRequest();
        list.setLanguage("en");
        List<HelpArticle> articles = send(list).content;
        assertEquals("Accounts", articles.get(0).title);
        assertEquals(2, articles.size());

        UpdateArticleRequest update = as(editor, new UpdateArticleRequest());
        update.setId(articles.get(1).id);
        update.setLanguage("en");
        update.setTitle("Budgets and bills");
        update.setOrderNumber(2);
        update.setContent("text");
        assertEquals(200, send(update).code);
        DeleteArticleRequest delete = as(editor, new DeleteArticleRequest());
        delete.setId(articles.get(0).id);
        assertEquals(200, send(delete).code);
        articles = send(list).content;
        assertEquals(1, articles.size());
        assertEquals("Budgets and bills", articles.get(0).title);
    }

    @Test
    public void versionCheckOffersOnlyANewerRelease() throws Exception {
        CheckVersionRequest check = new CheckVersionRequest();
        check.setAppId(762195780801921024L);
        check.setVersionCode(0);
        VersionInfo info = send(check).content;
        assertEquals(1, info.versionCode);
        assertEquals("1.0", info.versionName);
        check.setVersionCode(1);
        TaskResult<VersionInfo> upToDate = send(check);
        assertEquals(402, upToDate.code);
        assertNull(upToDate.content);
    }

    @Test
    public void mainScreenReplacesTheBundledRatesWithTheLatest() throws Exception {
        assertEquals(7.1, ExchangeRates.load(app).rates.get("CNY"), 0);
        AppInitializer.initialize(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitUntil(() -> app.getPreferences().getLastExchangeRateUpdateTime() > 0);
        assertEquals(7.12, ExchangeRates.load(app).rates.get("CNY"), 0);
    }

    @Test
    public void vipOrdersStayUnpaid() throws Exception {
        List<Product> products = send(new LoadTask()).content;
        assertEquals(3, products.size());
        OrderTask order = new OrderTask();
        order.setProductId(products.get(1).productId);
        order.setPayMethod("alipay");
        assertEquals(401, send(order).code);

        UserAccount buyer = signUp("buyer@mail.example", "pw");
        order = as(buyer, order);
        JSONObject placed = send(order).content;
        assertEquals("unpaid", placed.getString("status"));
        assertEquals(products.get(1).discountPrice, placed.getDouble("price"), 0);
        AppSettings.getInstance(app).saveUserInfo(buyer);
        assertFalse(AppSettings.getInstance(app).isPremium());
    }

    private static SignupRequest signup(String email, String password) {
        SignupRequest request = new SignupRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setDeviceId("test-device");
        return request;
    }

    private static UserAccount signUp(String email, String password) throws Exception {
        TaskResult<UserAccount> result = send(signup(email, password));
        assertEquals(200, result.code);
        return result.content;
    }

    private static <T, R extends ApiRequest<T>> R as(UserAccount account, R request) {
        request.setUserId(account.id);
        request.setToken(account.token);
        return request;
    }

    private static void addBook(UserAccount owner, String id) throws Exception {
        AccountBookRequest add = as(owner, new AccountBookRequest());
        add.setAccountBook(new AccountBook(id, owner.id, "Home", AccountBookType.HOME, null, null, true, "CNY", ""));
        assertEquals(200, send(add).code);
    }

    private static AddArticleRequest article(UserAccount account, String language, String title, int orderNumber) {
        AddArticleRequest add = as(account, new AddArticleRequest());
        add.setLanguage(language);
        add.setTitle(title);
        add.setOrderNumber(orderNumber);
        add.setContent("text");
        return add;
    }

    /**
     * A chunk request as request/chunk sends it (under /youbohe, as a form POST), read with the app's
     * own decoding of those answers.
     */
    private static JSONObject chunkRequest(UserAccount account, String path, String... params) throws Exception {
        Request<Void> request = new Request<Void>() {
            public String getHost() {
                return Task.getServerUrl() + "/youbohe";
            }

            public String getPath() {
                return path;
            }

            public int getMethod() {
                return 1;
            }

            public Void createFrom(int responseCode, byte[] content) {
                return null;
            }
        };
        request.addParam("userId", String.valueOf(account.id));
        request.addParam("token", account.token);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        byte[] body = new HttpUrlService().performRequest(request).data;
        return new JSONObject(new Bravevex().bravevex(new String(body, "utf-8")));
    }

    /** Sends a request as the app's background work does: TaskExecutor runs it at once off the main thread. */
    private static <T> TaskResult<T> send(Task<T> task) throws Exception {
        return offMain(() -> TaskExecutor.execute(task));
    }

    private static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> future = new FutureTask<>(work);
        new Thread(future).start();
        return future.get(20, TimeUnit.SECONDS);
    }

    /** Runs the main looper, where the app's callbacks arrive, until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
