/*
 * Tests membership gating against a local server that LoggedIn starts before each test, with the
 * app initialised and privacy consent given. Tests that need a user log one in through
 * LoggedIn.as. The gate probed is a night theme pick on the options screen. Without membership the
 * theme stays default and the membership page starts. A valid platform auth delivered through the
 * sync message handler lets the pick through. The order screens are run to show purchases end
 * unpaid, and the task list shows a reward taken once and refused on a second claim.
 */
package bravevex.lonicera.activity.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.activity.mactivity.TaskListActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.setting.OptionActivity;
import bravevex.lonicera.model.CloudAccount;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.network.request.FetchRemoteListRequest;
import bravevex.lonicera.network.request.ReceiveTaskRequest;
import bravevex.lonicera.server.LoggedIn;
import bravevex.lonicera.service.action.SyncDataHandler;
import bravevex.lonicera.startup.AppInitializer;
import bravevex.lonicera.theme.ThemeMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * VIP membership: the gates (all the one check AppSettings.isPremium), the membership page, the
 * order screens whose payment stand-ins leave every order unpaid, and the reward tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void startServer() throws Exception {
        LoggedIn.startServer();
        AppInitializer.initialize(app);
        app.getPreferences().setPrivateUserAgreed(true);
    }

    @After
    public void stopServer() {
        LoggedIn.stopServer();
    }

    @Test
    public void unpaidUserLandsOnMembershipAndThePurchaseStaysUnpaid() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityNavigator.openOption(main);
        // The options screen is built from the intent Main recorded when ActivityNavigator opened
        // it.
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        // Row 1 of the options list opens the theme dialog. The dialog row is chosen by
        // ThemeMode's ordinal, so the dialog's order must match the enum.
        clickRow(option.findViewById(R.id.options_lv), 1);
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv), ThemeMode.NIGHT.ordinal());
        // Without membership the pick is refused: the theme stays DEFAULT and the membership page
        // is started instead.
        assertEquals(ThemeMode.DEFAULT, app.getPreferences().getSkinStyle());
        Intent intent = Shadows.shadowOf(option).getNextStartedActivity();
        assertEquals(VipMemberActivity.class.getName(), intent.getComponent().getClassName());

        VipMemberActivity vip = Robolectric.buildActivity(VipMemberActivity.class, intent).setup().get();
        vip.findViewById(R.id.open_btn).performClick();
        // With no user logged in, the open button leads to login.
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(vip).getNextStartedActivity().getComponent().getClassName());

        LoggedIn.as("buyer@mail.example");
        // Once a user is logged in, the same intent rebuilt gives a page whose open button goes to
        // the order screen.
        vip = Robolectric.buildActivity(VipMemberActivity.class, intent).setup().get();
        vip.findViewById(R.id.open_btn).performClick();
        Intent order = Shadows.shadowOf(vip).getNextStartedActivity();
        assertEquals(GoogleOrderActivity.class.getName(), order.getComponent().getClassName());

        GoogleOrderActivity google = Robolectric.buildActivity(GoogleOrderActivity.class, order).setup().get();
        // The order screen ends on its error text, and membership stays off.
        LoggedIn.waitUntil(() -> google.findViewById(R.id.error_tv).getVisibility() == View.VISIBLE);
        assertFalse(app.getPreferences().isPremium());
    }

    @Test
    public void aValidPlatformAuthFromTheSyncMessageOpensTheGate() throws Exception {
        UserAccount member = LoggedIn.as("member@mail.example");
        // The handler gets a packet carrying its own action and platform-auth JSON directly, with
        // a bus built on null. tryHandle returns true even for an invalid auth, and that auth
        // leaves membership off.
        SyncDataHandler handler = new SyncDataHandler(app);
        Packet packet = new Packet();
        packet.setAction(handler.getAction());
        packet.setContent(new JSONObject().put("id", 1).put("userId", member.id).put("platform", 1).put("isValid", false)
                .put("expired", 0).put("isPermanent", false).put("createTime", 0).put("updateTime", 0).toString());
        assertTrue(handler.tryHandle(new MessageBus(null), packet));
        assertFalse(app.getPreferences().isPremium());

        // The same packet is resent with isValid and isPermanent set to true. This time the night
        // pick sticks and no membership page is started.
        packet.setContent(new JSONObject(packet.getContent()).put("isValid", true).put("isPermanent", true).toString());
        handler.tryHandle(new MessageBus(null), packet);
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
        clickRow(option.findViewById(R.id.options_lv), 1);
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv), ThemeMode.NIGHT.ordinal());
        assertEquals(ThemeMode.NIGHT, app.getPreferences().getSkinStyle());
        assertNull(Shadows.shadowOf(option).getNextStartedActivity());
    }

    @Test
    public void alipayOrderListsTheServersPackagesAndEndsUnpaid() throws Exception {
        LoggedIn.as("alipay@mail.example");
        // OrderActivity loads its packages from the server, so the test waits for rows before
        // clicking.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
        ViewGroup packages = order.findViewById(R.id.package_lv);
        LoggedIn.waitUntil(() -> packages.getChildCount() > 0);
        // The third row, index 2, must be the Yearly package.
        assertEquals("Yearly", ((TextView) packages.getChildAt(2).findViewById(R.id.name_tv)).getText().toString());
        packages.getChildAt(2).performClick();
        order.findViewById(R.id.purchase_tv).performClick();
        // The purchase ends with the cancelled toast, and membership stays off.
        LoggedIn.waitUntil(() -> order.getString(R.string.com_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.getPreferences().isPremium());
    }

    @Test
    public void aDoneTaskGivesItsRewardOnce() throws Exception {
        LoggedIn.as("tasks@mail.example");
        // Logging in fills the remote ids. The test waits until read_user_guide is among them,
        // removes it, then polls the server every 20 ms until the fetched list no longer holds it,
        // so later steps start from the server's updated state.
        LoggedIn.waitUntil(() -> app.getSyncSettings().getRemoteIds().contains("read_user_guide"));
        CloudListSync.removeRemoteItem("read_user_guide");
        FetchRemoteListRequest remote = new FetchRemoteListRequest();
        remote.setUserId(app.getPreferences().getUserId());
        remote.setToken(app.getPreferences().getUserToken());
        while (LoggedIn.send(remote).content.contains("read_user_guide")) {
            Thread.sleep(20);
        }

        // The CloudAccount is handed to the task list under the "mActivity" extra.
        CloudAccount activity = new CloudAccount();
        activity.userId = 1;
        activity.token = "Getting started";
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class,
                new Intent(app, TaskListActivity.class).putExtra("mActivity", activity)).setup().get();
        ListView list = tasks.findViewById(R.id.lv);
        // The test waits for three rows: row 1 is the user-guide task and row 2 shows 0/1
        // progress.
        LoggedIn.waitUntil(() -> list.getAdapter().getCount() == 3);
        View done = list.getAdapter().getView(1, null, list);
        assertEquals("Read the user guide", ((TextView) done.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("0/1", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.accept_tv)).getText().toString());
        // Accepting the finished task must switch its label to the done text and show a dialog
        // with a non-empty message.
        done.findViewById(R.id.accept_tv).performClick();
        LoggedIn.waitUntil(() -> tasks.getString(R.string.activity_task_done).equals(
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.accept_tv)).getText().toString()));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_tv)).getText().length() > 0);
        // A second claim of task 1, sent straight to the server with the same user's id and token,
        // is expected to return code 12033.
        ReceiveTaskRequest again = new ReceiveTaskRequest();
        again.setUserId(app.getPreferences().getUserId());
        again.setToken(app.getPreferences().getUserToken());
        again.setTaskId(1);
        assertEquals(12033, LoggedIn.send(again).code);
    }

    /**
     * Clicks the row view the adapter builds for the position rather than a laid-out child, so
     * rows outside the visible area work too. The argument must be a ListView or the cast fails.
     */
    static void clickRow(View list, int position) {
        ListView listView = (ListView) list;
        listView.getAdapter().getView(position, null, listView).performClick();
    }

}
