/*
 * Base for requests whose reply is a JSON envelope with an integer resultCode and a content value.
 * parseResponse decodes a 200 body as UTF-8, mirrors the text when the request asks for it, and
 * stores resultCode and an optional content.serverTime in fields. It then hands content to the
 * subclass's parseContent. The inner callbacks read those fields back, so they must belong to the
 * same request instance and they see its most recent parse. ActivityCallback turns a completed
 * call into a toast and onError, a login redirect, or onSuccess, with onFinish called before
 * either final hook.
 */
package bravevex.android.sdk.http;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.crash.ExceptionHandler;
import bravevex.lonicera.model.SurrogateSafeStringMirror;
import bravevex.lonicera.util.KeyboardUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequest<T> extends Task<T>
{

    /**
     * Set only by a parse of a 200 reply; other statuses return before this field is touched, so
     * it keeps its previous value.
     */
    protected int resultCode;
    /**
     * -1 means absent; it is reset on each 200 parse and set only when content is an object that
     * has serverTime.
     */
    protected long serverTime = -1;

    @Override
    public T parseResponse(int status, byte[] data) throws UnsupportedEncodingException,
            JSONException
    {
        // Any status other than 200, including other 2xx codes, yields null without reading data.
        if (status != HttpURLConnection.HTTP_OK)
        {
            return null;
        }

        String response = new String(data, "utf-8");
        if (isResponseMirrored())
        {
            SurrogateSafeStringMirror m = new SurrogateSafeStringMirror();
            response = m.mirrorText(response);
        }
        
        JSONObject obj = new JSONObject(response);
        // getInt throws JSONException when resultCode is missing or not numeric, so a malformed
        // envelope fails before content is read.
        resultCode = obj.getInt("resultCode");
        serverTime = -1;
        
        // get throws JSONException when content is absent. A JSON null arrives as JSONObject.NULL,
        // which is not a JSONObject, so it skips the serverTime step but is still passed to
        // parseContent.
        Object content = obj.get("content");
        if (content != null && content instanceof JSONObject)
        {
            JSONObject contentJson = (JSONObject) content;
            if (contentJson.has("serverTime"))
            {
                serverTime = contentJson.getLong("serverTime");
            }
        }

        return parseContent(resultCode, content);
    }

    /**
     * Receives the content value as org.json produced it (object, array, primitive or
     * JSONObject.NULL) together with the envelope's resultCode.
     */
    public abstract T parseContent(int resultCode, Object content) throws JSONException;
    
    
    /**
     * For a non-200 status it reports resultCode -1 and a null result, discarding content.
     */
    public abstract class ResultCallback implements ResponseCallback<T>
    {

        protected abstract void onComplete(int status, int resultCode, T result, Exception ex);

        @Override
        public void onResponse(int status, T content, Exception ex)
        {
            if (status != HttpURLConnection.HTTP_OK)
            {
                onComplete(status, -1, null, ex);
            }
            else
            {
                // resultCode comes from the enclosing request's field at callback time, not from
                // the caller.
                onComplete(status, resultCode, content, ex);
            }
        }

    }


    public abstract class ActivityCallback extends ResultCallback
    {
        private BaseActivity activity;
        /**
         * Starts true and nothing in this class changes it, so a finishing activity always takes
         * the early return below.
         */
        private boolean reportWhenFinishing = true;
        /**
         * When true, showError shows no toast, but onFinish and onError still run.
         */
        private boolean silent = false;

        
        public ActivityCallback(BaseActivity activity)
        {
            if(activity == null)
            {
                throw new IllegalArgumentException("Activity is null.");
            }
            this.activity = activity;
        }
        

        protected abstract void onSuccess(int resultCode, T result);

        protected abstract void onFinish();

        /**
         * Called after onFinish on every failure path with the message resource for that failure;
         * it does nothing by default.
         */
        protected void onError(int errorStringRes)
        {

        }

        private void showError(int errorStringRes)
        {
            if (silent)
                return;
            activity.showToastRes(errorStringRes);
        }

        /**
         * Returns this so it can be chained onto construction.
         */
        public ActivityCallback setSilent(boolean silent)
        {
            this.silent = silent;
            return this;
        }

        @Override
        public void onComplete(int status, int resultCode, T content, Exception ex)
        {
            // Exceptions go to the crash handler first, even when the activity is already
            // finishing.
            if(ex != null)
            {
                ExceptionHandler.handler(ex);
            }
            // A finishing activity gets no toast: only onFinish, then onError with the
            // closed-activity message.
            if (activity.isFinishing() && reportWhenFinishing)
            {
                onFinish();
                onError(R.string.com_activity_closed);
                return;
            }
            // A clean 200 skips the network check; any other outcome becomes the no-network error
            // when no network is available. E.g. status 500, ex null, network up: the test passes
            // and the call ends in connection_failed.
            if ((status == HttpURLConnection.HTTP_OK && ex == null)
                    || KeyboardUtils.isNetworkAvailable(activity))
            {
               
                if (ex != null)
                {
                    if (ex instanceof SocketTimeoutException)
                    {
                        showError(R.string.app_connection_timeout);
                        onFinish();
                        onError(R.string.app_connection_timeout);
                    }
                    else if (ex instanceof RejectedExecutionException)
                    {
                        showError(R.string.app_service_busy);
                        onFinish();
                        onError(R.string.app_service_busy);
                    }
                    else if (ex instanceof JSONException)
                    {
                        showError(R.string.app_parse_error);
                        onFinish();
                        onError(R.string.app_parse_error);
                    }
                    else
                    {
                        showError(R.string.app_connection_failed);
                        onFinish();
                        onError(R.string.app_connection_failed);
                    }
                }
                else
                {
                    if (status != HttpURLConnection.HTTP_OK)
                    {
                        showError(R.string.app_connection_failed);
                        onFinish();
                        onError(R.string.app_connection_failed);
                    }
                    else
                    {
                        // Only these three result codes count as errors; any other code, whatever
                        // its value, goes to onSuccess.
                        if (resultCode == ResultCode.RC_UNKNOWN_ERROR)
                        {
                            showError(R.string.app_unknown_error);
                            onFinish();
                            onError(R.string.app_unknown_error);
                        }
                        else if (resultCode == ResultCode.RC_INTERNAL_SERVER_ERROR)
                        {
                            showError(R.string.app_server_error);
                            onFinish();
                            onError(R.string.app_server_error);
                        }
                        else if (resultCode == ResultCode.RC_UNAUTHORIZED)
                        {
                            showError(R.string.app_unauthorized);
                            // Login is opened before onFinish and onError run.
                            ActivityNavigator.openLogin(activity,null);
                            onFinish();
                            onError(R.string.app_unauthorized);
                        }
                        else
                        {
                            // Only a positive time is saved, so the -1 default and 0 are ignored;
                            // it is saved before onFinish and onSuccess run.
                            if(serverTime > 0)
                            {
                                activity.getPreferenceManager().setServerTime(serverTime);
                            }
                            onFinish();
                            onSuccess(resultCode, content);
                        }
                    }
                }
            }
            else
            {
                showError(R.string.app_no_network);
                onFinish();
                onError(R.string.app_no_network);
            }
        }

    }

}
