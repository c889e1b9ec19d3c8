/*
 * Immutable record of a finished task's HTTP status, result code, content and error, with a
 * mapping to an error message resource. getErrorStringRes checks the exception type first, then a
 * non-200 status, then three error result codes. It returns 0 when none of these applies. That
 * precedence matches JsonRequest's activity callback, except that no network check is made here.
 */
package bravevex.android.sdk.http;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import bravevex.lonicera.R;

import org.json.JSONException;

public class TaskResult<T>
{
    public final int status;
    /**
     * The envelope result code; it is compared only when error is null and status is 200.
     */
    public final int code;
    public final T content;
    public final Exception error;

    public TaskResult(int status, int code, T content, Exception error)
    {
        this.status = status;
        this.code = code;
        this.content = content;
        this.error = error;
    }

    public int getErrorStringRes()
    {
        if (error != null)
        {
            if (error instanceof SocketTimeoutException)
            {
                return R.string.app_connection_timeout;
            }
            else if (error instanceof RejectedExecutionException)
            {
                return R.string.app_service_busy;
            }
            else if (error instanceof JSONException)
            {
                return R.string.app_parse_error;
            }
            else
            {
                return R.string.app_connection_failed;
            }
        }
        else
        {
            if (status != HttpURLConnection.HTTP_OK)
            {
                return R.string.app_connection_failed;
            }
            else
            {
                if (code == ResultCode.RC_UNKNOWN_ERROR)
                {
                    return R.string.app_unknown_error;
                }
                else if (code == ResultCode.RC_INTERNAL_SERVER_ERROR)
                {
                    return R.string.app_server_error;
                }
                else if (code == ResultCode.RC_UNAUTHORIZED)
                {
                    return R.string.app_unauthorized;
                }
            }
        }
        // Reached with 0 for a 200 reply whose code is not one of the three error codes.
        return 0;
    }
}
