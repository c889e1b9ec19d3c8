package bravevex.lonicera.network.stock;

import org.json.JSONArray;
import org.json.JSONException;

import bravevex.lonicera.net.ApiRequest;

/**
 * A request to the app server's stock service; the result is the list that the server gives under
 * the name.
 */
public class StockRequest extends ApiRequest<JSONArray> {
    private final String path;
    private final String name;
    private int timeout;

    public StockRequest(String path, String name) {
        this.path = path;
        this.name = name;
    }

    /**
     * The read timeout in milliseconds, the default one when 0.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int getReadTimeout() {
        return timeout > 0 ? timeout : super.getReadTimeout();
    }

    @Override
    public JSONArray parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, name);
        return array instanceof JSONArray ? (JSONArray) array : null;
    }

    @Override
    public String getPath() {
        return path;
    }
}
