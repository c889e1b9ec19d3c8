package bravevex.android.sdk.http;

import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import bravevex.lonicera.R;

import org.json.JSONException;

/**
 * Represents a rest request results.
 * @param <T> type of data entity.
 */
public class BravevexResponse<T> {
    /**
     * http response code
     */
    public final int responseCode;
    
    /**
     * http resultCode
     */
    public final int resultCode;

    /**
     * data entity
     */
    public final T data;

    /**
     * Exception
     */
    public final Exception e;
    
    /**
     * Constructor
     * @param responseCode http response code
     * @param resultCode http resultCode
     * @param data data entity
     * @param e exception
     */
    public BravevexResponse(int responseCode, int resultCode, T data, Exception e) {
        this.responseCode = responseCode;
        this.resultCode = resultCode;
        this.data = data;
        this.e = e;
    }
    
    /**
     * Check for errors that occur and return the corresponding error message.
     * @return 0 means no error
     */
    public int checkError() {
        // Returns a string resource id, with 0 for no error. Checks run in order: exception, then
        // HTTP status, then result code.
        int errorStringId = 0;
        if (this.e != null) {
            // Any exception type not listed here maps to connection failed.
            if (this.e instanceof SocketTimeoutException) {
                errorStringId = R.string.app_connection_timeout;
            } else if (e instanceof RejectedExecutionException) {
                errorStringId = R.string.app_service_busy;
            } else if (e instanceof JSONException) {
                errorStringId = R.string.app_parse_error;
            }  else
                errorStringId = R.string.app_connection_failed;
        } else if (responseCode != 200) {
            // Any HTTP status other than 200 counts as a connection failure.
            errorStringId = R.string.app_connection_failed;
        } else if (resultCode != 0) {
            // Only -1, 500 and 401 have messages; any other non-zero result code returns 0, the
            // same as success.
            if (resultCode == ResultCode.RC_UNKNOWN_ERROR) {
                errorStringId = R.string.app_unkonwn_error;
            } else if (resultCode == ResultCode.RC_INTERNAL_SERVER_ERROR) {
                errorStringId = R.string.app_server_error;
            } else if (resultCode == ResultCode.RC_UNAUTHORIZED) {
                errorStringId = R.string.app_unauthorized;
            } else {
                errorStringId = 0;
            }
        }
        return errorStringId;
    }
}
