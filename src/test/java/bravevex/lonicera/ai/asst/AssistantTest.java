/*
 * Drives the assistant screens through Robolectric on the real application, initialised before
 * each test, so the screens and the DAO queries work on the app's own database. The send helper
 * types text, presses send and settles the screen, so the model's reply and any saved transactions
 * exist before the assertions run. The first test follows the AI tile's started intent into the
 * add-transaction session and checks the saved rows, the reply and its card. The other two create
 * sessions, switch between them through the session list, and clear only the add-transaction kind.
 */
package bravevex.lonicera.ai.asst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.autoaccounting.AITileService;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The assistant: the AI tile opens its add-transaction session, where the transactions that the
 * model proposes are saved; chat sessions are listed, picked and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    /**
     * Set in setUp; each test reaches the database through it.
     */
    private LoniceraApplication app;

    @Before
    public void setUp() {
        app = LoniceraApplication.getInstance();
        // Must run before any screen is built, since the screens and the DAOs below use the app's
        // database and preferences.
        AppInitializer.initialize(app);
    }

    /**
     * Returns the settled screen so callers can assert on screen.messages at once; without
     * settling, the reply may not yet be in the list.
     */
    private static AsstMessageActivity send(AsstMessageActivity screen, String text) {
        screen.inputEditText.setText(text);
        screen.findViewById(R.id.send_button).performClick();
        return Screens.settle(screen);
    }

    @Test
    public void tileOpensAddTransactionSessionThatSavesTheProposedTransactions() {
        // In the test the tile's click only records a started intent, which is read back and used
        // to build the screen, so that intent's extras decide the session type.
        Robolectric.setupService(AITileService.class).onClick();
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AsstMessageActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the tile's intent rather than a bare one is what yields ADD_TRANSACTION
        // here; the second test builds without an intent.
        AsstMessageActivity screen = Screens.settle(Robolectric.buildActivity(AsstMessageActivity.class, intent).setup().get());
        assertEquals(ChatSession.Type.ADD_TRANSACTION, screen.sessionType);

        // One message naming two items must yield two saved transactions: 25.5 with note Lunch and
        // 12 with note taxi.
        send(screen, "Lunch 25.5, taxi 12");

        SQLiteDatabase db = app.getDatabase();
        List<Transaction> saved = TransactionDao.listAllByDate(db);
        assertEquals(2, saved.size());
        // The last message is the assistant's reply; its transactionIds link it to the saved rows.
        ChatMessage reply = screen.messages.get(screen.messages.size() - 1);
        assertEquals(ChatMessage.Status.COMPLETED, reply.status);
        assertEquals(2, reply.transactionIds().size());
        for (long id : reply.transactionIds()) {
            Transaction t = TransactionDao.getById(db, id);
            // && binds tighter than ||, so each side checks amount and note together, and each id
            // must match one of the two proposed items.
            assertTrue(t.amount == 25.5 && "Lunch".equals(t.note) || t.amount == 12 && "taxi".equals(t.note));
        }
        // the reply is shown as a card that lists the saved transactions
        View card = screen.messageList.getChildAt(screen.messageList.getChildCount() - 1);
        // The card's transaction_list has one row per saved transaction, matching the two ids
        // above.
        assertEquals(2, ((ViewGroup) card.findViewById(R.id.transaction_list)).getChildCount());
    }

    @Test
    public void chatSessionsAreListedPickedAndCleared() {
        // Built without an intent, so the screen opens a plain chat session rather than the
        // add-transaction kind.
        AsstMessageActivity screen = Screens.settle(Robolectric.buildActivity(AsstMessageActivity.class).setup().get());
        send(screen, "How much did I spend?");
        ChatSession first = screen.session;
        // One send stores two messages: the user's and the assistant's reply at index 1.
        assertEquals(2, AsstMessageDao.countMessages(app.getDatabase(), first.id));
        assertEquals(ChatMessage.Role.ASSISTANT, screen.messages.get(1).role);

        // The first title action starts a new session, so the screen's session moves away from the
        // first one.
        Screens.titleAction(screen, 0).performClick();
        assertTrue(first.id != screen.session.id);

        screen.findViewById(R.id.center_ll).performClick();
        AsstSessionActivity sessions = Screens.next(screen, AsstSessionActivity.class);
        assertEquals(2, sessions.sessions.size());
        ListView list = sessions.findViewById(R.id.list);
        // The test expects the first, older session at row 1, with the new session above it.
        list.getChildAt(1).performClick();
        // Hands the list screen's result back to the message screen, which then loads the picked
        // session and its two stored messages.
        Screens.returnResult(screen, sessions);
        assertEquals(first.id, screen.session.id);
        assertEquals(2, screen.messages.size());
    }

    @Test
    public void clearingTheAddTransactionSessionsKeepsTheChats() {
        AsstMessageActivity chat = Screens.settle(Robolectric.buildActivity(AsstMessageActivity.class).setup().get());
        send(chat, "How much did I spend?");
        // The sessionType extra, set to the type's value, opens an add-transaction session
        // directly without the tile.
        Intent intent = new Intent(app, AsstMessageActivity.class).putExtra("sessionType", ChatSession.Type.ADD_TRANSACTION.value);
        AsstMessageActivity adding = Screens.settle(Robolectric.buildActivity(AsstMessageActivity.class, intent).setup().get());
        send(adding, "Lunch 25.5");

        adding.findViewById(R.id.center_ll).performClick();
        AsstSessionActivity sessions = Screens.next(adding, AsstSessionActivity.class);
        Screens.titleAction(sessions, 0).performClick();
        // The clear action asks for confirmation in a dialog; the button is found by the clear
        // string's text.
        Screens.click(Screens.dialog().getWindow().getDecorView(), sessions.getString(R.string.clear));

        SQLiteDatabase db = app.getDatabase();
        // Clearing from the add-transaction list removes that session, while the chat session
        // keeps both its messages.
        assertEquals(null, AsstSessionDao.find(db, adding.session.id));
        assertEquals(2, AsstMessageDao.countMessages(db, chat.session.id));
    }
}
