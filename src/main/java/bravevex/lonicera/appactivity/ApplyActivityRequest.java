/*
 * Applies to one activity at the /activity/apply endpoint. It returns an ApplyResult carrying the
 * gift card number when the response has one.
 */
package bravevex.lonicera.appactivity;

import org.json.JSONException;
import org.json.JSONObject;

import bravevex.lonicera.net.ApiRequest;

/**
 * 报名参加一个活动；有礼品卡的活动返回卡号
 */
public class ApplyActivityRequest extends ApiRequest<ApplyResult> {

    public void setActivityId(long activityId) {
        addParam("activityId", String.valueOf(activityId));
    }

    @Override
    public Object parseResponse(int resultCode, Object content) throws JSONException {
        ApplyResult result = new ApplyResult();
        if (content instanceof JSONObject) {
            // The null fallback keeps a missing card number null, not an empty string.
            result.cardNumber = ((JSONObject) content).optString("cardNumber", null);
        }
        return result;
    }

    @Override
    public String getPath() {
        return "/activity/apply";
    }
}
