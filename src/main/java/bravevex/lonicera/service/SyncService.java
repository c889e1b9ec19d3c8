package bravevex.lonicera.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.network.message.ExchangeMessagesRequest;
import bravevex.lonicera.restore.LocalRestoreStep;
import bravevex.lonicera.service.action.BookMemberAcceptHandler;
import bravevex.lonicera.service.action.BookMemberDeleteHandler;
import bravevex.lonicera.service.action.BookMemberInviteHandler;
import bravevex.lonicera.service.action.BookMemberQuitHandler;
import bravevex.lonicera.service.action.BookMemberRemoveHandler;
import bravevex.lonicera.service.action.BookMemberUpdateRoleHandler;
import bravevex.lonicera.service.action.CurrentBookCheckHandler;
import bravevex.lonicera.service.action.HandlerDispatcher;
import bravevex.lonicera.service.action.SyncDataHandler;
import bravevex.lonicera.service.action.UvChangedHandler;
import bravevex.lonicera.settings.ReminderSettings;
import bravevex.lonicera.util.BackgroundTask;

/**
 * Automatic sync when the app goes to the background: it runs the same sync step as the manual
 * sync, for a signed-in user with automatic sync on, when local data changed since the last sync,
 * and, if so set, only on Wi-Fi. The sync step also fetches the user's messages, which the
 * service/action handlers receive through the message bus.
 */
public class SyncService {
    private final LoniceraApplication app;
    private final MessageBus bus;
    private boolean running;

    public SyncService(LoniceraApplication app) {
        this.app = app;
        HandlerDispatcher dispatcher = new HandlerDispatcher();
        // The member messages concern any book; the check stops the later handlers for packets
        // of another book than the current one.
        dispatcher.addHandler(new BookMemberInviteHandler(app));
        dispatcher.addHandler(new BookMemberAcceptHandler(app));
        dispatcher.addHandler(new BookMemberUpdateRoleHandler(app));
        dispatcher.addHandler(new BookMemberRemoveHandler(app));
        dispatcher.addHandler(new BookMemberQuitHandler(app));
        dispatcher.addHandler(new BookMemberDeleteHandler(app));
        dispatcher.addHandler(new CurrentBookCheckHandler(app));
        dispatcher.addHandler(new UvChangedHandler(app));
        dispatcher.addHandler(new SyncDataHandler(app));
        bus = new MessageBus(dispatcher);
    }

    /**
     * Sends the answers to the messages handled so far and hands the waiting messages to the
     * handlers. Runs off the main thread, for a signed-in user.
     */
    public void exchangeMessages() {
        synchronized (bus) {
            ExchangeMessagesRequest request = new ExchangeMessagesRequest();
            request.setUserId(app.getPreferences().getUserId());
            request.setToken(app.getPreferences().getUserToken());
            request.setReplies(bus.takeSent());
            List<Packet> packets = TaskExecutor.execute(request).content;
            for (int i = 0; packets != null && i < packets.size(); i++) {
                bus.receive(packets.get(i));
            }
        }
    }

    private boolean isNetworkAllowed(boolean onlyWifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return false;
        }
        return !onlyWifi || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public synchronized void start() {
        if (running || !app.getPreferences().isLoggedIn()) {
            return;
        }
        final ReminderSettings settings = app.getSyncSettings();
        if (!settings.isAutoSync() || !settings.isNeedSync() || !isNetworkAllowed(settings.isSyncOnlyWifi())) {
            return;
        }

        running = true;
        LocalRestoreStep step = new LocalRestoreStep(app);
        step.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete() {
                settings.setNeedSync(false);
                synchronized (SyncService.this) {
                    running = false;
                }
            }
        });
        step.execute();
    }
}
