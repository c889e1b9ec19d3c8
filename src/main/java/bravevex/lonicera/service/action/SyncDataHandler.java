/*
 * When the action matches, parses the packet content as JSON into a PlatformAuth, saves it through
 * the sync settings and replies ok.
 */
package bravevex.lonicera.service.action;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.config.Constants;
import bravevex.lonicera.model.PlatformAuth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存平台授权信息的动作处理
 */
public class SyncDataHandler extends BaseHandler {

    public SyncDataHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.uv.chanaged." + Constants.ACTION_SUFFIX;
    }

    @Override
    public void process(MessageBus bus, Packet packet) {
        try {
            PlatformAuth auth = new PlatformAuth(new JSONObject(packet.getContent()));
            application.getSyncSettings().savePlatformAuth(auth);
            replyOk(bus, packet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
