package bravevex.lonicera.network.request;

import bravevex.lonicera.net.ApiRequest;

/**
 * Takes the reward of a done task; 12033 means it was taken before.
 */
public class ReceiveTaskRequest extends ApiRequest<Void> {

    public void setTaskId(long taskId) {
        addParam("taskId", String.valueOf(taskId));
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/activity/receiveTask";
    }
}
