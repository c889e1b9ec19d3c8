/*
 * Plain stand-in for the assistant's language model, an online service that this build does not
 * have. In an add-transaction session it proposes one expense for each part of the message that
 * holds an amount ("lunch 25, taxi 12.5"), the rest of the part being its note; in a chat session
 * it answers that no model is available. The reply is handed on word by word, as a model streams.
 */
package bravevex.lonicera.ai.asst;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

public class ChatModel {
    private static final Pattern AMOUNT = Pattern.compile("\\d+(\\.\\d{1,2})?");

    public interface Listener {
        void onToken(String text);
    }

    public static class Reply {
        public final String text;
        public final List<Transaction> transactions;

        Reply(String text, List<Transaction> transactions) {
            this.text = text;
            this.transactions = transactions;
        }
    }

    public static Reply reply(ChatSession.Type type, String content, Listener listener) {
        List<Transaction> transactions = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        if (type == ChatSession.Type.ADD_TRANSACTION) {
            int now = (int) (System.currentTimeMillis() / 1000);
            for (String part : content.split("[,，;；\\n]")) {
                Matcher matcher = AMOUNT.matcher(part);
                if (!matcher.find() || Double.parseDouble(matcher.group()) == 0) {
                    continue;
                }
                Transaction transaction = new Transaction();
                transaction.type = TransactionType.EXPENSE;
                transaction.amount = Double.parseDouble(matcher.group());
                transaction.note = (part.substring(0, matcher.start()) + part.substring(matcher.end())).trim();
                transaction.rawText = part.trim();
                transaction.datePosted = now;
                transaction.createTime = now;
                transactions.add(transaction);
                text.append(text.length() > 0 ? ", " : "")
                        .append(String.format(Locale.US, "%s %.2f", transaction.note, transaction.amount).trim());
            }
            if (transactions.isEmpty()) {
                text.append("No amount found in the message.");
            }
        } else {
            text.append("The assistant's model is not available in this build.");
        }
        String[] words = text.toString().split("(?<= )");
        for (String word : words) {
            listener.onToken(word);
        }
        return new Reply(text.toString(), transactions);
    }
}
