package bravevex.lonicera.network.request;

import bravevex.lonicera.net.ApiRequest;

/**
 * Removes a done task's name from the server's list of the user's to-do tasks.
 */
public class RemoveRemoteRequest extends ApiRequest<Void> {

    public void setBackupId(String backupId) {
        addParam("backupId", backupId);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/backup/removeRemote";
    }
}
