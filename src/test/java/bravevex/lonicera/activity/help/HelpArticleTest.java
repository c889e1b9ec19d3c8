/*
 * Runs the help article screens against a local server that is started before each test and
 * stopped after it, with users logged in through LoggedIn. One test, as the editor account, adds
 * an article, reopens the list, changes its title from the detail screen and deletes it with a
 * long press, then asks the server directly whether the list is empty. The other posts an article
 * through AddArticleRequest, logs in as another user and checks that the add entry, the long press
 * and the detail actions are all absent. Screens are chained by taking the intent each one starts
 * and building the next activity from it.
 */
package bravevex.lonicera.activity.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.network.help.AddArticleRequest;
import bravevex.lonicera.network.help.ListArticleRequest;
import bravevex.lonicera.server.LoggedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Best-practice articles, from Main: the editor account writes them, other users only read them.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpArticleTest {

    @Before
    public void startServer() throws Exception {
        LoggedIn.startServer();
        // Marks the private user agreement as accepted before any screen opens.
        LoniceraApplication.getInstance().getPreferences().setPrivateUserAgreed(true);
    }

    @After
    public void stopServer() {
        LoggedIn.stopServer();
    }

    @Test
    public void editorAddsEditsAndDeletesAnArticle() throws Exception {
        // Logs in as the editor account, the one that may write articles.
        LoggedIn.as("editor@mail.example");
        HelpArticleListActivity list = openList();
        list.findViewById(R.id.add_iv).performClick();
        // The add icon starts the editor screen, which start builds from the intent the list sent.
        AddHelpArticleActivity add = start(AddHelpArticleActivity.class, list);
        ((EditText) add.findViewById(R.id.name_et)).setText("Budgets");
        ((EditText) add.findViewById(R.id.content_et)).setText("First line\nSecond line");
        // Saving goes to the server, and save waits until the editor has closed.
        save(add);

        // A new list is opened so that it loads again from the server.
        list = openList();
        ListView rows = list.findViewById(R.id.lv);
        // Rows arrive over the network, so the test polls until the adapter holds two entries, the
        // first being the new article.
        LoggedIn.waitUntil(() -> rows.getAdapter().getCount() == 2);
        // The row is built from the adapter rather than taken from the laid-out list, so the check
        // does not depend on layout having run.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Budgets", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        row.performClick();
        HelpArticleDetailActivity detail = start(HelpArticleDetailActivity.class, list);
        assertEquals("First line\nSecond line", ((TextView) detail.findViewById(R.id.question_content_tv)).getText().toString());
        ((ViewGroup) detail.findViewById(R.id.expand_action_ll)).getChildAt(0).performClick();
        AddHelpArticleActivity edit = start(AddHelpArticleActivity.class, detail);
        ((EditText) edit.findViewById(R.id.name_et)).setText("Budgets and bills");
        save(edit);

        list = openList();
        ListView edited = list.findViewById(R.id.lv);
        LoggedIn.waitUntil(() -> edited.getAdapter().getCount() == 2);
        View editedRow = edited.getAdapter().getView(0, null, edited);
        assertEquals("Budgets and bills", ((TextView) editedRow.findViewById(R.id.name_tv)).getText().toString());
        // For the editor a long press is handled, and it opens the delete prompt.
        assertTrue(editedRow.performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv).performClick();
        HelpArticleListActivity deleting = list;
        // The list closes once the delete has gone through on the server.
        LoggedIn.waitUntil(deleting::isFinishing);
        // Asks the server directly for English articles, so the result does not rely on what any
        // screen shows.
        ListArticleRequest request = new ListArticleRequest();
        request.setLanguage("en");
        assertTrue(LoggedIn.send(request).content.isEmpty());
    }

    @Test
    public void otherUsersReadArticlesWithoutAnEditEntry() throws Exception {
        // The editor creates the article so the reader has something to see.
        UserAccount editor = LoggedIn.as("editor@mail.example");
        AddArticleRequest add = new AddArticleRequest();
        add.setUserId(editor.id);
        add.setToken(editor.token);
        add.setLanguage("en");
        add.setTitle("Accounts");
        add.setOrderNumber(1);
        add.setContent("text");
        // The server answers 200 once the article is stored.
        assertEquals(200, LoggedIn.send(add).code);

        LoggedIn.as("reader@mail.example");
        HelpArticleListActivity list = openList();
        ListView rows = list.findViewById(R.id.lv);
        // Here the test polls the laid-out child rows, because rows.getChildAt is read below.
        LoggedIn.waitUntil(() -> rows.getChildCount() == 2);
        // Readers get no add entry.
        assertEquals(View.GONE, list.findViewById(R.id.add_ll).getVisibility());
        View row = rows.getChildAt(0);
        // performLongClick returns false when no listener handles the press, so a reader cannot
        // reach the delete prompt.
        assertFalse(row.performLongClick());
        row.performClick();
        HelpArticleDetailActivity detail = start(HelpArticleDetailActivity.class, list);
        assertEquals("Accounts", ((TextView) detail.findViewById(R.id.question_title_tv)).getText().toString());
        // A reader's detail screen has no actions, so there is no edit entry.
        assertEquals(0, ((ViewGroup) detail.findViewById(R.id.expand_action_ll)).getChildCount());
    }

    private static HelpArticleListActivity openList() {
        // A new Main is built each time, so the list is always started fresh from its route.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityNavigator.openHelpArticleList(main);
        return start(HelpArticleListActivity.class, main);
    }

    private static <T extends Activity> T start(Class<T> type, Activity from) {
        // Takes the intent the previous screen started, checks that it targets the expected class
        // and builds that activity from it, as the platform would.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void save(AddHelpArticleActivity editor) throws InterruptedException {
        ((ViewGroup) editor.findViewById(R.id.expand_action_ll)).getChildAt(0).performClick();
        LoggedIn.waitUntil(editor::isFinishing);
    }
}
