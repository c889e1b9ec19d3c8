/*
 * Parses the packet content as JSON into an AccountInfo and applies it to the current account book
 * through AccountManager, without sending any reply.
 */
package bravevex.lonicera.service.action;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.config.Constants;
import bravevex.lonicera.data.account.AccountInfo;
import bravevex.lonicera.data.account.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户的uv变化通知
 */
public class UvChangedHandler extends BaseHandler {

    public UvChangedHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.uv.chanaged." + Constants.ACTION_SUFFIX;
    }

    @Override
    public void process(MessageBus bus, Packet packet) {
        try {
            AccountInfo ai = new AccountInfo(new JSONObject(packet.getContent()));
            AccountManager.updateAccount(application.getCurrentAccountBook(), ai);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean tryHandle(MessageBus bus, Packet packet) {
        // Returns false even after processing, so the dispatcher keeps offering the packet to
        // handlers registered after this one.
        if (packet.getAction().equalsIgnoreCase(getAction())) {
            process(bus, packet);
        }

        return false;
    }

}
