package bravevex.lonicera.server;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import bravevex.android.sdk.http.Task;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.http.TaskResult;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.account.SignupRequest;
import bravevex.lonicera.startup.AppInitializer;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: a user signed up on the stand-in server whose session the app keeps, as after the
 * login screen, with the first book of that user; requests sent off the main thread; waiting on the
 * main looper.
 */
public final class LoggedIn {

    private LoggedIn() {
    }

    public static void startServer() throws Exception {
        System.setProperty(Task.SERVER_URL_PROPERTY, "http://127.0.0.1:" + BackendServer.start(0));
    }

    public static void stopServer() {
        BackendServer.stop();
        System.clearProperty(Task.SERVER_URL_PROPERTY);
    }

    public static UserAccount as(String email) throws Exception {
        SignupRequest request = new SignupRequest();
        request.setEmail(email);
        request.setPassword("pw");
        request.setDeviceId("test-device");
        UserAccount account = send(request).content;
        LoniceraApplication app = LoniceraApplication.getInstance();
        app.getPreferences().saveUserInfo(account);
        AppInitializer.initialize(app);
        return account;
    }

    public static <T> TaskResult<T> send(Task<T> task) throws Exception {
        FutureTask<TaskResult<T>> future = new FutureTask<>((Callable<TaskResult<T>>) () -> TaskExecutor.execute(task));
        new Thread(future).start();
        return future.get(20, TimeUnit.SECONDS);
    }

    /** Runs the main looper, where the app's callbacks arrive, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
