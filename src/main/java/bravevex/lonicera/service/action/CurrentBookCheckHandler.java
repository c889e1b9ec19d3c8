/*
 * Acts as a gate rather than an action handler: it overrides tryHandle to reply with an error and
 * claim the packet when no user is logged in, no current book is set, or the packet targets
 * another book, and otherwise returns false so later handlers get the packet.
 */
package bravevex.lonicera.service.action;

import android.text.TextUtils;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.LoniceraApplication;

/**
 * 当前账本校验处理
 */
public class CurrentBookCheckHandler extends BaseHandler {

    public CurrentBookCheckHandler(LoniceraApplication application) {
        super(application);
    }

    /**
     * Never consulted, since tryHandle is overridden.
     */
    @Override
    public String getAction() {
        return null;
    }

    @Override
    public void process(MessageBus bus, Packet packet) {
    }

    @Override
    public boolean tryHandle(MessageBus bus, Packet packet) {
        if (!application.getPreferences().isLoggedIn()) {
            sendReply(bus, packet, "error.target");
            return true;
        }
        String bookId = application.getSyncSettings().getCurrentAccountBookId();
        if (TextUtils.isEmpty(bookId)) {
            sendReply(bus, packet, "error.target");
            return true;
        }

        if (!bookId.equals(packet.getTargetId())) {
            sendReply(bus, packet, "error.target.mismatch");
            return true;
        }

        return false;
    }

}
