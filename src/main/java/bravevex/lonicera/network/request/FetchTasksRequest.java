package bravevex.lonicera.network.request;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.ActivityReward;
import bravevex.lonicera.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the reward tasks of an activity, with how often the user has done each and whether its
 * reward was taken.
 */
public class FetchTasksRequest extends ApiRequest<List<ActivityReward>> {

    public void setActivityId(long activityId) {
        addParam("activityId", String.valueOf(activityId));
    }

    @Override
    public List<ActivityReward> parseResponse(int resultCode, Object content) throws JSONException {
        Object array = getResult(resultCode, content, "tasks");
        if (!(array instanceof JSONArray)) {
            return null;
        }
        List<ActivityReward> tasks = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) {
            tasks.add(ActivityReward.fromJson(((JSONArray) array).getJSONObject(i)));
        }
        return tasks;
    }

    @Override
    public String getPath() {
        return "/activity/tasks";
    }
}
