/*
 * Posts the replies to earlier packets and reads back the packets the server hands out. setReplies
 * packs each reply's id, result and status into one JSON array, sent as a single text parameter.
 * parseResponse builds a Packet from each object in the "packets" array; id, action and content
 * are required, while targetId and time are optional.
 */
package bravevex.lonicera.network.message;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message channel: sends the answers to the packets handled so far and receives the packets
 * that wait for the signed-in user.
 */
public class ExchangeMessagesRequest extends ApiRequest<List<Packet>> {

    public void setReplies(List<Packet> replies) {
        JSONArray array = new JSONArray();
        try {
            for (Packet reply : replies) {
                array.put(new JSONObject().put("id", reply.getId()).put("result", reply.getResult()).put("status", reply.getStatus()));
            }
        } catch (JSONException e) {
            // A value JSONObject refuses surfaces as an unchecked IllegalArgumentException, so
            // callers need not catch JSONException.
            throw new IllegalArgumentException(e);
        }
        // An empty reply list sends the text "[]".
        addParam("replies", array.toString());
    }

    @Override
    public List<Packet> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "packets");
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<Packet> packets = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            JSONObject json = ((JSONArray) array).getJSONObject(i);
            Packet packet = new Packet();
            packet.setId(json.getLong("id"));
            packet.setAction(json.getString("action"));
            packet.setContent(json.getString("content"));
            // When these keys are missing, optString gives "" and optLong gives 0. A missing id,
            // action or content throws JSONException and fails the whole parse.
            packet.setTargetId(json.optString("targetId"));
            packet.setTime(json.optLong("time"));
            packets.add(packet);
        }
        return packets;
    }

    @Override
    public String getPath() {
        return "/message/exchange";
    }
}
