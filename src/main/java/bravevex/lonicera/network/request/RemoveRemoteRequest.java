package bravevex.lonicera.network.request;

import bravevex.lonicera.net.ApiRequest;

/**
 * Removes a backup from the server's list of the user's remote backups.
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
