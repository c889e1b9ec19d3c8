package bravevex.lonicera.network.request;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the names of the user's to-do tasks that the server still holds as not done (such as
 * add_transaction); CloudListSync keeps them as the remote list.
 */
public class FetchRemoteListRequest extends ApiRequest<List<String>> {

    @Override
    public List<String> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "backupIds");
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            ids.add(((JSONArray) array).getString(i));
        }
        return ids;
    }

    @Override
    public String getPath() {
        return "/backup/remoteList";
    }
}
