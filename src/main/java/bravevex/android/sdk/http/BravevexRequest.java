/*
 * Parses responses that arrive as UTF-8 JSON with resultCode and content fields, optionally
 * passing the text through Bravevex first, and hands the content to a subclass's createFrom(int,
 * Object). The parse stores resultCode and serverTime on the request itself. The listener classes
 * are non-static inner classes, so they are created on a request instance and read those fields
 * after Transport delivers the result. UIBravevexResponseListener turns each failure into a toast
 * and an onFailure call, and only a usable result into onResponse, always calling finallyResponse
 * first.
 */
package bravevex.android.sdk.http;

import android.content.Intent;

import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.crash.ExceptionHandler;
import bravevex.lonicera.data.bean.Bravevex;
import bravevex.lonicera.util.KeyboardUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BravevexRequest<T> extends Request<T> {

    private static final String RESULT_CODE = "resultCode";
    private static final String CONTENT = "content";

    /**
     * Set by createFrom from the last parsed body and read by the listeners; it stays 0 until a
     * body is parsed.
     */
    protected int resultCode;
    /**
     * -1 means the last parsed body had no serverTime in an object content.
     */
    protected long serverTime = -1;

    @Override
    public T createFrom(int responseCode, byte[] content) throws Exception {
        // Non-200 bodies are not parsed, so resultCode and serverTime keep whatever values an
        // earlier parse left.
        if (responseCode != 200) {
            return null;
        }
        String result = new String(content, "utf-8");
        // When isEncrypted() is true, the text goes through Bravevex before JSON parsing.
        if (isEncrypted()) {
            result = new Bravevex().bravevex(result);
        }
        JSONObject root = new JSONObject(result);
        // getInt throws JSONException when resultCode is absent or not numeric; Transport reports
        // that with code -1, and the UI listener shows it as a parse error.
        resultCode = root.getInt(RESULT_CODE);

        // Reset before each parse so a body without serverTime does not reuse an earlier value.
        serverTime = -1;
        // get throws when content is absent; a JSON null arrives as JSONObject.NULL rather than
        // Java null and is passed on unchanged.
        Object object = root.get(CONTENT);
        // Only object content can carry serverTime; arrays and plain values skip this step.
        if (object != null && object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            if (jsonObject.has("serverTime")) {
                serverTime = jsonObject.getLong("serverTime");
            }
        }

        // The subclass receives the raw content value, whether object, array or primitive, along
        // with the code just read.
        return createFrom(resultCode, object);
    }


    public abstract T createFrom(int resultCode, Object content) throws Exception;


    /**
     * Adds the request's resultCode to ResponseListener's callback, passing -1 when the HTTP code
     * is not 200.
     */
    public abstract class BravevexResponseListener implements ResponseListener<T> {
        @Override
        public void onResponse(int responseCode, T result, Exception e) {
            if (responseCode != 200) {
                onResponse(responseCode, -1, null, e);
            } else {
                // Reads the outer request's field, which createFrom set on the pool thread before
                // this callback was posted.
                onResponse(responseCode, resultCode, result, e);
            }
        }

        protected abstract void onResponse(int responseCode, int resultCode, T result, Exception e);
    }

    /**
     * Maps each outcome to a toast, a string resource reason and one final callback, for work tied
     * to a BaseActivity.
     */
    public abstract class UIBravevexResponseListener extends BravevexResponseListener {
        private BaseActivity activity;
        /**
         * When true, a closing activity gets no toast or further handling, only finallyResponse
         * and onFailure.
         */
        private boolean breakIfFinish = true;
        /**
         * Silences toasts only; onFailure still runs with the same reason.
         */
        private boolean silent = false;

        public UIBravevexResponseListener(BaseActivity activity) {
            if (activity == null) throw new IllegalArgumentException("Activity is null.");
            this.activity = activity;
        }

        public void setBreakIfFinish(boolean breakIfFinish) {
            this.breakIfFinish = breakIfFinish;
        }

        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        @Override
        public void onResponse(int responseCode, int resultCode, T result, Exception e) {
            // Exceptions go to ExceptionHandler before any other check, even when the activity is
            // closing.
            if (e != null) {
                ExceptionHandler.handler(e);
            }
            // Checked first, so a closing activity skips the network check and all toasts.
            if (activity.isFinishing() && breakIfFinish) {
                finallyResponse();
                onFailure(R.string.com_activity_closed);
                return;
            }
            // Network state is checked before the exception, so a timeout while offline is
            // reported as no network.
            if (!KeyboardUtils.isNetworkAvailable(activity)) {
                toast(R.string.app_no_network);
                finallyResponse();
                onFailure(R.string.app_no_network);
            } else if (e != null) {
                if (e instanceof SocketTimeoutException) {
                    toast(R.string.app_connection_timeout);
                    finallyResponse();
                    onFailure(R.string.app_connection_timeout);
                } else if (e instanceof RejectedExecutionException) {
                    toast(R.string.app_service_busy);
                    finallyResponse();
                    onFailure(R.string.app_service_busy);
                } else if (e instanceof JSONException) {
                    toast(R.string.app_parse_error);
                    finallyResponse();
                    onFailure(R.string.app_parse_error);
                } else {
                    toast(R.string.app_connection_failed);
                    finallyResponse();
                    onFailure(R.string.app_connection_failed);
                }
            } else if (responseCode != 200) {
                toast(R.string.app_connection_failed);
                finallyResponse();
                onFailure(R.string.app_connection_failed);
            } else if (resultCode == ResultCode.RC_UNKNOWN_ERROR) {
                toast(R.string.app_unkonwn_error);
                finallyResponse();
                onFailure(R.string.app_unkonwn_error);
            } else if (resultCode == ResultCode.RC_INTERNAL_SERVER_ERROR) {
                toast(R.string.app_server_error);
                finallyResponse();
                onFailure(R.string.app_server_error);
            } else if (resultCode == ResultCode.RC_UNAUTHORIZED) {
                toast(R.string.app_unauthorized);
                // Logs out before reading the stored email for the login screen, then broadcasts
                // the logout action to other receivers.
                activity.getPrefs().logout();
                PageRouter.jumpToLogin(activity, activity.getPrefs().getUserEmail());
                activity.sendBroadcast(new Intent("bravevex.lonicera.logout"));
                finallyResponse();
                onFailure(R.string.app_unauthorized);
            } else {
                // A body without serverTime leaves -1, which does not overwrite the stored time.
                if (serverTime > 0) {
                    activity.getPrefs().setServerTime(serverTime);
                }
                finallyResponse();
                onResponse(resultCode, result);
            }
        }


        private void toast(int messageId) {
            if (silent) {
                return;
            }
            activity.showToastRes(messageId);
        }


        /**
         * Does nothing by default; reason is one of the string resource ids used above.
         */
        protected void onFailure(int reason) {
        }

        protected abstract void onResponse(int resultCode, T result);

        /**
         * Called in every branch, once per delivered response, before onFailure or onResponse.
         */
        protected abstract void finallyResponse();
    }


}
